package simplewebserver.application.A2_4;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

import simplewebserver.SimpleWebServer;
import simplewebserver.application.ApplicationBase;
import simplewebserver.cookie.Cookie;

/**
 * This demos application demonstrates a reflected XSS.
 *
 */
public class A2_4_insecure extends ApplicationBase{

	
	/**
	 * The constructor. It is important, that every application
	 * takes a SimpleWebServer instance in the constructor, and
	 * sends it to the constructor of its super-class.
	 * 
	 * @param server the SimpleWebServer instance
	 */
	public A2_4_insecure(SimpleWebServer server) {
		super(server);
	}   
	
	@Override
	public void doApplication(OutputStream responseStream, String host,
			String path, Cookie cookie, HashMap<String, String> params)
			throws Exception {

		if ((params == null) || 
				//highlight-next-line
				(!params.containsKey("userName"))){
			// this is the case, if we have to print the form
			printHTMLHeaderOK(responseStream, "Reflected XSS - Form");
			printForm(responseStream, host);
		} 
		else{
			// this case happens, the user pushed the submit button
			//highlight-next-line
			printHTMLHeaderOK(responseStream, "Reflected XSS - Response");
			//highlight-next-line
			responseStream.write((new StringBuilder("")
			//highlight-next-line
					.append("Hello ")
			//highlight-next-line
					.append("\n")
			//highlight-next-line
					.append((String) params.get("userName"))
			//highlight-next-line
					.append("<br />\n")
			//highlight-next-line
					.append("<br />\n")
			//highlight-next-line
					.append("<a href=\"" + "http://www.myurl.at/" + "software.exe\">Download software!</a>\n")
			//highlight-next-line
					.toString()).getBytes());

		}
		printHTMLFooter(responseStream);
	}
	
	/**
	 * This method prints that form, which allows the user to enter a username.
	 * 
	 * @param responseStream the OutputStream where to write the HTML form into
	 * @param host the host which is send from the web browser
	 * @throws IOException thrown if any IO functions fail
	 */
	protected void printForm(OutputStream responseStream, String host) throws IOException {
		responseStream.write(String.format("" +
				"<h3>Enter username</h3>\n" + 
				//highlight-next-line
				"Enter a username: \n" + 
				//highlight-next-line
				"<form method=\"get\">\n" +
				//highlight-next-line
				"	<input name=\"userName\"/>\n" +
				//highlight-next-line
				"	<br /><br />\n" +
				//highlight-next-line
				"	<input type=\"Submit\" value=\"Send\"/>\n" +
				//highlight-next-line
				"</form>\n" +
				"",
						host).getBytes());	
	}
		
	
	@Override
	public boolean handlesRequest(String host, String path) {
		return path.startsWith("/A2_4/insecure/");
	}

}
