// Stand-in for the crash-report service's client: it sends nothing, it only logs.
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public class BugSenseHandler {

	/**
	 * apiKey is ignored; no session starts.
	 */
	public static void initAndStartSession(Context context, String apiKey) {
		Log.i("BugSenseHandler", "crash reports are only logged");
	}

	public static void sendException(Exception e) {
		Log.w("BugSenseHandler", "exception reported", e);
	}
}
