/*
 * After the base processing, loads the body as Java properties and keeps the idSign value, with
 * double quotes stripped, as the result. A load IOException is printed and reported, not thrown.
 */
package talvivan.mobile.network.result;

import com.bugsense.trace.BugSenseHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Properties;

import talvivan.mobile.network.exception.NetworkException;

public class FinalizeSignResponse extends StringResponse {

	private static final long serialVersionUID = 8750822762824788715L;
	protected String resultado;
	@Override
	protected void processContentResponse() throws NetworkException {
		super.processContentResponse();
		
		String contentResponse = this.getContentResponse();
		// Parsear contenido a properties
		Properties p=new Properties();
		try {
			p.load(new ByteArrayInputStream(contentResponse.getBytes()));
		} catch (IOException e) {
			e.printStackTrace();
			BugSenseHandler.sendException(e);
		}

		Object idSign=p.get("idSign");
		if (idSign!=null) {
			// For example, idSign="A1" loads with its quotes and is stored as A1; without the key,
			// the result is left unchanged.
			resultado = idSign.toString().replaceAll("\"", "");
		}

	}

	public String getResultado(){
		return this.resultado;
	}

	
}
