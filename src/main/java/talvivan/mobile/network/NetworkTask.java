package talvivan.mobile.network;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;

import talvivan.mobile.network.exception.NetworkException;

/**
 * Tarea de red.
 *
 */
public class NetworkTask extends AsyncTask<String, Void, BaseResponse> {
	
	//Opciones de los parametros
	private List<NameValuePair> formparams;
	/**
	 * These options must be set before execute(), because they are read in the background thread.
	 */
	private Map<String,String> headers;
	private Map<String,String> queryStringParams;
	
	private String jsonBody;
	/**
	 * Metodos HTTP.
	 */
	public static enum HttpMethod {
	    GET, PUT, POST, DELETE
	};
	/**
	 * Método HTTP
	 */
	private HttpMethod httpMethod;
	

	/**
	 * Clase del objeto a devolver.
	 */
	private Class<? extends BaseResponse> clazz;
	
	/**
	 * contexto de ejecución en android
	 */
	Context context;
	
	/**
	 * Metodo callback. 
	 */
	private CallbackInterface mCallback;
	
	/**
	 * Constructor.
	 * @param httpMethod
	 *    Metodo HTTP.
	 * @param callback
	 *    Callback.
	 * @param context
	 *    Contexto.
	 * @param clazz
	 *    Clase.
	 */
	public NetworkTask(HttpMethod httpMethod, final CallbackInterface<? extends BaseResponse> callback, Context context, Class<? extends BaseResponse> clazz) {
        super();
        this.mCallback = callback;
        this.context = context;
        this.clazz = clazz;
        this.httpMethod = httpMethod;
    }
	
   

	 /** {@inheritDoc} */
	@Override
    protected BaseResponse doInBackground(String... params) {
		// Only the first parameter is used, as the base URL. It must not already contain a query
		// string, because "?rnd=" is appended to it.
		String url = params[0];
        return executeHttpConnection(httpMethod, url);
    }

    /** {@inheritDoc} */
    @Override
    protected void onCancelled() {
    	Log.i("NetworkTask", "onCancelled");
        super.onCancelled();
    }

    /** {@inheritDoc} */
    @Override
    protected void onPostExecute(BaseResponse result) {
    	
    	// The callback may be null. Exceptions it throws are printed and not propagated from
    	// onPostExecute.
    	try {
			if (mCallback != null) {
				mCallback.onRequestCompleted(result);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}    	
    }

    
	/**
	 * Método encargado de la ejecución HTTP.
	 * @param httpMethod
	 *    Metodo HTTP.
	 * @param url
	 *    URL.
	 * @return Resultado.
	 */
	public BaseResponse executeHttpConnection(HttpMethod httpMethod, String url) {
    	  	
    	BaseResponse result = null;
    	try {
    		  // clazz needs an accessible no-argument constructor.
    		  result=clazz.newInstance();
    		  HttpClient httpClient = HttpUtil.buildClient(context);
    		  HttpUriRequest request = null;
    		  
    		  // concatenar valor rnd y los parametros de la query string
    		  if (queryStringParams != null && queryStringParams.keySet().size() > 0) {
    			  // concat rnd
    			  url += "?rnd=" + (new Random()).nextLong();
    			  // The random value makes each URL distinct. Parameters follow the map's
    			  // iteration order and their values are URL encoded. Example:
    			  // {"a":"1 2"} gives "url?rnd=42&a=1%202".
    			  Set<String> keySet = queryStringParams.keySet();
    			  for (String key:keySet) {
    				  url += "&"+key+"="+Uri.encode(queryStringParams.get(key));
    			  }
    		  }
    		  
    		  if (httpMethod == HttpMethod.GET) {
    			 request = new HttpGet(url);
    		  } else if (httpMethod == HttpMethod.POST) {
    			 request = new HttpPost(url);
    		  } else if (httpMethod == HttpMethod.PUT) {
     			 request = new HttpPut(url);
     		  } else if (httpMethod == HttpMethod.DELETE) {
      			 request = new HttpDelete(url);
      		  } else {
    			 Log.e("HTTP", "Unsuported operation method");
    			 result.setStatusCode(-1);
    		  }
    		  
    		  if (httpMethod == HttpMethod.POST || httpMethod == HttpMethod.PUT) {
    			  if (jsonBody != null) {
    				  StringEntity se = new StringEntity(jsonBody);  
    			      se.setContentType(new BasicHeader("Content-Type", "application/json"));
    			      if (httpMethod == HttpMethod.POST) ((HttpPost)request).setEntity(se);
      				  if (httpMethod == HttpMethod.PUT) ((HttpPut)request).setEntity(se);    	      
    			  }
    		  } 
    		  
    		  // This runs after the JSON body is set, so when both are present the form entity
    		  // replaces the JSON body.
    		  if (httpMethod == HttpMethod.POST || httpMethod == HttpMethod.PUT) {
    			  if (formparams != null && formparams.size() > 0) {
    				  UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formparams, "UTF-8");
    				  if (httpMethod == HttpMethod.POST) ((HttpPost)request).setEntity(entity);
     				  if (httpMethod == HttpMethod.PUT) ((HttpPut)request).setEntity(entity);    	      
    			  }
    		  }
    		  
    		  // Cabeceras de la pet
    		  if (headers != null && headers.keySet().size() > 0) {
    			  Set<String> keys = headers.keySet();
    			  for (String key:keys) {
    				  request.addHeader(key, headers.get(key));
    			  }
    		  }
    		  
    		  //se lanza la operacion
    		  HttpResponse httpResponse = httpClient.execute(request);
    		  
    		  // se obtiene la respuesta
              HttpEntity httpEntity = httpResponse.getEntity();
              InputStream is = httpEntity.getContent();
              
              //se procesa el codigo de respuesta
              result.setStatusCode(httpResponse.getStatusLine().getStatusCode());
              
              //si es correcta la respuesta entonces iniciamos la carga de datos en el resultado
              if (result.isOk()) {              
            	  //Objeto result es el que se devuelve finalmente
            	  result = processResponse(result, is);
              }
              // cerrar el flujo libera la conexion
              is.close();
        }catch (Exception e) { 
        	// Any failure leaves status -1 and the exception set, so isOk() is false. The + ""
        	// turns a null message into the text "null".
        	Log.e("Network", e.getMessage() + "", e);
        	result.setException(e);
        	result.setStatusCode(-1);
        }
        return result;
	}

	  /**
 	 * Método encargado de cargar los datos obtenidos en la repuesta.
 	 * @param result
 	 *    Objeto resultado de la consulta.
 	 * @param is
 	 *   Input stream.
 	 * @return el mismo objeto resultado, ya cargado.
 	 * @throws NetworkException 
 	 */
 	private BaseResponse processResponse(BaseResponse result, InputStream is) throws NetworkException {
 		try {
 			result.loadInputStream(is);
 			return result;
 			
 		}catch(Exception e) {
 			throw new NetworkException(e);
 		}
 	}
	
	public void setJsonBody(String jsonBody) {
		this.jsonBody = jsonBody;
	}

	public void setFormparams(List<NameValuePair> formparams) {
		this.formparams = formparams;
	}

	public void setHeaders(Map<String, String> headers) {
		this.headers = headers;
	}

	public void setQueryStringParams(Map<String, String> queryStringParams) {
		this.queryStringParams = queryStringParams;
	}
	
}
