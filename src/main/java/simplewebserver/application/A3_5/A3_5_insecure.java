package simplewebserver.application.A3_5;

import biz.source_code.base64Coder.Base64Coder;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;

import simplewebserver.SimpleWebServer;
import simplewebserver.application.ApplicationBase;
import simplewebserver.application.HTTPResponse;
import simplewebserver.application.StaticUserDB;
import simplewebserver.application.User;
import simplewebserver.cookie.Cookie;

/**
 * This is an insecure variant of a site using the session ID.
 * 
 * V1: The session ID is put in the URL. Thus it will show in the url-string 
 *    in the browser and visit sites on other servers will reveal the session ID 
 *    (Referer-field). 
 * 
 * V2: No logout mechanism, session ids stay valid for the whole lifetime of the 
 *    web server!
 *    
 *    
 * The following params are read:
 * user, password, sessionID
 */

public class A3_5_insecure extends ApplicationBase {

	protected final static String TITLE = "A3-5 No logout mechanism and session ID in URL";

	protected StaticUserDB userDB = new StaticUserDB(
		new User("admin", "root"), new User("user_5", "test_5"));
	
	protected static HashMap<String, User> sessionData = new HashMap<String, User>();
	
	public A3_5_insecure(SimpleWebServer server) {
		super(server);
	}

	public boolean handlesRequest(String host, String path) {
		return path.startsWith("/A3_5/insecure/");
	}

	public void doApplication(OutputStream responseStream, String host, String path, Cookie cookie,
		HashMap<String, String> params) throws Exception {
		String parUsername = params.get("user");
		String parPassword = params.get("password");
		String sessionID = params.get("sessionID");
		
		HTTPResponse response = new HTTPResponse(cookie, TITLE);

		if (sessionID != null) {
			User user = sessionData.get(sessionID);
			
			if (user != null) {
				printWelcomeScreen(response, user.name, "http://" + host + path + "?", "sessionID=" + sessionID, false);
			} else {
				printLoginScreen(response);
				response.body.append("Unknown session.");
			}
		} else {		
			if (parUsername == null) {
				printLoginScreen(response);
			} else if (userDB.login(parUsername, parPassword)) {
				sessionID = newSessionID();
				sessionData.put(sessionID, userDB.find(parUsername));
				printWelcomeScreen(response, parUsername, "http://" + host + path + "?", "sessionID=" + sessionID, false);
			} else {
				printLoginScreen(response);
				response.body.append("Login error, try again.");
			}
		}		
		responseStream.write(response.toString().getBytes());
	}

	protected String newSessionID() throws NoSuchAlgorithmException {
		// random number from a SecureRandom, encoded as URL-safe Base64 since it is sent in links
		return new String(Base64Coder.encode(new BigInteger(128, new SecureRandom()).toByteArray())).replace('+', '-').replace('/', '_');
	}
	
	protected void printHeader(HTTPResponse response) {
		response.body.append(new String("<h3>" + TITLE + "</h3>"));
	}

	protected void printLoginScreen(HTTPResponse response) throws IOException {
		printHeader(response);
		response.body.append(getSimpleLoginForm(""));
	}

	protected void printWelcomeScreen(HTTPResponse response, String userName, String link, String sessionID,
			boolean logoutLink) throws IOException {
		printHeader(response);
		response.body.append("Welcome " + userName + "!<br />");
		response.body.append("<a href='" + link + sessionID + "'>Link with session ID</a><br />");
		response.body.append("<a href='" + link + "'>Link without session ID</a><br />");
		
		if (logoutLink) 
			response.body.append("<a href='" + link + "logout'>Log out</a><br />");
	}
}
