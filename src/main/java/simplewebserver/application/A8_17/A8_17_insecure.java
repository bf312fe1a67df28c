/*
 * Serves two fixed pages under its prefix. The prefix, or anything starting with index.html,
 * returns index.html, and anything starting with admin.html returns admin.html whatever follows.
 * Every other path gets a 404, and the parameters are never read.
 */
package simplewebserver.application.A8_17;

import java.io.OutputStream;
import java.util.HashMap;

import simplewebserver.SimpleWebServer;
import simplewebserver.application.ApplicationBase;
import simplewebserver.cookie.Cookie;

public class A8_17_insecure extends ApplicationBase {
	private static final String PATH = "/A8_17/insecure/";

	public A8_17_insecure(SimpleWebServer server) {
		super(server);
	}

	@Override
	public void doApplication(OutputStream responseStream, String host, String path, Cookie cookie,
			HashMap<String, String> params) throws Exception {
		
		if (path.equals(PATH) || path.startsWith(PATH+"index.html")) {
			getServer().serveFile(responseStream, host,  PATH + "index.html", cookie);
		} else if(path.startsWith(PATH + "admin.html")){
			getServer().serveFile(responseStream, host, PATH + "admin.html", cookie);
		}else{
			send404(responseStream);
		}

	}

	@Override
	public boolean handlesRequest(String host, String url) {
		return url.startsWith(PATH);
	}
	
	
}
