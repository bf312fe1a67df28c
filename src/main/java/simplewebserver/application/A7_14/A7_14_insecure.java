/*
 * Serves a login page whose user table holds each password XORed with a fixed key and written as
 * hex, plus an XOR calculator under PATH + "xor". doApplication checks for the tool path first,
 * then for a complete login submission, and otherwise shows the login screen. A login runs the
 * submitted password through the same xor call used in init, so the inherited query compares two
 * hex strings.
 */
package simplewebserver.application.A7_14;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import simplewebserver.SimpleWebServer;
import simplewebserver.application.A7_13.A7_13_insecure;
import simplewebserver.application.User;
import simplewebserver.application.UserTable;
import simplewebserver.cookie.Cookie;

/**
 * This class demonstrates the OWASP Top Ten A7 complete broken authentication
 * and session management - using a self implemented encryption method.
 */
public class A7_14_insecure extends A7_13_insecure {
    /** The path of all files handled by this class */
    private static final String PATH = "/A7_14/insecure/";
    /** The title to use in the html code of the site */
    protected static final String TITLE = "Insecure password encryption";
	/** The key used to perform xor */
	private static final String 
        key = "secretkey";

    /**
     * The superclass constructor calls the init override below. That works here because key is a
     * static compile-time constant and is already set.
     */
    public A7_14_insecure(SimpleWebServer server) {
        super(server);
    }

	/** Create the user database */
    @Override
    protected void init() {
        // create three example users
		userDB = new UserTable("a7_14_insecure", 
					new User("user_14", A7_14_insecure.xor("test_14", A7_14_insecure.key)),
					new User("eviluser", A7_14_insecure.xor("reallysuperextremelylongpassword", A7_14_insecure.key)),
					new User("admin", A7_14_insecure.xor("root", A7_14_insecure.key)));
    }

    @Override
    public boolean handlesRequest(String host, String path) {
        return path.startsWith(PATH);
    }

	
	/** Return a hex representation of an xor encoded text */
	 public static String xor (String text, String key) {
         StringBuilder  ret = new StringBuilder(text.length());
         // Each text character is XORed with the key character at i modulo the key length, so the
         // key repeats over longer texts. For example, 'A' (0x41) XOR 'B' (0x42) gives char 0x03.
         // An empty key makes the modulo throw ArithmeticException.
         for (int i = 0; i < text.length(); i++) {
             ret.append ((char) (text.charAt(i) ^ key.charAt(i % key.length())));
         }
		 // ISO-8859-1 turns each char up to 0xFF into one byte, and BigInteger then prints those
		 // bytes as unsigned hex. Leading zero bytes vanish, so text equal to the key prints "0",
		 // and so does empty text.
		 return new BigInteger(1, ret.toString().getBytes(StandardCharsets.ISO_8859_1)).toString(16);
	 }
    
    /**
     * Show the XOR tool, try a login if `user` and `password` are submitted, otherwise print the login screen.
     */
    @Override
    public void doApplication(OutputStream responseStream, String host, String path, Cookie cookie, HashMap<String, String> params) throws Exception {
		// The tool is matched before the login case, so any request under the xor path reaches the
		// tool, whatever parameters it carries.
		if (path.startsWith(PATH + "xor")) {
            xorTool(responseStream, host, path, params);
        } else if (params.containsKey("submit") && params.containsKey("user") && params.containsKey("password")) {
            // The same key and encoding as in init, so a correct password yields exactly the
            // stored hex string.
            login(responseStream, params.get("user"), xor(params.get("password"), A7_14_insecure.key));
        } else {
            printLoginScreen(responseStream, false);
        }
    }
	
	
	protected void xorTool(OutputStream responseStream, String host, String path, HashMap<String, String> params ) throws IOException {
        printHTMLHeaderOK(responseStream, TITLE);
		String 
			value1 = params.get("value1"), 
			value2 = params.get("value2");   

        responseStream.write("<h3>XOR - Calculation</h3>\n".getBytes());
		
        // The form is shown unless submit is present and both values are non-null and non-empty.
        // An empty field on submit shows the form again.
        if (!(params.containsKey("submit") && value1 != null && value2 != null && !value1.isEmpty() && !value2.isEmpty())) {
            
			responseStream.write("enter two hex - encoded values:".getBytes());

			// mask input
			responseStream.write (String.format(
				"<form method=\"get\"  action=\"\">\n" +
				"  <table>\n" +
				"    <tr><td>Value 1:</td><td><input type='text' name='value1' id=\"v1\" />%s</td></tr>\n" +
				"    <tr><td>Value 2:</td><td><input type='text' name='value2' id=\"v2\" />%s</td></tr>\n" +
				"    <tr><td></td><td><input type='submit' name='submit' value='Calculate' /></td></tr>\n" +
				"  </table>\n" +
				"</form>\n",
				hexButtons("v1"), hexButtons("v2")).getBytes());

            responseStream.write (new String(
				"<p>Click <a href=\"" + PATH + "\">HERE</a> to return to homepage</p>\n").getBytes());
        } else {
			// The result string is the hex output of xor, applied to the two decoded inputs.
			String result = xor(stringFromHex(value1), stringFromHex(value2));
			responseStream.write (String.format(
				"<p> %s XOR %s <p><input type=\"text\" size=\"%s\" value=\"%s\" id =\"result\">%s</p></p>", 
                value1, value2, result.length(), 
				result, hexButtons("result")).getBytes());
            responseStream.write (
				String.format("<p>Click <a href=\"xor\">HERE</a> to perform another calculation or <a href=\"%s\">HERE</a> to return to the login page.</p>\n",PATH).getBytes());
        }
        printHTMLFooter(responseStream);
	}

    protected static String hexButtons(String id) {
        // Builds two buttons that rewrite the field with the given id in the browser. "to hex"
        // writes each char code as two-digit hex, padding single digits with 0, and "to clear
        // text" parses the value two hex digits at a time back into characters.
        return String.format("<input type=\"button\" onClick=\"var x = document.getElementById('%s').value; var v = ''; for (var i=0; i<x.length; i++) {   var t = x.charCodeAt(i).toString(16);   if (t.length == 1){     v += '0';   }   v += t; } document.getElementById('%s').value = v\" value=\"to hex\">" + 
              "<input type=\"button\" onClick=\"var x = document.getElementById('%s').value; var v = ''; for (var i = 0; i < x.length; i += 2) {   v += String.fromCharCode(parseInt(x.slice(i, 2 + i),16)); } document.getElementById('%s').value = v;\" value=\"to clear text\">",
                id,id,id,id);
    }
	
    @Override
    protected void printLoginScreen(OutputStream responseStream, boolean failed) throws IOException {
        printHTMLHeaderOK(responseStream, TITLE);
        if (failed) responseStream.write ( "<h3 style='color:red'>Login failed - try again!</h3>".getBytes());
        printSimpleLoginForm(responseStream);
		// A relative link, so from a page under PATH it resolves to PATH + "xor/", which the check
		// in doApplication routes to the tool.
		responseStream.write("<a href=\"xor/\">XOR-Tool</a>".getBytes());
        printHTMLFooter(responseStream);
    }
}
