/*
 * Runs the client side of a sign or login exchange with the server through NetUtil calls that
 * return the server reply directly. prepareDocumentToSign registers each document, joins the
 * returned ids with ";" and obtains a session id; sign consumes that pair. sign then posts the
 * certificate per document, signs the returned bytes through the certificate's handler and posts
 * the signature and a status. login posts a certificate and status and then calls the activity's
 * send(), and finaliceLogin closes the operation and parses the reply into a map. PEM and signKs
 * are standalone certificate and RSA helpers.
 */
package talvivan.mobile;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.talvivan.exception.CodigoError;
import com.talvivan.org.apache.commons.codec.binary.Base64;

import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.talvivan.client.sign.Policy;
import org.talvivan.client.sign.TypeSign;
import org.talvivan.client.vo.FileVO;

import talvivan.mobile.api.TalvivanAPILoginCallBack;
import talvivan.mobile.util.CallBackBytes;
import talvivan.mobile.util.CallBackString;
import talvivan.mobile.vo.CertificadoGenerico;
import talvivan.mobile.vo.DocumentVO;

/**
 * Clase para realizar toda la logica de la firma o login.
 */
public class SignUtil {

	/**
	 * This field is used only by login, which calls send() on it once both posts are done.
	 */
	private TalvivanActivity activity;

	public SignUtil(TalvivanActivity activity) {
		this.activity = activity;
	}

	/**
	 * Make prepareSign calls and generates needed operation data for signing
	 * (idDocuments) and session ID. If needed, make call to first remote
	 * connector servlet to get session.
	 * 
	 * @param urlTalvivan
	 * @param op
	 * @param url
	 * @param documentsVOList
	 * @param apiKey
	 * @param apiPass
	 * @param paramsPolicy
	 * @param apiCallBack
	 * @return array con idDocuments y sessionID
	 */
	public static String[] prepareDocumentToSign(String urlTalvivan, String op,
			String url, List<DocumentVO> documentsVOList,
			String apiKey, String apiPass,
			Map<? extends String, ? extends String> paramsPolicy, TalvivanAPILoginCallBack apiCallBack)
			  {
		// Both values start as null and are returned as {idDocuments, sessionID}. Either one may
		// still be null, for example when op is null or unrecognised, which yields {null, null}.
		String idDocuments = null;
		String sessionID = null;

		Log.i(Constants.NAME, "ProcessSend");
		// Branch choice: sign, prepareDocument and prepareDocuments always match here, so the pen
		// branch below is reached only for "pen" and the third branch only for "auth".
		if (op != null
				&& (op.equals("sign") || op.equals("prepareDocument") || op
						.equals("prepareDocuments"))) {
			url += "/firma/viafirmaV1AppletBridgeImp";
			if (idDocuments == null) {
				for (DocumentVO document : documentsVOList) {
					String idTemp = null;
					// Progress is reported as a 1-based position from indexOf. Documents that are
					// equal to an earlier one report that earlier position.
					apiCallBack.statusUpdate(
							TalvivanAPILoginCallBack.StatusUpdate.PREPARING,
							documentsVOList.indexOf(document)+1,
							documentsVOList.size()
							);

					// Comprobamos si el documento tiene o no un tipo de
					// firma definido..
					// en caso de tenerlo se usara una firma con politicas
					// en caso de no tenerlo se usara
					// la firma anterior que funcionaba.
					if ((paramsPolicy == null
							|| document.getTypeFormatSign() == null)
							&& (null == document.getPolicy())) {
						idTemp = NetUtil.prepareSign(urlTalvivan,
								document.getFilename(), document.getTypeFile()
										.getName(), document.getTypeFormatSign() == null ? null
										: document.getTypeFormatSign().getName(), document.getDataToSign(),
								apiKey, apiPass);
					} else {
						Policy policy = null;

						// A policy already on the document is preferred. Otherwise a new one is
						// built carrying only the document's format.
						if (null != document.getPolicy()) {
							policy = document.getPolicy();
						} else {
							policy = new Policy();
							policy.setTypeFormatSign(document
									.getTypeFormatSign());
						}

						if (paramsPolicy != null) {
							// putAll lets paramsPolicy entries replace same-named parameters
							// already in the policy.
							policy.getParameters().putAll(paramsPolicy);
						}

						FileVO file = new FileVO(document.getFilename(),
								document.getDataToSign(),
								document.getTypeFile());

						// When the policy names no signature type, ENVELOPED is used.
						if (policy.getTypeSign() == null) {
							policy.setTypeSign(TypeSign.ENVELOPED);
						}

						idTemp = NetUtil.prepareSignWithPolicy(urlTalvivan,
								apiKey, apiPass, policy, file);
					}
					Log.i("initFromSDK", "prepareSign idTemp: " + idTemp);
					// Ids are joined with ";", so "a" then "b" gives "a;b". sign splits on the
					// same separator.
					if (idDocuments == null) {
						idDocuments = idTemp;
					} else {
						idDocuments = idDocuments + ";" + idTemp;
					}
				}
			}
			// In this branch, a session is requested only for sign. prepareDocument and
			// prepareDocuments return a null sessionID.
			if (op.equals("sign") || op.equals("pen")) {
				if (sessionID == null) {
					sessionID = NetUtil.getNewSessionId(op,
									urlTalvivan, apiKey, apiPass, idDocuments);
				}
			}
		} else if (op != null
				&& (op.equals("pen") || op.equals("prepareDocument") || op
						.equals("prepareDocuments"))) {
			url += "/firma/viafirmaV1AppletBridgeImp";
			if (idDocuments == null) {
				for (DocumentVO document : documentsVOList) {
					String idTemp = null;
					apiCallBack.statusUpdate(
							TalvivanAPILoginCallBack.StatusUpdate.PREPARING,
							documentsVOList.indexOf(document)+1,
							documentsVOList.size());
					// For pen, a new policy is always built with ATTACHED, regardless of any
					// policy on the document.
					Policy policy = new Policy();
					policy.setTypeFormatSign(document.getTypeFormatSign());
					policy.setTypeSign(TypeSign.ATTACHED);
					if (paramsPolicy != null) {
						policy.getParameters().putAll(paramsPolicy);
					}

					FileVO file = new FileVO(document.getFilename(),
							document.getDataToSign(), document.getTypeFile());

					idTemp = NetUtil.prepareSignWithPolicy(urlTalvivan,
							apiKey, apiPass, policy, file);

					Log.i("initFromSDK", "prepareSign idTemp: " + idTemp);
					if (idDocuments == null) {
						idDocuments = idTemp;
					} else {
						idDocuments = idDocuments + ";" + idTemp;
					}
				}
			}
			// Only "pen" reaches this branch, so a session is always requested here, with the
			// joined ids.
			if (op.equals("sign") || op.equals("pen")) {
				if (sessionID == null) {
					sessionID = NetUtil
							.getNewSessionId(op, urlTalvivan, apiKey, apiPass,
									idDocuments);
				}
			}
		} else if (op != null && op.equals("auth")) {
			// For auth, no documents are prepared, and the session is requested with null ids.
			url += "/autenticacion/viafirmaV1AppletBridgeImp";

			if (sessionID == null) {
				sessionID = NetUtil.getNewSessionId(op,
								urlTalvivan, apiKey, apiPass, null);
			}
		}
		
		return new String[]{idDocuments,sessionID};
	}

	/**
	 * Realiza el envio del resultado de la firma al servidor.
	 * 
	 * @param pemCertificadoBase64
	 * @param certificado
	 * @param pass
	 * @param urlTalvivan
	 * @param sessionID
	 * @param idDocuments
	 * @param serialNumberFilter
	 * @param CAFilter
	 * @param activity
	 * @param handler
	 * @param callback
	 * @throws Exception
	 */
	public static void sign(final String pemCertificadoBase64,
			final CertificadoGenerico certificado, final String pass,
			String urlTalvivan,
			final String sessionID, final String idDocuments,
			final String serialNumberFilter, final String CAFilter,
			final Activity activity, final Handler handler,
			final CallBackString callback) throws Exception {

		// The servlet path is appended only if it is absent, so a URL that already contains it is
		// not doubled.
		if (!(urlTalvivan.contains("/firma/viafirmaV1AppletBridgeImp"))) {
			urlTalvivan += "/firma/viafirmaV1AppletBridgeImp";
		}
		final String urlServlet = urlTalvivan;
		Log.i("SignUtil", "Enviando certificado al servidor. para preparar la "
				+ "firma.");
		
		// The NetUtil calls return the server reply inline, so all of the work runs on this new
		// thread. sign returns at once, and its outcome arrives only through the callback.
		Thread t = new Thread()
	    {
			
			// These fields are shared between run() and the CallBackBytes callbacks. A null
			// messageError reaching callback.execute means nothing recorded a failure.
			boolean send = true;
			String  messageError;
	        @Override
	        public void run()
	        {
        	try {
    			List<String> listIdDocuments = new LinkedList<String>();
        		// Empty pieces are skipped, so "a;;b" yields [a, b]. Without ";" the whole string
        		// is used as one id. A null idDocuments throws, and the catch below turns that
        		// into an error message.
        		if (idDocuments.contains(";")) {
    				String[] idds = idDocuments.split(";");
    				for (String id : idds) {
    					if (null != id && id.length() > 0) {
    						listIdDocuments.add(id);
    					}
    				}
    			} else {
    				listIdDocuments.add(idDocuments);
    			}
        		for (final String idDocument : listIdDocuments) {
        			//Realizamos el envio sincrono: Preparar Sign
    				String base64 = NetUtil.sendDatos(pemCertificadoBase64,
    						"certificado", sessionID, idDocument,
    						urlServlet);
    				if (base64.contains("FILTER_CERTIFICATE_EXCEPTION")) {
    					send = false;
    					messageError = activity.getString(R.string.filter_certificate_exception);
        			}
        			
    			// Aqui realizamos la firma
    			if (send) {
					byte[] toSign = null;
					try {
						// On a decode failure, callback.fail is called and run() returns, so
						// callback.execute is skipped in this case only.
						toSign = Base64.decodeBase64(base64);
					} catch (Throwable e) {
						Log.w("SignUtil", "No se puede decodificar base64:"
								+ base64, e);
						send = false;
						messageError = "No se puede realizar la firma."
								+ e.getMessage();
						callback.fail(messageError);
						e.printStackTrace();
						
						return;
					}
					
					// Once the handler sets send to false through fail(), any later loop iteration
					// still posts its certificate but then stops at the break.
					certificado.getHandler().sign(certificado, pass, toSign, activity,
						new CallBackBytes() {
							
							@Override
							public void fail(String message) {
								send = false;
								messageError = message;
								callback.fail(message);
							}
							
							@Override
							public void execute(byte[] byteSignature) {
								if (null != byteSignature) {
									Log.i("TestSign",
											"Signature generada. Enviando resultado de la firma a "
													+ urlServlet);
									NetUtil.sendDatos(new String(Base64
											.encodeBase64(byteSignature)), "signature",
											sessionID, idDocument,
											urlServlet);
									// After each signature, a status is posted with a null
									// document id.
									NetUtil.sendDatos(
											CodigoError.STATUS_CLIENT_SEND.getName(),
											"statusInfo", sessionID, null,
											urlServlet);
								} else {
									// firma fallida.
									Log.w("TestSign",
											"No se ha podido firmar "
													+ pemCertificadoBase64);
								}
							}
						});
	        	} else {
	        		// Leaving the loop still falls through to callback.execute, which receives the
	        		// filter error message.
	        		break;
	        	}
        		}
			} catch (final Throwable e) {
				// Any throwable in the loop ends processing, and its message is prefixed for the
				// callback.
				send = false;
				messageError = "No se puede realizar la firma."
						+ e.getMessage();
				e.printStackTrace();
			}
			
        	try {
				// This call can follow a callback.fail already made from the handler's fail(), so
				// the callback may receive both.
				callback.execute(messageError);
			} catch (Exception e) {
				Log.e("Talvivan", "Unable to process", e);
			}
			
	        
	    }
	};
	t.start();
	}

	/**
	 * Realiza el envio del certificado al servidor finalizando la operacion de
	 * login.
	 * 
	 * @param certificatePEM
	 * @param url
	 * @param sessionID
	 * @param context
	 * @return
	 * @throws InvalidKeyException
	 * @throws Exception
	 */
	public String login(String certificatePEM, String url, String sessionID,
			Context context) throws InvalidKeyException, Exception {
		
		Log.i("SignUtil", "Enviando resultado autenticacion");
	
			// Enviamos el certificado y el estado al servidor
			String urlServlet = url;
			// The same check-then-append rule as in sign keeps the authentication path from being
			// doubled.
			if (!(urlServlet.contains("/autenticacion/viafirmaV1AppletBridgeImp" ))){
				urlServlet += "/autenticacion/viafirmaV1AppletBridgeImp";
			}

			// The certificate is posted with an empty document id, and the status below with a
			// null one.
			NetUtil.sendDatos(certificatePEM, "certificado", sessionID, "",
					urlServlet);

			NetUtil.sendDatos(CodigoError.STATUS_CLIENT_SEND.getName(),
					"statusInfo", sessionID, null, urlServlet);

			// Closing
			activity.send();

		// The returned value is always "", whatever the server replied.
		return "";
	}

	/**
	 * Retrieve the data in PEM certificate format
	 * 
	 * @param data
	 * @return
	 */
	public static String PEM(byte[] data) {
		StringBuffer pemCertificate = new StringBuffer();
		pemCertificate.append("-----BEGIN CERTIFICATE-----\n");
		// Chunked encoding splits the Base64 text into lines between the PEM header and footer.
		pemCertificate.append(new String(Base64.encodeBase64Chunked(data)));
		pemCertificate.append("\n-----END CERTIFICATE-----");

		return pemCertificate.toString();
	}

	public static byte[] signKs(PrivateKey privateKey, byte[] toSign)
			throws KeyStoreException, NoSuchAlgorithmException,
			UnrecoverableKeyException, InvalidKeyException, SignatureException {

		// The algorithm is fixed to SHA1withRSA, so initSign accepts only a key usable for RSA
		// signing.
		Signature sig = Signature.getInstance("SHA1withRSA");
		sig.initSign(privateKey);
		sig.update(toSign);
		byte[] signature = sig.sign();
		Log.i("TEST",
				"Datos firmados:"
						+ Base64.encodeBase64byteToString(signature));
		return signature;
	}

	/**
	 * Finaliza la operacion en el servidor y devuelve los parametros de la
	 * respuesta.
	 * 
	 * @param urlTalvivan
	 * @param apiKey
	 * @param apiPass
	 * @param sessionID
	 * @param op
	 * @return
	 */
	public static Map<String, String> finaliceLogin(String urlTalvivan,
			String apiKey, String apiPass, String sessionID, String op) {
		// Mensaje de finalizacion
		String result = NetUtil.finalizeOperation(urlTalvivan, apiKey,
				apiPass, "OK", sessionID, null, op, null,
				true);

		// The result comes from finalizeOperation called with status "OK", no document ids and the
		// flag set to true.
		Log.i("TalvivanActivity", "Result:  " + result);
		Log.d("TEST", " " + result);

		Map<String, String> params = new HashMap<String, String>();

		// Sacar resultados
		if (null != result) {
			// For each non-empty line, the last character is dropped and the rest is split at
			// `:"`. Example: `name:"Ann"` becomes key "name", value "Ann". A line without `:"`
			// gives a key with its last character cut and an empty value. If a key repeats, the
			// last one wins.
			String[] lineas = result.split("\n");

			for (String linea : lineas) {
				if (linea.isEmpty()) {
					continue;
				}
				String[] partes = linea.substring(0, linea.length() - 1).split(":\"");
				String key = partes[0];
				String value = "";
				if (partes.length > 1) {
					// Only the text before a second `:"` is kept, so `a:"b:"c"` stores value "b".
					value = partes[1];
				}
				params.put(key, value);
			}
		}
		// A null result yields an empty map, not null.
		return params;
	}

}
