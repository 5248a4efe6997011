package talvivan.mobile.api;

import talvivan.mobile.api.model.CertificateEntity;

/**
 * Every method has an empty default, so subclasses override only the events they need.
 */
public abstract class TalvivanAPILoginCallBack {

	public enum StatusUpdate {
		PREPARING, SIGN
	};

	public void loginOk(CertificateEntity cert) {

	}

	public void fail(String string) {

	}

	/**
	 * Notifica el estado del proceso
	 * 
	 * @param requestSign
	 * @param current
	 * @param total
	 */
	public void statusUpdate(StatusUpdate requestSign, int current, int total) {

	}

	/**
	 * The default returns null, meaning no password is supplied.
	 */
	public String askForPass() {
		return null;
	}

	public void signOk(CertificateEntity cert, String idSign) {
	}

}
