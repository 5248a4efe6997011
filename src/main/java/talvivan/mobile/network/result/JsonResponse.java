/*
 * Parses the processed body into a JSON object for subclasses to read. Null or empty content
 * leaves json null, and invalid JSON becomes a NetworkException caused by the JSONException.
 */
package talvivan.mobile.network.result;

import org.json.JSONException;
import org.json.JSONObject;

import talvivan.mobile.network.exception.NetworkException;

public class JsonResponse extends StringResponse {

	private static final long serialVersionUID = 5606951680335286042L;
	
	protected JSONObject json;

	@Override
	protected void processContentResponse() throws NetworkException {
		super.processContentResponse();
		
		String contentResponse = this.getContentResponse();
		
		try {
			if(contentResponse != null && contentResponse.length() > 0) {
				json = new JSONObject(contentResponse);
			}
			
		} catch (JSONException e) {
			throw new NetworkException("Unable to parse response", e);
		}
	}
	
}
