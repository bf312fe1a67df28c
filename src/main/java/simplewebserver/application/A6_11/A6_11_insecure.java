/*
 * Shows a form for picking a content file and, once a choice arrives as the fwd parameter, checks
 * that the file exists under the host's A6_11 directory and redirects the browser to it.
 * doApplication branches on that parameter: with fwd it sends either a 404 or a redirect, and
 * without it it prints the form, so one handler serves both the form and its submission.
 */
package simplewebserver.application.A6_11;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

import simplewebserver.SimpleWebServer;
import simplewebserver.application.ApplicationBase;
import simplewebserver.cookie.Cookie;

public class A6_11_insecure extends ApplicationBase {
    public A6_11_insecure(SimpleWebServer server) { super(server);  }
    
    @Override
    public boolean handlesRequest(String host, String path) {
        return path.startsWith("/A6_11/insecure/");
    }

    @Override
    public void doApplication(OutputStream responseStream, String host, String path, Cookie cookies, HashMap<String, String> params) throws Exception {
        // The form submits fwd by GET to the relative action index.html, which resolves under
        // /A6_11/insecure/ and so comes back to this handler.
        if (params.containsKey("fwd")) {
                        String url = params.get("fwd").toString();
                        String base = getServer().getBaseDir(host)+File.separator+"A6_11"+File.separator;
                        File f = new File(base,url);
                        if (!f.exists()) {
                           send404(responseStream);
                           return;
                        }
                        // The redirect target reuses the fwd value unchanged, e.g. fwd=news.txt
                        // gives /A6_11/news.txt.
                        sendRedirect(responseStream, "/A6_11/"+url);
           
        } else if (path.startsWith("/A6_11/insecure/")){
            printForm(responseStream);
        }
    }
    
    protected void printForm(OutputStream responseStream) throws IOException {
        printHTMLHeaderOK(responseStream, "A6_11 - Password in Configuration file can be accessed via web");
        responseStream.write(new String(""
                + "<p>Welcome to the online database of news, games and books</p>"
                + "<p>Choose a page to view:</p>"
                + "<form method=\"GET\" action=\"index.html\">"
                + "<br />Choose the content"
                + "<br /><input type=\"submit\" value=\"Send\">"
                + "<select name=\"fwd\">"
                + "<option value=\"news.txt\">News</option>"
                + "<option value=\"games.txt\">Games</option>"
                + "<option value=\"books.txt\">Books</option>"
                + "</select>"
                + "</form>").getBytes());
        printHTMLFooter(responseStream);
    }
    
    protected File getFileForPath(String host, String path) throws Exception{
		// A directory path such as / becomes /index.html before it is resolved against the A6_11
		// base.
		if(path.endsWith("/")){
			path += "index.html";
		} 
		String base = getServer().getBaseDir(host)+File.separator+"A6_11"+File.separator;
		return new File(base,path);
	}
}
