/*
 * Callbacks asking the host to show authentication, signing, digitized or smart card views, or to
 * hide the smart card view.
 */
package talvivan.mobile.api;

public interface TalvivanAPICallBack {

	public void requireShowAuthView();

	public void requireShowSignView();

	public void requireShowDigitalizedView();

	public void requireInfoSmardCardView();

	public void requireShowSmardCardView();

	public void requireHideSmardCardView();

	public void requireHideSmardCardView(String string);

}
