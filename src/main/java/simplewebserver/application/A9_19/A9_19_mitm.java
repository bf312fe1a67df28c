package simplewebserver.application.A9_19;

import java.io.OutputStream;
import java.util.HashMap;

import simplewebserver.SimpleWebServer;
import simplewebserver.application.ApplicationBase;
import simplewebserver.cookie.Cookie;

/**
 * The Man In The Middle Attack
 *
 */

public class A9_19_mitm extends ApplicationBase {
	
	public A9_19_mitm(SimpleWebServer server) {
		super(server);
	}

	@Override 
	public void doApplication(OutputStream responseStream, String host, String path, Cookie cookie,
			HashMap<String, String> params) throws Exception {
		
		printHTMLHeaderOK( responseStream, "A9_19 Man-in-the-Middle attack" );
		
		//refer to the 127.0.0.1 for http-version of the site in order to steal the cookie
		//(secure flag is not set) 
		responseStream.write( String.format( "<h3>This is just an innocent webpage!</h3>" + 
					"<div style=\"visibility:hidden\"><iframe src=\"http://127.0.0.1:8080/A9_19/%s/\"></iframe></div>", 
					path.substring( path.lastIndexOf( "/" ) + 1 ) ).getBytes() );
		printHTMLFooter( responseStream );
	}

	@Override
	public boolean handlesRequest(String host, String path) {
		// for A9_19 app the path ends with either "secure" or "insecure" 
		return path.matches( "/A9_19/mitm/(in)?secure" );
	}

	

}
