package simplewebserver.application.A4_7;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;

import simplewebserver.SessionManager;
import simplewebserver.SimpleWebServer;
import simplewebserver.cookie.Cookie;

/**    
 * Secure version of {@link A4_7_insecure}. The account IDs the user is allowed to see are stored in the session
 * at login, and only rows of these accounts are shown in the profile, whatever account is chosen in the URL
 * <code>/A4_7/secure/profile?account=&lt;id&gt;</code>.
 */

public class A4_7_secure extends A4_7_insecure
{
    
    
    /**
     * Constructor
     * @param server The WebServer to which this BasicApplication belongs to. 
     */
    public A4_7_secure(SimpleWebServer server)
    {
        super(server);
    }
    
    
    /**
     * Like {@link A4_7_insecure#login(HashMap, Cookie)}, but on success the account ID of the user is stored
     * in a {@link HashSet} under the key {@code userIDs} in the session data before the client is redirected.
     * @param params The parameter map, associating values of type {@link String} with keys of type {@link String}
     * @param cookie The {@link Cookie} with the information about session data.
     */
    @Override
    protected void login(HashMap<String, String> params, Cookie cookie) throws IOException
    {
        if (plainPwd.equals(params.get("password")) && plainUser.equals(params.get("user")))
        {
            // for A4_7.secure: save principal links
            HashSet<String> userIDs = new HashSet<String>();
            userIDs.add(String.valueOf(plainAcc));
            
            //store the user's account IDs in the session
            SessionManager.getSessionData(cookie).put("userIDs", userIDs);
            sendOK(responseStream);
            printHTMLRedirect(responseStream, "profile?account=" + plainAcc);
        }
        else
        {
            printHTMLHeaderOK(responseStream, TITLE);
            printSimpleLoginForm(responseStream);
            responseStream.write(new String("<p>Username/password is not valid</p>").getBytes());
            printHTMLFooter(responseStream);
        }
    }
    
    /**
     * Prints the rows of the given {@link ResultSet} as an HTML table. Unlike {@link A4_7_insecure#printProfile(ResultSet, Cookie)},
     * only rows whose account is contained in the {@code userIDs} set stored at {@link #login(HashMap, Cookie)} are shown.
     * @param res The {@link ResultSet} gotten from the {@link A4_7_insecure#getAccountInfo(HashMap)} method, or {@code null}
     *  if no account was requested.
     * @param cookie The {@link Cookie} with the information about session data.
     * @see A4_7_insecure#getAccountInfo(HashMap)
     */
    @Override
    protected void printProfile(ResultSet res, Cookie cookie)
            throws IOException, SQLException
    {
        // for A4_7.secure: check the principal links
        HashSet<String> userIDs = (HashSet<String>) SessionManager.getSessionData(cookie).get("userIDs");
        printHTMLHeaderOK(responseStream, TITLE);
        if (res == null)
        { //no account parameter given
            responseStream.write("no data selected!".getBytes());
            printHTMLFooter(responseStream);
            return;
        }
        else if(userIDs == null)
        { //the user is not logged in
            responseStream.write("you are not logged in!".getBytes());
            printHTMLFooter(responseStream);
            return;
        }
        
        //only rows of the user's own accounts are shown
        responseStream.write("<table border=\"1\"><tr><th>account</th><th>firstname</th><th>credit</th></tr>".getBytes());
        while (res.next())
        {
            // for A4_7.secure: check if correct
            if (!userIDs.contains(res.getString("account")))
            {
                continue;
            }
            responseStream.write(String.format("<tr><td>%s</td><td>%s</td><td>%s</td></tr>\n", res.getString("account"), res.getString("firstname"), res.getString("credit")).getBytes());
        }
        responseStream.write("</table>".getBytes());
        printHTMLFooter(responseStream);
    }
    /**
     * Checks whether the directory matches the one that this class poses as. 
     * @param host The host directory (the name of the sub-directory in the server root directory)
     * @param path The relative path a client requests when accessing the web server.
     * @return method returns {@code true} as long as the request matches "/A4_7/secure"
     */
    @Override
    public boolean handlesRequest(String host, String path)
    {
        return path.startsWith("/A4_7/secure/");
    }
}
