package simplewebserver.application.A2_4;

import java.io.OutputStream;
import java.util.HashMap;

import simplewebserver.SimpleWebServer;
import org.apache.commons.lang.StringEscapeUtils;
import simplewebserver.cookie.Cookie;

public class A2_4_secure extends A2_4_insecure{
	
	/**
	 * The constructor. It is important, that every application
	 * takes a SimpleWebServer instance in the constructor, and
	 * sends it to the constructor of its super-class.
	 * 
	 * @param server the SimpleWebServer instance
	 */
	public A2_4_secure(SimpleWebServer server) {
		super(server);

	}   
	
	@Override
	public void doApplication(OutputStream responseStream, String host,
			String path, Cookie cookie, HashMap<String, String> params)
			throws Exception {

		if (params.containsKey("userName")){
			// this case happens, the user pushed the submit button
			printHTMLHeaderOK(responseStream, "Reflected XSS - Response");
			responseStream.write((new StringBuilder("")
					.append("Hello ")
					.append("\n")
					//highlight-next-line
					//This filtering forces the remaining characters to remain as a string inside their context so they cannot be run as a script: "<script>alert(1)</script>" will not work, because the "<script>" part is no longer understood as an HTML tag.
					// secure: escape variables which are set by the user (HTML-encoding !!!)
					.append(StringEscapeUtils.escapeHtml(params.get("userName")))
					.append("<br />\n")
					.append("<br />\n")
					//highlight-next-line
					.append("<a href=\"" + "http://www.myurl.at/" + "software.exe\">Download software!</a>\n")
					.toString()).getBytes());
		} 
		else{
			// this is the case, if we have to print the form
			printHTMLHeaderOK(responseStream, "Reflected XSS - Form");
			printForm(responseStream, host);
		}
		printHTMLFooter(responseStream);
	}
	
	@Override
	public boolean handlesRequest(String host, String path) {
		return path.startsWith("/A2_4/secure/");
	}
}
