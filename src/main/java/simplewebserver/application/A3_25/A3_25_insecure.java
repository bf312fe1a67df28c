package simplewebserver.application.A3_25;

import java.io.OutputStream;
import java.util.HashMap;

import simplewebserver.SessionManager;
import simplewebserver.SimpleWebServer;
import simplewebserver.application.ApplicationBase;
import simplewebserver.application.HTTPResponse;
import simplewebserver.application.StaticUserDB;
import simplewebserver.application.User;
import simplewebserver.cookie.Cookie;

public class A3_25_insecure extends ApplicationBase {

	private static final String PATH = "/A3_25/insecure/";
	protected static final String TITLE = "A3-25: Authentication by Cleartext-Cookie";
	protected final StaticUserDB userDB = new StaticUserDB(new User("user_25", "test_25"), new User("admin", "root"));
	
	
	public A3_25_insecure(SimpleWebServer server) {
		super(server);
	}

	@Override
	public void doApplication(OutputStream responseStream, String host, String path, Cookie cookie, HashMap<String, String> params) throws Exception {

		//highlight-next-line
		// A HTTP response builder.
		HTTPResponse response = new HTTPResponse(cookie, TITLE);
		//highlight-next-line
		// Get previously stored data.
		String[] cookieValues = ((String) cookie.getProperties().get("SessionID")).split(":");
		
		if (params.containsKey("logout")) {
			//highlight-next-line
			// Create a new session cookie in order to renew session.
			response.cookie = SessionManager.newSessionCookie(getServer().getIP(), PATH, cookie.getExpires(), cookie.isSecure());
			// We are not logged in anymore, therefore display login form.
			response.body.append(getSimpleLoginForm(""));
		}
		else if (cookieValues.length == 2 &&
				//highlight-next-line
				userDB.login(cookieValues[0], cookieValues[1])) {
			// Welcome the user (in this case: "Hello")
			welcomeScreen(response, cookieValues[0]);
		}
		else if (params.containsKey("submit")) {
			if (userDB.login(params.get("user"), params.get("password"))) {
				//highlight-next-line
				// Store session data (username and password) in a cookie.
				// Actually it is only needed to store a session identifier, not the actual data.
				// Also: the authentication needs to happen over SSL or else the password is vulnerable in cleartext-form.
				response.cookie = SessionManager.newSessionCookie(getServer().getIP(), PATH, cookie.getExpires(), cookie.isSecure(), params.get("user")+":"+params.get("password"));
				response.setRedirect("http://" + host + path);
				// User got the cookie, let's move on.
			}
			else {
				response.body.append(getSimpleLoginForm(""));
				response.body.append("Login failed!");
			}
		}
		else 
			response.body.append(getSimpleLoginForm(""));
		
		responseStream.write(response.toString().getBytes());
	}
	
	/**
	 * Adds the 'welcome screen' for the given username to the response.
	 * @param response The HTML
	 * @param username The username which needs the welcome
	 */
	protected void welcomeScreen(HTTPResponse response, String username) {
		response.body.append(String.format("<h3>Welcome, %s!</h3>", username));
		response.body.append("<form method=\"get\"><input type=\"submit\" name=\"logout\" value=\"Logout\"></form>");
	}
	
	@Override
	public boolean handlesRequest(String host, String path) {
		return path.startsWith(PATH);
	}
}
