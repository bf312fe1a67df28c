package simplewebserver.application.A3_5;

import java.io.OutputStream;
import java.util.GregorianCalendar;
import java.util.HashMap;

import simplewebserver.SessionManager;
import simplewebserver.SimpleWebServer;
import simplewebserver.application.HTTPResponse;
import simplewebserver.application.User;
import simplewebserver.cookie.Cookie;

/**
 * Variant of the site that keeps the session ID in a cookie and offers
 * a logout mechanism which invalidates the session.
 *    
 * The following params are read:
 * user, password, submit, logout
 */

public class A3_5_secure extends A3_5_insecure {

	private static final String PATH = "/A3_5/secure/";

	public A3_5_secure(SimpleWebServer server) {
		super(server);
	}

	public boolean handlesRequest(String host, String path) {
		return path.startsWith(PATH);
	}

	public void doApplication(OutputStream responseStream, String host, String path, Cookie cookie,
			HashMap<String, String> params) throws Exception {
		String username = params.get("user");
		String password = params.get("password");
		boolean logout = params.containsKey("logout");
		
		HTTPResponse response = new HTTPResponse(cookie, TITLE);
		String sessionID = cookie != null ? (String) cookie.getProperties().get("SessionID") : null;

		if (logout) {
			// invalidate the session
			if (sessionID != null && sessionData.containsKey(sessionID))
				sessionData.remove(sessionID);

			printLoginScreen(response);
		} else if (params.containsKey("submit")) {
			// Login form has been sent
			if (userDB.login(username, password)) {
				// Create a session cookie for the next 24 hours
				GregorianCalendar expires = new GregorianCalendar();
				expires.add(GregorianCalendar.DAY_OF_YEAR, 1);
				
				sessionID = newSessionID();
				response.cookie = SessionManager.newSessionCookie(getServer().getIP(), PATH, expires.getTime(), getServer().isServeSSL(), sessionID);
				
				// Now add the userDB-entry to the session
				sessionData.put(sessionID, userDB.find(username));

				printWelcomeScreen(response, username, "http://" + host + path + "?", "sessionID=" + sessionID, true);
			} else {
				printLoginScreen(response);
				response.body.append("Login error, try again.");
			}
		} else {
			// check if there is a valid session
			if (sessionID != null) {
				User user = sessionData.get(sessionID);
				
				if (user != null)			
					printWelcomeScreen(response, user.name, "http://" + host + path + "?", "sessionID=" + sessionID, true);
				else
					printLoginScreen(response);						
			} else {
				printLoginScreen(response);				
			}
		}
		
		responseStream.write(response.toString().getBytes());
	}
}
