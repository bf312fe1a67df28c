/*
 * Serves the same download page under /A6_12/secure but replaces the stack trace error page with a
 * fixed message.
 */
package simplewebserver.application.A6_12;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import simplewebserver.SimpleWebServer;

public class A6_12_secure extends A6_12_insecure {
    public A6_12_secure(SimpleWebServer server) { super(server); }
    
    @Override
    public boolean handlesRequest(String host, String path){ return path.startsWith("/A6_12/secure"); }
    
    /**
     * The full exception, stack trace included, goes to the WARNING log while the response carries
     * only a fixed sentence.
     */
    @Override
    protected void printFileNotFoundError(OutputStream os, FileNotFoundException ex) throws IOException {
        // Log error.
        Logger.getLogger(A6_12_secure.class.getName()).log(
                Level.WARNING, ex.getMessage(), ex);
        // Response stream the error.
        printHtml(os, "File not found", "Sorry, the file you requested does not exist!");
    }
}
