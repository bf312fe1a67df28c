/*
 * Routes requests under its fixed prefix. The prefix or its index.html shows the login page, or
 * redirects to admin.html when a submitted user and password match the account built in init. Any
 * other path is served as a file only if its canonical location lies inside the host's base
 * directory; otherwise a 404 is sent.
 */
package simplewebserver.application.A8_16;

import java.io.File;
import java.io.OutputStream;
import java.util.HashMap;

import simplewebserver.SimpleWebServer;
import simplewebserver.application.ApplicationBase;
import simplewebserver.application.StaticUserDB;
import simplewebserver.cookie.Cookie;

public class A8_16_insecure extends ApplicationBase {
	private static final String PATH = "/A8_16/insecure/";

	/**
	 * Holds a single account. The constructor fills it through init, so subclasses swap the
	 * account by overriding init.
	 */
	protected StaticUserDB userDB;

	public A8_16_insecure(SimpleWebServer server) {
		super(server);
		init();
	}

	protected void init() {
		userDB = new StaticUserDB("user_16", "test_16");
	}

	@Override
	public void doApplication(OutputStream responseStream, String host, String path, Cookie cookie, HashMap<String, String> params)
			throws Exception {


		if (path.equals(PATH) || path.equals(PATH + "index.html")) {
			
			if (params.containsKey("submit") && userDB.login(params.get("user"), params.get("password"))) {
				sendRedirect(responseStream,PATH + "admin.html");
			} else {
				getServer().serveFile(responseStream, host, PATH + "index.html", cookie);
			}
		} else {
			File base = new File(getServer().getBaseDir(host), "");
			File f = new File(getServer().getBaseDir(host), path);
			// Both sides are canonicalized, which resolves ".." segments. A path such as
			// "/A8_16/insecure/../../x" that resolves outside the base directory fails this prefix
			// test and gets a 404.
			if (!f.getCanonicalFile().toPath().startsWith(base.getCanonicalFile().toPath())) {
				send404(responseStream);
			} else {
				getServer().serveFile(responseStream, host, path, cookie);
			}
		}

	}

	@Override
	public boolean handlesRequest(String host, String url) {
		return url.startsWith(PATH);
	}
}
