package simplewebserver.application.A4_7;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import simplewebserver.SimpleWebServer;
import simplewebserver.application.ApplicationBase;

/**    
 * Base class of the A4_7 applications, which demonstrate insecure direct object references. To this end, an HSQLDB
 * database is used. It contains various accounts with their names and credits. A user, after having entered proper
 * credentials, should only access his own account data using the provided URL. A tricky user could tamper with 
 * this URL and access account data different from his own, if no correct authorization takes place. The URL
 * is of the form <code>/A4_7/&lt;insecure|secure&gt;/profile?account=&lt;id&gt;</code>. The parameter can be chosen arbitrarily
 * and the application will ask the database for such an account ID. 
<p></p>    Accounts in the database:
<pre>
    firstname   account ID
    user_7      12
    hagbard     13
    stella      14
    john        15
    george      16
</pre>    
 */

public abstract class A4_7_DB extends ApplicationBase
{
    /**
     * The connection to the HSQL database.
     */
    public static Connection con = null;
    
    /**
     * The OutputStream used to send (simple) HTTP responses. It is set when a request is handled
     * and is then used by the subroutines that write the response.
     */
    protected OutputStream responseStream = null; 

    /**
     * Constructor
     * @param server The WebServer to which this BasicApplication belongs to. 
     */
    public A4_7_DB(SimpleWebServer server)
    {
        super(server);
    }
    
    /**
     * Sets up the database access, i.e. loads the HSQLDB JDBC driver class.
     */
    protected static void setUpDatabase() throws IOException
    {
    	if(con != null) return; //database was already set up.
        try
        { // register Driver
            Class.forName("org.hsqldb.jdbc.JDBCDriver");
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace(System.out);
        }
   }
    /**
     * A class containing account information.
     */
    private static class Account {
    	public final int id;
    	public final String name;
    	public final int credit;
    	public Account(int id, String name, int credit){this.id=id;this.name=name;this.credit=credit;}
    }
    
    /**
     * Resets the database, i.e. opens the connection, recreates the account table and fills it with the initial accounts.
     * @throws IOException may be thrown when writing the stack trace of an SQL error to the response.
     */
    protected void resetDatabase() throws IOException
    {
        try
        {
            con = DriverManager.getConnection("jdbc:hsqldb:mydatabase", "SA", ""); // open the database

            con.createStatement().executeUpdate("drop table if exists tbl_accounts");
            con.createStatement().executeUpdate("create table tbl_accounts (account int NOT NULL, firstname varchar(45), credit int, PRIMARY KEY (account))");
            PreparedStatement insertStatement = con.prepareStatement("insert into tbl_accounts (account, firstname, credit) values (?, ?, ?)");
            Account[] accounts = new Account[] {new Account(12, "user_7", 10000), new Account(13, "hagbard", 50000), new Account(14, "stella",30000), new Account(15, "john",13000), new Account(16,"george",14000) };
            for(Account acc : accounts)
            {
                insertStatement.setInt(1,acc.id);
                insertStatement.setString(2,acc.name);
                insertStatement.setInt(3,acc.credit);
                insertStatement.addBatch();
            }

            insertStatement.executeBatch();
            System.out.println("RESET DATABASE");
        }
        catch (SQLException e)
        {
            printExceptionStackTraceInHTML(e);
            e.printStackTrace(System.out);
        }
    }
    /**
     * Prints an {@link Exception}'s stack trace to the {@link OutputStream} of the response. (In normal applications, you would NOT provide
     * this kind of debugging feature in your products!)
     * @param e The {@link Exception} whose stack trace is to print.
     * @throws IOException can occur when writing to the {@link OutputStream}. 
     */
    protected void printExceptionStackTraceInHTML(Exception e) throws IOException
    {
        if(e.getCause() != null) responseStream.write(new String(e.getCause()+"<br />").getBytes());
        for(StackTraceElement s : e.getStackTrace())
        {
            responseStream.write(new String(s.toString()+"<br />").getBytes());
        }
    }
}
