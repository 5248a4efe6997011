// Replacement for the signing platform's server and the vendor's app-list server, which can't be
// had here. It keeps documents, sessions, certificates and signatures in memory and checks them
// for real: Basic credentials, trusted certificate issuers, expiry dates and SHA1withRSA
// signatures. Paths are told apart by their last parts, so the app's own path literals reach it.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Signature;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

public class PlatformServer {

	/** Folder of the data files: the app list and the placeholder logo. */
	static final File DATA = new File("stubs/server");

	private static final Map<String, String> OIDS = Map.of("2.5.4.42", "GIVENNAME", "2.5.4.4", "SURNAME",
			"2.5.4.5", "SERIALNUMBER", "1.2.840.113549.1.9.1", "EMAILADDRESS", "2.5.4.12", "T");

	private final HttpServer server;
	private final String credentials;
	private final Set<X500Principal> trustedIssuers = new HashSet<>();
	private final AtomicInteger ids = new AtomicInteger(1000);

	private final Map<String, Document> documents = new HashMap<>();
	private final Map<String, Session> sessions = new HashMap<>();
	private final Map<String, Document> signed = new HashMap<>();

	static class Document {
		String filename;
		byte[] data;
		/** Base64 of the certificate signature, or of the handwritten signature image. */
		String signature;
		Map<String, String> penData;

		Document(String filename, byte[] data) {
			this.filename = filename;
			this.data = data;
		}
	}

	static class Session {
		final List<String> documentIds = new ArrayList<>();
		X509Certificate certificate;
		final Set<String> signedIds = new HashSet<>();
		final List<String> statusInfo = new ArrayList<>();
	}

	/**
	 * @param port the port to listen on, 0 for any free one
	 * @param apiKey the key, with apiPass, that a Basic header must carry
	 * @param trustedIssuers distinguished names of the certificate issuers the server trusts
	 */
	public PlatformServer(int port, String apiKey, String apiPass, String... trustedIssuers) throws IOException {
		this.credentials = apiKey + ":" + apiPass;
		for (String issuer : trustedIssuers) {
			this.trustedIssuers.add(new X500Principal(issuer));
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** What the session has received as statusInfo, in order. */
	public synchronized List<String> getStatusInfo(String sessionId) {
		return sessions.get(sessionId).statusInfo;
	}

	/** The handwritten signature data stored for a document, or null. */
	public synchronized Map<String, String> getPenData(String documentId) {
		return documents.get(documentId).penData;
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
			params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			if (auth != null && !credentials.equals(new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8))) {
				reply(exchange, 401, "UNAUTHORIZED");
			} else if (path.startsWith("/appManager/externalApp")) {
				reply(exchange, 200, Files.readAllBytes(new File(DATA, "apps.xml").toPath()));
			} else if (path.startsWith("/appManager/icons/")) {
				reply(exchange, 200, Files.readAllBytes(new File(DATA, "logo.png").toPath()));
			} else if (path.endsWith("/prepareSignature")) {
				reply(exchange, 200, newDocument(params.get("param1"), Base64.getUrlDecoder().decode(params.get("param4"))));
			} else if (path.endsWith("/prepareSignWithPolicy")) {
				String filename = params.get("param2").replaceAll(".*\"filename\":\"([^\"]*)\".*", "$1");
				reply(exchange, 200, newDocument(filename, Base64.getDecoder().decode(params.get("docFile"))));
			} else if (path.endsWith("/remoteConnector")) {
				reply(exchange, 200, remoteConnector(params));
			} else if (path.contains("/firma/")) {
				firma(exchange, params);
			} else if (path.contains("/autenticacion/")) {
				Session session = sessions.get(params.get("sessionID"));
				if (params.containsKey("certificado")) {
					session.certificate = certificate(params.get("certificado"));
				}
				status(session, params);
				reply(exchange, 200, "OK");
			} else if (path.matches(".*/v/[^/]+")) {
				Document doc = signed.get(path.substring(path.lastIndexOf('/') + 1));
				reply(exchange, doc == null ? 404 : 200, doc == null ? "NOT_FOUND".getBytes() : signedDocument(doc));
			} else {
				base(exchange, params);
			}
		} catch (Exception e) {
			reply(exchange, 500, "ERROR " + e);
		}
	}

	private String newDocument(String filename, byte[] data) {
		String id = "doc" + ids.incrementAndGet();
		documents.put(id, new Document(filename, data));
		return id;
	}

	private void firma(HttpExchange exchange, Map<String, String> params) throws Exception {
		Session session = sessions.get(params.get("sessionID"));
		Document doc = documents.get(params.get("idDocument"));
		if (params.containsKey("certificado")) {
			X509Certificate certificate = certificate(params.get("certificado"));
			if (session == null || doc == null || !session.documentIds.contains(params.get("idDocument"))) {
				reply(exchange, 404, "NOT_FOUND");
			} else if (!trustedIssuers.contains(certificate.getIssuerX500Principal())) {
				reply(exchange, 200, "FILTER_CERTIFICATE_EXCEPTION");
			} else {
				session.certificate = certificate;
				reply(exchange, 200, Base64.getEncoder().encodeToString(doc.data));
			}
		} else if (params.containsKey("signature")) {
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(session.certificate.getPublicKey());
			verifier.update(doc.data);
			byte[] signature = Base64.getDecoder().decode(params.get("signature"));
			if (verifier.verify(signature)) {
				doc.signature = params.get("signature");
				session.signedIds.add(params.get("idDocument"));
				reply(exchange, 200, "OK");
			} else {
				reply(exchange, 400, "INVALID_SIGNATURE");
			}
		} else {
			status(session, params);
			reply(exchange, 200, "OK");
		}
	}

	private String remoteConnector(Map<String, String> params) throws Exception {
		if ("true".equals(params.get("start"))) {
			// the platform's session ids carry a '|', as NetUtil.getLogoForDigitalized expects
			String id = "S|" + ids.incrementAndGet();
			Session session = new Session();
			if (!"auth".equals(params.get("op")) && params.get("idDocuments") != null) {
				session.documentIds.addAll(Arrays.asList(params.get("idDocuments").split(";")));
			}
			sessions.put(id, session);
			return "remoteConnector;sessionID=" + id + "&op=" + params.get("op");
		}
		Session session = sessions.get(params.get("sessionID"));
		if ("auth".equals(params.get("op"))) {
			return loginData(session);
		}
		if (session == null) {
			return errorPage("Sesion desconocida");
		}
		if ("pen".equals(params.get("op"))) {
			storePen(session, params);
			for (String id : session.documentIds) {
				if (documents.get(id).penData == null) {
					return errorPage("Documento sin firma manuscrita");
				}
			}
		} else {
			if (session.certificate != null && expired(session.certificate)) {
				return errorPage("Certificado caducado");
			}
			if (session.documentIds.isEmpty() || !session.signedIds.containsAll(session.documentIds)) {
				return errorPage("Documentos sin firmar");
			}
		}
		return newSign(session);
	}

	private String newSign(Session session) {
		String id = "F" + ids.incrementAndGet();
		signed.put(id, documents.get(session.documentIds.get(0)));
		return "idSign=\"" + id + "\"";
	}

	/** One key:"value" line each, from the login certificate's subject and issuer. */
	private String loginData(Session session) throws Exception {
		if (session == null || session.certificate == null) {
			return "error:\"Sin certificado\"\n";
		}
		X509Certificate cert = session.certificate;
		if (expired(cert)) {
			return "error:\"Certificado caducado\"\n";
		}
		if (!trustedIssuers.contains(cert.getIssuerX500Principal())) {
			return "Autoridad de certificacion no reconocida:\"" + cert.getIssuerX500Principal().getName() + "\"\n";
		}
		Map<String, String> subject = names(cert.getSubjectX500Principal());
		Map<String, String> issuer = names(cert.getIssuerX500Principal());
		Map<String, String> data = new LinkedHashMap<>();
		data.put("name", subject.getOrDefault("GIVENNAME", subject.get("CN")));
		data.put("surname", subject.getOrDefault("SURNAME", ""));
		data.put("numberUserId", subject.getOrDefault("SERIALNUMBER", ""));
		data.put("email", subject.getOrDefault("EMAILADDRESS", ""));
		data.put("title", subject.getOrDefault("CN", ""));
		data.put("ca", issuer.getOrDefault("O", issuer.get("CN")));
		data.put("caShort", issuer.getOrDefault("CN", ""));
		data.put("type", cert.getPublicKey().getAlgorithm());
		StringBuilder lines = new StringBuilder();
		for (Map.Entry<String, String> entry : data.entrySet()) {
			lines.append(entry.getKey()).append(":\"").append(entry.getValue()).append("\"\n");
		}
		return lines.toString();
	}

	private void base(HttpExchange exchange, Map<String, String> params) throws IOException {
		Session session = sessions.get(params.get("sessionID"));
		if (params.containsKey("download")) {
			Document doc = documents.get(params.get("download").split(";")[0]);
			reply(exchange, doc == null ? 404 : 200, doc == null ? "NOT_FOUND".getBytes() : doc.data);
		} else if (params.containsKey("logo")) {
			reply(exchange, 200, Files.readAllBytes(new File(DATA, "logo.png").toPath()));
		} else if ("pen".equals(params.get("op")) && session != null) {
			reply(exchange, 200, storePen(session, params) ? newSign(session) : errorPage("Firma manuscrita no valida"));
		} else {
			status(session, params);
			reply(exchange, session == null ? 404 : 200, session == null ? "NOT_FOUND" : "OK");
		}
	}

	/** Keeps a handwritten signature, when its image is a PNG, with each document of the session. */
	private boolean storePen(Session session, Map<String, String> params) {
		String image = params.get("firma");
		if (image == null) {
			return false;
		}
		byte[] png = Base64.getDecoder().decode(image);
		if (png.length < 8 || png[1] != 'P' || png[2] != 'N' || png[3] != 'G' || params.get("biometrica") == null) {
			return false;
		}
		for (String id : session.documentIds) {
			documents.get(id).penData = new HashMap<>(params);
			documents.get(id).signature = image;
		}
		return true;
	}

	private static void status(Session session, Map<String, String> params) {
		if (session != null && params.get("statusInfo") != null) {
			session.statusInfo.add(params.get("statusInfo"));
		}
	}

	private static byte[] signedDocument(Document doc) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(doc.data);
		out.writeBytes(("\n%%Signature: " + doc.signature + "\n").getBytes(StandardCharsets.US_ASCII));
		return out.toByteArray();
	}

	private static X509Certificate certificate(String base64Pem) throws Exception {
		byte[] pem = Base64.getMimeDecoder().decode(base64Pem);
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(pem));
	}

	private static boolean expired(X509Certificate cert) throws Exception {
		try {
			cert.checkValidity();
			return false;
		} catch (CertificateExpiredException e) {
			return true;
		}
	}

	private static Map<String, String> names(X500Principal principal) throws Exception {
		Map<String, String> names = new HashMap<>();
		for (Rdn rdn : new LdapName(principal.getName(X500Principal.RFC2253, OIDS)).getRdns()) {
			names.put(rdn.getType().toUpperCase(), rdn.getValue().toString());
		}
		return names;
	}

	private static String errorPage(String message) {
		return "<html><body><p>" + message + "</p><a href=\"/talvivan/inicio\">Volver</a></body></html>";
	}

	private static Map<String, String> parse(String form) {
		Map<String, String> params = new HashMap<>();
		if (form == null || form.isEmpty()) {
			return params;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			params.put(key, eq < 0 ? null : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return params;
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		reply(exchange, status, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
