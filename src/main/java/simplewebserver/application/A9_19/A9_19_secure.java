/*
 * Reuses the whole login flow of A9_19_insecure under its own path prefix and differs only in
 * marking the session cookie secure before its header is sent.
 */
package simplewebserver.application.A9_19;

import simplewebserver.SimpleWebServer;
import simplewebserver.cookie.Cookie;

public class A9_19_secure extends A9_19_insecure {
	
	private static final String PATH = "/A9_19/secure/";
	
	public A9_19_secure(SimpleWebServer server) {
		super(server);
	}

	@Override
	protected String getPath() {
		return PATH;
	}
	
	@Override
	protected void sessionCookieSettings( Cookie sessionCookie ) {
		
		sessionCookie.setSecure( true );
	}
	

	
	
}
