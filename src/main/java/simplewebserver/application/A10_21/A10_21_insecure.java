/*
 * Demo login page under /A10_21/insecure/, backed by a two-entry StaticUserDB. A submit with user
 * and password shows a profile message, an admin page with a link to config.html, or the form
 * again with an error. A path ending in /config.html gets its settings page directly. A fwd
 * parameter becomes a redirect to that name under this prefix.
 */
package simplewebserver.application.A10_21;

import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;

import simplewebserver.SimpleWebServer;
import simplewebserver.application.ApplicationBase;
import simplewebserver.application.StaticUserDB;
import simplewebserver.application.User;
import simplewebserver.cookie.Cookie;

public class A10_21_insecure extends ApplicationBase {

	private static final String TITLE = "A10_21 - Insecure";
	protected StaticUserDB userDB = new StaticUserDB(
			new User("user_21","test_21"),
			new User("admin","root")
			);
	
	public A10_21_insecure (SimpleWebServer webserver){
		super(webserver);
	}
	
	@Override
	public void doApplication(OutputStream os, String host, String requestedDocument, Cookie c, HashMap<String, String> parameters) throws Exception{
		
		// Checked first, and the class keeps no login state, so any request for a path ending in
		// /config.html gets the settings page.
		if (requestedDocument.endsWith("/config.html")){
			printHTMLHeaderOK(os, TITLE);
			os.write("<h1>Config</h1>".getBytes());
			os.write("<br/> Settings for System configuration <br/>".getBytes());
			
		} else 
		if (requestedDocument.startsWith("/A10_21/insecure/")) {
		// A10_21 forced Browsing (insecure):
			
		if (parameters.containsKey("submit")) {			
			// When submit arrives without both user and password, nothing at all is written to os.
			if (parameters.containsKey("password") && parameters.containsKey("user")) {
										
				printHTMLHeaderOK(os, TITLE);				
				if (userDB.login(parameters.get("user"), parameters.get("password"))) {					
										
					// The admin view is chosen by the submitted name after login succeeds, so it
					// depends on the admin entry in userDB.
					if (parameters.get("user").equals("admin")){
				
					// A10_21 forced browsing (insecure)
					os.write("<br/> Welcome to the administration page <br/>".getBytes());
					// The link target is ?fwd=config.html, which the fwd branch below turns into a
					// redirect to config.html under this prefix.
					os.write(new String("<br/> Change the Configuration os your System " +
								"<a href=\"?fwd=" + URLEncoder.encode("config.html", "UTF-8") + "\">here</a><br />").getBytes());										
									
				} else
					os.write("<br/>Welcome to your profile<br/>".getBytes());
			}
			else {printSimpleLoginForm(os);
			os.write("<p>Username/password is not valid</p>".getBytes());}
			
			printHTMLFooter(os);
			}
		}
		else if (parameters.containsKey("fwd")){
			String redirect = parameters.get("fwd").toString();
			redirect = URLDecoder.decode(redirect, "UTF-8");
			// The decoded name is appended to a fixed base URL, so fwd=config.html redirects to
			// the base followed by config.html.
			sendRedirect(os, "http://127.0.0.1:8080/A10_21/insecure/" + redirect);	
			
		}
		else {
			printHTMLHeaderOK(os, TITLE);
			printSimpleLoginForm(os);
			printHTMLFooter(os);
		}
		
		}
	}
	
	@Override
	public boolean handlesRequest(String host, String requestedDocument) {		
		return requestedDocument.startsWith("/A10_21/insecure/");
	}
}
