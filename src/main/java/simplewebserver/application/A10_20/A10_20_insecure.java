/*
 * Serves a small set of demo pages under /A10_20/insecure/. A request carrying a pg parameter is
 * answered with a redirect to the decoded value of that parameter. A path ending in /agb.html gets
 * a terms page, and any other path gets a welcome page. The welcome page builds its links as
 * ?pg=..., so following them comes back through the redirect branch of doApplication.
 */
package simplewebserver.application.A10_20;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;

import simplewebserver.SimpleWebServer;
import simplewebserver.application.ApplicationBase;
import simplewebserver.cookie.Cookie;

public class A10_20_insecure extends ApplicationBase {

	public A10_20_insecure(SimpleWebServer webserver) {
		super(webserver);
	}

	@Override
	public void doApplication(OutputStream os, String host, String requestedDocument, Cookie c, HashMap<String, String> parameters) throws Exception {
						
		if (parameters.containsKey("pg"))  {
			// A10_20_redirection (insecure):
			
			String redirect = parameters.get("pg");						
			// Reverses the URLEncoder.encode applied in printWelcomeScreen, so an encoded target
			// such as a%2Fb becomes a/b before it is passed as is to sendRedirect.
			redirect = URLDecoder.decode(redirect, "UTF-8");		// values get URL encoded
			sendRedirect(os, redirect);						
			
		} else
		if (requestedDocument.endsWith("/agb.html"))
			printAGB(os);
		else
			printWelcomeScreen(os, host, requestedDocument);		
	}
	
	protected void printAGB(OutputStream os) throws IOException {
		// AGB page:
		
		printHTMLHeaderOK(os, "Our ToC");
		os.write("<h1>Our general terms of contracts</h1><br />".getBytes());
		printHTMLFooter(os);	// footer with "back to main screen"
	}
	
	protected void printWelcomeScreen(OutputStream os, String host, String requestedDocument) throws IOException,
			UnsupportedEncodingException {
		
		printHTMLHeaderOK(os, "Hello User - Go and give us your login information");
		// The second link's pg value is host plus requested path, encoded, with agb.html? appended
		// after encoding; for host h and path /A10_20/insecure/ it reads
		// h%2FA10_20%2Finsecure%2Fagb.html?.
		os.write("<h1>Hello user</h1><br />".getBytes());
		
		// A10_20_redirect_insecure:
		// - minimal modification to allow for redirection
		// - A10:2021 - Server-Side Request Forgery (SSRF)		
		os.write((
			String.format("Go on and check out with your payPal account: " +
						"<a href=\"?pg=%s\">check out</a><br />" + 
						"Please read our <a href=\"?pg=%sagb.html?\">general terms of contract</a>!", 
					URLEncoder.encode("http://www.google.com", "UTF-8"), 
					URLEncoder.encode(host + requestedDocument, "UTF-8")))
		    		.getBytes());
		

		printHTMLFooter(os);	// footer with "back to main screen"			
	}

	@Override
	public boolean handlesRequest(String host, String requestedDocument) {		
		// Matches by path prefix only, and host is not consulted.
		return requestedDocument.startsWith("/A10_20/insecure/");
	}
}
