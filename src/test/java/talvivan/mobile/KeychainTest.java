/*
 * Runs the keychain path end to end under Robolectric. ShadowKeyChain answers the system chooser
 * from a test .p12, and the Platform rule starts a fresh server for each test. Each test then
 * drives either the activity opened from a web link or the library's login. The chooser's alias is
 * set again before every test, so a test that wants a cancelled chooser clears it inside the test
 * body.
 */
package talvivan.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.security.KeyStore;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import talvivan.mobile.api.TalvivanAPILoginCallBack;
import talvivan.mobile.api.TalvivanAndroidLib;
import talvivan.mobile.api.model.CertificateEntity;

/** The keychain entry, for signing and logging in, with ShadowKeyChain standing for the system. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowKeyChain.class)
public class KeychainTest {

	@Rule
	public final Platform platform = new Platform();

	/**
	 * The shadow keeps its store and alias in static fields, so they are set again here before
	 * each test rather than relying on whatever an earlier test left in them.
	 */
	@Before
	public void installKeychainEntry() throws Exception {
		ShadowKeyChain.install("ana.p12");
	}

	/**
	 * Does on the server what a web page does first: it prepares one document and opens a sign
	 * session for it. It then opens the app with a link in the first scheme of Jobs.SCHEMES,
	 * carrying the server URL, the session and the document id.
	 */
	private TalvivanActivity openSign() {
		String id = NetUtil.prepareSign(platform.url, "uno.pdf", "PDF", "PAdES_BASIC", "%PDF uno".getBytes(), Jobs.KEY, Jobs.PASS);
		String session = NetUtil.getNewSessionId("sign", platform.url, Jobs.KEY, Jobs.PASS, id);
		return Jobs.open(Jobs.SCHEMES.get(0) + "://?op=sign&url=" + platform.url + "&sessionID=" + session + "&idDocuments=" + id);
	}

	@Test
	public void signsForAWebPageWithTheKeychainEntry() {
		TalvivanActivity activity = openSign();
		// No password is given, because the keychain entry's private key comes from the shadow's
		// getPrivateKey, which unlocks it with Jobs.P12_PASS itself.
		Jobs.choose(activity, activity.getString(R.string.keychain_label), null);

		Intent browser = Jobs.started(activity);
		assertTrue(browser.getDataString(), browser.getDataString().startsWith(platform.url + "?result=ok&sessionID=" + activity.getSessionID()));
		// After the browser has been sent back with result=ok for the same session, finalizing the
		// sign on the server must answer with text beginning with F, the prefix of a sign id.
		assertTrue(NetUtil.finalizeOperation(platform.url, Jobs.KEY, Jobs.PASS, "OK", activity.getSessionID(), activity.getIdDocuments(), "sign", null, true)
				.startsWith("F"));
	}

	@Test
	public void aCancelledChooserIsToldAndNothingIsSent() {
		// Clearing the alias set by installKeychainEntry makes the shadow chooser answer null, as
		// a user cancelling would.
		ShadowKeyChain.alias = null;
		TalvivanActivity activity = openSign();
		Jobs.choose(activity, activity.getString(R.string.keychain_label), null);

		// The shadow chooser answers on its own thread, so the toast is polled for rather than
		// checked at once.
		Jobs.waitFor("the toast", () -> activity.getString(R.string.keychain_error).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void theLibraryLogsInWithTheKeychainEntryAndKeepsItsStore() throws Exception {
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		TalvivanAndroidLib lib = TalvivanAndroidLib.initWithOptions(caller, new Properties(), platform.url, Jobs.KEY, Jobs.PASS);
		assertTrue(lib.isKeyChainSupported());
		final CertificateEntity[] logged = new CertificateEntity[1];
		// The keychain reference goes in with a null password; the key behind it is read through
		// the shadow, not from a file.
		lib.login(lib.getCertificateKeyChainRef(), null, new TalvivanAPILoginCallBack() {
			@Override
			public void loginOk(CertificateEntity cert) {
				logged[0] = cert;
			}
		});

		Jobs.waitFor("the login", () -> logged[0] != null);
		assertEquals("Ana Garcia", logged[0].getCertificateFullName());
		KeyStore store = logged[0].getKeystore();
		// The library's store must hold the keychain entry under the alias "keychain", readable
		// with no key password. Its certificate and key must equal those under "user" in the
		// shadow's store.
		assertEquals(ShadowKeyChain.store.getCertificate("user"), store.getCertificate("keychain"));
		assertEquals(ShadowKeyChain.store.getKey("user", Jobs.P12_PASS.toCharArray()), store.getKey("keychain", null));
	}
}
