/*
 * Replaces the reflective lookup with a fixed switch over the offered command names, so only these
 * Runtime calls can run and param is ignored.
 */
package simplewebserver.application.A23;

import simplewebserver.SimpleWebServer;

public class A23_secure extends A23_insecure {

  public A23_secure(SimpleWebServer server) {
    super(server);
  }

  @Override
  protected Object runCmd(String cmd, String param) throws Exception {
    Runtime runtime = Runtime.getRuntime();
    switch (cmd) {
    case "gc":
      runtime.gc();
      return null;
    case "freeMemory":
      return runtime.freeMemory();
    case "maxMemory":
      return runtime.maxMemory();
    case "totalMemory":
      return runtime.totalMemory();
    // These two names run nothing and return null, which the page shows as null, as it also does
    // after gc.
    case "traceInstructions":
    case "traceMethodCalls":
      return null;
    default:
      return "no such command!";
    }
  }

  @Override
  public boolean handlesRequest(String host, String path) {
    return path.startsWith("/A23/secure/");
  }

}
