package talvivan.mobile.network.result;

import java.util.HashMap;
import java.util.Map;

import talvivan.mobile.network.exception.NetworkException;

public class FinalizeLoginResponse extends StringResponse {
	
	private static final long serialVersionUID = -7034658447202343147L;

	Map<String, String> certificateData;

	/**
	 * Expects one key:"value" pair per line; null content gives an empty map, empty lines are
	 * skipped, and a repeated key keeps its last value.
	 */
	@Override
	protected void processContentResponse() throws NetworkException {
		super.processContentResponse();
		String contentResponse = this.getContentResponse();
		certificateData = new HashMap<String, String>();
		if(contentResponse != null) {
			String[] lineas = contentResponse.split("\n");
			for(String linea:lineas){
				if (linea.isEmpty()) {
					continue;
				}
				// Drops each line's last character before splitting, e.g. type:"A" gives key type
				// and value A.
				String[] partes = linea.substring(0,linea.length()-1).split(":\"");
				String key = partes[0];
				String value = "";
				// A line without :" maps to an empty value.
				if(partes.length>1){
					value = partes[1];
				}
				certificateData.put(key, value);
			}
		}
	}

	public Map<String, String> getCertificateData() {
		return certificateData;
	}
	
}
