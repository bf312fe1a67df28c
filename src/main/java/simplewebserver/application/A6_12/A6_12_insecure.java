/*
 * Offers a download link and, for action=download with a file parameter, streams that file from
 * the host's A6_12/files directory as an attachment. Lookup failures surface as
 * FileNotFoundException, which printFileNotFoundError turns into a page listing the exception
 * class and its stack trace; subclasses override that method to change the error page. printHtml
 * wraps any content in the shared heading and page frame.
 */
package simplewebserver.application.A6_12;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

import simplewebserver.SimpleWebServer;
import simplewebserver.application.ApplicationBase;
import simplewebserver.cookie.Cookie;

public class A6_12_insecure extends ApplicationBase {

    public A6_12_insecure(SimpleWebServer server) { super(server); }

    @Override
    public boolean handlesRequest(String host, String path) { return path.startsWith("/A6_12/insecure"); }

    @Override
    public void doApplication(OutputStream responseStream, String host, String path, Cookie cookie, HashMap<String, String> params) throws Exception {
        
        // If input contains action and file and if action is download.
        if (params.containsKey("action") && params.containsKey("file") && params.get("action").equalsIgnoreCase("download")) {
            // A path resolving outside files and a missing file, which FileInputStream reports in
            // serveFile, both reach the same catch.
            try {
                // Try to send the file request.
                File filesDir = new File(new File(getServer().getBaseDir(host), "A6_12"), "files");
                File requested = new File(filesDir, params.get("file"));
                // The check compares canonical paths, so ../ segments and symbolic links are
                // resolved first; e.g. file=../x.txt lands in A6_12 itself and is rejected.
                if (!isInsideDir(filesDir, requested)) {
                    throw new FileNotFoundException(params.get("file"));
                }
                serveFile(responseStream, requested);
            } catch (FileNotFoundException e) {
                // File not found print error message. WARNING: The message shows too much information.
                printFileNotFoundError(responseStream, e);
            }
        } else {
            // Show the applications main page.
            printHtml(responseStream, "A6-12 Too extensive errors messages","<a href='?action=download&file=file_1.txt'>Download document</a>");
        }
    }
    
    private static boolean isInsideDir(File dir, File file) throws IOException {
        // Path.startsWith compares whole name elements, so a sibling directory such as filesX does
        // not count as inside files.
        return file.getCanonicalFile().toPath().startsWith(dir.getCanonicalFile().toPath());
    }

    public static void serveFile(OutputStream os, File file) throws IOException {
        byte[] buffer = new byte[1024];
        int len;
        // Opening the stream before sendOK means a missing file throws before any header is
        // written.
        try (FileInputStream in = new FileInputStream(file)) {
            // Headers are separated by bare newlines, and Content-Length is taken from the file
            // size before reading starts.
            String header = new StringBuilder("Content-Type: application/octet-stream\n")
                    .append("Content-Length: ").append(file.length()).append("\n")
                    .append("Content-Disposition: attachment; filename=").append(file.getName()).append("\n").toString();
            sendOK(os, header);
            while ((len = in.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
        }
    }
    /**
     * Print a page indicating that an error has occured
     * with a detailed stack trace information.
     * 
     * @param os: stream to write the page to
     * @throws IOException: if something goes wrong when using the stream
     */
    protected void printFileNotFoundError(OutputStream os, FileNotFoundException ex) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("<h2>");
        sb.append(ex.getClass().toString());
        sb.append("</h2>");
        // Each frame's toString becomes one line, separated by <br />.
        for(StackTraceElement elem : ex.getStackTrace()) {
            sb.append(elem.toString());
            sb.append("<br />");
        }
        printHtml(os, "An error occured", sb.toString());
    }

    protected void printHtml(OutputStream responseStream, String title, String content) throws IOException {
        printHTMLHeaderOK(responseStream, title);
        // The content is written as raw HTML between the fixed heading and the footer.
        responseStream.write(new String(new StringBuilder("<h1>A6-12: Too extensive error messages</h1>")
                .append("<div style='margin: 5px;'>")
                .append(content)
                .append("</div>").toString()).getBytes());
        printHTMLFooter(responseStream);
    }
}
