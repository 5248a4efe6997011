/*
 * A JUnit rule that starts a PlatformServer on a free port before each test and stops it
 * afterwards. It exposes the server and its /app URL to tests in this package, with the key and
 * trusted issuer taken from Jobs.
 */
package talvivan.mobile;

import org.junit.rules.ExternalResource;

import stubserver.PlatformServer;

/** The server replacement for one test, with the base URL the app is given. */
public class Platform extends ExternalResource {

	PlatformServer server;
	String url;
	private final String apiPass;

	public Platform() {
		this(Jobs.PASS);
	}

	/** A server whose credentials have this password. */
	public Platform(String apiPass) {
		this.apiPass = apiPass;
	}

	@Override
	protected void before() throws Exception {
		server = new PlatformServer(0, Jobs.KEY, apiPass, Jobs.CA);
		url = "http://localhost:" + server.getPort() + "/app";
	}

	@Override
	protected void after() {
		server.stop();
	}
}
