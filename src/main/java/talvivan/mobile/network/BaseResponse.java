package talvivan.mobile.network;

import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;

import talvivan.mobile.network.exception.NetworkException;

/**
 * Respuesta base para todas las peticiones.
 *
 */
public abstract class BaseResponse implements Serializable {
   

    /**
	 * serializable id
	 */
	private static final long serialVersionUID = 82587288864093848L;
	/**
	 * codigo de respuesta
	 */
	int statusCode;
	/**
	 * contenido de la respuesta
	 */
	String contentResponse;
	
	/**
	 * Raw body bytes, kept beside contentResponse. Null unless a subclass sets it.
	 */
	byte[] contentResponseByteArray;
	
	/**
	 * exception
	 */
	Exception exception;

	 /**
     * Metodo encargado de decir si el resultado de la petición HTTP ha sido satisfactoria o no.
     * @return true si el resultado ha sido satisfactorio.
     */
    public boolean isOk() {       
    	// Only 200 and 202 count as success. Other 2xx codes such as 201 or 204 do not.
    	if (this.statusCode == HttpURLConnection.HTTP_OK || this.statusCode == HttpURLConnection.HTTP_ACCEPTED) {
    		return true;
    	} else {
    		return false;
    	}
    }

    /**
     * Obtiene el código de respuesta.
     * @return Codigo respuesta
     */
    public int getStatusCode() {
        return this.statusCode;
    }
    
    public void setStatusCode(int statusCode) {
    	this.statusCode = statusCode;
    }
    
    /**
     * Obtiene el contenido de la repuesta.
     * @return Contenido de la respuesta.
     */
    @SuppressWarnings("unused")
	protected String getContentResponse() {
        return this.contentResponse;
    }

    protected void setContentResponse(String contentResponse) {
    	this.contentResponse = contentResponse;
    }
    
    /**
     * Fija la exception en la respuesta.
     * @param e exception.
     */
    public void setException(Exception e) {
        this.exception=e;
    }

    /**
     * Indica si tiene exception.
     * @return true si tiene exception.
     */
    public boolean hasException() {
        // NetworkTask sets an exception together with status -1 when a request fails.
        if (this.exception!=null) {
        	return true;
        }
    	return false;
    }
    
    /**
     * Obtiene la exception de la respuesta.
     * @return exception.
     */
    public Exception getException() {
        return this.exception;
    }

	/**
	 * NetworkTask calls this only when isOk() is true, passing the HTTP entity stream. Any
	 * exception thrown here reaches the caller wrapped in a NetworkException.
	 */
	public abstract void loadInputStream(InputStream is) throws NetworkException;
	
	public byte[] getContentResponseByteArray() {
		return contentResponseByteArray;
	}

	public void setContentResponseByteArray(byte[] contentResponseByteArray) {
		this.contentResponseByteArray = contentResponseByteArray;
	}

}
