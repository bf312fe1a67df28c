/*
 * Runs a login page backed by a RecoverUserTable, plus a password recovery flow, picking the
 * action by path prefix in a fixed order. forgotPassword serves recovery.html, passwordRecovery
 * answers for a submitted user name, and logout clears the session. Anything else either logs in
 * or shows the welcome page. The logged-in user is kept in the session data under "USER", so later
 * requests show the welcome page until logout clears it. Every response is an HTML page written
 * between printHTMLHeaderOK and printHTMLFooter.
 */
package simplewebserver.application.A9_18;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

import simplewebserver.SessionManager;
import simplewebserver.SimpleWebServer;
import simplewebserver.application.ApplicationBase;
import simplewebserver.application.User;
import simplewebserver.cookie.Cookie;

/**
 * Password recovery that shows the password in clear text.
 */
public class A9_18_insecure extends ApplicationBase {

	private static final String PATH = "/A9_18/insecure/";

	protected static final String TITLE = "A9-18 Password recovery by email in clear text";

	/**
	 * Built per instance with two accounts. A9_18_secure reads and updates accounts through this
	 * same inherited field.
	 */
	protected RecoverUserTable userDB = new RecoverUserTable("a9_18", new RecoverUser("user_18", "test_18",
			"user_18@email.com"), new RecoverUser("admin", "root", "admin@email.com"));

	public A9_18_insecure(SimpleWebServer server) {
		super(server);
	}

	@Override
	public boolean handlesRequest(String host, String url) {
		return url.startsWith(PATH);
	}

	@SuppressWarnings("resource")
	@Override
	public void doApplication(OutputStream responseStream, String host, String path, Cookie cookie,
			HashMap<String, String> params) throws Exception {

		HashMap<String, Object> properties = SessionManager.getSessionData(cookie);

		/* Forgot password. */
		if (path.startsWith(PATH + "forgotPassword")) {
			getServer().serveFile(responseStream, host, PATH + "recovery.html", cookie);
		}

		/* Attempt to recover password: send password to user's email */
		else if (path.startsWith(PATH + "passwordRecovery")) {
			passwordRecovery(responseStream, params);
		}

		/* Logout! */
		else if (path.startsWith(PATH + "logout")) {
			properties.clear();
			loginScreen(responseStream, false);
		}

		/* Try to login */
		else if (!properties.containsKey("USER")) {

			if (params.containsKey("submit")) {
				if (userDB.login(params.get("user"), params.get("password"))) {
					// The account is fetched again after login so the session holds the full
					// RecoverUser row, including email, nonce and timestamp.
					RecoverUser user = userDB.find(params.get("user"));
					properties.put("USER", user);
					printWelcomeScreen(responseStream, user);
				} else {
					loginScreen(responseStream, true);
				}
			} else {
				loginScreen(responseStream, false);
			}

			/* Already logged in. */
		} else {
			printWelcomeScreen(responseStream, (User) properties.get("USER"));
		}
	}

	private void passwordRecovery(OutputStream responseStream, HashMap<String, String> params) throws IOException {

		printHTMLHeaderOK(responseStream, TITLE);

		String username = params.get("user");
		// A missing or unknown name gets an error and a retry link instead of account data. The
		// else branch repeats the same lookup.
		if (username == null || userDB.find(username) == null) {
			responseStream.write("You did not enter a valid username!<br>".getBytes());
			responseStream.write(new String("<a href=\"" + PATH + "forgotPassword/\">Try again</a>").getBytes());
		} else {
			RecoverUser user = userDB.find(params.get("user"));

			String html = "Thanks! Your password has been sent to your email address <b>%s</b>\n" + "<p><hr>"
					+ "Email content:\n" + "<div style=\"padding:5px;font-family:monospace\">\n"
					+ "Hello, %s!<br>\n" + "Your password is: %s\n" + "</div><hr>" + "</p>";

			// The three %s slots are filled in order with the email, the user name and the stored
			// password.
			responseStream.write(String.format(html, user.email, user.name, user.password).getBytes());

		}

		printHTMLFooter(responseStream);

	}

	protected void loginScreen(OutputStream responseStream, boolean failed) throws IOException {
		printHTMLHeaderOK(responseStream, TITLE);

		if (failed) {
			responseStream.write("<h3 style='color:red'>Login failed - try again</h3>".getBytes());
		}

		printSimpleLoginForm(responseStream);
		// The link is relative, so it resolves against whatever URL served this login page.
		responseStream.write("<a href=\"forgotPassword/\">Forgot your password?</a>".getBytes());
		printHTMLFooter(responseStream);
	}

	protected void printWelcomeScreen(OutputStream responseStream, User user) throws IOException {
		printHTMLHeaderOK(responseStream, TITLE);
		responseStream.write(new String("<h3>" + TITLE + "</h3>").getBytes());
		responseStream.write(new String("<p>Welcome " + user.name + "</p>").getBytes());
		// The logout link is built from this class's private PATH constant, not from the path of
		// the current request.
		responseStream.write(new String("<a href=\"" + PATH + "logout/\">Logout</a>").getBytes());
		printHTMLFooter(responseStream);
	}

}
