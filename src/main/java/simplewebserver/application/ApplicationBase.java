/*
 * Base class for the server's web applications. A subclass reports through handlesRequest whether
 * it serves a host and path, and doApplication writes the whole raw HTTP response to the given
 * stream. The static helpers write pieces of that response directly as bytes, so callers must keep
 * HTTP order: first a status line and headers (sendOK, sendRedirect, send404) with the blank line
 * that ends them, then HTML from printHTMLHeader, the body content and printHTMLFooter. The
 * printHTMLHeaderOK variants combine the first two steps.
 */
package simplewebserver.application;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import simplewebserver.SimpleWebServer;
import simplewebserver.cookie.Cookie;

public abstract class ApplicationBase {

  public static final String HTML_FOOTER = "<br /><a href=\"javascript:history.go(-1);\">Go back</a>";

  /**
   * Set once by the constructor and never reassigned, so subclasses reach it only through
   * getServer.
   */
  private SimpleWebServer server = null;

  public ApplicationBase(SimpleWebServer server) {
    this.server = server;
  }

  public abstract boolean handlesRequest(String host, String path);

  public abstract void doApplication(OutputStream responseStream, String host, String path,
      Cookie cookie, HashMap<String, String> params) throws Exception;

  /**
   * For applications to be able to interact with the server. Subclasses should not be able to disconnect the server
   * from the application.
   */
  @SuppressWarnings("WeakerAccess")
  protected SimpleWebServer getServer() {
    return server;
  }


  /**
   * Writes the status line and at once the empty line that ends the headers, so nothing written
   * after it can be a header; use the two-argument form to add headers.
   */
  public static void sendOK(OutputStream responseStream) throws IOException {
    responseStream.write("HTTP/1.0 200 OK\n".getBytes());
    responseStream.write("\n".getBytes());
  }

  /**
   * additionalHeaders is written as is, so each header in it must already end with a newline; for
   * example "Content-Type: text/html\n" gives the status line, that header, then the blank line.
   */
  public static void sendOK(OutputStream responseStream, String additionalHeaders) throws IOException {
    responseStream.write("HTTP/1.0 200 OK\n".getBytes());
    responseStream.write(additionalHeaders.getBytes());
    responseStream.write("\n".getBytes());
  }

  /**
   * Writes a complete plain-text response, headers and body together, so nothing else belongs on
   * the stream afterwards.
   */
  public static void send404(OutputStream responseStream) throws IOException {
    responseStream.write("HTTP/1.0 404 Not Found\n".getBytes());
    responseStream.write("Content-Type: text/plain\n\n".getBytes());
    responseStream.write("File does not exist.".getBytes());
  }

  /**
   * Ends the headers right after Location and writes no body; url goes into the header unchanged.
   */
  public static void sendRedirect(OutputStream responseStream, String url) throws IOException {
    responseStream.write("HTTP/1.0 302 FOUND\n".getBytes());
    responseStream.write(new String("Location: " + url + "\n").getBytes());
    responseStream.write("\n".getBytes());
  }

  /**
   * Writes only the markup that opens html and body, which printHTMLFooter later closes; the
   * status and headers must already have been sent.
   */
  public static void printHTMLHeader(OutputStream responseStream, String title) throws IOException {
    String header =
        String.format("<!DOCTYPE html>\n"
            + "<html>\n"
            + "\t<head>\n"
            + "\t\t<title>%s</title>\n"
            + "\t</head>\n"
            + "\t<body>\n", title);
    responseStream.write(header.getBytes());
  }


  public static void printHTMLHeaderOK(OutputStream responseStream, String title) throws IOException {
    sendOK(responseStream);
    printHTMLHeader(responseStream, title);
  }

  public static void printHTMLHeaderOK(OutputStream responseStream, String title, String additionalHeaders)
      throws IOException {
    sendOK(responseStream, additionalHeaders);
    printHTMLHeader(responseStream, title);
  }

  public static void printHTMLFooter(OutputStream responseStream) throws IOException {
    responseStream.write(HTML_FOOTER.getBytes());
    responseStream.write(new String("\n</body>\n</html>").getBytes());
  }

  /**
   * Builds a page whose meta refresh sends the browser to url after two seconds, unlike
   * sendRedirect, which uses a 302 header; it writes no status line itself.
   */
  public static void printHTMLRedirect(OutputStream responseStream, String url) throws IOException {
    String redirect =
        String.format("<!DOCTYPE html>\n"
            + "<html>\n"
            + "  <head>\n"
            + "    <meta HTTP-EQUIV=\"REFRESH\" content=\"2; url=%s\">"
            + "  </head>\n" + "</html>\n", url);
    responseStream.write(redirect.getBytes());
  }

  /**
   * An empty action makes the form submit to the current page's address.
   */
  public static void printSimpleLoginForm(OutputStream responseStream) throws IOException {
    printSimpleLoginForm(responseStream, "");
  }

  public static void printSimpleLoginForm(OutputStream responseStream, String action) throws IOException {
    String toWrite = getSimpleLoginForm(action);
    responseStream.write(toWrite.getBytes());
  }

  /**
   * The form uses GET, so the values arrive as query parameters named user and password.
   */
  protected static String getSimpleLoginForm(String action) {
    String toWrite =
        String.format("<h3>Login</h3>\n" + "  <form method=\"get\" action=\"%s\">\n" + "    <table>\n"
            + "      <tr><td>Username:</td><td><input type='text' name='user' /></td></tr>\n"
            + "      <tr><td>Password:</td><td><input type='password' name='password' /></td></tr>\n"
            + "      <tr><td></td><td><input type='submit' name='submit' value='Login' /></td></tr>\n"
            + "    </table>\n" + "  </form>\n", action);
    return toWrite;
  }

  /**
   * Reads two hex digits per byte. For "4a", the high digit 4 shifted left by 4 gives 64, plus 10
   * for a, giving byte 74. An odd-length string makes charAt(i + 1) throw, and a non-hex character
   * counts as -1 in the sum. ISO-8859-1 maps each byte to the char of the same value.
   */
  public static String stringFromHex(String s) {
    byte[] decodedHexString = new byte[s.length() / 2];
    for (int i = 0; i < s.length(); i += 2) {
      decodedHexString[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character
          .digit(s.charAt(i + 1), 16));
    }
    return new String(decodedHexString, StandardCharsets.ISO_8859_1);
  }

}
