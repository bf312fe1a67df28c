package simplewebserver.application.A1_2;

import java.io.IOException;
import java.io.OutputStream;

import simplewebserver.SimpleWebServer;

public class SecureCmdEchoApp extends CmdEchoApp {

  /*
   * make sure the constructor of ApplicationBase is always called
   */
  public SecureCmdEchoApp(SimpleWebServer server) {
    super(server);
  }

  /*
   * this method defines the base urls this application will handle
   */
  @Override
  public boolean handlesRequest(String host, String path) {
    return path.equalsIgnoreCase("/A1_2/secure/CmdEchoApp/");
  }

  @Override
  protected String[] getCmdLine(OutputStream responseStream, String cmd, String osName) throws IOException {
    return super.getCmdLine(responseStream, cmd.replaceAll("[^A-Za-z0-9 _.-]", " "), osName);
  }

}
