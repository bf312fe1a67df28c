/*
 * Reuses the pages of A10_20_insecure through inheritance, but follows a pg redirect only when its
 * decoded value starts with the current host plus requested path; any other target gets a failure
 * page instead.
 */
package simplewebserver.application.A10_20;

import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.HashMap;

import simplewebserver.SimpleWebServer;
import simplewebserver.cookie.Cookie;

public class A10_20_secure extends A10_20_insecure {
	
	public A10_20_secure(SimpleWebServer webserver) {
		super(webserver);
	}

	@Override
	public void doApplication(OutputStream os, String host, String requestedDocument, Cookie c, HashMap<String, String> parameters) throws Exception {
						
		if (parameters.containsKey("pg")) {				
			String redirect = parameters.get("pg");						
			redirect = URLDecoder.decode(redirect, "UTF-8");				
			
			// A10_20_redirection_check (secure):
			// white listing		
			
			if (!redirect.startsWith(new String(host + requestedDocument))) {
				
				printHTMLHeaderOK(os, "Failure");				
				os.write("<h1>Unauthorised Redirect</h1><br />".getBytes());
				printHTMLFooter(os);
				
			} else				
				sendRedirect(os, redirect);				
			
		} else
		if (requestedDocument.endsWith("/agb.html"))
			printAGB(os);
		else
			printWelcomeScreen(os, host, requestedDocument);		
	}	

	@Override
	public boolean handlesRequest(String host, String requestedDocument) {		
		return requestedDocument.startsWith("/A10_20/secure/");
	}
}
