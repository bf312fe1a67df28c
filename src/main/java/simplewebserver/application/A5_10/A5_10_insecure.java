/*
 * Serves a small admin app under the /A5_10/insecure/ prefix. The login page checks the submitted
 * user and password against tbl_admins, the add page inserts a new admin row, and the list page
 * shows every admin name and password as an HTML table. Login state is the inherited loggedIn
 * field, kept on this instance and not tied to the cookie, so one successful login opens the add
 * and list pages for every later request this object handles until a logout. Each request first
 * calls prepareDBConnection, and paths under the prefix that match no page go to the server's file
 * serving.
 */
package simplewebserver.application.A5_10;

import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

import simplewebserver.SimpleWebServer;
import simplewebserver.cookie.Cookie;


public class A5_10_insecure extends A5_10 {
	public A5_10_insecure(SimpleWebServer server) {
		// Passing false here is the only constructor difference from A5_10_secure, which passes
		// true.
		super(server, false);
	}

	@Override
	public void doApplication(OutputStream responseStream, String host, String path, Cookie cookie,
			HashMap<String, String> params) throws Exception {
		prepareDBConnection();
		if (path.equals("/A5_10/insecure/index.html")) {
			printHeader(responseStream, "Login");
			// A request with submit counts as a login attempt. If user or password is missing,
			// nothing is written between header and footer and loggedIn keeps its value.
			if (params.containsKey("submit")) {
				if (params.containsKey("password") && params.containsKey("user")) {


					PreparedStatement loginStatement = con.prepareStatement(
							"SELECT * FROM tbl_admins WHERE name=? AND password=?");
					loginStatement.setString(1, params.get("user"));
					loginStatement.setString(2, params.get("password"));
					ResultSet resultadosConsulta = loginStatement.executeQuery();
					// Login succeeds when the query returns at least one row. Both values are
					// bound with setString, so a name containing a quote is compared as text and
					// does not alter the SQL.
					boolean q = resultadosConsulta.next();


					if (q) {
						responseStream.write("<p>Logged in successfully</p>".getBytes());
						loggedIn = true;

					} else {
						responseStream.write("<p>Username/password is not valid</p>".getBytes());

					}
				}
			} else {
				// Without submit the form is shown again; a logout parameter with any value clears
				// loggedIn first.
				if (params.containsKey("logout")) {
					loggedIn = false;

					responseStream.write("<p>Logged out</p>".getBytes());
				}
				printSimpleLoginForm(responseStream, "index.html");
			}
			printFooter(responseStream);
		} else if (path.equals("/A5_10/insecure/add.html")) {
			printHeader(responseStream, "Adding users");
			if (loggedIn) {
				// Only the exact value "Add" triggers the insert.
				if (params.containsKey("add") && params.get("add").equals("Add")) {
					PreparedStatement insertStatement = con
							.prepareStatement("insert into tbl_admins (name, password) values (?, ?)");
					insertStatement.setString(1, params.get("name"));
					insertStatement.setString(2, params.get("pwd"));
					insertStatement.executeUpdate();
					// The echoed name is escaped, so any markup in it is displayed as text.
					responseStream
							.write(new StringBuilder().append("<h2>Added user ").append(escapeHtml(params.get("name"))).append("</h2>").toString().getBytes());
				} else {
					responseStream.write("<h2>Add admin</h2>".getBytes());
					responseStream.write("<p>Fill in the form to add an administrative user</p>".getBytes());
					responseStream.write(new String("<form method=\"GET\" action=\"add.html\">"
							+ "Name: <input type=\"text\" name=\"name\"><br/>"
							+ "Password: <input type=\"password\" name=\"pwd\"><br/>"
							+ "<input type=\"submit\" name=\"add\" value=\"Add\"></form>").getBytes());
				}
			} else {
				responseStream.write("<h2>Error: Not logged in!</h2>".getBytes());
			}
			printFooter(responseStream);
		} else if (path.equals("/A5_10/insecure/administradores.html")) {
			printHeader(responseStream, "Admin area");

			if (loggedIn) {
				responseStream.write("<h2>List of admins</h2>".getBytes());
				String statementdat = "SELECT * FROM tbl_admins";
				ResultSet resdat = con.createStatement().executeQuery(statementdat);

				responseStream.write("<table border=\"1\"><tr><th>name</th><th>password</th></tr>".getBytes());
				while (resdat.next()) {
					responseStream
							.write(new String(new StringBuilder().append("<tr><td>").append(escapeHtml(resdat.getString("name"))).append("</td>").toString()).getBytes());
					responseStream
							.write(new String(new StringBuilder().append("<td>").append(escapeHtml(resdat.getString("password"))).append("</td></tr>").toString()).getBytes());
				}

				responseStream.write("</table>".getBytes());
			} else {
				responseStream.write("<h2>Error: Not logged in!</h2>".getBytes());
			}
			printFooter(responseStream);
		} else {
			// Other paths under the prefix are passed to the server unchanged, along with the host
			// and cookie.
			getServer().serveFile(responseStream, host, path, cookie);
		}
	}

	@Override
	public boolean handlesRequest(String host, String path) {
		// Any path starting with this prefix is routed to doApplication, including paths that no
		// page matches.
		return path.startsWith("/A5_10/insecure/");
	}

	/**
	 * Replaces the five HTML-special characters with entities: for example, a<b&"c" becomes
	 * a&lt;b&amp;&quot;c&quot;. Other characters pass through, and null stays null, which
	 * StringBuilder.append then writes as the text null.
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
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
}
