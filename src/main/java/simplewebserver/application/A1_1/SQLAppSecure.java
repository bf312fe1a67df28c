/*
 * Serves user lookups from tbl_user by binding one integer into a parameterized query instead of
 * joining request values into SQL text. It keeps the request flow, reset handling and shared
 * connection of SQLAppVulnerable and replaces only the way printUsers builds and runs the query.
 */
package simplewebserver.application.A1_1;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Iterator;

import simplewebserver.SimpleWebServer;

public class SQLAppSecure extends SQLAppVulnerable {

  /**
   * The ? placeholder is filled by setInt, so the value reaches the database as an int and is
   * never read as part of the SQL text.
   */
  private static final String selectStmnt =
      "SELECT * FROM tbl_user WHERE user_id = ?;";

  /*
   * make sure the constructor of ApplicationBase is always called
   */
  public SQLAppSecure(SimpleWebServer server) {
    super(server);
  }

  /*
   * print users from database
   */
  @Override
  protected void printUsers(HashMap<String, String> params) throws IOException {
    try {

      PreparedStatement prepStatement = con.prepareStatement(selectStmnt);
      Iterator<String> iter = params.keySet().iterator();

      int i = 1;
      // Only the first key the iterator yields is used, whatever its name, and its value must
      // parse as an int; a value such as abc throws NumberFormatException, which the catch below
      // writes to the page as a stack trace.
      if (iter.hasNext()) {
        prepStatement.setInt(i++, Integer.parseInt(params.get(iter.next())));
      }

      ResultSet res = prepStatement.executeQuery();

      responseStream.write((new String(prepStatement.toString() + "<br /><br />")).getBytes());
      responseStream.write("<table border=\"1\"><tr><th>user_id</th><th>firstname</th><th>lastname</th></tr>".getBytes());
      while (res.next()) {
        responseStream.write((new String("<tr><td>" + res.getString("user_id") + "</td>")).getBytes());
        responseStream.write((new String("<td>" + res.getString("firstname") + "</td>")).getBytes());
        responseStream.write((new String("<td>" + res.getString("lastname") + "</td></tr>")).getBytes());
      }
      responseStream.write("</table>".getBytes());
    } catch (Exception e) {
      printExceptionStackTraceInHTML(e);
      e.printStackTrace(System.out);
    }
  }

  /*
   * this method defines the base urls this application will handle
   */
  @Override
  public boolean handlesRequest(String host, String path) {
    return path.startsWith("/A1_1/secure/");
  }

}
