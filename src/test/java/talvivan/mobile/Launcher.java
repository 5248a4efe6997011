/*
 * Runs as a single Robolectric test that serves as a manual driver, with every step chosen by a
 * system property. It starts PlatformServer on port 80 and, when asked, copies a .p12 into the
 * emulated Downloads folder. It then opens the app plainly or from a link, performs an optional
 * tap and an optional certificate choice, and prints each screen once it settles. follow moves on
 * to the next activity when the app starts one of its own. The server is stopped in finally even
 * when a step throws.
 */
package talvivan.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.PlatformServer;

/**
 * Starts the app under Robolectric, with the server replacement on this machine, and prints what
 * the screen shows (see the README). Properties: link, p12, tap, choose, pass.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void start() throws Exception {
		// The port is fixed at 80 rather than chosen freely, so links that name the server without
		// a port reach it. Starting fails if that port cannot be bound on 127.0.0.1.
		PlatformServer server = new PlatformServer(80, Jobs.KEY, Jobs.PASS, Jobs.CA);
		try {
			if (System.getProperty("p12") != null) {
				File p12 = new File(System.getProperty("p12"));
				File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
				downloads.mkdirs();
				// The file keeps its own name in the public Downloads directory. REPLACE_EXISTING
				// lets repeated runs overwrite an earlier copy instead of failing.
				Files.copy(p12.toPath(), new File(downloads, p12.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			String link = System.getProperty("link");
			// Without a link the activity starts from a plain MAIN intent. With one, asFromWebPage
			// may first add the session and documents a web page would have created.
			Activity activity = link == null
					? Robolectric.buildActivity(TalvivanActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get()
					: Jobs.open(asFromWebPage(link));
			print(activity);

			if (System.getProperty("tap") != null) {
				System.out.println("> tap " + System.getProperty("tap"));
				// The control named by the tap property is looked up in the decor view and
				// clicked. follow then reports the outcome and may return a different activity.
				Jobs.find(activity.getWindow().getDecorView(), System.getProperty("tap")).performClick();
				activity = follow(activity);
			}
			if (System.getProperty("choose") != null) {
				// The cast requires the current screen, after any tap, to be a TalvivanActivity;
				// otherwise it throws ClassCastException.
				Jobs.choose((TalvivanActivity) activity, System.getProperty("choose"), System.getProperty("pass"));
				// Waits up to 15 seconds, or until the activity finishes, before follow inspects
				// what happened. The activity follow returns is not used afterwards.
				settle(15000, activity);
				follow(activity);
			}
		} finally {
			server.stop();
		}
	}

	/** Plays the web page for a web link without a session: a test document and a session on the server. */
	private static String asFromWebPage(String link) {
		Uri uri = Uri.parse(link);
		String op = uri.getQueryParameter("op");
		String url = uri.getQueryParameter("url");
		// A link is returned unchanged when it has another scheme, already carries a session, or
		// lacks url or op. For example, with op=sign and url=U, a document is prepared at U and
		// its id appended as idDocuments. A session for op sign with that id is then opened, and
		// the link ends in &idDocuments=<id>&sessionID=<session>.
		if (!Jobs.SCHEMES.get(0).equals(uri.getScheme()) || uri.getQueryParameter("sessionID") != null || url == null || op == null) {
			return link;
		}
		String ids = null;
		// A login (op=auth) has no documents, so the session is opened with null ids and the link
		// gets no idDocuments.
		if (!"auth".equals(op)) {
			ids = NetUtil.prepareSign(url, "prueba.pdf", "PDF", "PAdES_BASIC", "%PDF-1.4 Documento de prueba".getBytes(), Jobs.KEY, Jobs.PASS);
			link += "&idDocuments=" + ids;
		}
		String session = NetUtil.getNewSessionId(op, url, Jobs.KEY, Jobs.PASS, ids);
		System.out.println("Web page: session " + session + (ids == null ? "" : " with document " + ids));
		return link + "&sessionID=" + session;
	}

	/** Prints what the app did next, and shows the next screen when it is the app's own. */
	private static Activity follow(Activity activity) {
		settle(3000, activity);
		// getNextStartedActivity removes the intent from Robolectric's queue, so it is read once
		// and kept in next.
		Intent next = shadowOf(activity).getNextStartedActivity();
		// A result is printed only when the activity is finishing and has set a result intent.
		if (activity.isFinishing() && shadowOf(activity).getResultIntent() != null) {
			System.out.println("Result to the calling app (" + shadowOf(activity).getResultCode() + "): "
					+ shadowOf(activity).getResultIntent().getDataString());
		}
		if (next == null) {
			return activity;
		}
		// An intent for a class in the app's own package is built and set up under Robolectric so
		// its screen can be printed. Anything else, such as a view in a browser, is only
		// described.
		if (next.getComponent() != null && next.getComponent().getPackageName().equals(activity.getPackageName())) {
			try {
				Activity started = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
						.setup().get();
				print(started);
				return started;
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		// Prints the intent's data URI when it has one, otherwise its extras.
		System.out.println("Opens " + next.getAction() + " " + (next.getDataString() != null ? next.getDataString() : next.getExtras()));
		return activity;
	}

	private static void settle(long millis, Activity activity) {
		long end = System.currentTimeMillis() + millis;
		try {
			// Waits until the given time has passed or the activity is finishing. Any
			// AssertionError from Jobs.waitFor is swallowed, so settling never fails the run.
			Jobs.waitFor("the screen", () -> System.currentTimeMillis() > end || activity.isFinishing());
		} catch (AssertionError e) {
			// the screen stays as it is
		}
	}

	private static void print(Activity activity) {
		// After a short settle, prints the activity's class, its visible text, the latest dialog
		// if it is a showing AlertDialog, and the latest toast. ShadowToast keeps the latest toast
		// across screens, so the same toast can be printed again for a later screen.
		settle(2500, activity);
		System.out.println("== " + activity.getClass().getSimpleName() + " ==");
		print(activity.getWindow().getDecorView(), "");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog instanceof AlertDialog && dialog.isShowing()) {
			System.out.println("Dialog: " + shadowOf((AlertDialog) dialog).getMessage());
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		}
	}

	private static void print(View view, String indent) {
		// Walks the tree depth first and skips hidden views together with everything under them. A
		// TextView with text is printed and its children are not visited. Every line gets the same
		// indent, because the indent is passed on unchanged.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + "[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
