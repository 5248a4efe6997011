package talvivan.mobile;

import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.artifex.mupdf.viafirma.PagePositions;
import com.bugsense.trace.BugSenseHandler;
import com.talvivan.org.apache.commons.codec.binary.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.talvivan.client.json.JSONObject;
import org.talvivan.client.sign.Policy;
import org.talvivan.client.vo.FileVO;

import talvivan.mobile.api.model.DigitalizedParams;

import talvivan.mobile.util.StringUtils;

/**
 * Stateless static helpers. Each call builds its own HttpClient and shuts it down before
 * returning, so connections are never reused between calls. Failures are logged and reported
 * through BugSenseHandler, and the caller gets null instead of an exception.
 */
public class NetUtil {

    
    /**
     * send data to server
     * @param datos data to be sent
     * @param nameParam  key for this data param 
     * @param sessionId session identifier for the process
     * @param idDocuments documents identifiers
     * @param urlConexion url where to send this data
     * @return
     */
    public static String sendDatos(String datos, String nameParam, String sessionId, String idDocuments, String urlConexion) {
        
        try {
            // Create a new HttpClient
            HttpClient httpClient = buildClient();
            
            Log.i("NetUtil", "Upload "+nameParam+" to: " + urlConexion);
           
            HttpPost httpPost = new HttpPost(urlConexion);
            
            // Add your data
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("sessionID", sessionId));

            nameValuePairs.add(new BasicNameValuePair("idDocument", idDocuments));
            nameValuePairs.add(new BasicNameValuePair("idDocuments", idDocuments));
            nameValuePairs.add(new BasicNameValuePair("version", Constants.VERSION));
            // nameParam is added last. If it equals one of the fixed keys, the form carries that
            // key twice.
            nameValuePairs.add(new BasicNameValuePair(nameParam, datos));
            nameValuePairs.add(new BasicNameValuePair("deviceModel", Build.MODEL));
            
            // A header set on the request replaces the client-wide user agent from buildClient.
            // This one also carries the OS release.
            httpPost.addHeader("User-agent", "Android " + Build.VERSION.RELEASE + "/"+Constants.NAME+"/" + Constants.VERSION);
           
            
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
            httpPost.setEntity(entity);
           
            // Make the connection
            HttpResponse response = httpClient.execute(httpPost);
            
            // The body must be read fully before the connection manager is shut down. After
            // shutdown the entity stream can no longer be read.
            String result = EntityUtils.toString(response.getEntity());
			
            Log.i("NetUtil", "\t>httpResult:" + result);

            // **** Deallocate ****
            httpPost.abort();
            httpClient.getConnectionManager().shutdown();

            return result;
        } catch (Throwable ex) {
            ex.printStackTrace();
            Log.i("NetUtil ", "Message: " + ex.getMessage());
            BugSenseHandler.sendException((Exception) ex);
            return null;
        }
    }
    
    
    
    
    
    /**
     * get original document
     * @param sessionId session identifier for the process
     * @param idDocuments documents identifiers
     * @param urlConexion url where to send this data
     * @return
     */
    public static byte[] getOriginalDocument(String sessionId, String idDocuments, String urlConexion) {
    	
    	try {
    		byte ret[] = null;
    		// Create a new HttpClient
    		HttpClient httpClient = buildClient();
    		
    		Log.i("NetUtil", "getOriginalDocument with id"+idDocuments+" from url: " + urlConexion);

    		// The id is appended without URL encoding. If urlConexion already carries a query, a
    		// second '?' is added.
    		urlConexion += "?" + "download" + "="+ idDocuments;
		
    		HttpGet httpGet = new HttpGet(urlConexion);

    		// Add your data
    		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
    		nameValuePairs.add(new BasicNameValuePair("sessionID", sessionId));
    		nameValuePairs.add(new BasicNameValuePair("idDocument", idDocuments));
    		nameValuePairs.add(new BasicNameValuePair("idDocuments", idDocuments));
    		nameValuePairs.add(new BasicNameValuePair("version", Constants.VERSION));
    		nameValuePairs.add(new BasicNameValuePair("deviceModel", Build.MODEL));

    		httpGet.addHeader("User-agent", "Android " + Build.VERSION.RELEASE + "/"+Constants.NAME+"/" + Constants.VERSION);

    		// Make the connect
    		HttpResponse response = httpClient.execute(httpGet);

    		// get the inputStream
    		InputStream streamDoc = response.getEntity().getContent();

    		// The body is copied whatever the HTTP status, so an error page comes back as if it
    		// were document bytes. A failure mid-stream returns null, but the client is still shut
    		// down.
    		try {
    			int read = 0;
    			byte[] bytes = new byte[1024];
    			ByteArrayOutputStream baos = new ByteArrayOutputStream();
    			while ((read = streamDoc.read(bytes, 0, bytes.length)) != -1) {
    				baos.write(bytes, 0, read);
    			}
    			baos.flush();
    			ret = baos.toByteArray();
    		} catch (Exception e) {
    			e.printStackTrace();
    			ret = null;
    			Log.i("NetUtil ", e.getMessage());
    			BugSenseHandler.sendException(e);
    		}
    		Log.i("NetUtil", "\t>httpResult:" + ret);
    		// **** Deallocate ****
    		httpGet.abort();
    		httpClient.getConnectionManager().shutdown();

    		return ret;
    	} catch (Throwable ex) {
    		ex.printStackTrace();
    		Log.i("NetUtil ", "Message: " + ex.getMessage());
    		BugSenseHandler.sendException(ex instanceof Exception ? (Exception) ex : new Exception(ex));
    		return null;
    	}
    }
    
    
    
    
    /**
     * get the logo for a digitalized sign
     * @param urlConexion url where to get the logo from
     * @param sessionId session identifier for the process
     * @param idDocument document identifier
     * @return
     */
    public static byte[] getLogoForDigitalized(String urlConexion, String sessionId, String idDocument) {
    	
    	try {
    		byte ret[] = null;
    		// Create a new HttpClient
    		HttpClient httpClient = buildClient();
    		
    		// java.net.URI rejects a raw '|', so HttpGet would throw on it. Only this character is
    		// escaped; other reserved characters in sessionId or idDocument are passed through as
    		// they are.
    		if (sessionId.contains("|")) {
				sessionId = sessionId.replace("|", "%7C");
			}
    		Log.i("NetUtil", "getLogoForDigitalized from url: " + urlConexion);
    		
    		// Add logo id and session to the url
    		urlConexion += "?" + "logo" + "=" + idDocument+"&sessionID="+sessionId;
    		
    		HttpGet httpGet = new HttpGet(urlConexion);

    		httpGet.addHeader("User-agent", "Android " + Build.VERSION.RELEASE + "/"+Constants.NAME+"/" + Constants.VERSION);

    		// Make the connect
    		HttpResponse response = httpClient.execute(httpGet);

    		// get the inputStream
    		InputStream streamDoc = response.getEntity().getContent();

    		// Same copy as in getOriginalDocument, except that a read failure here is only logged
    		// and not reported.
    		try {
    			int read = 0;
    			byte[] bytes = new byte[1024];
    			ByteArrayOutputStream baos = new ByteArrayOutputStream();
    			while ((read = streamDoc.read(bytes, 0, bytes.length)) != -1) {
    				baos.write(bytes, 0, read);
    			}
    			baos.flush();
    			ret = baos.toByteArray();
    		} catch (Exception e) {
    			e.printStackTrace();
    			ret = null;
    			Log.i("NetUtil ", e.getMessage());
    		}
    		Log.i("NetUtil", "\t>httpResult:" + ret);
    		// **** Deallocate ****
    		httpGet.abort();
    		httpClient.getConnectionManager().shutdown();

    		return ret;
    	} catch (Throwable ex) {
    		ex.printStackTrace();
    		Log.i("NetUtil ", ex.getMessage());
    		return null;
    	}
    }
    
    
    
    
    
    /**
     * on the server prepare sign with the document
     * @param urlTalvivan url for the talvivan platform
     * @param filename name for the file to be signed 
     * @param apiKey app_id for the application
     * @param apiPass password for that app_id
     * @param dataToSign data to be signed
     * @return
     */
    public static String prepareSign(String urlTalvivan, final String filename, String typeFile,String typeFormatSign, final byte[] dataToSign, final String apiKey, final String apiPass) {
    	
    	try {
    		Map<String,String> params = new HashMap<String, String>();
    		params.put("param1", filename);
    		params.put("param2", typeFile);
    		params.put("param3", typeFormatSign);
    		// The document goes as URL-safe Base64, which uses '-' and '_' in place of '+' and
    		// '/'.
    		params.put("param4", Base64.encodeBase64URLSafeString(dataToSign));

    		String requestUrlToPrepareSignApi = "rest/services/ViafirmaAPI3/prepareSignature";
    		if (!urlTalvivan.endsWith("/")) {
    			requestUrlToPrepareSignApi = "/" + requestUrlToPrepareSignApi;
    		}
    		requestUrlToPrepareSignApi = urlTalvivan+requestUrlToPrepareSignApi;
    		
    		return doPostAndGetResult(requestUrlToPrepareSignApi, apiKey, apiPass, params);
    	} catch (Throwable ex) {
    		ex.printStackTrace();
    		Log.i("NetUtil ", ex.getMessage());
    		BugSenseHandler.sendException((Exception) ex);
    		return null;
    	}
    	
    }
    
    
    
    /**
     * on the server prepare a sign with policy and file for a more personalized sign
     * @param urlTalvivan url of the Talvivan Platform
     * @param apiKey api identifier
     * @param apiPass password for this api
     * @param policy oblect with the info for the signature policy
     * @param file oblect with the info for the file to sign
     * @return
     */
    public static String prepareSignWithPolicy(String urlTalvivan, final String apiKey, final String apiPass, Policy policy, FileVO file) {
    	
    	try {
    		Map<String,String> params = new HashMap<String, String>();
    		// get the bytes and then delete them from the object to allow the serialization
    		byte[] data = file.getBytes();
    		
    		// The bytes are cleared before JSONObject(file) so the document is not serialized
    		// again inside param2. The caller's FileVO is left with null bytes after this call,
    		// even if the request fails.
    		file.setBytes(null);
    		params.put("docFile", Base64.encodeBase64byteToString(data));
    		
    		params.put("param1", (new JSONObject(policy)).toString());
    		params.put("param2", (new JSONObject(file)).toString());

    		String requestUrlToPrepareSignApi = "rest/services/ViafirmaAPI3/prepareSignWithPolicy";
    		if (!urlTalvivan.endsWith("/")) {
    			requestUrlToPrepareSignApi = "/" + requestUrlToPrepareSignApi;
    		}
    		requestUrlToPrepareSignApi = urlTalvivan+requestUrlToPrepareSignApi;
    		
    		return doPostAndGetResult(requestUrlToPrepareSignApi, apiKey, apiPass, params);
    	} catch (Throwable ex) {
    		ex.printStackTrace();
    		Log.i("NetUtil ", ex.getMessage());
    		BugSenseHandler.sendException((Exception) ex);
    		return null;
    	}
    	
    }
    
    
    
    
    /**
     * finalize operation ( pen, sign or auth )
     * @param urlTalvivan
     * @param apiKey
     * @param apiPass
     * @param result
     * @param sessionId
     * @param idDocuments
     * @param operation
     * @param digiParams
     * @param useRemoteConnector
     * @return
     */
    public static String finalizeOperation(String urlTalvivan, String apiKey, String apiPass,  final String result, String sessionId, String idDocuments, String operation, DigitalizedParams digiParams, boolean useRemoteConnector) {
    	
    	try {
    		String resultado = null;
    		
    		// Any operation other than sign, pen or auth sends no request and returns null.
    		if (operation.equals("sign")||operation.equals("pen")) {
    			
    			Map<String,String> params = new HashMap<String, String>();
    			params.put("result", result);
    			params.put("sessionID", sessionId);
    			params.put("idDocuments", idDocuments);
    			params.put("idDocument", idDocuments);
    			params.put("op", operation);
    			if ("pen".equals(operation)&&digiParams!=null) {
    				
    				params.put("firma", digiParams.getSignImageBase64());
    				params.put("biometrica", digiParams.getBiometricDataBase64());
    				if (digiParams.getPositions()!=null) {
    					String firmas = PagePositions.toJSONArray(digiParams.getPositions());
    					params.put("firmas", firmas);
    				}
    				params.put("locationDictionary",digiParams.getLocationDictionaryString());
    				params.put("locationData", digiParams.getLocationData());
    				params.put("locationInfo", digiParams.getLocationInfo());
    				params.put("pressureMaxValue", digiParams.getPressureMaxValue());
    				params.put("pressureMinValue", digiParams.getPressureMinValue());
    				params.put("pressureStylusInfo", digiParams.getPressureStylusInfo());
    				params.put("deviceInfo", digiParams.getDeviceInfo());
    				params.put("biometricSignatureTitle", digiParams.getBiometricSignatureTitle());
    			}
    			
    			String requestUrlToFinalizeSign = urlTalvivan;
    			// Sign and pen post to urlTalvivan itself unless useRemoteConnector is set. Auth
    			// below always uses remoteConnector, and it goes through a GET rather than a POST.
    			if (useRemoteConnector) {
    				if (!requestUrlToFinalizeSign.endsWith("/")) {
    					requestUrlToFinalizeSign += "/";
    				}	
    				requestUrlToFinalizeSign += "remoteConnector";
        		}
    			
    			resultado = doPostAndGetResult(requestUrlToFinalizeSign, apiKey, apiPass, params);
        		
        		// An HTML page from a /talvivan/ path is taken as a server-side failure. It is
        		// mapped to the sentinel strings CADUCADO or ERRORCERTIFICADO, so callers must
        		// tell these apart from a real sign id.
        		if (isTalvivanError(resultado)) {
        			
        			if (isCaducado(resultado)) {
        				return "CADUCADO";
        			}

        			return "ERRORCERTIFICADO";
        		}
        		
        		Properties p = new Properties();
        		
        		try {
        			// A successful reply is read as java.util.Properties text. A null reply passes
        			// isTalvivanError, fails here with an exception, and the outer catch returns
        			// null.
        			p.load(new ByteArrayInputStream(resultado.getBytes()));
        		} catch (IOException e) {
        			e.printStackTrace();
        			BugSenseHandler.sendException(e);
        		}
        		// Surrounding quotes are stripped, so idSign="abc" becomes abc. If the key is
        		// missing, the raw response text is returned unchanged.
        		Object idSign =  p.get("idSign");
        		if (idSign!=null) {
        			resultado = idSign.toString().replaceAll("\"", "");
        		}
        		
        		
    		} else {
    			
    			if (operation.equals("auth")) {
    				Map<String,String> params = new HashMap<String, String>();
    				params.put("result", result);
    				params.put("sessionID", sessionId);
    				params.put("op", operation);
    				
    				String requestUrlToFinalizeAuth = urlTalvivan;
    				if (!requestUrlToFinalizeAuth.endsWith("/")) {
    					requestUrlToFinalizeAuth += "/";
    				}	
    				requestUrlToFinalizeAuth += "remoteConnector";

    				resultado = doGetAndGetResult(requestUrlToFinalizeAuth, apiKey, apiPass, params);
    			
    			}

    		}
    		
    		return resultado;
    	} catch (Throwable ex) {
    		ex.printStackTrace();
    		Log.i("NetUtil ", "Message: " + ex.getMessage());
    		BugSenseHandler.sendException((Exception) ex);
    		return null;
    	}
    	
    }
    
    
    /**
     * ask the server to get a new sessionId and other params
     * @param urlTalvivan
     * @param apiKey
     * @param apiPass
     * @param idDocuments
     * @return
     */
    public static String getNewSessionId(String op, String urlTalvivan, String apiKey, String apiPass, String idDocuments) {
    	
    	try {
    		String resultado = null;
    		
    		Map<String,String> params = new HashMap<String, String>();
    		params.put("start", "true");
    		params.put("appKey", apiKey);
    		params.put("appPass", apiPass);
    		
    		// Only sign and pen send the document ids, and only auth sends op and autoSend. Any
    		// other op posts just the start flag and credentials. The credentials go both as form
    		// fields and in the Basic header built by doPostAndGetResult.
    		if ("sign".equals(op)|| "pen".equals(op)) {
    			params.put("idDocuments", idDocuments);
    			params.put("idDocument", idDocuments);
    		}
    		
    		if ("auth".equals(op)) {
    			params.put("op", op);
    			params.put("autoSend", "true");
    		}
    		
    		String requestUrlToGetNewSession = urlTalvivan;
    		if (!requestUrlToGetNewSession.endsWith("/")) {
    			requestUrlToGetNewSession += "/";
    		}	
    		requestUrlToGetNewSession += "remoteConnector";

    		String html = doPostAndGetResult(requestUrlToGetNewSession, apiKey, apiPass, params);
           
    		try {
    			
    			// The first format expected is a ";sessionID=" marker ending at the next "&". For
    			// example, "...;sessionID=ABC&x=1" yields "ABC". Without the marker, the [1] index
    			// throws, and the catch below leaves resultado null so the second format is tried.
    			resultado = html.split(";sessionID=")[1].split("&")[0];
    			
    		} catch (Throwable e) {
    			
    			resultado = null;
    			
    		}
    		
    		if (resultado==null) {
    			
    			// The fallback scans comma-separated pieces for an unquoted "sessionID:" key and
    			// keeps only the text between the first and second colon, with quotes removed. For
    			// example, `sessionID:"XYZ",b:2` yields XYZ. A quoted key such as `"sessionID":`
    			// does not match, and a null html ends in the outer catch and returns null.
    			for (String p: html.split(",")) {
    				if (p.contains("sessionID:")) {
    					resultado = p.split(":")[1].replaceAll("\"", "");
    					break;
    				}
    			}
    			
    		}

    		return resultado;
    	} catch (Throwable ex) {
    		ex.printStackTrace();
    		Log.e("NetUtil ", " " + ex.getMessage());
    		BugSenseHandler.sendException((Exception) ex);
    		return null;
    	}
    	
    	
    }
    
    
    
    
    
    
    /**
     * post to the server this params and return the result
     * @param urlToDoPost where to send this data
     * @param apiKey app_id for the application
     * @param apiPass  password for this app
     * @param params hashtable with the parameters
     * @return
     */
    private static String doPostAndGetResult(String urlToDoPost, String apiKey, String apiPass, Map<String, String> params) {
    	String resultado = null;
    	try {
           
    		// Create a new HttpClient
    		HttpClient httpClient = buildClient();

    		Log.i("NetUtil", "Connect to: " + urlToDoPost);

    		List<NameValuePair> formparams = new ArrayList<NameValuePair>();
    		for (String key : params.keySet()) {
    			formparams.add(new BasicNameValuePair(key, params.get(key)));
    		}
    		HttpPost httpPost = new HttpPost(urlToDoPost);

    		// The header is built only when apiKey is non-null. apiPass is concatenated as it is.
    		if (apiKey!=null) {

    			String loginPass = apiKey + ":" + apiPass;
    			String loginPassEncoded = Base64.encodeBase64byteToString(loginPass.getBytes());

    			httpPost.setHeader("Authorization", "Basic " + loginPassEncoded);	
    		}

    		httpPost.setHeader("User-agent", "Android/"+Constants.NAME+"/" + Constants.VERSION);
    		
    		UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formparams, "UTF-8");
    		httpPost.setEntity(entity);
    		httpPost.setURI(new URI(urlToDoPost));

    		// Make the connect ***
    		HttpResponse response = httpClient.execute(httpPost);

    		// EntityUtils.toString uses the charset the response declares and falls back to
    		// ISO-8859-1 when none is given.
    		resultado = EntityUtils.toString(response.getEntity());
    		Log.i("NetUtil", "\t>httpResult:" + resultado);

    		httpPost.abort();

    		// close connection, and free resources
    		try {
    			httpClient.getConnectionManager().shutdown();
    		} catch (Exception e) {
    			Log.i("NetUtil", "\t>Error shuttingdown connectionManager :" + e.getMessage());
    			BugSenseHandler.sendException(e);
    		}

    	} catch (Throwable ex) {
    		ex.printStackTrace();
    		Log.e("NetUtil ", ex.getMessage(), ex);
    		resultado = null;
    		BugSenseHandler.sendException((Exception) ex);
    	}
		return resultado;
    	
	}
    
    
    
    
    


    /**
     * do Get to URL with this params
     * @param urlToDoGet URL to query
     * @param apiKey api identifier for the application
     * @param apiPass password for that application
     * @param params parameters for that query
     * @return
     */
	private static String doGetAndGetResult(String urlToDoGet, String apiKey, String apiPass, Map<String, String> params) {

    	
    	String resultado = null;
    	
    	try {
    		
    		// Create a new HttpClient
    		HttpClient httpClient = buildClient();

    		Log.i("NetUtil", "Connect to: " + urlToDoGet);

    		// The random long makes every request URL unique, so a cached response cannot be
    		// reused. It also opens the query with '?', so every real parameter is added with '&'.
    		// Values are URL encoded, so reserved characters reach the server as they are.
    		urlToDoGet += "?rnd="+(new Random().nextLong());
    		
    		// Add Params
    		for (String key : params.keySet()) {
    			urlToDoGet += "&"+key +"="+Uri.encode(params.get(key));
    		}
    		
    		HttpGet httpGet = new HttpGet(urlToDoGet);
    		
    		if (apiKey!=null) {

    			String loginPass = apiKey + ":" + apiPass;
    			String loginPassEncoded = Base64.encodeBase64byteToString(loginPass.getBytes());

    			httpGet.setHeader("Authorization", "Basic " + loginPassEncoded);	
    		}

    		httpGet.setHeader("User-agent", "Android/"+Constants.NAME+"/" + Constants.VERSION);
    		
    		httpGet.setURI(new URI(urlToDoGet));

    		// Make the connect ***
    		HttpResponse response = httpClient.execute(httpGet);

    		HttpEntity entity = response.getEntity();
    		
    		byte[] bytes = EntityUtils.toByteArray(entity);
    		
    		
    		// ISO-8859-1 maps every byte to one char, so decoding never fails. UTF-8 multi-byte
    		// text appears as several chars per character.
    		resultado = new String(bytes, "ISO-8859-1");
    		
    		Log.i("NetUtil", "\t>httpResult:" + resultado);

    		httpGet.abort();

    		// close connection, and free resources
    		try {
    			httpClient.getConnectionManager().shutdown();
    			
    		} catch (Exception e) {
    			Log.i("NetUtil", "\t>Error shuttingdown connectionManager :" + e.getMessage());
    			BugSenseHandler.sendException(e);
    		}

    	} catch (Throwable ex) {
    		ex.printStackTrace();
    		Log.i("NetUtil ", ex.getMessage());
    		resultado = null;
    		BugSenseHandler.sendException((Exception) ex);
    	}
		return resultado;
    	
	}
	
	
	
	
	/**
	 * do Get to URL with this params
	 * @param urlToDoGet URL to query
	 * @param apiKey api identifier for the application
	 * @param apiPass password for that application
	 * @param params parameters for that query
	 * @return
	 */
	public static byte[] doGet(String urlToDoGet, String apiKey, String apiPass,Map<String, String> params) {
		
		byte[] resultado = null;

		try {

			// Create a new HttpClient
			HttpClient httpClient = buildClient();

			Log.i("NetUtil", "Connect to: " + urlToDoGet);

			// Same URL building as doGetAndGetResult: the rnd value comes first and encoded
			// values are appended after it.
			urlToDoGet += "?rnd="+(new Random().nextLong());

			// Add Params
			for (String key : params.keySet()) {
				urlToDoGet += "&"+key +"="+Uri.encode(params.get(key));
			}

			HttpGet httpGet = new HttpGet(urlToDoGet);

			if (apiKey!=null) {

				String loginPass = apiKey + ":" + apiPass;
				String loginPassEncoded = Base64.encodeBase64byteToString(loginPass.getBytes());

				httpGet.setHeader("Authorization", "Basic " + loginPassEncoded);	
			}

			httpGet.setHeader("User-agent", "Android/"+Constants.NAME+"/" + Constants.VERSION);

			httpGet.setURI(new URI(urlToDoGet));

			// Make the connect ***
			HttpResponse response = httpClient.execute(httpGet);

			HttpEntity entity = response.getEntity();

			resultado = EntityUtils.toByteArray(entity);

			Log.i("NetUtil", "\t>httpResult length:" + resultado.length);

			httpGet.abort();

			// close connection, and free resources
			try {
				httpClient.getConnectionManager().shutdown();

			} catch (Exception e) {
				Log.i("NetUtil", "\t>Error shuttingdown connectionManager :" + e.getMessage());
				BugSenseHandler.sendException(e);
			}

		} catch (Throwable ex) {
			ex.printStackTrace();
			Log.i("NetUtil ", ex.getMessage());
			resultado = null;
			BugSenseHandler.sendException((Exception) ex);
		}
		return resultado;

	}

	
	/**
     * create a new HTTPclient
     * @return
     */
	public static HttpClient buildClient() {
		HttpParams params = new BasicHttpParams();
	       
		// No stale check runs before a pooled connection is reused. Each client here serves a
		// single request, so the pool never holds an older connection.
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		HttpConnectionParams.setConnectionTimeout(params, 20000);
		HttpConnectionParams.setSoTimeout(params, 20000);
		HttpConnectionParams.setSocketBufferSize(params, 8192);
		// Redirects are not followed; the body of a 3xx response is returned to the caller as the
		// result.
		HttpClientParams.setRedirecting(params, false);
		HttpProtocolParams.setUserAgent(params, "Android/"+Constants.NAME+"/" + Constants.VERSION);
		// Create and initialize scheme registry
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		// Create an HttpClient with the ThreadSafeClientConnManager.
		// This connection manager must be used if more than one thread will be using the HttpClient.
		ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);

		// Create a new HttpClient
		return new DefaultHttpClient(cm, params);
		
	}
	
	
	
	/**
	 * To determine if a string is some of talvivan error
	 * @param resultado
	 * @return
	 */
	private static boolean isTalvivanError(String resultado) {

		// Null or empty text is never treated as an error page.
		if(StringUtils.isEmpty(resultado)) {
			return false;
		}
		
		// Both markers are required. An HTML page from any other path is not treated as an error
		// page.
		if(resultado.contains("<html") && resultado.contains("/talvivan/")) {
			return true;
		} else {
			return false;
		}
	}
	
	
	/**
	 * true if the certificate is out-of-date
	 * @param resultado
	 * @return
	 */
	private static boolean isCaducado(String resultado) {
		
		// The check uppercases the reply first, so "Certificado caducado" in any letter case
		// matches.
		if(resultado!=null && resultado.toUpperCase().contains("CERTIFICADO CADUCADO")) {
			return true;
		} else {
			return false;
		}
	}
	
	


	
}
