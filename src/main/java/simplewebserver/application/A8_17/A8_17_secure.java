/*
 * Reuses the session-flag login of A8_16_secure unchanged. Only its own account is swapped in
 * through init and its own URL prefix through getPath, which the parent's routing and redirects
 * all use.
 */
package simplewebserver.application.A8_17;

import simplewebserver.SimpleWebServer;
import simplewebserver.application.A8_16.A8_16_secure;
import simplewebserver.application.StaticUserDB;

public class A8_17_secure extends A8_16_secure {

	public A8_17_secure(SimpleWebServer server) {
		super(server);
	}	

	@Override
	protected void init() {
		userDB = new StaticUserDB("user_17", "test_17");
	}
	
	@Override
	protected String getPath() {
		return "/A8_17/secure/";
	}
	@Override
	public boolean handlesRequest(String host, String url) {
		return url.startsWith(getPath());
	}
}
