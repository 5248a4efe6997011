/*
 * Returns the HTTP client that NetUtil builds, for use by the network tasks.
 */
package talvivan.mobile.network;

import android.content.Context;

import org.apache.http.client.HttpClient;

import talvivan.mobile.NetUtil;

/**
 * Cliente HTTP de las tareas de red.
 */
public class HttpUtil {

	public static HttpClient buildClient(Context context) {
		return NetUtil.buildClient();
	}
}
