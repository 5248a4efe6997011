/*
 * Reads a whole response body into a UTF-8 string and stores it as the response content, then lets
 * subclasses parse that content through a hook.
 */
package talvivan.mobile.network.result;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import talvivan.mobile.network.BaseResponse;
import talvivan.mobile.network.exception.NetworkException;

/**
 * Respuesta de texto: el cuerpo entero se guarda como contenido.
 */
public class StringResponse extends BaseResponse {

	private static final long serialVersionUID = 1L;

	@Override
	public void loadInputStream(InputStream is) throws NetworkException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int read;
			// Reads in 1024-byte chunks until read returns -1. The stream is not closed here, so
			// closing it is left to the caller.
			while ((read = is.read(buffer)) != -1) {
				baos.write(buffer, 0, read);
			}
			setContentResponse(baos.toString("UTF-8"));
		} catch (Exception e) {
			// Any read or decoding error is wrapped in NetworkException.
			throw new NetworkException(e);
		}
		// The hook runs outside the try, so it runs only after the content has been stored. A
		// NetworkException it throws reaches the caller unwrapped.
		processContentResponse();
	}

	/**
	 * Las subclases leen aqui el contenido ya cargado.
	 */
	protected void processContentResponse() throws NetworkException {
	}

	public String getResponse() {
		return getContentResponse();
	}
}
