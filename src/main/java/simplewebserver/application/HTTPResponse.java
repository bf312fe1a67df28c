/*
 * Collects a response in parts (status code, optional cookie, extra headers, title, head and
 * body), and toString joins them into one raw HTTP/1.0 response with an HTML page around the
 * content.
 */
package simplewebserver.application;

import simplewebserver.cookie.Cookie;
import simplewebserver.cookie.CookieManager;

public class HTTPResponse {

  public enum Code {
    OK("200 OK"),
    NOT_FOUND("404 Not Found"),
    FOUND("302 Found");

    private final String msg;

    Code(String msg) {
      this.msg = msg;
    }

    @Override
    public String toString() {
      return "HTTP/1.0 " + msg + "\n";
    }
  }
  public Code httpCode = Code.OK;

  public Cookie cookie;
  public final StringBuilder httpHeaders = new StringBuilder();

  public String title;
  public final StringBuilder head = new StringBuilder();
  public final StringBuilder body = new StringBuilder();

  public HTTPResponse() {
  }

  public HTTPResponse(Cookie cookie, String title) {
    this.cookie = cookie;
    this.title = title;
  }

  /**
   * Switches the status to 302 and appends a Location header; the builders stay usable, so content
   * can still be added.
   */
  public void setRedirect(String url) {
    httpCode = Code.FOUND;
    httpHeaders.append("Location: " + url + "\n");
  }

  /**
   * Prepends the cookie header into httpHeaders itself, so each call adds it once more. With empty
   * head and body, it returns only the status, the headers and the blank line; otherwise title,
   * head, body and the footer fill the page template.
   */
  @Override
  public String toString() {
    if (cookie != null) {
      httpHeaders.insert(0, CookieManager.getSetCookieHeader(cookie));
    }

    if (head.length() == 0 && body.length() == 0) {
      return String.format("%s%s\n", httpCode, httpHeaders);
    }

    return String.format("%s%s\n" + "<!DOCTYPE html>\n" + "<html>\n" + "  <head>\n"
        + "    <title>%s</title>\n" + "    %s\n" + "  </head>\n" + "  <body>\n" + "    %s\n"
        + "    %s\n" + "  </body>\n" + "</html>\n", httpCode, httpHeaders,
        title, head, body, ApplicationBase.HTML_FOOTER);
  }

}
