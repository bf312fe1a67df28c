package simplewebserver.application.A1_1;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import simplewebserver.SimpleWebServer;
import simplewebserver.application.ApplicationBase;

/*
 * simple database demo for vulnerable sql statements
 * uses the hsqldb driver
 */

public abstract class SQLApp extends ApplicationBase {
  public static Connection con = null;
  protected OutputStream responseStream = null;

  /*
   * make sure the constructor of ApplicationBase is always called
   */
  public SQLApp(SimpleWebServer server) {
    super(server);
  }

  /*
   * load the hsqldb driver
   */
  protected static void setUpDatabase() throws IOException {
    if (con != null) {
      return;
    }
    try {
      Class.forName("org.hsqldb.jdbc.JDBCDriver");
    } catch (ClassNotFoundException e) {
      e.printStackTrace(System.out);
    }

  }

  /*
   * reset database into initial state
   */
  protected void resetDatabase() throws IOException {
    try {
      con = DriverManager.getConnection("jdbc:hsqldb:mydatabase", "SA", "");

      ////////setup example database table
      con.createStatement()
          .executeUpdate("drop table if exists tbl_user");
      con.createStatement()
          .executeUpdate("create table tbl_user (user_id int NOT NULL, firstname varchar(45), lastname varchar(45), PRIMARY KEY (user_id))");
      con.createStatement()
          .executeUpdate("insert into tbl_user (user_id, firstname, lastname) values (1, 'jane', 'doe')");
      con.createStatement()
          .executeUpdate("insert into tbl_user (user_id, firstname, lastname) values (2, 'hagbard', 'celine')");
      con.createStatement()
          .executeUpdate("insert into tbl_user (user_id, firstname, lastname) values (3, 'stella', 'maris')");
      con.createStatement()
          .executeUpdate("insert into tbl_user (user_id, firstname, lastname) values (4, 'john', 'dillinger')");
      con.createStatement()
          .executeUpdate("insert into tbl_user (user_id, firstname, lastname) values (5, 'george', 'dorn')");
    } catch (SQLException se) {
      printExceptionStackTraceInHTML(se);
      se.printStackTrace(System.out);
    }
  }

  /**
   * prints an exception stack trace to the web browser
   * @param e the exception to print
   * @throws IOException when ever there is an internal io error
   */
  protected void printExceptionStackTraceInHTML(Exception e) throws IOException {
    if (e.getCause() != null) {
      responseStream.write((new String(e.getCause() + "<br />")).getBytes());
    }
    for (StackTraceElement s : e.getStackTrace()) {
      responseStream.write((new String(s.toString() + "<br />")).getBytes());
    }
  }

}
