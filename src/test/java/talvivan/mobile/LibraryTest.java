/*
 * Tests TalvivanAndroidLib as another app would use it. A plain Activity stands in for the caller,
 * and each test gets a fresh server through the Platform rule. Results arrive through the Answer
 * callback, which is polled until the library replies. Certificates come from test .p12 files
 * placed with Jobs.placeP12 and found by title among those the library lists. Logins run both on
 * the main thread and on a plain thread. Signing, finalizing a handwritten signature and preparing
 * documents are checked against what the server kept.
 */
package talvivan.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.talvivan.client.sign.Policy;
import org.talvivan.client.sign.TypeFile;
import org.talvivan.client.sign.TypeFormatSign;

import talvivan.mobile.api.TalvivanAPILoginCallBack;
import talvivan.mobile.api.TalvivanAndroidLib;
import talvivan.mobile.api.model.CertificateEntity;
import talvivan.mobile.network.CallbackInterface;
import talvivan.mobile.network.result.FinalizeSignResponse;
import talvivan.mobile.vo.DocumentVO;

/** TalvivanAndroidLib called from another app's activity, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	/** The server's password: its Basic encoding has a '/'. */
	private static final String PASS = "\u00bfclave?";

	/**
	 * The server checks Basic credentials against PASS, so libraries built with lib(PASS) are
	 * accepted and any other password is refused.
	 */
	@Rule
	public final Platform platform = new Platform(PASS);
	private Activity caller;

	/** What the library answered: the certificate, the sign id or the error code. */
	private static class Answer extends TalvivanAPILoginCallBack {
		/**
		 * Volatile because the library may call back on another thread while await polls these
		 * fields from the test thread.
		 */
		volatile CertificateEntity cert;
		volatile String signId;
		volatile String error;

		@Override
		public void loginOk(CertificateEntity cert) {
			this.cert = cert;
		}

		@Override
		public void signOk(CertificateEntity cert, String idSign) {
			this.cert = cert;
			this.signId = idSign;
		}

		@Override
		public void fail(String error) {
			this.error = error;
		}

		Answer await() {
			// The wait ends once the callback has delivered a certificate or an error.
			Jobs.waitFor("the library's answer", () -> (cert != null && (signId != null || error == null)) || error != null);
			return this;
		}
	}

	@Before
	public void startCaller() throws Exception {
		caller = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private TalvivanAndroidLib lib(String apiPass) {
		// Builds a new library on the caller activity each time, with empty options, the server's
		// URL and the given API password.
		return TalvivanAndroidLib.initWithOptions(caller, new Properties(), platform.url, Jobs.KEY, apiPass);
	}

	private CertificateEntity installed(TalvivanAndroidLib lib, String p12) throws Exception {
		Jobs.placeP12(p12);
		for (CertificateEntity cert : lib.loadCertificatesInstalled()) {
			// The title must equal the file name without .p12; for example "caducado.p12" is
			// looked up as "caducado". If nothing matches, the test fails with an AssertionError.
			if (cert.getTitle().equals(p12.replace(".p12", ""))) {
				return cert;
			}
		}
		throw new AssertionError(p12 + " not listed");
	}

	private Answer login(String p12, String apiPass, boolean onMainThread) throws Exception {
		final TalvivanAndroidLib lib = lib(apiPass);
		final CertificateEntity cert = installed(lib, p12);
		final Answer answer = new Answer();
		if (onMainThread) {
			lib.login(cert, Jobs.P12_PASS, answer);
		} else {
			// The same login is started from a new thread, so the answer must still arrive when
			// the library is not called on the main thread.
			new Thread(() -> lib.login(cert, Jobs.P12_PASS, answer)).start();
		}
		return answer.await();
	}

	@Test
	public void logsInOnTheMainThreadAndOffIt() throws Exception {
		for (boolean onMainThread : new boolean[] { true, false }) {
			// Each pass places the file again and uses a new library instance, one pass per
			// threading mode.
			CertificateEntity cert = login("ana.p12", PASS, onMainThread).cert;
			assertEquals("Ana Garcia", cert.getCertificateFullName());
			assertEquals("12345678Z", cert.getCertificateNationalId());
			assertEquals("ana@example.org", cert.getCertificateEmail());
			assertEquals("Talvivan", cert.getCertificateCa());
			assertEquals("Talvivan Test CA", cert.getCertificateCaShort());
			assertTrue(cert.getKeystore().containsAlias("user"));
		}
	}

	@Test
	public void loginErrorsComeAsTheirCodes() throws Exception {
		for (boolean onMainThread : new boolean[] { true, false }) {
			// An expired file and a file from an issuer the server does not trust each yield their
			// own error code, in both threading modes.
			assertEquals(TalvivanAndroidLib.ERROR_EXPIRED_CERTIFICATE, login("caducado.p12", PASS, onMainThread).error);
			assertEquals(TalvivanAndroidLib.ERROR_CA_NOT_SUPPORTED, login("ajeno.p12", PASS, onMainThread).error);
		}
		// A wrong API password, tried only on the main thread, comes back as a connection error
		// rather than a certificate error.
		assertEquals(TalvivanAndroidLib.ERROR_TALVIVAN_CONNECTION, login("ana.p12", "otra", true).error);
	}

	private Answer sign(TalvivanAndroidLib lib, String p12, List<DocumentVO> documents) throws Exception {
		CertificateEntity cert = installed(lib, p12);
		Answer answer = new Answer();
		lib.sign(documents, cert, Jobs.P12_PASS, null, answer);
		return answer.await();
	}

	private static DocumentVO document(String text) {
		DocumentVO document = new DocumentVO(text + ".pdf", text.getBytes(), TypeFile.PDF);
		document.setTypeFormatSign(TypeFormatSign.PAdES_BASIC);
		return document;
	}

	@Test
	public void signsTheDocumentsAndGivesBackTheSignedDocument() throws Exception {
		TalvivanAndroidLib lib = lib(PASS);
		Answer answer = sign(lib, "ana.p12", Arrays.asList(document("%PDF uno"), document("%PDF dos")));

		// Only the first document shows up in the signed output. The test expects its text
		// followed by a "%%Signature: " line, and verifies that signature over the first
		// document's bytes with the certificate from the same .p12.
		String signed = new String(lib.getSignedDocument(answer.signId), StandardCharsets.US_ASCII);
		assertTrue(signed, signed.startsWith("%PDF uno\n%%Signature: "));
		Signature check = Signature.getInstance("SHA1withRSA");
		check.initVerify(Jobs.p12("ana.p12").getCertificate("user"));
		check.update("%PDF uno".getBytes());
		// split(": ")[1] takes the text after the first ": ", which is the Base64 signature. trim
		// drops the trailing newline before decoding.
		assertTrue(check.verify(Base64.getDecoder().decode(signed.split(": ")[1].trim())));
	}

	@Test
	public void anExpiredCertificateDoesNotSign() throws Exception {
		assertEquals(TalvivanAndroidLib.ERROR_EXPIRED_CERTIFICATE, sign(lib(PASS), "caducado.p12", Arrays.asList(document("%PDF uno"))).error);
	}

	@Test
	public void finalizesAHandwrittenSignatureAsynchronously() throws Exception {
		String id = NetUtil.prepareSign(platform.url, "uno.pdf", "PDF", "PAdES_BASIC", "%PDF uno".getBytes(), Jobs.KEY, PASS);
		// Opens a pen session as a web page would: one prepared document and a session for op pen
		// over it.
		String session = NetUtil.getNewSessionId("pen", platform.url, Jobs.KEY, PASS, id);
		// The image is the four PNG signature bytes padded with zeros to 16 bytes. That is enough
		// for the server's check, which wants at least 8 bytes with P, N and G at positions 1 to
		// 3.
		String png = Base64.getEncoder().encodeToString(Arrays.copyOf(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, 16));
		final FinalizeSignResponse[] response = new FinalizeSignResponse[1];
		// The call hands its result to the callback instead of returning it, so the test waits for
		// response. Afterwards the server must have kept the "[]" that was sent under the key
		// firmas.
		NetUtilThreadSafe.finalizeSignOperation(platform.url, Jobs.KEY, PASS, "OK", session, id, "pen", png, "datos", "[]", true, caller,
				new CallbackInterface<FinalizeSignResponse>() {
					public void onRequestCompleted(FinalizeSignResponse result) {
						response[0] = result;
					}
				});

		Jobs.waitFor("the answer", () -> response[0] != null);
		assertTrue(response[0].getResultado(), response[0].getResultado().startsWith("F"));
		assertEquals("[]", platform.server.getPenData(id).get("firmas"));
	}

	@Test
	public void documentsWithoutAFormatOrWithTheirOwnPolicyArePrepared() throws Exception {
		DocumentVO plain = new DocumentVO("uno.pdf", "%PDF uno".getBytes(), TypeFile.PDF);
		DocumentVO withPolicy = document("%PDF dos");
		withPolicy.setPolicy(new Policy());
		// plain has no sign format and withPolicy carries an empty Policy. The answer holds their
		// ids joined by ';' in list order, and each id must give back the original bytes.
		String[] ids = lib(PASS).preparedSignDocument(Arrays.asList(plain, withPolicy), new Answer(), null).split(";");
		assertArrayEquals("%PDF uno".getBytes(), NetUtil.getOriginalDocument(null, ids[0], platform.url));
		assertArrayEquals("%PDF dos".getBytes(), NetUtil.getOriginalDocument(null, ids[1], platform.url));
	}
}
