package simplewebserver.application.A7_13;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import simplewebserver.SimpleWebServer;
import simplewebserver.application.ApplicationBase;
import simplewebserver.application.User;
import simplewebserver.application.UserTable;
import simplewebserver.cookie.Cookie;

/**
 * This class demonstrates the OWASP Top Ten A7 issue: passwords stored in clear text.
 */
public class A7_13_insecure extends ApplicationBase {
    /** The title to use for dummy site */
    protected static final String TITLE = "A7-13 Password stored in clear text";

    /** The user table to use when authenticating a user */
    protected UserTable userDB;

    public A7_13_insecure(SimpleWebServer server) {
        super(server);
        init();
    }

    /** Initialize the users and corresponding user database */
    protected void init() {
        // create two example users

        userDB = new UserTable("a7_13_insecure",
            new User("user_13", "test_13"),
                new User("admin", "root"));
    }

    @Override
    public boolean handlesRequest(String host, String path) {
        return path.startsWith("/A7_13/insecure/");
    }

    @Override
    public void doApplication(OutputStream responseStream, String host, String path, Cookie cookie, HashMap<String, String> params) throws Exception {
        if (params.containsKey("submit") && params.containsKey("user") && params.containsKey("password")) {
            login(responseStream, params.get("user"), params.get("password"));
        } else {
            printLoginScreen(responseStream, false);
        }
    }

    protected void login(OutputStream responseStream, final String username, final String password) throws SQLException, IOException {
        // the query
        // select username, password from userDB where username = 'username' and password = 'password'
        try (Connection con = userDB.getConnection()) {
            PreparedStatement statement = con.prepareStatement(String.format(
                    "select %s, %s from %s where %s = ? and %s = ?",
                    "username", "password", userDB.name,
                    "username", "password"));
            statement.setString(1, username);
            statement.setString(2, password);
            ResultSet result = statement.executeQuery();
            if (result.next()) { // at least one matching row
                printHTMLHeaderOK(responseStream, TITLE);
                responseStream.write( "<h3>Login successful - your account data:</h3>\n".getBytes());
                // print username and password of every matching row
                responseStream.write( "<table>\n".getBytes());
                responseStream.write( "<tr><th>username</th><th>password</th></tr>\n".getBytes());
                do {
                    responseStream.write( String.format (
                            "<tr><td>%s</td><td>%s</td></tr>\n", result.getString(1), result.getString(2)
                    ).getBytes());
                } while (result.next());
                responseStream.write( "</table>\n".getBytes());
                printHTMLFooter(responseStream);
            } else {
                printLoginScreen(responseStream, true);
            }
        }
    }

    /** Print the login screen to the given `responseStream` */
    protected void printLoginScreen(OutputStream responseStream, boolean failed) throws IOException {
        printHTMLHeaderOK(responseStream, TITLE);
        if (failed) responseStream.write ( "<h3 style='color:red'>Login failed - try again!</h3>".getBytes() );
        printSimpleLoginForm(responseStream);
        printHTMLFooter(responseStream);
    }
}
