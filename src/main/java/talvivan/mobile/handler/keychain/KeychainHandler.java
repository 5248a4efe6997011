/*
 * CertificateHandler for the Android system KeyChain. loadCertificates returns one placeholder
 * entry, labelled from resources, instead of real certificates. The actual key is chosen later,
 * when login or prepareSign opens the system picker through KeychainUtil. Signing also goes
 * through KeychainUtil, using the alias that login stored.
 */
package talvivan.mobile.handler.keychain;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import talvivan.mobile.R;
import talvivan.mobile.handler.CertificateHandler;
import talvivan.mobile.util.CallBackBytes;
import talvivan.mobile.util.CallBackString;
import talvivan.mobile.vo.CertificadoGenerico;

/**
 * Handler que ejecuta el comportamiento de gestión de keychain. Realiza
 * llamadas a los proxies genéricos de keychain
 */
public class KeychainHandler extends CertificateHandler {

	public KeychainHandler() {

	}

	@Override
	public boolean isRequirePass() {
		// keychain no requiere pasword
		return false;
	}

	/**
	 * Keychain se encuentra soportado.
	 * 
	 * - Android 4.0 o superior
	 * 
	 */
	@Override
	public boolean isSupported() {
		try {
			// A reflection probe: when the class is absent, the lookup throws and the result is
			// false.
			Class.forName("android.security.KeyChain");
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public List<CertificadoGenerico> loadCertificates(Activity activity) {
		// The entry points back to this handler, so the later login and sign calls made through it
		// reach this class.
		CertificadoGenerico cg = new CertificadoGenerico();
		cg.setLabel(activity.getString(R.string.keychain_label));
		cg.setHandler(this);
		List<CertificadoGenerico> list = new ArrayList<CertificadoGenerico>();
		list.add(cg);
		return list;
	}

	@Override
	public void login(CertificadoGenerico cert, String pswd, Activity activity,
			CallBackString callback) throws Exception {
		KeychainUtil.login(cert, pswd, activity, callback);
	}

	@Override
	public void prepareSign(CertificadoGenerico cert, String pswd,
			Activity activity, CallBackString callback) throws Exception {
		// Same as login: the user picks an alias again, and the certificate's alias, PEM and
		// keystore are filled again.
		KeychainUtil.login(cert, pswd, activity, callback);
	}

	@Override
	public void sign(CertificadoGenerico cert, String pswd, byte[] bytes,
			Activity activity, CallBackBytes callback) {
		// Declares no checked exception; KeychainUtil.sign reports failures through the callback.
		KeychainUtil.sign(cert, pswd, bytes, activity, callback);
	}
}
