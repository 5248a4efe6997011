/*
 * Checked exception with a no-argument, cause-only or message constructor; JsonResponse uses the
 * message form to wrap JSON parse errors.
 */
package talvivan.mobile.network.exception;

import org.json.JSONException;

public class NetworkException extends Exception {

    private static final long serialVersionUID = 1L;

    public NetworkException() {
        super();
    }

    public NetworkException(Throwable cause) {
        super(cause);
    }

    public NetworkException(String detailMessage, JSONException cause) {
        super(detailMessage, cause);
    }

}
