/*
 * Login page for /A10_21/secure/ that checks credentials against plain fields. The login outcome
 * is kept in the instance field validated, which later requests read. It holds USER or ADMIN after
 * a matching submit, and NTH after a failed submit or a plain visit. The config page and fwd
 * redirects are served only while validated is ADMIN, and a fwd in any other state gets a failure
 * page. Because validated lives on the application object, every request this instance handles
 * shares it.
 */
package simplewebserver.application.A10_21;

import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;

import simplewebserver.SimpleWebServer;
import simplewebserver.application.ApplicationBase;
import simplewebserver.cookie.Cookie;

public class A10_21_secure extends ApplicationBase {

	private static final String TITLE = "A10_21 - Secure";
	private String plainUser = "user_21";
	private String plainPwd = "test_21";
	private String plainAdmin = "admin";
	private String plainPwdAdm = "root";
	/**
	 * Starts as 0, which matches none of the checked states, so config and fwd are refused until
	 * an admin login.
	 */
	private String validated = "0";

	
	public A10_21_secure(SimpleWebServer webserver){
		super(webserver);
	}
	
	@Override
	public void doApplication(OutputStream os, String host, String requestedDocument, Cookie c, HashMap<String, String> parameters) throws Exception{

	// Writes nothing for paths outside /A10_21/secure/.
	if (!requestedDocument.startsWith("/A10_21/secure/")){
		return;
	}

	if (parameters.containsKey("submit")){
		printHTMLHeaderOK(os,TITLE);
		// A submit missing user or password leaves validated unchanged and writes only the header,
		// with no footer.
		if (parameters.containsKey("password") && parameters.containsKey("user")){
			if (parameters.get("password").equals(plainPwd) && parameters.get("user").equals(plainUser)){
				validated = "USER";
				os.write("<br/> Welcome to your profile <br/>".getBytes());
			} else if(parameters.get("password").equals(plainPwdAdm) && parameters.get("user").equals(plainAdmin)){				
					validated = "ADMIN";					
					os.write("<br/> Welcome to the administration page<br/>".getBytes());
					// The link asks for an encoded fwd of config.html?, which the ADMIN branch
					// below redirects to config.html? under this prefix.
					os.write(new String("<br/>Change the Configuration os your System " +
								"<a href=\"?fwd=" + URLEncoder.encode("config.html?", "UTF-8") + "\">here</a><br />").getBytes());
					
				} else {
					validated = "NTH";
					printSimpleLoginForm(os);
					os.write("<p>Username/password is not valid</p>".getBytes());
					}
					printHTMLFooter(os);
				}
	} else if (requestedDocument.endsWith("/config.html") && validated == "ADMIN") {
		printHTMLHeaderOK(os, TITLE);
		os.write("<h1>Config</h1>".getBytes());
		os.write("<br/> Settings for System configuration <br/>".getBytes());
		printHTMLFooter(os);
	}	else if (parameters.containsKey("fwd") && validated != "ADMIN"){

			printHTMLHeaderOK(os, "Failure");				
			os.write("<h1>Unauthorised Redirect</h1><br />".getBytes());
			printHTMLFooter(os);
		}	
		else if (parameters.containsKey("fwd") && validated == "ADMIN"){
				String redirect = parameters.get("fwd").toString();
				redirect = URLDecoder.decode(redirect, "UTF-8");
				sendRedirect(os, "http://127.0.0.1:8080/A10_21/secure/" + redirect);
			}
			else {
				// Any other request, including a fresh visit, resets validated to NTH, so
				// returning to config or fwd after that needs a new admin login.
				validated = "NTH";
				printHTMLHeaderOK(os, TITLE);
				printSimpleLoginForm(os);
				printHTMLFooter(os);
				}
	
		}

	
	@Override
	public boolean handlesRequest(String host, String requestedDocument) {		
		return requestedDocument.startsWith("/A10_21/secure/");
	}

}
