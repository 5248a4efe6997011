package talvivan.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.artifex.mupdf.MuPDFActivity;

import java.io.File;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.PlatformServer;

/** The handwritten signature for a web page, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class HandwrittenSignatureTest {

	private PlatformServer server;
	private String url;
	private String document;
	private String session;
	private final File pdf = new File(Environment.getExternalStorageDirectory(), "talvivan/document.pdf");

	@Before
	public void startServer() throws Exception {
		server = new PlatformServer(0, Jobs.KEY, Jobs.PASS, Jobs.CA);
		url = "http://localhost:" + server.getPort() + "/app";
		document = NetUtil.prepareSign(url, "contrato.pdf", "PDF", "PAdES_BASIC", "%PDF contrato".getBytes(), Jobs.KEY, Jobs.PASS);
		session = NetUtil.getNewSessionId("pen", url, Jobs.KEY, Jobs.PASS, document);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private TalvivanActivity open() {
		TalvivanActivity activity = Jobs.open(Jobs.SCHEMES.get(0) + "://?op=pen&url=" + url + "&sessionID=" + session + "&idDocuments="
				+ document + "&backred=1&backgreen=1&backblue=0.5&help=Firme+aqu%C3%AD&logo=true");
		Jobs.waitFor("the document", pdf::exists);
		return activity;
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	@Test
	public void signatureIsPlacedOnTheDocumentSentAndTheBrowserSentBack() {
		TalvivanActivity activity = open();
		assertEquals("Firme aquí", ((TextView) activity.findViewById(R.id.help_text)).getText().toString());
		assertNotNull(((ImageView) activity.findViewById(R.id.logo)).getDrawable());

		View pad = ((FrameLayout) activity.findViewById(R.id.panel_sig)).getChildAt(0);
		touch(pad, MotionEvent.ACTION_DOWN, 20, 20);
		touch(pad, MotionEvent.ACTION_MOVE, 80, 50);
		touch(pad, MotionEvent.ACTION_UP, 120, 60);
		activity.findViewById(R.id.sign).performClick();

		Intent viewer = shadowOf(activity).getNextStartedActivity();
		MuPDFActivity pdfViewer = Robolectric.buildActivity(MuPDFActivity.class, viewer).setup().get();
		View page = ((FrameLayout) pdfViewer.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("document.pdf", ((TextView) page).getText().toString());
		touch(page, MotionEvent.ACTION_DOWN, 100, 200);
		touch(page, MotionEvent.ACTION_UP, 100, 200);
		assertEquals(TalvivanActivity.PUT_SIGN_OK, shadowOf(pdfViewer).getResultCode());
		shadowOf(activity).receiveResult(viewer, TalvivanActivity.PUT_SIGN_OK, null);

		Intent browser = Jobs.started(activity);
		assertTrue(browser.getDataString(), browser.getDataString().startsWith(url + "?result=ok&op=pen&sessionID=" + session));
		Map<String, String> pen = server.getPenData(document);
		assertTrue(pen.get("firmas"), pen.get("firmas").matches("\\[\\{.*\"page\":1.*\\}\\]"));
		assertTrue(pen.get("biometrica").length() > 0);
		assertEquals("-", pen.get("locationData"));
		assertEquals("Firma digitalizada", pen.get("biometricSignatureTitle"));
		assertFalse(pdf.exists());
	}

	@Test
	public void backKeyDeletesTheTemporaryDocument() {
		TalvivanActivity activity = open();
		activity.onBackPressed();
		assertFalse(pdf.exists());
		assertTrue(activity.isFinishing());
	}
}
