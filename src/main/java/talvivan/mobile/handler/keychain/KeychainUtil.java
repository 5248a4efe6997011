/*
 * Static helpers that bridge a CertificadoGenerico to the Android KeyChain, with results delivered
 * asynchronously through callbacks. login opens the system alias picker. On a choice it reads the
 * chain's first certificate, turns it to PEM with SignUtil and Base64-encodes that text. It then
 * stores the alias, the encoded PEM and a KeyChainKeystore wrapping the private key and chain on
 * the certificate, and passes the encoded string to the callback. sign gets the private key again
 * by the stored alias, so login must have completed first.
 */
package talvivan.mobile.handler.keychain;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.util.Log;

import com.talvivan.org.apache.commons.codec.binary.Base64;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import talvivan.mobile.R;
import talvivan.mobile.SignUtil;
import talvivan.mobile.util.CallBackBytes;
import talvivan.mobile.util.CallBackString;
import talvivan.mobile.vo.CertificadoGenerico;

/**
 * Clase de utilidad para realizar el trabajo con keychain para diferentes APIs 
 */
public class KeychainUtil {
	/**
	 * 
	 * @param certificado
	 *            certificado CERTIFICADO GENERICO A RELLENAR
	 * @param pswd
	 *            String password
	 * @param activity
	 *            Activity
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public static void login(final CertificadoGenerico certificado,
			String pswd, final Activity activity,
			final CallBackString callBackString) {
		final StringBuffer aliasRef = new StringBuffer();
		// Returns at once; the chosen alias arrives later in the callback, and only RSA or DSA
		// keys are offered.
		KeyChain.choosePrivateKeyAlias(activity,
				new KeyChainAliasCallback() {

					@Override
					public void alias(final String alias) {
						//si en alias no devuelve nada se cancela porque el
						//usuario cancela
						if (alias == null) {
							try {
								if (callBackString != null
										&& activity != null) {
									callBackString.fail(activity.getResources()
											.getString(R.string.keychain_error));
								}
							} catch (Exception e) {
								Log.e("KeychainUtil back en keychain controlado",
										e.getMessage());
							}
						}
						else{
							aliasRef.append(alias);
							String certificate = null;
							try {
								//cargar el certificado
								X509Certificate[] cs = KeyChain
										.getCertificateChain(
												activity.getApplicationContext(),
												alias);
								// Index 0 is taken as the signer's own certificate; a null or
								// empty chain throws into the catch below.
								X509Certificate x509Certificate = cs[0];
								byte[] encoded = x509Certificate.getEncoded();
								byte[] buffer = SignUtil.PEM(encoded)
										.getBytes();
								// The result is Base64 of the PEM text bytes, not of the raw DER,
								// and this same string is stored on the certificate and sent to
								// the callback.
								certificate = Base64
										.encodeBase64byteToString(buffer);
								certificado.setAlias(alias);
								certificado.setPem(certificate);

								PrivateKey privateKey = KeyChain
										.getPrivateKey(
												activity.getApplicationContext(),
												alias);

								KeyChainProxy proxy = new KeyChainProxy(
										"keychain", privateKey, cs);
								KeyChainKeystore keystore = new KeyChainKeystore(proxy, null, null);
								certificado.setKs(keystore);
								callBackString.execute(certificate);
							} catch (Exception e) {
								e.printStackTrace();
								Log.e("Talvivan", "keychain", e);
								// The message is "Keychain error." followed directly by the
								// exception message, with no separator.
								callBackString.fail("Keychain error."
										+ e.getMessage());
							}
						}
					}
				}, new String[] { "RSA", "DSA" }, null, null,
				443, null);
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public static void sign(CertificadoGenerico cert, String pswd,
			byte[] bytesToSign, Activity activity, CallBackBytes callBackBytes) {
		try {
			// Relies on the alias that login stored on the certificate.
			PrivateKey pk = KeyChain.getPrivateKey(activity.getApplicationContext(),
					cert.getAlias());
			byte[] signedbytes = SignUtil.signKs(pk, bytesToSign);
			// respuesta vía callback para mantener el patrón de respuesta
			// habitual de callback.
			callBackBytes.execute(signedbytes);
		} catch (Exception e) {
			// Any exception gives the same generic keychain_error message; the exception's own
			// detail is dropped.
			callBackBytes.fail(activity.getResources().getString(
					R.string.keychain_error));
		}
	}

}
