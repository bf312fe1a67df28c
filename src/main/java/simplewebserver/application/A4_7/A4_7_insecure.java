package simplewebserver.application.A4_7;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import simplewebserver.SimpleWebServer;
import simplewebserver.cookie.Cookie;

/**    
 * This application demonstrates insecure direct object references. A user, after having entered proper
 * credentials, is redirected to the profile of his own account. A tricky user could tamper with 
 * this URL and access account data different from his own, as no authorization takes place. The URL
 * is of the form <code>/A4_7/insecure/profile?account=&lt;id&gt;</code>. The parameter can be chosen arbitrarily
 * and the application will ask the database for such an account ID. 
<p></p>    Login account:
<pre>
    username    password   account ID
    user_7      test_7     12
</pre>    
 * This class does NOT offer SQL injection attacks.
 */

public class A4_7_insecure extends A4_7_DB
{
    /**
     * The title of the application.
     */
    protected static final String TITLE = "A4_7 - Direct Object Reference";
    
    /**
     * The username of the account used for login. 
     * @see A4_7_DB#resetDatabase()
     */
    protected String plainUser = "user_7";

    /**
     * This is the password the user has to send into the login form. 
     */
    protected String plainPwd = "test_7";

    /**
     * The account ID of the user. 
     * @see A4_7_DB#resetDatabase()
     */
    protected int plainAcc = 12;
    
    /**
     * Constructor
     * @param server The WebServer to which this BasicApplication belongs to. 
     */
    public A4_7_insecure(SimpleWebServer server)
    {
        super(server);
    }
    
    /**
     * This method determines which subroutine to execute. A request to a path ending in {@code /resetDB} resets the
     * database, a path ending in {@code profile} shows the requested account, a request with a {@code submit} parameter
     * is treated as login, and otherwise the login form is shown.
     * @param resStream The {@link OutputStream} to the client for sending responses.
     *  This {@link OutputStream} is used by the subroutines ({@link #login(HashMap, Cookie)} or {@link #printProfile(ResultSet, Cookie)})
     * @param host The virtual host (that is, the directory in the server root).
     * @param path The relative (from the server root) path to the client's request. 
     * @param cookie The {@link Cookie} used to identify the current client.
     * @param params The parameter map, associating values of type {@link String} with keys of type {@link String}
     */  
    @Override
    public void doApplication(OutputStream resStream, String host, String path, Cookie cookie, HashMap<String, String> params) throws Exception
    {
        this.responseStream = resStream; //the OutputStream is passed to this responseStream for usage in other methods
        
        if(path.endsWith("/resetDB")) //this is set to reset the database
        {
            resetDatabase();

            printHTMLHeaderOK(responseStream, "Database reset");
            responseStream.write(new String("<p>Database successfully reset to initial values!</p>").getBytes());
            printHTMLFooter(responseStream);
        }
        else if(path.endsWith("profile"))
        {
        	if (con == null) {
        		setUpDatabase();
        		resetDatabase();
        	}
            printProfile(getAccountInfo(params), cookie); //get all the account information and print it
        }
        else if(params.containsKey("submit"))
        {
            login(params, cookie); //go to login
        }
        else
        {
            printHTMLHeaderOK(responseStream, TITLE);
            printSimpleLoginForm(responseStream);
            printHTMLFooter(responseStream);
        }
    }
    
    /**
     * Compares user and password from the {@link HashMap} of form parameters with the login credentials.
     * On success, the client is redirected to the profile of his account; otherwise the login form is
     * shown again together with an error message.
     * @param params The parameter map, associating values of type {@link String} with keys of type {@link String}
     * @param cookie The {@link Cookie} with the information about session data.
     */
    protected void login(HashMap<String, String> params, Cookie cookie) throws IOException
    {
    	if (plainPwd.equals(params.get("password")) && plainUser.equals(params.get("user"))) {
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
     * Prints the rows of the given {@link ResultSet} as an HTML table. No authorization check is done, so any
     * account chosen in the URL parameter is shown.
     * @param res The {@link ResultSet} gotten from the {@link A4_7_insecure#getAccountInfo(HashMap)} method, or {@code null}
     *  if no account was requested.
     * @param cookie The {@link Cookie} with the information about session data.
     * @see A4_7_insecure#getAccountInfo(HashMap)
     */
    protected void printProfile(ResultSet res, Cookie cookie)
            throws IOException, SQLException
    {
        printHTMLHeaderOK(responseStream, TITLE);
        if(res == null)
        {
            responseStream.write("you are not logged in!".getBytes());
            printHTMLFooter(responseStream);
            return;
        }
        responseStream.write("<table border=\"1\"><tr><th>account</th><th>firstname</th><th>credit</th></tr>".getBytes());
        while (res.next())
        {
            responseStream.write(String.format("<tr><td>%s</td><td>%s</td><td>%s</td></tr>\n", res.getString("account"), res.getString("firstname"), res.getString("credit")).getBytes());
        }
        responseStream.write("</table>".getBytes());
        printHTMLFooter(responseStream);
    }

    /**
     * Uses the {@code account} parameter value to query the database. The returned {@link ResultSet} is
     * then used by {@link #printProfile(ResultSet, Cookie)} to print the web server response.
     * @param params The parameter map, associating values of type {@link String} with keys of type {@link String}
     * @return A {@link ResultSet} object corresponding to the table selection of the {@code tbl_accounts} database table,
     *  or {@code null} if no account parameter is given. 
     * @see A4_7_insecure#printProfile(ResultSet, Cookie)
     */
    protected ResultSet getAccountInfo(HashMap<String, String> params)
            throws SQLException
    { // returns an empty resultlist if account doesn't exist
        if (params.get("account") == null)
        {
            return null;
        }
        PreparedStatement statementacc = con.prepareStatement("SELECT * FROM tbl_accounts WHERE account = ?");
        statementacc.setString(1, params.get("account"));
        ResultSet res = statementacc.executeQuery();
        return res;
    }
    
    /**
     * Checks whether the directory matches the one that this class poses as. 
     * @param host The host directory (the name of the sub-directory in the server root directory)
     * @param path The relative path a client requests when accessing the web server.
     * @return method returns {@code true} as long as the request matches "/A4_7/insecure"
     */
    @Override
    public boolean handlesRequest(String host, String path)
    {
        return path.startsWith("/A4_7/insecure/");
    }
}
