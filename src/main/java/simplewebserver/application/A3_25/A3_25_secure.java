package simplewebserver.application.A3_25;

import java.io.OutputStream;
import java.util.HashMap;

import simplewebserver.SessionManager;
import simplewebserver.SimpleWebServer;
import simplewebserver.application.HTTPResponse;
import simplewebserver.application.User;
import simplewebserver.cookie.Cookie;

public class A3_25_secure extends A3_25_insecure {

	public A3_25_secure(SimpleWebServer server) {
		super(server);
	}

	@Override
	public void doApplication(OutputStream responseStream, String host, String path, Cookie cookie, HashMap<String, String> params) throws Exception {

		HTTPResponse response = new HTTPResponse(cookie, TITLE);
		//highlight-next-line
		// Retrieve SessionData
		HashMap<String, Object> sessionData = SessionManager.getSessionData(cookie);
		
		if (params.containsKey("logout")) {
			//highlight-next-line
			// Empty SessionData in order to logout.
			sessionData.clear();
			// We are not logged in anymore, therefore display login form.
			response.body.append(getSimpleLoginForm(""));
		}
		else if (sessionData.get("user") != null) {
			// Welcome the user (in this case: "Hello")
			welcomeScreen(response, ((User)sessionData.get("user")).name );
		}
		else if (params.containsKey("submit")) {
			if (userDB.login(params.get("user"), params.get("password"))) {
				// Login successful.
				sessionData.put("user", userDB.find(params.get("user")));
				response.setRedirect("http://" + host + path);
				// User is logged in, let's move on.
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
	
	@Override
	public boolean handlesRequest(String host, String path) {
		return path.startsWith("/A3_25/secure/");
	}
}
