/*
 * Drives the three operations a calling app can ask for, sign, auth and prepareDocuments, through
 * a link that carries two PDF documents, and checks the result link the app hands back. Each test
 * opens the link and waits until a session exists or the activity is finishing. Where a signature
 * is needed it chooses the test certificate. It then reads the result either from the finished
 * activity or from the activity the app starts.
 */
package talvivan.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** Signing, logging in and preparing documents for a calling app, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

	@Rule
	public final Platform platform = new Platform();

	@Before
	public void placeCertificate() throws Exception {
		// The certificate must be in the Downloads folder before the activity lists certificates,
		// so it is copied before each test.
		Jobs.placeP12("ana.p12");
	}

	/** A document's bytes, with the binary comment line that PDF files carry. */
	private static byte[] pdf(int i) {
		return ("%PDF documento " + i + "\n%\u00e2\u00e3\u00cf\u00d3").getBytes(StandardCharsets.ISO_8859_1);
	}

	/** A calling app's link with two documents to sign. */
	private TalvivanActivity open(String op) {
		// Scheme index 1 is the calling-app scheme. Documents are sent as URL-safe Base64 without
		// padding, so no '+', '/' or '=' needs escaping inside the query.
		String link = Jobs.SCHEMES.get(1) + "://?op=" + op + "&url=" + platform.url + "&apiKey=" + Jobs.KEY + "&apiPass=" + Jobs.PASS
				+ "&returnScheme=caller&typeFormatSign=PAdES_BASIC&numDocuments=2";
		for (int i = 0; i < 2; i++) {
			link += "&filename_" + i + "=doc" + i + ".pdf&typeFile_" + i + "=PDF&dataToSign_" + i + "="
					+ Base64.getUrlEncoder().withoutPadding().encodeToString(pdf(i));
		}
		TalvivanActivity activity = Jobs.open(link);
		// The wait also ends when the activity finishes, so a rejected link fails at the
		// assertions rather than at the timeout.
		Jobs.waitFor("the documents on the server", () -> activity.getSessionID() != null || activity.isFinishing());
		return activity;
	}

	private Uri result(TalvivanActivity activity) {
		Jobs.waitFor("the result", activity::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		return shadowOf(activity).getResultIntent().getData();
	}

	@Test
	public void signsTheDocumentsOfTheLinkAndReturnsTheSignId() {
		TalvivanActivity activity = open("sign");
		Jobs.choose(activity, "ana", Jobs.P12_PASS);

		Uri result = result(activity);
		assertEquals("caller", result.getScheme());
		assertEquals("ok", result.getQueryParameter("result"));
		// The signed file is read and compared as ISO-8859-1, which maps each byte to one
		// character, so the prefix check is byte for byte: the first document, then a signature
		// line.
		String signed = new String(NetUtil.doGet(platform.url + "/v/" + result.getQueryParameter("signId") + "?d=true", Jobs.KEY, Jobs.PASS,
				new HashMap<String, String>()), StandardCharsets.ISO_8859_1);
		assertTrue(signed, signed.startsWith(new String(pdf(0), StandardCharsets.ISO_8859_1) + "\n%%Signature: "));
	}

	@Test
	public void logsInAndReturnsTheCertificateData() {
		TalvivanActivity activity = open("auth");
		Jobs.choose(activity, "ana", Jobs.P12_PASS);

		Uri result = result(activity);
		assertEquals("ok", result.getQueryParameter("result"));
		assertEquals("Ana", result.getQueryParameter("name"));
		assertEquals("Garcia", result.getQueryParameter("surname"));
		assertEquals("12345678Z", result.getQueryParameter("numberUserId"));
		assertEquals("ana@example.org", result.getQueryParameter("email"));
		assertEquals("Talvivan", result.getQueryParameter("ca"));
	}

	@Test
	public void preparesTheDocumentsAndHandsTheirIdsBack() {
		TalvivanActivity activity = open("prepareDocuments");

		// prepareDocuments needs no certificate. Its answer comes as the data of the activity the
		// app starts, not as an activity result.
		Uri back = Uri.parse(Jobs.started(activity).getDataString());
		assertEquals("caller", back.getScheme());
		assertEquals("ok", back.getQueryParameter("result"));
		String[] ids = back.getQueryParameter("idDocuments").split(";");
		assertEquals(2, ids.length);
		// The second id gives back the second document's bytes, so the ids keep the order of the
		// link's document indexes.
		assertArrayEquals(pdf(1), NetUtil.getOriginalDocument(null, ids[1], platform.url));
	}
}
