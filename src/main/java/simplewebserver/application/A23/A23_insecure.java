/*
 * Runs a memory-monitor command chosen by name in the request and writes its result into an HTML
 * page. Without both cmd and param the page shows a form with six command names and a true/false
 * parameter. With both, runCmd finds a public method of java.lang.Runtime whose name equals cmd
 * and invokes it on the current runtime, using parse to convert param when the method takes one
 * primitive argument. Subclasses replace runCmd to change which commands can run.
 */
package simplewebserver.application.A23;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.HashMap;

import simplewebserver.SimpleWebServer;
import simplewebserver.application.ApplicationBase;
import simplewebserver.cookie.Cookie;

public class A23_insecure extends ApplicationBase {

  private static final String TITLE = "A23 - Eval injection";

  public A23_insecure(SimpleWebServer server) {
    super(server);
  }

  @Override
  public void doApplication(OutputStream responseStream,
      String host, String path, Cookie cookie, HashMap<String, String> params) throws Exception {

    // Both keys are required even for commands that take no argument, and the form always submits
    // both.
    if (!params.containsKey("cmd") || !params.containsKey("param")) {
      cmdSelection(responseStream);
      return;
    }

    Object result = runCmd(params.get("cmd"), params.get("param"));

    printHTMLHeaderOK(responseStream, TITLE);
    responseStream.write("<h3>Command result:</h3>".getBytes());
    // invoke returns null for void methods such as gc, so those results appear as the text null.
    responseStream.write(result == null ? "null".getBytes() : result.toString().getBytes());
    responseStream.write("<br>".getBytes());
    printHTMLFooter(responseStream);
  }

  protected void cmdSelection(OutputStream responseStream) throws IOException {
    printHTMLHeaderOK(responseStream, TITLE);

    StringBuilder sb = new StringBuilder(
        "<style>select {width:100%;}</style>\n"
        + "<h3>" + TITLE + "</h3>\n"
        + "<h4>Online memory usage monitor - Enter a command below:</h4>\n"
        + "<form method=\"get\">\n"
        + "<table>\n"
        + "<tr><td>command:</td><td>\n"
        + "<select name=\"cmd\">\n");

    for (String opt : new String[] { "gc", "freeMemory", "maxMemory", "totalMemory", "traceInstructions", "traceMethodCalls" }) {
      sb.append("<option value=\"").append(opt).append("\">").append(opt).append("</option>\n");
    }

    sb.append(
        new String("</select>\n"
            + "</td></tr>\n"
            + "<tr><td>parameter (if needed)</td>\n"
            + "<td><select name=\"param\">\n"
            + "<option value=\"true\">true</option>\n"
            + "<option value=\"false\">false</option>\n"
            + "</select></td></tr>\n"
            + "<tr><td></td><td><input type=\"submit\" value=\"submit\"></td></tr>\n"
            + "</table>\n"
            + "</form>"));

    responseStream.write(sb.toString().getBytes());

    printHTMLFooter(responseStream);
  }

  /**
   * eval injection vulnerabilities consist of commands that are evaluated
   * and completely controlled by the unsanitized parameters
   * cmd: the command to execute
   * param: String representation of the needed parameters
   */
  @SuppressWarnings("rawtypes")
  protected Object runCmd(String cmd, String param) throws Exception {
    // getMethods also returns public methods inherited from Object, so names like hashCode or
    // toString match too; its order is not specified, so for an overloaded name the first
    // acceptable match wins.
    Method[] methods = Runtime.class.getMethods();
    Object result = "command not found!";

    for (Method method : methods) {
      Class[] types = method.getParameterTypes();
      // Methods with two or more parameters are skipped. A one-parameter method whose type is
      // neither primitive nor String falls through, so the loop keeps searching, and if nothing
      // matches the default message is returned.
      if (method.getName().equals(cmd) && types.length < 2) {
        if (types.length == 1) {
          if (types[0].isPrimitive()) {
            result = method.invoke(Runtime.getRuntime(), parse(types[0], param));
            break;
          }
          if (types[0].getSimpleName().equals("String")) {
            result = method.invoke(Runtime.getRuntime(), param);
            break;
          }
        } else if (types.length == 0) {
          result = method.invoke(Runtime.getRuntime());
          break;
        }
      }
    }

    return result;
  }

  private Object parse(Class<?> clazz, String param) {
    if (clazz == boolean.class) {
      // Boolean.valueOf yields true only for true in any letter case, so other text such as yes
      // becomes false; the numeric branches throw NumberFormatException on bad text, and charAt
      // throws on an empty string.
      return Boolean.valueOf(param);
    } else if (clazz == char.class) {
      return param.charAt(0);
    } else if (clazz == byte.class) {
      return Byte.valueOf(param);
    } else if (clazz == short.class) {
      return Short.valueOf(param);
    } else if (clazz == int.class) {
      return Integer.valueOf(param);
    } else if (clazz == long.class) {
      return Long.valueOf(param);
    } else if (clazz == float.class) {
      return Float.valueOf(param);
    } else if (clazz == double.class) {
      return Double.valueOf(param);
    }
    return null;
  }

  @Override
  public boolean handlesRequest(String host, String path) {
    return path.startsWith("/A23/insecure/");
  }

}
