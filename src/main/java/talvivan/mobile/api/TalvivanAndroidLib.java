/*
 * Exposes certificate listing, login, document signing and signed-document download against a
 * talvivan server, built on the certificate handlers and the NetUtil and SignUtil helpers.
 * Instances come only from initWithOptions, which supplies the activity, server URL, API key and
 * password that the other methods read. Login asks the certificate's handler for the Base64
 * certificate, then obtains a session, uploads the certificate and finalizes, filling the
 * CertificateEntity from the returned data. Signing prepares the documents to get their ids and a
 * session, has the handler and SignUtil produce the signature, then finalizes to obtain a
 * signature id.
 */
package talvivan.mobile.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import talvivan.mobile.NetUtil;
import talvivan.mobile.NetUtilThreadSafe;
import talvivan.mobile.SignUtil;
import talvivan.mobile.api.model.CertificateEntity;
import talvivan.mobile.handler.CertificateHandler;
import talvivan.mobile.handler.keychain.KeychainHandler;
import talvivan.mobile.network.CallbackInterface;
import talvivan.mobile.network.result.FinalizeLoginResponse;
import talvivan.mobile.network.result.SessionIdResponse;
import talvivan.mobile.network.result.StringResponse;
import talvivan.mobile.util.CallBackString;
import talvivan.mobile.util.StringUtils;
import talvivan.mobile.vo.CertificadoGenerico;
import talvivan.mobile.vo.DocumentVO;

/**
 * Entry point for certificate login and document signing against a talvivan server. The session id
 * is instance state shared by login, preparedSignDocument and sign, so overlapping operations
 * overwrite each other's session.
 */
public class TalvivanAndroidLib {

	/**
	 * Caducado
	 */
	public static final String ERROR_EXPIRED_CERTIFICATE = "caducado";
	
	/**
	 * Error CA not support
	 */
	public static final String ERROR_CA_NOT_SUPPORTED = "CA_notSupported"; 
	/**
	 * Error connectando con talvivan
	 */
	public static final String ERROR_TALVIVAN_CONNECTION = "errorTalvivanConnection";
	
	/**
	 * Error con el certificado
	 */
	public static final String ERROR_WITH_CERTIFICATE = "unespecificCertificateError";

	/**
	 * Holds the last instance built by initWithOptions; each call replaces it.
	 */
	private static TalvivanAndroidLib singleton;
	
	/**
	 * Activity
	 */
	private Activity context; 
	
	/**
	 * Url talvivan
	 */
	private String urlTalvivan;

	/**
	 * Apiley
	 */
	private String apiKey;
	
	/**
	 * Apipass
	 */
	private String apiPass;
	
	/**
	 * session id
	 */
	private String sessionID;

	/**
	 * Params de configuracion
	 */
	private Properties params;
	
	
	/**
	 * Private, so initWithOptions is the only way to obtain an instance.
	 */
	private TalvivanAndroidLib(Activity context, String urlTalvivan,String  apiKey, String apiPass, Properties params){
		this.context = context;
		this.urlTalvivan = urlTalvivan;
		this.apiKey = apiKey;
		this.apiPass = apiPass;
		this.params = params;
		
	}
	
	/**
	 * 
	 * @param context
	 * @param params
	 * @param urlTalvivan
	 * @param apiKey
	 * @param apiPass
	 * @return
	 */
	public static TalvivanAndroidLib initWithOptions(Activity context, Properties params,  String urlTalvivan,String  apiKey, String apiPass){
		singleton = new TalvivanAndroidLib(context, urlTalvivan, apiKey, apiPass, params);
		return singleton;
	}
	
	/**
	 * Lista certificados instalados
	 * @return
	 */
	public List<CertificateEntity> loadCertificatesInstalled(){
		
		final List<CertificadoGenerico> list = CertificateHandler.loadAll(context, false);
		List<CertificateEntity> result = new ArrayList<CertificateEntity>(list.size());
		for (CertificadoGenerico certificado : list) {
			CertificateEntity entity = new CertificateEntity();
			entity.setTitle(certificado.getLabel());
			entity.setP12(certificado.getFile().getAbsolutePath());
			entity.setHandler(certificado.getHandler());
			// Inserting at index 0 reverses the order: if loadAll yields A, B, C the result is C,
			// B, A. Each entity keeps the file path and handler so that login and sign can rebuild
			// a CertificadoGenerico from it.
			result.add(0, entity);
		}
		
		return result;
	}
	
	public boolean isKeyChainSupported(){
		return CertificateHandler.isKeyChainSupported();
	}
	
	public CertificateEntity getCertificateKeyChainRef(){
		KeychainHandler keychainHandler = new KeychainHandler();
		// Returns null when the keychain is not supported; the returned entity has no P12 path, so
		// toCertificado leaves its file unset.
		if(keychainHandler.isSupported()){
			CertificateEntity entity = new CertificateEntity();
			entity.setHandler(keychainHandler);
			entity.setTitle("Keychain");
			return entity;
		}else{
			return null;
		}
	}
	
	/**
	 * Realiza el login en talvivan
	 * @param cert
	 * @param pass
	 * @param apiCallBack
	 */
	public void login(final CertificateEntity cert, String pass, final TalvivanAPILoginCallBack apiCallBack){
		// A fresh CertificadoGenerico is built from the entity; its keystore is copied back into
		// cert once login succeeds.
		final CertificadoGenerico certificado = toCertificado(cert);
		final Activity activity = context;
		try {
			cert.getHandler().login(certificado, pass, context, new CallBackString() {

				// Clears the session id and delivers the message to the caller's fail through
				// runOnUiThread, so it lands on the UI thread.
				@Override
				public void fail(final String message) {
					// Error
					sessionID = null;
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							apiCallBack.fail(message);
						}
					});
				}

				@Override
				public void execute(final String certificateBase64) throws Exception {
					// Login uploads the certificate to the authentication bridge path under the
					// server URL.
					final String url = urlTalvivan + "/autenticacion/viafirmaV1AppletBridgeImp";

					// En el hilo principal se usan los metodos asincronos
					if(isOnMainThread()){
						Log.d("TalvivanAndroidLib - P12 Login", "antes get sessionID");
						// A chain of three requests, each started from the previous one's
						// completion: new session, certificate upload, then login finalization.
						NetUtilThreadSafe.getNewSessionId("auth", urlTalvivan, apiKey, apiPass, null,context,
								new CallbackInterface<SessionIdResponse>() {
									
									@Override
									public void onRequestCompleted(SessionIdResponse result) {
										Log.d("TalvivanAndroidLib - P12 Login", "tras get sessionID");
										if (result.isOk()) {
											// Stored in the field so the upload and finalization
											// below use this session.
											sessionID = result.getSessionId();
											Log.d("TalvivanAndroidLib - P12 Login", "antes sendDatos");
											NetUtilThreadSafe.sendDatos(certificateBase64, "certificado", sessionID, "", url,context,
													new CallbackInterface<StringResponse>() {
														
														@Override
														public void onRequestCompleted(StringResponse result) {
															Log.d("TalvivanAndroidLib - P12 Login", "tras sendDatos");
															if (result.isOk()) {
																Log.i("TalvivanAndroidLib - sendDatos", result.getStatusCode() + " :: " + result.getResponse());

																Log.d("TalvivanAndroidLib - P12 Login", "antes finalizeLoginOperation");
																NetUtilThreadSafe.finalizeLoginOperation(urlTalvivan, apiKey, apiPass,
																		"OK", sessionID, "auth", true, context, new CallbackInterface<FinalizeLoginResponse>() {
																			
																			@Override
																			public void onRequestCompleted(
																					FinalizeLoginResponse result) {
																				Log.d("TalvivanAndroidLib - P12 Login", "tras finalizeLoginOperation");
																				// Matching is case-insensitive through toUpperCase:
																				// a response containing certificado caducado means
																				// expired, and one with both AUTORIDAD and NO
																				// RECONOCIDA means an unrecognised CA. These text
																				// checks are made before the isOk flag.
																				if ((result !=null && StringUtils.isNotEmpty(result.getResponse())) && (result.getResponse().toUpperCase()).contains("CERTIFICADO CADUCADO")) {
																					// Certificate expired
																					fail(ERROR_EXPIRED_CERTIFICATE);
																				} else if(result !=null && StringUtils.isNotEmpty(result.getResponse()) && (result.getResponse().toUpperCase()).contains("AUTORIDAD") && (result.getResponse().toUpperCase()).contains("NO RECONOCIDA")){
																					fail(ERROR_CA_NOT_SUPPORTED);
																				} else if (!result.isOk()) {
																					fail(ERROR_WITH_CERTIFICATE);
																				} else {
																					// Complete loging
																					Map<String, String> params = result.getCertificateData();
																					// Copies the certificate data map into the entity; a
																					// key missing from the map gives null, and string
																					// concatenation turns a null name or surname into
																					// the text null in the full name.
																					cert.setCertificateSurnames(params.get("surname"));
																					cert.setTitle(params.get("title"));
																					cert.setCertificateNationalId(params.get("numberUserId"));
																					cert.setCertificateEmail(params.get("email"));
																					cert.setCertificateName(params.get("name"));
																					cert.setCertificateFullName(cert.getCertificateName() + " " + cert.getCertificateSurnames());
																					cert.setTitle(params.get("title"));
																					cert.setCertificateCa(params.get("ca"));
																					cert.setType(params.get("type"));
																					cert.setCertificateCaShort(params.get("caShort"));
																					cert.setKeystore(certificado.getKs());
																					
																					// Terminar y guardar certificado
																					activity.runOnUiThread(new Runnable() {
																						@Override
																						public void run() {
																							apiCallBack.loginOk(cert);
																						}
																					});
																				}
																			}
																		});
							
															} else {
																// A failed certificate upload, like a failed session
																// request, is reported as a connection error.
																fail(ERROR_TALVIVAN_CONNECTION);
															}
														}
													});

										} else {
											fail(ERROR_TALVIVAN_CONNECTION);
										}
									}

								});

					}else{
						//Estamos en un Background Thread. Hay que usar los metodos Legacy
						Log.d("TalvivanAndroidLib - Keychain Login", "antes get sessionID");
						// These calls block and run in order on this non-main thread, all using
						// the new session id.
						sessionID = NetUtil.getNewSessionId("auth", urlTalvivan, apiKey, apiPass, null);
						Log.d("TalvivanAndroidLib - Keychain Login", "tras get sessionID");
						Log.d("TalvivanAndroidLib - Keychain Login", "antes sendDatos");
						NetUtil.sendDatos(certificateBase64, "certificado", sessionID, "", url);
						Log.d("TalvivanAndroidLib - Keychain Login", "tras sendDatos");
						
						Log.d("TalvivanAndroidLib - Keychain Login", "antes finaliceLogin");
						// Here the result is a map, so the expiry and CA checks scan its values
						// and keys instead of a response string.
						Map<String, String> params = SignUtil.finaliceLogin(urlTalvivan, apiKey, apiPass, sessionID, "auth");
						Log.d("TalvivanAndroidLib - Keychain Login", "tras finaliceLogin");
						if (isCaducado(params)) {
							// Certificate has expired
							fail(ERROR_EXPIRED_CERTIFICATE);
							return;
						} else if (isCANotSupported(params)) {
							// Certification Authority is not supported
							fail(ERROR_CA_NOT_SUPPORTED);
							return;
						} else if (StringUtils.isEmpty(params.get("numberUserId"))) {
							// A missing or empty numberUserId is treated as a generic certificate
							// error when no earlier check matched.
							fail(ERROR_WITH_CERTIFICATE);
							return;
						} else {
							// Complete loging
							cert.setCertificateSurnames(params.get("surname"));
							cert.setTitle(params.get("title"));
							cert.setCertificateNationalId(params.get("numberUserId"));
							cert.setCertificateEmail(params.get("email"));
							cert.setCertificateName(params.get("name"));
							cert.setCertificateFullName(cert.getCertificateName() + " " + cert.getCertificateSurnames());
							cert.setTitle(params.get("title"));
							cert.setCertificateCa(params.get("ca"));
							cert.setType(params.get("type"));
							cert.setCertificateCaShort(params.get("caShort"));
							cert.setKeystore(certificado.getKs());

							// Terminar y guardar certificado
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									apiCallBack.loginOk(cert);
								}
							});
						}
					}
				}

			});
		} catch (Exception e) {
			// Exceptions thrown synchronously by the handler's login reach the caller's fail
			// directly on the calling thread, without clearing the session id.
			Log.e("Talvivan", "Keychain", e);
			apiCallBack.fail(e.getMessage());
		}
	}
	
	/**
	 * 
	 * @param documents
	 * @param apiCallBack
	 * @param policyParams
	 * @return
	 */
	public String preparedSignDocument(final List<DocumentVO> documents, final TalvivanAPILoginCallBack apiCallBack, final Map<? extends String, ? extends String> policyParams){
		// The returned array carries the document ids at index 0 and the session id at index 1;
		// the session id is kept for sign.
		String[] resp = SignUtil.prepareDocumentToSign(urlTalvivan, "sign", urlTalvivan, documents, apiKey, apiPass, policyParams, apiCallBack);
		this.sessionID = resp[1];
		return resp[0];
	}
	
	/**
	 * Firmar un lista de documentos
	 * @param documents
	 * @param cert
	 * @param pass
	 * @param policyParams
	 * @param apiCallBack
	 */
	public void sign(final List<DocumentVO> documents, final CertificateEntity cert, final String pass, final Map<? extends String, ? extends String> policyParams, final TalvivanAPILoginCallBack apiCallBack){
		final CertificadoGenerico certificado = toCertificado(cert);
		// Created on the calling thread, so sign must be called from a thread with a Looper; it is
		// handed to SignUtil.sign.
		final Handler handler = new Handler();
		Thread t = new Thread(){
			public void run() {
				// Preparamos el documento para firma en la plataforma de
				// talvivan
				final String idDocuments = preparedSignDocument(documents, apiCallBack, policyParams);
				try {
					cert.getHandler().prepareSign(certificado, pass, context, new CallBackString() {

						@Override
						public void execute(final String pemCertificadoBase64) throws Exception {
							final String url = urlTalvivan + "/firma/viafirmaV1AppletBridgeImp";

							// Uses the signature bridge path and the session and ids from
							// preparation, with no serial number or CA filter.
							SignUtil.sign(pemCertificadoBase64, certificado, pass, url, sessionID,
									idDocuments, null, null, context,handler, new CallBackString() {

										@Override
										public void execute(String messageError) throws Exception {
											// Blocking finalization whose result is either a
											// marker or the signature id: CADUCADO maps to the
											// expired error, ERRORCERTIFICADO to the certificate
											// error, and anything else goes to signOk as the id.
											// These callbacks run on whatever thread invokes them,
											// not through runOnUiThread.
											String idSign = NetUtil.finalizeOperation(urlTalvivan,
													apiKey, apiPass, "OK", sessionID, idDocuments,
													"sign", null, true);
											if ("CADUCADO".equals(idSign)) {
												apiCallBack.fail(ERROR_EXPIRED_CERTIFICATE);
											} else if ("ERRORCERTIFICADO".equals(idSign)) {
												apiCallBack.fail(ERROR_WITH_CERTIFICATE);
											} else {
												apiCallBack.signOk(cert, idSign);
											}
										}

										@Override
										public void fail(String message) {
											apiCallBack.fail(message);
										}
									});
						}

						@Override
						public void fail(String message) {
							apiCallBack.fail(message);
						}
					});
				} catch (Exception e) {
					Log.e("Talvivan", "Keychain", e);
					// Reports exceptions thrown by prepareSign from the background thread.
					apiCallBack.fail(e.getLocalizedMessage());
				}
			}

		};
		t.start();
	}

	/**
	 * Obteniene el binariuo del documento firmado
	 * @param id
	 * @return
	 */
	public byte[] getSignedDocument(final String id){
		// For an id abc the request goes to urlTalvivan + /v/abc?d=true; the call blocks and runs
		// on the caller's thread.
		final String url = urlTalvivan + "/v/"+ id + "?d=true";
		return NetUtil.doGet(url, apiKey, apiPass, new HashMap<String, String>());
	}
	
	/**
	 * To Certificado
	 * @param cert
	 * @return
	 */
	private CertificadoGenerico toCertificado(final CertificateEntity cert){
		CertificadoGenerico certificado = new CertificadoGenerico();
		certificado.setHandler(cert.getHandler());
		// Keychain entities have no P12 path, so the file stays unset for them.
		if(cert.getP12() != null){
			certificado.setFile(new File(cert.getP12()));
		}
		return certificado;
	}
	
	private boolean isOnMainThread() {
		// myLooper is null on a thread without a Looper, which counts as not main.
		if (Looper.myLooper() != null && Looper.myLooper() == Looper.getMainLooper()) {
		    return true;
		} else {
		    return false;
		}
	}
	
	private boolean isCaducado(Map<String, String> params) {
		// Checks values first, then keys, both case-insensitive: a value such as Certificado
		// caducado, or a key containing that phrase, makes it true. Values that isNotEmpty rejects
		// are skipped.
		for (String key : params.keySet()) {
			if (StringUtils.isNotEmpty(params.get(key)) && ((params.get(key)).toUpperCase()).contains("CERTIFICADO CADUCADO")) {
				return true;
			}
		}
		for (String key : params.keySet()) {
			if ((key.toUpperCase()).contains("CERTIFICADO CADUCADO")) {
				return true;
			}
		}
		return false;
	}
	
	private boolean isCANotSupported(Map<String, String> params) {
		// Same scan as isCaducado but only for NO RECONOCIDA, which is looser than the main-thread
		// branch, where AUTORIDAD is also required.
		for (String key : params.keySet()) {
			if (StringUtils.isNotEmpty(params.get(key)) && ((params.get(key)).toUpperCase()).contains("NO RECONOCIDA")) {
				return true;
			}
		}
		for (String key : params.keySet()) {
			if ((key.toUpperCase()).contains("NO RECONOCIDA")) {
				return true;
			}
		}
		return false;
	}
}
