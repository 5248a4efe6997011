package talvivan.mobile.api;

import android.util.Log;

/**
 * Clase base, si se implementa el CallBack esta permite no sobre escribir 
 * las funciones directamente.
 *
 */
public abstract class TalvivanBaseAPICallBack implements TalvivanAPICallBack {

	/**
	 * Each default only logs the event name under the tag TalvivanCallBack. Override a method to
	 * act on that event.
	 */
	@Override
	public void requireShowAuthView() {
		Log.i("TalvivanCallBack",  "requireShowAuthView");
	}

	@Override
	public void requireShowSignView() {
		Log.i("TalvivanCallBack",  "requireShowSignView");
	}

	@Override
	public void requireShowDigitalizedView() {
		Log.i("TalvivanCallBack",  "requireShowDigitalizedView");
	}

	@Override
	public void requireInfoSmardCardView() {
		Log.i("TalvivanCallBack",  "requireInfoSmardCardView");
	}

	@Override
	public void requireShowSmardCardView() {
		Log.i("TalvivanCallBack",  "requireShowSmardCardView");
	}

	@Override
	public void requireHideSmardCardView() {
		Log.i("TalvivanCallBack",  "requireHideSmardCardView");
	}

	@Override
	public void requireHideSmardCardView(String error) {
		// Logs the error text, whereas the no-argument variant logs only the event name.
		Log.i("TalvivanCallBack",  "error: " + error);
	}

}
