/*
 * Builds and starts asynchronous HTTP requests to the signing server: posting one data field,
 * opening a session, finishing a sign operation and finishing a login. Each static method
 * assembles form or query parameters and headers, then hands them to a fresh NetworkTask bound to
 * the expected response class. The result never comes back as a return value; it reaches the
 * caller only through the supplied CallbackInterface. No state is shared between calls. The POST
 * requests use the thread pool executor where the platform supports it, so several can be in
 * flight at once.
 */
package talvivan.mobile;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.talvivan.org.apache.commons.codec.binary.Base64;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import talvivan.mobile.network.CallbackInterface;
import talvivan.mobile.network.NetworkTask;
import talvivan.mobile.network.result.FinalizeLoginResponse;
import talvivan.mobile.network.result.FinalizeSignResponse;
import talvivan.mobile.network.result.SessionIdResponse;
import talvivan.mobile.network.result.StringResponse;

public class NetUtilThreadSafe {

	/**
	 * Envia datos al servidor de forma asincrona mediante un NetworkTask. La
	 * respuesta se entrega en el callback.
	 */
	public static void sendDatos(final String datos, final String nameParam,
			final String sessionId, final String idDocuments,
			String urlConexion,
			final Context context,
			final CallbackInterface<StringResponse> callback) {
		// The response class passed here must match the callback's type parameter, StringResponse,
		// for the callback to receive the parsed reply.
		NetworkTask task = new NetworkTask(NetworkTask.HttpMethod.POST, callback,
				context,
				StringResponse.class);

		List<NameValuePair> formparams = new LinkedList<NameValuePair>();
		formparams.add(new BasicNameValuePair("sessionID", sessionId));
		// The same id value is sent under both idDocument and idDocuments.
		formparams.add(new BasicNameValuePair("idDocument", idDocuments));
		formparams.add(new BasicNameValuePair("idDocuments", idDocuments));
		formparams.add(new BasicNameValuePair("version", Constants.VERSION));

		// The payload goes under a parameter name chosen by the caller, so one method can carry
		// different fields.
		formparams.add(new BasicNameValuePair(nameParam, datos));
		formparams.add(new BasicNameValuePair("deviceModel",
				android.os.Build.MODEL));
		task.setFormparams(formparams);
		Map<String, String> headers = new HashMap<String, String>();
		// This User-agent includes the OS release, for example "Android <release>/NAME/VERSION".
		// The other methods here send only "Android/NAME/VERSION".
		headers.put(
				"User-agent",
				"Android " + android.os.Build.VERSION.RELEASE + "/"
						+ Constants.NAME + "/" + Constants.VERSION);
		task.setHeaders(headers);
		// From API 11 on, plain execute() runs tasks one at a time on a serial executor, so
		// THREAD_POOL_EXECUTOR is used to let requests run concurrently. Older versions have no
		// executeOnExecutor and fall back to execute().
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					urlConexion);
		} else {
			task.execute(urlConexion);
		}
	}

	/**
	 * Metodo para recoger el session id
	 * 
	 * @param op
	 * @param urlTalvivan
	 * @param apiKey
	 * @param apiPass
	 * @param idDocuments
	 * @param context
	 * @param callback
	 */
	public static void getNewSessionId(String op, String urlTalvivan, String apiKey,
			String apiPass, String idDocuments,
			Context context,
			CallbackInterface<SessionIdResponse> callback) {
		NetworkTask task = new NetworkTask(NetworkTask.HttpMethod.POST, callback,
				context, SessionIdResponse.class);

		// A trailing slash is added only when it is missing, so "base/app" and "base/app/" both
		// become "base/app/remoteConnector". A null urlTalvivan throws here, before any task
		// starts.
		String requestUrlToGetNewSession = urlTalvivan;
		if (!requestUrlToGetNewSession.endsWith("/")) {
			requestUrlToGetNewSession += "/";
		}
		requestUrlToGetNewSession += "remoteConnector";

		// -----------------------------------------------------------------
		// Preparamos los parametros del POST
		// -----------------------------------------------------------------
		List<NameValuePair> formparams = new LinkedList<NameValuePair>();
		formparams.add(new BasicNameValuePair("start", "true"));
		// Document ids are sent only for sign or pen. auth adds op and autoSend instead. Any other
		// op value sends just start=true.
		if ("sign".equals(op) || "pen".equals(op)) {
			formparams.add(new BasicNameValuePair("idDocuments", idDocuments));
			formparams.add(new BasicNameValuePair("idDocument", idDocuments));
		}
		if ("auth".equals(op)) {
			formparams.add(new BasicNameValuePair("op", op));
			formparams.add(new BasicNameValuePair("autoSend", "true"));
		}

		Map<String, String> headers = new HashMap<String, String>();
		// The Basic Authorization header is added only when apiKey is non-null. A null apiPass is
		// concatenated as the text "null". getBytes uses the platform default charset.
		if (apiKey != null) {
			String loginPass = apiKey + ":" + apiPass;
			String loginPassEncoded = Base64
					.encodeBase64byteToString(loginPass.getBytes());
			headers.put("Authorization", "Basic " + loginPassEncoded);
		}
		headers.put("User-agent", "Android/" + Constants.NAME + "/"
				+ Constants.VERSION);

		task.setFormparams(formparams);
		task.setHeaders(headers);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					requestUrlToGetNewSession);
		} else {
			task.execute(requestUrlToGetNewSession);
		}
	}

	/**
	 * Metodo para finalizar la peticion con el servidor informando del estado
	 * de la operacion
	 * 
	 * @param urlTalvivan
	 * @param apiKey
	 * @param apiPass
	 * @param result
	 * @param sessionId
	 * @param idDocuments
	 * @param operation
	 * @param imageB64
	 * @param biometricData
	 * @param firmas
	 * @param useRemoteConnector
	 * @param context
	 * @param callback
	 */
	public static void finalizeSignOperation(
			String urlTalvivan,
			String apiKey, String apiPass,
			String result, String sessionId, String idDocuments,
			String operation, String imageB64, String biometricData, String firmas,
			boolean useRemoteConnector,
			Context context,
			CallbackInterface<FinalizeSignResponse> callback) {

		// Only sign and pen send anything. For any other operation the method returns without
		// starting a task, and the callback is never called. A null operation throws
		// NullPointerException.
		if (operation.equals("sign") || operation.equals("pen")) {

			List<NameValuePair> formparams = new LinkedList<NameValuePair>();
			formparams.add(new BasicNameValuePair("result", result));
			formparams.add(new BasicNameValuePair("sessionID", sessionId));
			formparams.add(new BasicNameValuePair("idDocuments", idDocuments));
			formparams.add(new BasicNameValuePair("idDocument", idDocuments));
			formparams.add(new BasicNameValuePair("op", operation));
			// For pen, firma and biometrica are always added, even when null, while firmas is
			// added only when present.
			if ("pen".equals(operation)) {
				formparams.add(new BasicNameValuePair("firma", imageB64));
				formparams
						.add(new BasicNameValuePair("biometrica", biometricData));
				if (firmas != null) {
					formparams.add(new BasicNameValuePair("firmas", firmas));
				}
			}

			String requestUrlToFinalizeSign = urlTalvivan;
			// The remoteConnector path is appended only on request; otherwise urlTalvivan is used
			// exactly as given.
			if (useRemoteConnector) {
				if (!requestUrlToFinalizeSign.endsWith("/")) {
					requestUrlToFinalizeSign += "/";
				}
				requestUrlToFinalizeSign += "remoteConnector";
			}

			NetworkTask task = new NetworkTask(NetworkTask.HttpMethod.POST, callback,
					context, FinalizeSignResponse.class);
			Map<String, String> headers = new HashMap<String, String>();
			if (apiKey != null) {
				String loginPass = apiKey + ":" + apiPass;
				String loginPassEncoded = Base64
						.encodeBase64byteToString(loginPass.getBytes());
				headers.put("Authorization", "Basic " + loginPassEncoded);
			}
			headers.put("User-agent", "Android/" + Constants.NAME + "/"
					+ Constants.VERSION);

			task.setFormparams(formparams);
			task.setHeaders(headers);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						requestUrlToFinalizeSign);
			} else {
				task.execute(requestUrlToFinalizeSign);
			}

		}
	}

	/**
	 * Metodo para finalizar la peticion con el servidor informando del estado
	 * de la operacion
	 * 
	 * @param urlTalvivan
	 * @param apiKey
	 * @param apiPass
	 * @param result
	 * @param sessionId
	 * @param operation
	 * @param useRemoteConnector
	 * @param context
	 * @param callback
	 */
	public static void finalizeLoginOperation(
			String urlTalvivan,
			String apiKey, String apiPass,
			String result, String sessionId,
			String operation,
			boolean useRemoteConnector,
			Context context,
			CallbackInterface<FinalizeLoginResponse> callback) {
		// In this method the target always ends in remoteConnector, with the same trailing-slash
		// handling as getNewSessionId.
		String requestUrlToFinalizeAuth = urlTalvivan;
		if (!requestUrlToFinalizeAuth.endsWith("/")) {
			requestUrlToFinalizeAuth += "/";
		}
		requestUrlToFinalizeAuth += "remoteConnector";

		Map<String, String> headers = new HashMap<String, String>();
		if (apiKey != null) {
			String loginPass = apiKey + ":" + apiPass;
			String loginPassEncoded = Base64
					.encodeBase64byteToString(loginPass.getBytes());
			headers.put("Authorization", "Basic " + loginPassEncoded);
		}
		headers.put("User-agent", "Android/" + Constants.NAME + "/"
				+ Constants.VERSION);

		// Because this is a GET, the values travel as query string parameters. A HashMap keeps no
		// insertion order.
		Map<String, String> queryStringParams = new HashMap<String, String>();
		queryStringParams.put("result", result);
		queryStringParams.put("sessionID", sessionId);
		queryStringParams.put("op", operation);

		NetworkTask task = new NetworkTask(NetworkTask.HttpMethod.GET,
				callback, context,
				FinalizeLoginResponse.class);
		task.setHeaders(headers);
		task.setQueryStringParams(queryStringParams);
		// There is no executor branch here, so on API 11+ this task runs on the default serial
		// executor behind any other execute() tasks.
		task.execute(requestUrlToFinalizeAuth);
	}
}
