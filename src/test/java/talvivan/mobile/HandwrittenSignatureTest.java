/*
 * Covers the handwritten signature flow. Before each test a document is prepared and a pen session
 * opened on the platform. The app is then opened by link, strokes reach the signing pad as touch
 * events, the PDF viewer places the signature, and the test checks the data the platform receives.
 * Other tests cover the S-Pen pad on GT-N models, sample timing, the back key, a document that
 * cannot be fetched, and location data. Pad points and pressures are read back through the
 * CanvasManager instance.
 */
package talvivan.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.artifex.mupdf.MuPDFActivity;
import com.samsung.spensdk.SCanvasView;

import java.io.File;
import java.math.BigDecimal;
import java.time.Duration;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import talvivan.mobile.api.model.DigitalizedParams;
import talvivan.mobile.view.CanvasManager;


/** The handwritten signature for a web page, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class HandwrittenSignatureTest {

	@Rule
	public final Platform platform = new Platform();
	private String document;
	private String session;
	/** The document to sign, kept in the app's own storage. */
	private File pdf;

	@Before
	public void openSession() throws Exception {
		// The app keeps the downloaded document at this cache path. Tests wait for the file to
		// exist and check that it is deleted at the end.
		pdf = new File(RuntimeEnvironment.getApplication().getCacheDir(), "talvivan/document.pdf");
		// Every test gets a new document and pen session, so no test depends on another test's
		// state on the server.
		document = NetUtil.prepareSign(platform.url, "contrato.pdf", "PDF", "PAdES_BASIC", "%PDF contrato".getBytes(), Jobs.KEY, Jobs.PASS);
		session = NetUtil.getNewSessionId("pen", platform.url, Jobs.KEY, Jobs.PASS, document);
	}

	private TalvivanActivity open() {
		TalvivanActivity activity = openFromWebPage();
		// The document is downloaded asynchronously, so the pad is only used once the file exists.
		Jobs.waitFor("the document", pdf::exists);
		return activity;
	}

	private TalvivanActivity openFromWebPage() {
		// Scheme index 0 is the web page scheme. The colour parts, help text and logo flag set how
		// the pad looks, and the help text is form-encoded, with + standing for a space.
		return Jobs.open(Jobs.SCHEMES.get(0) + "://?op=pen&url=" + platform.url + "&sessionID=" + session + "&idDocuments=" + document
				+ "&backred=1&backgreen=1&backblue=0.5&help=Firme+aqu%C3%AD&logo=true");
	}

	private static View pad(TalvivanActivity activity) {
		// The pad is whatever view the activity placed first in panel_sig, which depends on the
		// device model.
		return ((FrameLayout) activity.findViewById(R.id.panel_sig)).getChildAt(0);
	}

	private static void touch(View view, int action, float x, float y) {
		touch(view, action, x, y, 1);
	}

	private static void touch(View view, int action, float x, float y, float pressure) {
		// Event times come from SystemClock, which the shadow clock controls, so tests can move
		// time forward between events.
		long now = SystemClock.uptimeMillis();
		// Size and precisions are 1, and meta state, device id and edge flags are 0. Only the
		// action, position and pressure vary.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, pressure, 1, 0, 1, 1, 0, 0));
	}

	@Test
	public void signatureIsPlacedOnTheDocumentSentAndTheBrowserSentBack() throws Exception {
		TalvivanActivity activity = open();
		assertEquals("Firme aquí", ((TextView) activity.findViewById(R.id.help_text)).getText().toString());
		Jobs.waitFor("the logo", () -> ((ImageView) activity.findViewById(R.id.logo)).getDrawable() != null);

		draw(activity, 50);
		// Clearing must empty the point register. The test waits for the document file to exist
		// again before viewing it.
		activity.findViewById(R.id.clear).performClick();
		Jobs.waitFor("the document again", pdf::exists);
		assertEquals(0, CanvasManager.getInstance().getPointRegister().length());
		activity.findViewById(R.id.view_document).performClick();
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Uri.fromFile(pdf), view.getData());
		// Nothing has been drawn since the clear, so the viewer gets no signature image.
		assertNull(view.getByteArrayExtra("signBitmap"));

		// The new stroke starts at (20, 20), which is the first sample checked in the biometric
		// data below.
		draw(activity, 20);
		placeSignature(activity);

		// On success the app opens the browser at the page's URL, with the result and the session
		// in the query.
		Intent browser = Jobs.started(activity);
		assertTrue(browser.getDataString(), browser.getDataString().startsWith(platform.url + "?result=ok&op=pen&sessionID=" + session));
		Map<String, String> pen = platform.server.getPenData(document);
		// One placed signature gives a one-element array whose object names page 1.
		assertTrue(pen.get("firmas"), pen.get("firmas").matches("\\[\\{.*\"page\":1.*\\}\\]"));
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec("YOUR_16_BYTE_KEY".getBytes(), "AES"), new IvParameterSpec("0101010101010101".getBytes()));
		// The biometric data is Base64 text of AES/CBC output. Once decrypted, it starts with the
		// Android version and holds the first sample's x and y written with six decimals.
		String biometric = new String(aes.doFinal(Base64.getDecoder().decode(pen.get("biometrica"))));
		assertTrue(biometric, biometric.startsWith("Android Version: ") && biometric.contains(", 20.000000, 20.000000, "));
		// No location was taken, so the platform receives '-'.
		assertEquals("-", pen.get("locationData"));
		assertEquals("Firma digitalizada", pen.get("biometricSignatureTitle"));
		// The temporary document is deleted once the signature has been sent.
		assertFalse(pdf.exists());
	}

	/**
	 * Produces three samples: a down at (from, from), then a move and an up at fixed points.
	 */
	private static void draw(TalvivanActivity activity, float from) {
		View pad = pad(activity);
		touch(pad, MotionEvent.ACTION_DOWN, from, from);
		touch(pad, MotionEvent.ACTION_MOVE, 80, 50);
		touch(pad, MotionEvent.ACTION_UP, 120, 60);
	}

	/** Taps Sign, and in the PDF viewer a point of the page, as the user places the signature. */
	private static void placeSignature(TalvivanActivity activity) {
		// Sign starts the PDF viewer. The viewer is built here from the started intent, because
		// Robolectric does not launch the next activity on its own.
		activity.findViewById(R.id.sign).performClick();
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		MuPDFActivity pdfViewer = Robolectric.buildActivity(MuPDFActivity.class, viewer).setup().get();
		// The viewer's page view shows the file name as text, which confirms that it opened the
		// temporary document.
		View page = ((FrameLayout) pdfViewer.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("document.pdf", ((TextView) page).getText().toString());
		touch(page, MotionEvent.ACTION_DOWN, 100, 200);
		touch(page, MotionEvent.ACTION_UP, 100, 200);
		assertEquals(TalvivanActivity.PUT_SIGN_OK, shadowOf(pdfViewer).getResultCode());
		// The viewer's result is handed back to the signing activity by hand, and that is what
		// carries the flow on.
		shadowOf(activity).receiveResult(viewer, TalvivanActivity.PUT_SIGN_OK, null);
	}

	@Test
	public void forACallingAppTheSignatureAlsoGoesToThePlatformAndItsIdComesBack() {
		// Uses scheme index 1 with one document given inline, this time as URL-safe Base64 with
		// padding.
		TalvivanActivity activity = Jobs.open(Jobs.SCHEMES.get(1) + "://?op=pen&url=" + platform.url + "&apiKey=" + Jobs.KEY + "&apiPass="
				+ Jobs.PASS + "&returnScheme=caller&typeFormatSign=PAdES_BASIC&filename=contrato.pdf&typeFile=PDF&dataToSign="
				+ Base64.getUrlEncoder().encodeToString("%PDF contrato".getBytes()));
		// The app creates the session on the platform itself, so the test waits for both the
		// session and the downloaded file.
		Jobs.waitFor("the session", () -> activity.getSessionID() != null && pdf.exists());
		draw(activity, 20);
		placeSignature(activity);

		Jobs.waitFor("the result", activity::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Uri result = shadowOf(activity).getResultIntent().getData();
		assertEquals("ok", result.getQueryParameter("result"));
		assertTrue(result.getQueryParameter("signId").startsWith("F"));
		// For a calling app, the pen data holds a firma entry under the document id the app
		// obtained.
		assertNotNull(platform.server.getPenData(activity.getIdDocuments()).get("firma"));
	}

	@Test
	public void onGtNModelsThePadIsTheSPenCanvasAndPressureSkipsZeroAndStartsAgainOnClear() {
		// A GT-N model makes the app use the S-Pen canvas as the pad.
		ShadowBuild.setModel("GT-N8000");
		TalvivanActivity activity = open();
		View pad = pad(activity);
		assertTrue(pad instanceof SCanvasView);
		touch(pad, MotionEvent.ACTION_DOWN, 20, 20, 0);
		touch(pad, MotionEvent.ACTION_MOVE, 40, 30, 0.4f);
		touch(pad, MotionEvent.ACTION_UP, 60, 40, 0.8f);

		CanvasManager canvas = CanvasManager.getInstance();
		// All three samples are recorded, but the zero pressure of the down event is left out of
		// the bounds, so 0.4 and 0.8 are the minimum and maximum.
		assertEquals(3, canvas.getPointRegister().toString().split("\n").length);
		assertEquals(0.4f, canvas.getMinPressure(), 0);
		assertEquals(0.8f, canvas.getMaxPressure(), 0);
		// After the clear the pad is looked up again. The new bounds, 0.5 and 0.6 rather than 0.4
		// and 0.8, show that the pressure range starts over.
		activity.findViewById(R.id.clear).performClick();
		pad = pad(activity);
		touch(pad, MotionEvent.ACTION_DOWN, 20, 20, 0.5f);
		touch(pad, MotionEvent.ACTION_UP, 60, 40, 0.6f);
		assertEquals(0.5f, canvas.getMinPressure(), 0);
		assertEquals(0.6f, canvas.getMaxPressure(), 0);
		assertEquals("Samsung S-Pen", new DigitalizedParams(activity).getPressureStylusInfo());
	}

	@Test
	public void backKeyDeletesTheTemporaryDocument() {
		TalvivanActivity activity = open();
		activity.onBackPressed();
		assertFalse(pdf.exists());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void sampleTimesAreMillisecondsSinceThePadStartedEvenAfterHoursOfUptime() {
		// After ten hours, absolute uptime would put a sample near 36000 seconds, yet the first
		// sample must still be below 1.
		ShadowSystemClock.advanceBy(Duration.ofHours(10));
		// The default pad and the S-Pen pad are both checked in this one test, each with a newly
		// opened activity.
		for (String model : new String[] { Build.MODEL, "GT-N8000" }) {
			ShadowBuild.setModel(model);
			View pad = pad(open());
			touch(pad, MotionEvent.ACTION_DOWN, 20, 20);
			ShadowSystemClock.advanceBy(Duration.ofMillis(7));
			touch(pad, MotionEvent.ACTION_UP, 60, 40);
			String[] lines = CanvasManager.getInstance().getPointRegister().toString().split("\n");
			BigDecimal first = new BigDecimal(lines[0].split(", ")[0]);
			assertTrue(model + " " + first, first.compareTo(BigDecimal.ONE) < 0);
			// The 7 ms step shows up as 0.007000, so times are written in seconds with six
			// decimals. BigDecimal equality also compares scale, so the six places are checked as
			// well.
			assertEquals(model, new BigDecimal("0.007000"), new BigDecimal(lines[1].split(", ")[0]).subtract(first));
		}
	}

	@Test
	public void aDocumentThatCannotBeFetchedIsToldAndNotOpened() {
		// Stopping the server first makes the document download fail.
		platform.server.stop();
		TalvivanActivity activity = openFromWebPage();
		Jobs.waitFor("the toast", () -> "Error retrieving the document to sign".equals(ShadowToast.getTextOfLatestToast()));
		activity.findViewById(R.id.view_document).performClick();
		// No document was stored, so View document starts nothing.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	/** A geocoder whose address has one line, as most have. */
	@Implements(Geocoder.class)
	public static class OneLineGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address address = new Address(Locale.getDefault());
			address.setAddressLine(0, "Calle Betis 1, Sevilla");
			address.setCountryName("España");
			return Collections.singletonList(address);
		}
	}

	@Test
	@Config(shadows = OneLineGeocoder.class)
	public void locationIsLeftOutWhenOffAndTakenWithItsAddressWhenOn() {
		// DigitalizedParams needs only an Activity, so a plain one is built.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LocationManager locations = activity.getSystemService(LocationManager.class);
		DigitalizedParams params = new DigitalizedParams(activity);
		shadowOf(locations).setLocationEnabled(false);
		// With location off, the app shows no dialog and records no position, leaving '-'.
		params.updateLocationData();
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals("-", params.getLocationData());

		shadowOf(locations).setLocationEnabled(true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(37.38);
		fix.setLongitude(-5.99);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		// With location on, the last known GPS fix is formatted into the string below. The shadow
		// geocoder's address line and country are joined with a comma and a space.
		params.updateLocationData2();
		assertEquals("(lat,long): [ 37.38 , -5.99 ] ", params.getLocationData());
		assertEquals("Calle Betis 1, Sevilla, España", params.getLocationInfo());
	}
}
