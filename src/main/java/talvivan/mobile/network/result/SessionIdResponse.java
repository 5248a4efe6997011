/*
 * Takes the session id as the text between ";sessionID=" and the next "&", so "x;sessionID=ab12&y"
 * gives ab12. Failing that, it uses the first comma-separated entry containing "sessionID:",
 * without quotes; otherwise it stays null.
 */
package talvivan.mobile.network.result;

import talvivan.mobile.network.exception.NetworkException;

public class SessionIdResponse extends StringResponse {

	private static final long serialVersionUID = -4795202694239161610L;
	
	protected String sessionId;

	@Override
	protected void processContentResponse() throws NetworkException {
		super.processContentResponse();
		
		String contentResponse = this.getContentResponse();
		
		try {
			this.sessionId = contentResponse.split(";sessionID=")[1].split("&")[0];
		} catch (Throwable e) {
			this.sessionId = null;
		}
		
		if (this.sessionId == null) {
			String[] props = contentResponse.split(",");
			for (String p : props) {
				if (p.contains("sessionID:")) {
					this.sessionId = p.split(":")[1].replaceAll("\"", "");
					break;
				}
			}
		}
	}

	public String getSessionId() {
		return sessionId;
	}
	
}
