/*
 * Echoes a request parameter back by running the system echo command through a shell and copying
 * the process output into the HTML response. doApplication writes the page frame, and
 * printCmdOutput asks getCmdLine for a command line that fits the current operating system. It
 * then runs that command, waits for it to finish and copies standard output, then standard error,
 * through printStream. getCmdLine is the method subclasses override to change what reaches the
 * shell.
 */
package simplewebserver.application.A1_2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashMap;

import simplewebserver.SimpleWebServer;
import simplewebserver.application.ApplicationBase;
import simplewebserver.cookie.Cookie;

/*
 * OS command injection demo
 */

public class CmdEchoApp extends ApplicationBase {

  /*
   * make sure the constructor of ApplicationBase is always called
   */
  public CmdEchoApp(SimpleWebServer server) {
    super(server);
  }

  /*
   * this method defines the base urls this application will handle
   */
  @Override
  public boolean handlesRequest(String host, String path) {
    return path.equalsIgnoreCase("/A1_2/insecure/CmdEchoApp/");
  }

  /*
   * the standard method for every web application handling the request
   */
  @Override
  public void doApplication(
      OutputStream responseStream,
      String host, String path, Cookie cookie, HashMap<String, String> params) throws Exception {
    sendOK(responseStream);
    printHTMLHeader(responseStream, "A1_2: OS Command Injection");

    responseStream.write(new String("  <h2><u>A1_2: OS command injection</u></h2>\n" +
        "  <h4>Output of the Echo command:</h4>\n").getBytes());

    // A missing param gives null, which the string concatenation in getCmdLine turns into the text
    // echo null.
    printCmdOutput(responseStream, params.get("param"));

    printHTMLFooter(responseStream);
  }

  protected void printCmdOutput(OutputStream responseStream, String cmd) throws IOException, InterruptedException {
    String osName = System.getProperty("os.name");

    String[] cmdLine = getCmdLine(responseStream, cmd, osName);

    Process p = Runtime.getRuntime().exec(cmdLine);
    p.waitFor();
    printStream(responseStream, p.getInputStream());
    printStream(responseStream, p.getErrorStream());
  }

  protected String[] getCmdLine(OutputStream responseStream, String cmd, String osName) throws IOException {
    String[] cmdLine = null;
    if (osName.startsWith("Linux") || osName.startsWith("Mac OS")) {
      // The whole string goes to the shell as the single argument after -c, so the shell, not
      // exec, splits and interprets it.
      cmdLine = new String[] { "/bin/bash", "-c", "echo " + cmd };
    } else if (osName.startsWith("Windows")) {
      cmdLine = new String[] { "cmd", "/C", "echo " + cmd };
    } else {
      responseStream.write("Your operating system is not supported by this application (only Windows, Linux and Mac OS)".getBytes());
    }
    return cmdLine;
  }

  protected void printStream(OutputStream responseStream, InputStream stream) throws IOException {
    // Reads with the platform default charset and writes an HTML line break after each line;
    // try-with-resources closes the process stream once it has been read to the end.
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
      String line = null;
      while ((line = reader.readLine()) != null) {
        responseStream.write(line.getBytes());
        responseStream.write("<br />\n".getBytes());
      }
    }
  }

}
