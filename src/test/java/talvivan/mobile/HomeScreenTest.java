/*
 * Checks the screens reached from the launcher. A launch with no data shows three visible buttons,
 * and the apps and email buttons start their screens. Demo shows a notice whose OK sends the
 * browser to the configured URL and finishes the activity. The email screen's button opens a send
 * chooser filled from string resources.
 */
package talvivan.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The screens started from the launcher: home, demo and email. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

	private TalvivanActivity launch() {
		// ACTION_MAIN with no data is how the launcher starts the app, which is different from
		// being opened by a link.
		return Robolectric.buildActivity(TalvivanActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
	}

	@Test
	public void launchedWithNoDataShowsTheThreeButtons() {
		TalvivanActivity activity = launch();
		View root = activity.getWindow().getDecorView();
		// Jobs.find matches only views that are shown, so these checks also prove that the buttons
		// are visible.
		assertNotNull(Jobs.find(root, "Aplicaciones"));
		assertNotNull(Jobs.find(root, "Demo"));
		assertNotNull(Jobs.find(root, "Email"));

		activity.findViewById(R.id.btn_apps).performClick();
		assertEquals(Listado.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.btn_mail).performClick();
		assertEquals(Email.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void demoShowsTheNoticeAndOkOpensTheDemoPage() {
		TalvivanActivity activity = launch();
		activity.findViewById(R.id.btn_demo).performClick();

		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.error_app), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The activity may finish after the click rather than during it, so the test waits for
		// finishing before reading the started intent.
		Jobs.waitFor("the browser", () -> activity.isFinishing());

		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// Only the prefix up to "?rdm=" is compared.
		assertTrue(browser.getDataString().startsWith(activity.getString(R.string.url) + "?rdm="));
	}

	@Test
	public void emailButtonOpensTheSendChooserWithTheStrings() {
		Email activity = Robolectric.buildActivity(Email.class).setup().get();
		activity.findViewById(R.id.btEnviarEmail).performClick();

		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real send intent in EXTRA_INTENT, so the fields are read from that
		// inner intent.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// Only the first To and CC addresses are compared with the string resources.
		assertEquals(activity.getString(R.string.emailTo), send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals(activity.getString(R.string.emailCC), send.getStringArrayExtra(Intent.EXTRA_CC)[0]);
		assertEquals(activity.getString(R.string.emailSubject), send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(activity.getString(R.string.emailBody), send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
