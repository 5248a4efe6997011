/*
 * Drives TalvivanActivity as a browser would, through links in the app's first scheme, against a
 * fresh server for each test. Each test first does the web page's part with NetUtil, preparing
 * documents and opening a session. It then opens the link and picks a certificate through Jobs.
 * Finally it checks the intent sent back to the browser or the toast shown, and what the server
 * recorded or answers when the operation is finalized.
 */
package talvivan.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


/** Signing and logging in for a web page, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class WebPageJobsTest {

	@Rule
	public final Platform platform = new Platform();

	/** What the web page does before it opens the app: its documents and a session for them. */
	private String[] signSession() {
		// Prepares two documents and opens one sign session over both. Element 0 holds the ids
		// joined by ';' and element 1 holds the session id.
		String ids = NetUtil.prepareSign(platform.url, "uno.pdf", "PDF", "PAdES_BASIC", "%PDF uno".getBytes(), Jobs.KEY, Jobs.PASS) + ";"
				+ NetUtil.prepareSign(platform.url, "dos.pdf", "PDF", "PAdES_BASIC", "%PDF dos".getBytes(), Jobs.KEY, Jobs.PASS);
		return new String[] { ids, NetUtil.getNewSessionId("sign", platform.url, Jobs.KEY, Jobs.PASS, ids) };
	}

	private TalvivanActivity openSign(String[] session) {
		return Jobs.open(Jobs.SCHEMES.get(0) + "://?op=sign&url=" + platform.url + "&sessionID=" + session[1] + "&idDocuments=" + session[0]);
	}

	@Test
	public void signsEveryDocumentOfTheSessionAndSendsTheBrowserBack() throws Exception {
		Jobs.placeP12("ana.p12");
		String[] session = signSession();
		TalvivanActivity activity = openSign(session);
		Jobs.certificate(activity, activity.getString(R.string.keychain_label));
		Jobs.choose(activity, "ana", Jobs.P12_PASS);

		Intent browser = Jobs.started(activity);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.getDataString(), browser.getDataString().startsWith(platform.url + "?result=ok&sessionID=" + session[1] + "&idDocuments=" + session[0]));
		assertTrue(activity.isFinishing());
		// The session must have received one ready status and then one send status per document,
		// in that order.
		assertEquals("[STATUS_CLIENT_READY, STATUS_CLIENT_SEND, STATUS_CLIENT_SEND]", platform.server.getStatusInfo(session[1]).toString());
		// Finalizing the session must now answer with text beginning with F, the prefix of a sign
		// id.
		assertTrue(NetUtil.finalizeOperation(platform.url, Jobs.KEY, Jobs.PASS, "OK", session[1], session[0], "sign", null, true).startsWith("F"));
	}

	@Test
	public void logsInWithTheChosenCertificateAndSendsTheBrowserBack() throws Exception {
		Jobs.placeP12("ana.p12");
		// A login session has no documents, so null ids are passed and the link carries no
		// idDocuments.
		String session = NetUtil.getNewSessionId("auth", platform.url, Jobs.KEY, Jobs.PASS, null);
		TalvivanActivity activity = Jobs.open(Jobs.SCHEMES.get(0) + "://?op=auth&url=" + platform.url + "&sessionID=" + session);
		Jobs.choose(activity, "ana", Jobs.P12_PASS);

		Intent browser = Jobs.started(activity);
		assertTrue(browser.getDataString(), browser.getDataString().startsWith(platform.url + "?result=ok&sessionID=" + session));
		String data = NetUtil.finalizeOperation(platform.url, Jobs.KEY, Jobs.PASS, "OK", session, null, "auth", null, true);
		// The finalize answer carries the login data as key:"value" lines; the serial number from
		// the certificate's subject must appear as numberUserId.
		assertTrue(data, data.contains("numberUserId:\"12345678Z\""));
	}

	@Test
	public void aWrongPasswordIsToldAndNothingIsSent() throws Exception {
		Jobs.placeP12("ana.p12");
		TalvivanActivity activity = openSign(signSession());
		Jobs.choose(activity, "ana", "otra");

		Jobs.waitFor("the toast", () -> activity.getString(R.string.msg_invalid_pass).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void aCertificateTheServerRefusesIsToldAndNothingIsSigned() throws Exception {
		Jobs.placeP12("ajeno.p12");
		String[] session = signSession();
		TalvivanActivity activity = openSign(session);
		Jobs.choose(activity, "ajeno", Jobs.P12_PASS);

		Jobs.waitFor("the toast", () -> activity.getString(R.string.filter_certificate_exception).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(activity).getNextStartedActivity());
		// No sign was completed for the session, so finalizing must answer ERRORCERTIFICADO
		// instead of a sign id.
		assertTrue(NetUtil.finalizeOperation(platform.url, Jobs.KEY, Jobs.PASS, "OK", session[1], session[0], "sign", null, true).equals("ERRORCERTIFICADO"));
	}

	@Test
	public void aServerThatDoesNotAnswerIsToldAndTheBrowserIsNotSentBack() throws Exception {
		Jobs.placeP12("ana.p12");
		String[] session = signSession();
		// The server stops after the session exists, so the link is well formed but every later
		// request fails.
		platform.server.stop();
		TalvivanActivity activity = openSign(session);
		Jobs.choose(activity, "ana", Jobs.P12_PASS);

		// String.valueOf turns a missing toast into "null", so the check stays false instead of
		// throwing while no toast has been shown yet.
		Jobs.waitFor("the toast", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("No se puede realizar la firma."));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void aServerThatTakesTheRequestButNeverAnswersIsGivenUp() throws Exception {
		// A listening socket with a backlog of one that is never accepted, read or answered.
		// getNewSessionId must give up and return null within 60 seconds; otherwise get throws
		// TimeoutException and the test fails.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			FutureTask<String> session = new FutureTask<>(
					() -> NetUtil.getNewSessionId("auth", "http://localhost:" + silent.getLocalPort() + "/app", Jobs.KEY, Jobs.PASS, null));
			new Thread(session).start();
			assertNull(session.get(60, TimeUnit.SECONDS));
		}
	}

	@Test
	public void aLinkWithoutAnOperationStillListsTheCertificates() throws Exception {
		Jobs.placeP12("ana.p12");
		// A link with only a url must still reach a screen where the placed file is offered;
		// Jobs.certificate is the whole check.
		Jobs.certificate(Jobs.open(Jobs.SCHEMES.get(0) + "://?url=" + platform.url), "ana");
	}
}
