package simplewebserver.application;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;

import simplewebserver.SessionManager;
import simplewebserver.SimpleWebServer;
import simplewebserver.cookie.Cookie;
import simplewebserver.cookie.CookieManager;

public class TestApp extends ApplicationBase {

  public TestApp(SimpleWebServer server) {
    super(server);
  }

  // --------------------------------------------------------------------------
  // Simple test application that prints request information to the screen
  // --------------------------------------------------------------------------
  @Override
  public boolean handlesRequest(String host, String path) {
    return true;
  }

  @Override
  public void doApplication(OutputStream responseStream, String host, String path, Cookie cookie,
      HashMap<String, String> params) throws Exception {
    // get arbitrary data that we need to persist
    HashMap<String, Object> properties = SessionManager.getSessionData(cookie);

    responseStream.write("HTTP/1.0 200 OK\n".getBytes());
    if (cookie != null) {
      responseStream.write(CookieManager.getSetCookieHeader(cookie).getBytes());
    }
    responseStream.write("\n".getBytes());
    responseStream
        .write("<html>\n<head>\n<title>Simple test application</title>\n</head>\n<body>".getBytes());
    responseStream.write(new String("Host: " + escapeHtml(host) + "<br />Path: " + escapeHtml(path)
        + "<br />").getBytes());
    Integer count = (Integer) properties.get("count");
    count = (count == null) ? new Integer(1) : ++count;
    properties.put("count", count);
    responseStream.write(new String("Visit count: " + count + "<br />").getBytes());
    // go over parameters and print them out
    responseStream.write("Parameters:<br />".getBytes());
    Iterator<String> iter = params.keySet().iterator();
    String name;
    while (iter.hasNext()) {
      name = iter.next();
      responseStream.write(
          new String("&nbsp;&nbsp;&nbsp;" + escapeHtml(name) + " = " + escapeHtml(params.get(name))
              + "<br />").getBytes());
    }
    responseStream.write("\n</body>\n</html>".getBytes());
  }

  private static String escapeHtml(String s) {
    if (s == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Run a simple web server test application.
   * First parameter is an optional local IP address to bind to, 2nd parameter is a port number.
   * Both parameters are optional but a port number can only be set if a IP address has also been provided.
   */
  public static void main(String[] args) {

    // simple test java application
    SimpleWebServer server = null;
    server = new SimpleWebServer();
    server.addApplication(new TestApp(server));
    if (args.length > 0) server.setIP(args[0]);
    if (args.length > 1) server.setPort(Integer.parseInt(args[1]));
    System.out.println("Starting webserver on https://" + server.getIP() + ":" + server.getPort() +
        "/");
    try {
      server.init("TLSCert.jks", "passwordStore", "passwordKey");
      server.start();
      server.join(); // wait for termination
    } catch (IOException e) {
      e.printStackTrace();
      System.exit(1);
    } catch (InterruptedException e) {
      // exit
    }

  }


}
