/*
 * Serves a login page under a path prefix and keeps the logged-in user in the cookie-bound session
 * data that SessionManager returns. A successful login stores the matching User and redirects to
 * the prefix, so the following request finds the user and gets a welcome page whose logout button
 * clears that data. Stored passwords are Base64-encoded MD5 digests, and the login page carries a
 * browser script that computes the same form of digest. Routing and the redirect both use getPath,
 * so a subclass can move the whole page by overriding it.
 */
package simplewebserver.application.A3_6;

import biz.source_code.base64Coder.Base64Coder;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.HashMap;

import simplewebserver.SessionManager;
import simplewebserver.SimpleWebServer;
import simplewebserver.application.ApplicationBase;
import simplewebserver.application.HTTPResponse;
import simplewebserver.application.StaticUserDB;
import simplewebserver.application.User;
import simplewebserver.cookie.Cookie;

/**
 *  Insecure ideas:
 *  - MD5 is easy to crack
 *  - (Session timeout, but not in the local scope)
 */
public class A3_6_insecure extends ApplicationBase {

	protected final static String TITLE = "A3-6 No proper session timeout";
	
	protected StaticUserDB userDB = new StaticUserDB(new User("user_6", getHash("test_6")), new User("admin", getHash("root")));

	public A3_6_insecure(SimpleWebServer server) {
		super(server);
	}
	
	public boolean handlesRequest(String host, String path) {
		return path.startsWith(getPath());
	}
	
	protected String getPath() {
		return "/A3_6/insecure/";
	}

	public void doApplication(OutputStream responseStream, String host, String path, Cookie cookie,
			HashMap<String, String> params) throws Exception {
		HashMap<String, Object> properties = SessionManager.getSessionData(cookie);
		
		HTTPResponse response = new HTTPResponse(cookie, TITLE);				
		User user = (User) properties.get("user");

		// Logout is checked before the user, so it empties every session property, not only the
		// user, even when nobody is logged in.
		if (params.containsKey("logout")) {
			properties.clear();
			printLoginScreen(response, "Logged out.");
		} else if (user == null) {							
			String username = params.get("user");
			String password = params.get("password");
			
			if (userDB.login(username, password)) {				
				properties.put("user", userDB.find(username));
				
				// Redirecting instead of rendering makes the next GET read the freshly stored
				// user; the return skips writing the page body.
				sendRedirect(responseStream, "http://" + host + getPath());				
				return;
			}					
			// The message stays null on a first visit where neither field was sent, so a plain
			// form appears without an error.
			printLoginScreen(response, username == null && password == null ? null : "Login error, try again.");
		} else {
			printWelcomeScreen(response, user.name);
		}				
		responseStream.write(response.toString().getBytes());
	}
	
	protected void printLoginScreen(HTTPResponse response, String msg) throws IOException {				
	    // The digest script is loaded from a fixed address, not from the request's host.
	    response.head.append(
	    	"<script src=\"http://127.0.0.1:8080/A3_6/java_scripts/md5.js\"></script>" +
			"<script type=\"text/javascript\">\n" +
	    	"  function calcMD5() {\n" +
	    	"      document.getElementById('password').value = b64_md5(document.getElementById('password_cl').value);\n" +
	    	"  }\n" +
			"</script>\n"
		);
	    // This first form runs calcMD5 instead of submitting and writes the digest into the text
	    // field, ready to be copied into the login form below.
	    response.body.append(
		     "<h3>Calculate your password</h3>\n" +
			 "\t<form method=\"post\"  action=\"javascript:calcMD5();\">\n" +
			 "   Password: <input type='password' id=\"password_cl\" name='password' />\n" +
			 "   <input type='submit' value='Calculate hash' />\n" +
			 "   MD5: <input type='text' id=\"password\" name='password' />\n" +
			 "\t</form>\n" + 
			 "\t<h3>Then send the values</h3>\n" +
		getSimpleLoginForm("")
		);
		if (msg != null)
			response.body.append(msg);
	}

	protected void printWelcomeScreen(HTTPResponse response, String userName) throws IOException {
		response.body.append(String.format(
			"<h3>%s</h3>\n" + 
			"Welcome %s\n" +
			"<form method=\"get\"  action=\"\">\n" +
			"<input type='submit' name='logout' value='Logout' />\n" +
			"</form>\n"
		, TITLE, userName));
	}
	
	/**
	 * Returns null for null input or any hashing failure; a 16-byte MD5 digest becomes 24 Base64
	 * characters.
	 */
	protected String getHash(String value) {
		if (value == null)
			return null;
		
		try {
			byte[] bytes = value.getBytes();
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(bytes);
			return new String(Base64Coder.encode(digest));
		} catch (Exception e) {
			System.err.println("Hashing failed!");
			return null;
		}
	}

}
