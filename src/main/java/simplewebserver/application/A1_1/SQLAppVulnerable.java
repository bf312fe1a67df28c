package simplewebserver.application.A1_1;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Iterator;

import simplewebserver.SimpleWebServer;
import simplewebserver.cookie.Cookie;

/*
 * simple database demo for vulnerable sql statements
 * uses the hsqldb driver
 */

public class SQLAppVulnerable extends SQLApp {

  private String selectStmntBeginning = "SELECT * FROM tbl_user WHERE ";
  private String selectStmntEnd = ";";

  /*
   * make sure the constructor of ApplicationBase is always called
   */
  public SQLAppVulnerable(SimpleWebServer server) {
    super(server);
  }

  /*
   * the standard method for every web application handling the request
   */
  @Override
  public void doApplication(OutputStream resStream, String host, String path, Cookie cookie, HashMap<String, String> params) throws Exception {
    responseStream = resStream;

    ////////SET UP IF NOT ALREADY DONE
    if (con == null) {
      try {
        setUpDatabase();
      } catch (IOException e1) {
        e1.printStackTrace();
      }
      resetDatabase();
    }

    /////////print the header
    printHTMLHeaderOK(responseStream, "A1.1: SQL Injection");

    /////////check if the query should be reset
    if (path.endsWith("/resetDB")) {//reset db

      resetDatabase();

      responseStream.write("<p>Database successfully restored to initial values!</p>".getBytes());
      printHTMLFooter(responseStream);
      return;
    }

    /////////if no url parameters given display error message
    if (params.isEmpty()) {

      responseStream.write("Please provide at least one of the parameters (user_id, firstname, lastname)!".getBytes());
      responseStream.write("<br>Example: http://127.0.0.1:8080/A1_1/insecure/?firstname=george<br>".getBytes());
    } else {
      //////////otherwise print all users matching the parameters
      printUsers(params);
    }

    printHTMLFooter(responseStream);

  }

  /*
   * print users from database
   */
  protected void printUsers(HashMap<String, String> params) throws IOException {
    String statement = selectStmntBeginning;
    Iterator<String> iter = params.keySet().iterator();
    while (iter.hasNext()) {
      String name = iter.next();
      statement += name + " = '" + params.get(name) + "'";
    }
    statement += selectStmntEnd;

    responseStream.write((new String(statement + "<br /><br />")).getBytes());

    try {
      ResultSet res = con.createStatement()
          .executeQuery(statement);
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
    return path.startsWith("/A1_1/insecure/");
  }

}
