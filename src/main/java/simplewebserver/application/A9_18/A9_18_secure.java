/*
 * Replaces the parent's recovery page with a timed reset link. passwordRecovery finds the account
 * by email, stores a fresh nonce with the current time, and shows a link carrying the hex-encoded
 * email and that nonce. passwordReset accepts the link only if the nonce matches and is under a
 * minute old, then puts a newly issued nonce into a form. setPassword checks that nonce again,
 * writes the new password and resets the stored timestamp to zero. Login, logout and the welcome
 * page work as in the parent, but under this class's prefix.
 */
package simplewebserver.application.A9_18;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;

import simplewebserver.SessionManager;
import simplewebserver.SimpleWebServer;
import simplewebserver.application.User;
import simplewebserver.cookie.Cookie;

/**
 * Now with at least a nonce + timestamp!
 */
public class A9_18_secure extends A9_18_insecure {
	private static final String PATH = "/A9_18/secure/";
	/**
	 * 1000 × 60 × 1 = 60,000 milliseconds, so a nonce is valid for one minute.
	 */
	private static final int NONCE_TIMEOUT = (1000 * 60) * 1;

	public A9_18_secure(SimpleWebServer server) {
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

		/* Reset password */
		else if (path.startsWith(PATH + "passwordReset") && params.containsKey("email")) {
			passwordReset(responseStream, params);
		}

		/* Set password */
		else if (path.startsWith(PATH + "setPassword") && params.containsKey("email")) {
			setPassword(responseStream, params);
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

	private void passwordRecovery(OutputStream responseStream, HashMap<String, String> params)
			throws IOException, NoSuchAlgorithmException {
		printHTMLHeaderOK(responseStream, TITLE);

		// This message is written before the lookup, so the same text appears whether or not the
		// email matches an account.
		responseStream.write(new String(
				"An email has been sent to the address you entered. If you don't receive an email, please check if you entered the correct address.")
						.getBytes());

		RecoverUser user = userDB.getFromEmail(params.get("email"));
		if (user != null) {
			String nonce = newNonce(user);
			// The email bytes are read as one unsigned number and printed in hex. For example,
			// "a@b" is bytes 0x61 0x40 0x62, giving "614062".
			String param = "passwordReset/?email=" + new BigInteger(1, user.email.getBytes()).toString(16) + "&nonce="
					+ nonce;

			String html = "<p><hr>" + "Email content:\n" + "<div style=\"padding:5px;font-family:monospace\">\n"
					+ "Hello, <br>\n"
					+ "You are receiving this email because a password reset was \n"
					+ "requested for your account on our website.<br>\n"
					+ "If you did not request the password reset yourself, please ignore this email.<br>\n"
					+ "To reset your password, please click the following link:<br>\n"
					+ "<a href=\"%s%s\">www.ourwebsite.com/%s</a>\n" + "</div><hr>" + "</p>";

			// PATH fills the href prefix, and param appears twice: once in the href and once as
			// the visible link text.
			responseStream.write(String.format(html, PATH, param, param).getBytes());
		}

		printHTMLFooter(responseStream);

	}

	private void passwordReset(OutputStream responseStream, HashMap<String, String> params)
			throws IOException, NoSuchAlgorithmException {
		printHTMLHeaderOK(responseStream, TITLE);

		// If no account matches, user is null and checkNonce returns false, so the invalid-link
		// message is shown.
		RecoverUser user = userDB.getFromEmail(stringFromHex(params.get("email")));

		if (checkNonce(user, params.get("nonce"))) {
			String html = "Please enter your new password:<br>\n" + "<form method=\"get\" action=\"%ssetPassword/\">\n"
					+ "<input name=\"password\" type=\"password\">" + "<input name=\"nonce\" type=\"hidden\" value=\"%s\">\n"
					+ "<input name=\"email\" type=\"hidden\" value=\"%s\">\n"
					+ "<input type=\"submit\" value=\"submit\" name=\"setPassword\">\n" + "</form>\n";

			// Issuing a new nonce here replaces the one from the emailed link, so that link stops
			// working once the form is shown. The form must then be submitted within a minute. The
			// email is echoed back still hex-encoded, so setPassword decodes it the same way.
			responseStream.write(String.format(html, PATH, newNonce(user), params.get("email")).getBytes());
		} else {
			responseStream.write("Sorry, this link is no longer valid!".getBytes());
		}

		printHTMLFooter(responseStream);
	}

	private void setPassword(OutputStream responseStream, HashMap<String, String> params) throws IOException {
		printHTMLHeaderOK(responseStream, TITLE);
		RecoverUser user = userDB.getFromEmail(stringFromHex(params.get("email")));

		if (checkNonce(user, params.get("nonce")) && params.containsKey("password")) {
			// Writing the password also sets the timestamp to zero, so the same nonce fails
			// checkNonce on any later attempt.
			user.setPassword(userDB, params.get("password"));
			responseStream.write(String.format("Your password was successfully reset!<br>\n" + "<a href=\"%s\">Login</a>",
					PATH).getBytes());
		} else {
			responseStream.write("Password reset failed!".getBytes());
		}

		printHTMLFooter(responseStream);
	}

	/**
	 * Check if the given nonce is correct within a minute of set time
	 */
	private boolean checkNonce(RecoverUser user, String nonce) {
		// Age is the current time minus the stored timestamp. A nonce set 30,000 ms ago passes,
		// while one set 60,000 ms or more ago fails. The zero timestamp of a new or just-reset
		// account fails as well.
		if (user != null && nonce != null && nonce.equals(user.nonce)
				&& System.currentTimeMillis() - user.timestamp.getTime() < NONCE_TIMEOUT) {
			return true;
		} else
			return false;
	}

	private String newNonce(RecoverUser user) throws NoSuchAlgorithmException {
		// 64 random bytes print as exactly 128 hex digits, zero-padded by %0128x, which matches
		// the char(128) nonce column.
		byte[] nonceBytes = new byte[64];
		SecureRandom.getInstance("SHA1PRNG").nextBytes(nonceBytes);
		String nonce = String.format("%0128x", new BigInteger(1, nonceBytes));
		// Stores the nonce and the current time both in the table and on this user object.
		user.setNonce(userDB, nonce);
		return nonce;
	}

}
