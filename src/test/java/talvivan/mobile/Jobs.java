/*
 * Shared test helpers: the platform credentials and certificate password, the link schemes read
 * from the manifest, opening the app by link the way the system resolves it, copying and loading
 * test certificates, and a polling wait that drives the main looper. The helpers that read the
 * screen are built on waitFor. Each repeats its lookup until it finds what it needs or twenty
 * seconds pass.
 */
package talvivan.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What the tests share: the server's settings, the links, the certificates and the waiting. */
public class Jobs {

	public static final String CA = "CN=Talvivan Test CA,O=Talvivan";
	/**
	 * KEY and PASS are the API key and password that links carry to the platform. P12_PASS opens
	 * the test .p12 files.
	 */
	public static final String KEY = "app";
	public static final String PASS = "clave";
	public static final String P12_PASS = "secreto";

	/** The link schemes the manifest gives: web pages first, then calling apps. */
	public static final List<String> SCHEMES = new ArrayList<String>();

	static {
		// Schemes keep their manifest order, so index 0 and index 1 mean web pages and calling
		// apps only while the manifest lists them in that order. The path is relative, so tests
		// must run from the project directory. A failure here makes first use of the class fail.
		try {
			Matcher m = Pattern.compile("android:scheme=\"([^\"]+)\"")
					.matcher(new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")), "UTF-8"));
			while (m.find()) {
				SCHEMES.add(m.group(1));
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts the activity that the manifest joins to the link, as the browser or a calling app would. */
	public static TalvivanActivity open(String link) {
		// BROWSABLE is added because a link opened from a browser carries that category, and the
		// target activity must accept it.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		// Fails early if the manifest sends the link to another activity.
		assertEquals(TalvivanActivity.class.getName(), info.activityInfo.name);
		return Robolectric.buildActivity(TalvivanActivity.class, intent).setup().get();
	}

	/** Copies a test certificate into the Downloads folder, where P12Handler looks for it. */
	public static File placeP12(String name) throws Exception {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		// The folder may not exist yet in the test environment. REPLACE_EXISTING lets the copy run
		// again before every test.
		dir.mkdirs();
		File file = new File(dir, name);
		try (InputStream in = Jobs.class.getResourceAsStream("/certs/" + name)) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return file;
	}

	/** A test certificate's key store. */
	public static KeyStore p12(String name) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(Jobs.class.getResourceAsStream("/certs/" + name), P12_PASS.toCharArray());
		return store;
	}

	/** Runs the main looper until the condition holds, while the app's threads and the server work. */
	public static void waitFor(String what, BooleanSupplier condition) {
		// The deadline uses the real clock, not the shadow clock, because the server and the app's
		// background threads run in real time.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Idling runs everything posted to the main looper, such as AsyncTask results, before
			// each check. The condition is checked once more after the last idle before the
			// timeout fails the test.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("Timed out waiting for " + what);
			}
			try {
				// The short sleep gives other threads time to progress between turns.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** The radio button of the certificate with that label, once the list is loaded. */
	public static RadioButton certificate(final Activity activity, final String label) {
		// A one-element array lets the lambda store the match, because captured locals cannot be
		// reassigned.
		final RadioButton[] found = new RadioButton[1];
		waitFor("certificate " + label, () -> {
			RadioGroup group = (RadioGroup) activity.findViewById(R.id.viewCertificadosList);
			for (int i = 0; i < group.getChildCount(); i++) {
				RadioButton radio = (RadioButton) group.getChildAt(i);
				// The loop does not stop at a match, so if two buttons share a label, the last one
				// wins.
				if (radio.getText().toString().equals(label)) {
					found[0] = radio;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** Chooses the certificate, taps send and, for a .p12, gives the password. */
	public static void choose(TalvivanActivity activity, String label, String password) {
		certificate(activity, label).setChecked(true);
		activity.findViewById(R.id.send).performClick();
		// A null password skips the dialog, for certificates that do not ask for one.
		if (password != null) {
			activity.passwordEditText.setText(password);
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
	}

	/** The activity that the app started next, such as the browser sent back to the page. */
	public static Intent started(final Activity activity) {
		final Intent[] next = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so the intent is kept at the
		// moment it is read.
		waitFor("an activity to start", () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	/** The view that shows this text on the screen, or null. */
	public static View find(View view, String text) {
		// Hidden views are skipped even when their text matches. The search is depth first and
		// returns the first match.
		if (view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().toString().equals(text) && view.isShown()) {
			return view;
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
