/*
 * Adds a per-session login flag to the parent's login page. A successful login stores TRUE under
 * LOGGED_IN in the session data and redirects to admin.html. A logout parameter on the login page
 * stores FALSE. Every other path under getPath is served only when the flag is TRUE and the
 * canonical file lies inside the host's base directory, exists and is a regular file; otherwise a
 * 404 is sent. Without the flag, the request is redirected to the login page. Subclasses change
 * the prefix and account by overriding getPath and init.
 */
package simplewebserver.application.A8_16;

import java.io.File;
import java.io.OutputStream;
import java.util.HashMap;

import simplewebserver.SessionManager;
import simplewebserver.SimpleWebServer;
import simplewebserver.cookie.Cookie;

public class A8_16_secure extends A8_16_insecure {

	private static final String LOGIN = "LOGGED_IN";
	
	public A8_16_secure(SimpleWebServer server) {
		super(server);
	}
	

	@SuppressWarnings("resource")
	@Override
	public void doApplication(OutputStream responseStream, String host, String path, Cookie cookie, HashMap<String, String> params)
			throws Exception {
		
		/* Get the session properties */
		HashMap<String, Object> properties = SessionManager.getSessionData(cookie);
		
		/* It's the unprotected login page */
		if (path.equals(getPath())||path.startsWith(getPath() + "index.html")) {
			
			
			//Get the login data
			if (params.containsKey("submit")){
				
				if (userDB.login(params.get("user"), params.get("password"))){
					properties.put(LOGIN, Boolean.TRUE);
					sendRedirect(responseStream, getPath() + "admin.html");
				}else {
					//Login invalid
					if(params.containsKey("logout")) {
						properties.put(LOGIN, Boolean.FALSE);
					}
					getServer().serveFile(responseStream, host,  getPath() + "index.html", cookie);
				}
			}else {
				//No parameters
				// print the login screen
				if(params.containsKey("logout")) {
					properties.put(LOGIN, Boolean.FALSE);
				}
				getServer().serveFile(responseStream, host,  getPath() + "index.html", cookie);
			}
			
		} else {
			//This is a request for a login protected resource
			Object o = properties.get(LOGIN);
			boolean authorized = false;
			// A missing flag and FALSE both leave authorized false. The cast assumes only Boolean
			// values are ever stored under this key.
			if(o != null && (Boolean)o ) {
				authorized = true;
			}
			
			if(authorized) {
				File f = new File(getServer().getBaseDir(host),path);
				File base = new File(getServer().getBaseDir(host), "");
				if(!f.getCanonicalFile().toPath().startsWith(base.getCanonicalFile().toPath()) || !f.exists() || !f.isFile()) {
					send404(responseStream);
				}else {
					getServer().serveFile(responseStream, host, path, cookie);
				}
			}else {
				sendRedirect(responseStream, getPath() + "index.html");
			}
			
			
		}
		
		
	}

	/**
	 * Overridable prefix: handlesRequest, the login-page test, the redirects and the served paths
	 * are all built from it.
	 */
	protected String getPath() {
		return "/A8_16/secure/";
	}
	
	
	

	@Override
	public boolean handlesRequest(String host, String url) {
		return url.startsWith(getPath());
	}

}
