package simplewebserver.application.A4_8;

import java.io.File;
import java.io.IOException;

import simplewebserver.SimpleWebServer;

/**
 * Secure version of {@link A4_8_insecure}, called via links of the type /A4_8/secure/?file=&lt;...&gt;.
<p>
Different to the insecure version of this application, there is a built-in check in {@code getFileForPath()} 
to prevent access to files outside the download directory.  
 */

public class A4_8_secure extends A4_8_insecure
{
    /** Path to file containing error message for path traversal errors, relative to the download directory. */
    private static final String PATH_TRAVERSAL_MSG_FILE = "path_traversal_error.html";
    
    /**
     * Constructor
     * @param server The WebServer to which this BasicApplication belongs to. 
     */
    public A4_8_secure(SimpleWebServer server)
    {
        super(server);
    }
    /**
     * Gets the {@link File} which is currently asked for download. If it is not inside the download directory,
     * the file with the path traversal error message is returned instead.
     * @param host The virtual host whose download directory is used.
     * @param path The file name entered by the user.
     * @return The corresponding {@link File} object.
     */
    @Override
    protected File getFileForPath(String host, String path) throws IOException
    {
        File f = super.getFileForPath(host, path);
        if (!SimpleWebServer.isParentDirectory(getDownloadDir(host), f))
        {
            return new File(getDownloadDir(host), PATH_TRAVERSAL_MSG_FILE);
        }
        return f;
    }
    /**
     * Checks whether the directory matches the one that this class poses as. 
     * @param host The host directory (the name of the sub-directory in the server root directory)
     * @param path The relative path a client requests when accessing the web server.
     * @return method returns {@code true} as long as the request matches "/A4_8/secure"
     */
    @Override
    public boolean handlesRequest(String host, String path) {
        return path.startsWith("/A4_8/secure/");
    }
}
