package simplewebserver.application.A4_8;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

import simplewebserver.SimpleWebServer;
import simplewebserver.application.ApplicationBase;
import simplewebserver.cookie.Cookie;

/**
 * This application is used to demonstrate path traversal attacks: 
form a path that leaves the directory assigned to the A4_8 web application but uses
GET data to return other files. Therefore start the server, and call a link of
the following type: /A4_8/insecure/?file=&lt;...&gt;.
 */

public class A4_8_insecure extends ApplicationBase
{
    /**
     * Constructor
     * @param server The WebServer to which this BasicApplication belongs to. 
     */
    public A4_8_insecure(SimpleWebServer server)
    {
        super(server);
    }
        
    /** 
     * Without a {@code file} parameter, the files of the download directory are listed by
     * {@link A4_8_insecure#printDirTree(OutputStream, File)}, followed by a form to enter a file name.
     * With a {@code file} parameter, the corresponding {@link File} is sent back (HTTP response, version 1.0),
     * or an HTML page saying that the file could not be found.
     * @param responseStream The {@link OutputStream} used to send (simple) HTTP responses of the application.
     * @param host The virtual host (that is, the directory in the server root).
     * @param path The relative (from the server root) path to the client's request. 
     * @param cookie The {@link Cookie} used to identify the current client.  
     * @param params The parameter map, associating values of type {@link String} with keys of type {@link String}
     * @throws Exception
     */
    @Override
    public void doApplication(OutputStream responseStream, String host, String path, Cookie cookie,
            HashMap<String, String> params)
            throws Exception
    {
        if (!params.containsKey("file"))
        {
            printHTMLHeaderOK(responseStream, "A4_8 - Path Traversal");
            //////// print the Download-Section ////////////
            responseStream.write(new String(
                    "<h4>Welcome to the download section!</h4>\n"
                    + "Files available:\n").getBytes());
            //directory tree should be displayed
            printDirTree(responseStream, getDownloadDir(host));
            //form to enter the file name
            responseStream.write(new String(
                      "<form method=\"get\" action=\"\">\n"
                    + "Please enter the file you want to download:</br><input type=\"text\" name=\"file\"><br>\n"
                    + "<input type=\"submit\" value=\"Download\">\n"
                    + "</form>\n").getBytes());
            printHTMLFooter(responseStream);
            return;
        }
        // now we know there is "file" in the params-map
        File f = getFileForPath(host, params.get("file"));
        if (!f.exists())
        {
            printHTMLHeaderOK(responseStream, "A4_8 - Path Traversal");
            responseStream.write(String.format(
                    "<h4>Could not find file &quot;%s&quot;!</h4>\n", f.getCanonicalPath()).getBytes());
            printHTMLFooter(responseStream);
        }
        else
        {
            // the file exists: send it
            responseStream.write("HTTP/1.0 200 OK\n".getBytes());
            responseStream.write(("Content-Length: " + f.length() + "\n\n").getBytes());
            copyContentOfFile(f, responseStream); //copy the corresponding file to outputstream
        }
    }
    
    /**
     * This method prints the directory tree as nested HTML lists.
     * It is used to show the directory structure within 
     * the client's web browser. Method is used in {@code doApplication()}.
     * @param responseStream The {@link OutputStream} which is connected to the client's web browser. 
     * @param dir The {@link File} (directory) whose subdirectories are to be print into an (html) viewable format.
     * @throws IOException Is thrown by error in writing to {@link OutputStream}.
     */
    protected void printDirTree(OutputStream responseStream, File dir)
            throws IOException
    {
        responseStream.write(("<ul style=\"list-style-type:square\">\n").getBytes());
        for (File f : dir.listFiles())
        {// generate the html source view of the directory tree
            if (f.isFile())
            {
                responseStream.write(String.format("<li>%s</li>\n", f.getName()).getBytes());
            }
            else
            {
                responseStream.write(new String("<li>" + f.getName()).getBytes());
                printDirTree(responseStream, f); //recursion
                responseStream.write(("</li>\n").getBytes());
            }
        }
        responseStream.write(("</ul>\n").getBytes());
    }
    
    /**
     * Checks whether the directory matches the one that this class poses as. 
     * @param host The host directory (the name of the sub-directory in the server root directory)
     * @param path The relative path a client requests when accessing the web server.
     * @return method returns {@code true} as long as the request matches "/A4_8/insecure"
     */
    @Override
    public boolean handlesRequest(String host, String path) {
        return path.startsWith("/A4_8/insecure/");
    }
    
    
    /**
     * Gets the {@link File} which is currently asked for download, relative to the download directory.
     * A path ending in {@code /} is mapped to its {@code index.html}.
     * @param host The virtual host whose download directory is used.
     * @param path The file name entered by the user.
     * @return The corresponding {@link File} object.
     */
    protected File getFileForPath(String host, String path) throws IOException
    {
        return new File(getDownloadDir(host),
                path.endsWith("/") ? path + "index.html" : path);
    }
    
    /**
     * Gets the download directory, that is the directory {@code A4_8} in the base directory of the host.
     * @param host The virtual host.
     * @return The resulting directory {@link File} object.
     */
    protected File getDownloadDir(String host)
    {
    	return new File(getServer().getBaseDir(host), "A4_8");
    }

    /**
     * Copies the content of a particular file to the {@link OutputStream} of the current connection.  
     * @param path The abstract path ({@link File}) to a server resource.
     * @param out The {@link OutputStream} to the client.
     * @throws IOException
     */
    private void copyContentOfFile(File path, OutputStream out)
            throws IOException
    {
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(path));
        int curByte = in.read();
        while (curByte != -1)
        { //read until end of file reached
            out.write(curByte); //write byte to output stream
            curByte = in.read();
        }
        out.flush();
        in.close();
    }

}
