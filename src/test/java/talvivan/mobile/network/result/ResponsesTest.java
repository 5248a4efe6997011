/*
 * Feeds fixed bodies to response classes through loadInputStream and reads back what they parsed,
 * so the parsing is checked without a server.
 */
package talvivan.mobile.network.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import talvivan.mobile.network.BaseResponse;
import talvivan.mobile.network.exception.NetworkException;

/** How the response classes read the server's answers. */
@RunWith(RobolectricTestRunner.class)
public class ResponsesTest {

	/**
	 * Generic so each test gets back the concrete response type and can call its own getter.
	 */
	private static <R extends BaseResponse> R load(R response, String body) throws NetworkException {
		response.loadInputStream(new ByteArrayInputStream(body.getBytes()));
		return response;
	}

	@Test
	public void sessionIdIsReadFromEitherForm() throws Exception {
		// Covers the query-like form and the key:value form with a quoted id. A body with neither
		// gives a null session id rather than an error.
		assertEquals("S12", load(new SessionIdResponse(), "remoteConnector;sessionID=S12&op=sign").getSessionId());
		assertEquals("S34", load(new SessionIdResponse(), "op:auth,sessionID:\"S34\",autoSend:true").getSessionId());
		assertNull(load(new SessionIdResponse(), "<html>error</html>").getSessionId());
	}

	@Test
	public void jsonIsParsedAndMalformedJsonIsAnError() throws Exception {
		assertEquals(1, load(new JsonResponse(), "{\"a\":1}").json.getInt("a"));
		// An empty body leaves json null without an error. Text that is not JSON raises
		// NetworkException with the JSONException as its cause.
		assertNull(load(new JsonResponse(), "").json);
		try {
			load(new JsonResponse(), "no json");
			throw new AssertionError("no error");
		} catch (NetworkException e) {
			assertTrue(e.getCause() instanceof org.json.JSONException);
		}
	}
}
