/*
 * Reuses the parent's form and file lookup under /A6_11/secure, but answers any fwd value ending
 * in .config with a 404 before redirecting.
 */
package simplewebserver.application.A6_11;

import java.io.File;
import java.io.OutputStream;
import java.util.HashMap;

import simplewebserver.SimpleWebServer;
import simplewebserver.cookie.Cookie;

public class A6_11_secure extends A6_11_insecure {
    public A6_11_secure(SimpleWebServer server) { super(server); }
    
    @Override
    public void doApplication(OutputStream responseStream, String host, String path, Cookie cookies, HashMap<String, String> params) throws Exception {
        if (params.containsKey("fwd")) {
                        String url = params.get("fwd").toString();
                        System.out.println(url);
                        String base = getServer().getBaseDir(host)+File.separator+"A6_11"+File.separator;
                        File f = new File(base,url);
                        // The suffix test is on the raw fwd string, so news.txt passes while
                        // app.config gets a 404 even when the file exists.
                        if (!f.exists() || url.endsWith(".config")) {
                           send404(responseStream);
                           return;
                        }
                        sendRedirect(responseStream, "/A6_11/"+url);
           
        } else if (path.startsWith("/A6_11/secure")){
            printForm(responseStream);
        }
    }
    
    @Override
    public boolean handlesRequest(String host, String path) {
        // Without a trailing slash this prefix also matches /A6_11/secure/index.html, which the
        // form submits to.
        return path.startsWith("/A6_11/secure");
    }
}
