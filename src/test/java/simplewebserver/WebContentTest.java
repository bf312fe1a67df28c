/*
 * Drives each application under 127_0_0_1-8080 over plain HTTP on port 8080 and compares its
 * insecure page with its secure twin. The tests rely on one Browser keeping its session cookie
 * between requests, so a new Browser acts as a fresh, logged-out visitor. Tests that need the
 * start page's SessionID first go through startPageOpened. Assertions check fragments of HTML,
 * status codes and single headers rather than whole pages.
 */
package simplewebserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** The applications that serve or need the files under 127_0_0_1-8080/ */
public class WebContentTest {

	static final String A = "http://127.0.0.1:8080";

	/** A browser that has opened the start page, as users do first */
	static Browser startPageOpened() throws Exception {
		Browser browser = new Browser();
		Browser.Response start = browser.get(A + "/");
		// Path=/ lets the cookie reach every application below the root, not only the start page.
		assertTrue(start.header("Set-Cookie").startsWith("SessionID="));
		assertTrue(start.header("Set-Cookie").contains("Path=/;"));
		assertTrue(start.body.contains("href=\"/A4_7/secure/\""));
		return browser;
	}

	@Test
	public void startPageCookieKeepsTheA4_7SecureLogin() throws Exception {
		Browser browser = startPageOpened();
		// The login is expected to answer with a link to account 12, which the next request opens
		// in the same session.
		assertTrue(browser.get(A + "/A4_7/secure/?user=user_7&password=test_7&submit=Login").body.contains("profile?account=12"));
		assertTrue(browser.get(A + "/A4_7/secure/profile?account=12").body.contains("<td>12</td><td>user_7</td>"));
	}

	@Test
	public void a3_6LoginsWithHashAndInClear() throws Exception {
		Browser browser = startPageOpened();
		assertTrue(browser.get(A + "/A3_6/java_scripts/md5.js").body.contains("function b64_md5(text)"));
		// "uRk3qJn1fvgQzDZPjR4niy==" is the padded Base64 of MD5("test_6")
		assertTrue(browser.get(A + "/A3_6/insecure/?user=user_6&password=uRk3qJn1fvgQzDZPjR4niy%3D%3D&submit=Login").status.contains("302"));
		assertTrue(browser.get(A + "/A3_6/insecure/").body.contains("Welcome user_6"));
		// This welcome comes from the session already logged in by the hashed login above; a fresh
		// visitor who sends the clear password to the insecure page gets a login error, as the
		// next lines show.
		assertTrue(browser.get(A + "/A3_6/insecure/?user=user_6&password=test_6&submit=Login").body.contains("Welcome user_6"));

		Browser other = startPageOpened();
		assertTrue(other.get(A + "/A3_6/insecure/?user=user_6&password=test_6&submit=Login").body.contains("Login error"));
		// The secure page takes the clear password and answers with a redirect; the welcome
		// appears on the follow-up request.
		assertTrue(other.get(A + "/A3_6/secure/?user=user_6&password=test_6&submit=Login").status.contains("302"));
		assertTrue(other.get(A + "/A3_6/secure/").body.contains("Welcome user_6"));
		assertTrue(other.get(A + "/A3_6/secure/?logout=Logout").body.contains("Logged out."));
		assertFalse(other.get(A + "/A3_6/secure/").body.contains("Welcome"));
	}

	@Test
	public void a4_8ListsTheFolderAndStopsTraversalOnTheSecurePage() throws Exception {
		Browser browser = new Browser();
		Browser.Response list = browser.get(A + "/A4_8/insecure/");
		assertTrue(list.body.contains("<li>readme.txt</li>"));
		assertTrue(list.body.contains("<li>docs<ul"));
		assertTrue(browser.get(A + "/A4_8/insecure/?file=docs/manual.txt").body.startsWith("Installation"));
		// Two levels up from the download directory is the project root, so the insecure page
		// returns pom.xml itself, while the secure page must answer the same path with a refusal
		// message.
		assertTrue(browser.get(A + "/A4_8/insecure/?file=../../pom.xml").body.contains("<artifactId>simplewebserver</artifactId>"));
		Browser.Response refused = browser.get(A + "/A4_8/secure/?file=../../pom.xml");
		assertFalse(refused.body.contains("<artifactId>"));
		assertTrue(refused.body.contains("outside the download directory"));
	}

	@Test
	public void a6_11LetsTheConfigFileOutOnTheInsecurePageOnly() throws Exception {
		Browser browser = new Browser();
		Browser.Response forward = browser.get(A + "/A6_11/insecure/index.html?fwd=news.txt");
		// The fwd value is placed under /A6_11/ in the redirect, so news.txt becomes
		// /A6_11/news.txt.
		assertEquals("/A6_11/news.txt", forward.header("Location"));
		assertTrue(browser.get(A + forward.header("Location")).body.startsWith("News:"));
		Browser.Response config = browser.get(A + "/A6_11/insecure/index.html?fwd=database.config");
		assertTrue(browser.get(A + config.header("Location")).body.contains("db.password="));
		// The secure page answers the config file with 404 but still redirects an ordinary file.
		assertTrue(browser.get(A + "/A6_11/secure/index.html?fwd=database.config").status.contains("404"));
		assertTrue(browser.get(A + "/A6_11/secure/index.html?fwd=news.txt").status.contains("302"));
	}

	@Test
	public void a6_12ShowsTheStackTraceOnTheInsecurePageOnly() throws Exception {
		Browser browser = new Browser();
		Browser.Response file = browser.get(A + "/A6_12/insecure?action=download&file=file_1.txt");
		assertTrue(file.header("Content-Disposition").contains("file_1.txt"));
		assertEquals("This is document 1.", file.body);
		// A missing file makes the insecure page show the exception text, while the secure page
		// shows a plain message with no exception name.
		assertTrue(browser.get(A + "/A6_12/insecure?action=download&file=none.txt").body.contains("java.io.FileNotFoundException"));
		Browser.Response secure = browser.get(A + "/A6_12/secure?action=download&file=none.txt");
		assertTrue(secure.body.contains("Sorry, the file you requested does not exist!"));
		assertFalse(secure.body.contains("Exception"));
	}

	@Test
	public void a8AdminPagesAreGuardedOnlyOnTheSecureSites() throws Exception {
		for (String app : new String[] { "A8_16", "A8_17" }) {
			String user = app.equals("A8_16") ? "user_16" : "user_17", password = app.equals("A8_16") ? "test_16" : "test_17";
			Browser browser = new Browser();
			assertTrue(browser.get(A + "/" + app + "/insecure/admin.html").body.contains("<h3>Administration</h3>"));
			assertTrue(browser.get(A + "/" + app + "/insecure/index.html").body.contains("name=\"password\""));

			assertTrue(browser.get(A + "/" + app + "/secure/index.html").body.contains("name=\"submit\""));
			assertEquals("/" + app + "/secure/index.html", browser.get(A + "/" + app + "/secure/admin.html").header("Location"));
			assertTrue(browser.get(A + "/" + app + "/secure/index.html?user=" + user + "&password=wrong&submit=Login").body.contains("name=\"user\""));
			String admin = browser.get(A + "/" + app + "/secure/index.html?user=" + user + "&password=" + password + "&submit=Login").header("Location");
			assertTrue(browser.get(A + admin).body.contains("<h3>Administration</h3>"));
			// A bare logout parameter with no value ends the session, after which the admin URL
			// redirects again.
			browser.get(A + "/" + app + "/secure/index.html?logout");
			assertTrue(browser.get(A + admin).status.contains("302"));
		}
		assertTrue(new Browser().get(A + "/A8_17/insecure/index.html").body.contains("window.location = \"admin.html\""));
	}

	@Test
	public void a9_18RecoveryShowsThePasswordOrAResetLink() throws Exception {
		Browser browser = startPageOpened();
		assertTrue(browser.get(A + "/A9_18/insecure/forgotPassword/").body.contains("action=\"/A9_18/insecure/passwordRecovery/\""));
		assertTrue(browser.get(A + "/A9_18/insecure/passwordRecovery/?user=user_18").body.contains("Your password is: test_18"));

		assertTrue(browser.get(A + "/A9_18/secure/forgotPassword/").body.contains("name=\"email\""));
		Browser.Response mail = browser.get(A + "/A9_18/secure/passwordRecovery/?email=user_18%40email.com");
		// Group 1 is the whole reset path, group 2 the hex email and group 3 the hex nonce.
		Matcher link = Pattern.compile("href=\"(/A9_18/secure/passwordReset/\\?email=([0-9a-f]+)&nonce=([0-9a-f]+))\"").matcher(mail.body);
		assertTrue(link.find());
		// Prefixing 0 changes the nonce, so the page refuses it, yet the real link still works on
		// the next request.
		assertTrue(browser.get(A + "/A9_18/secure/passwordReset/?email=" + link.group(2) + "&nonce=0" + link.group(3)).body.contains("no longer valid"));

		Browser.Response reset = browser.get(A + link.group(1));
		Matcher nonce = Pattern.compile("name=\"nonce\" type=\"hidden\" value=\"([0-9a-f]+)\"").matcher(reset.body);
		assertTrue(nonce.find());
		// Opening the same link a second time is refused, so each link works for one visit; the
		// set step needs the hidden nonce from the form instead.
		assertTrue(browser.get(A + link.group(1)).body.contains("no longer valid"));
		String set = A + "/A9_18/secure/setPassword/?email=" + link.group(2) + "&password=new_18&setPassword=submit&nonce=";
		// A nonce with an added leading 1 must fail before the correct one is sent.
		assertTrue(browser.get(set + "1" + nonce.group(1)).body.contains("Password reset failed!"));
		assertTrue(browser.get(set + nonce.group(1)).body.contains("successfully reset"));
		assertTrue(browser.get(A + "/A9_18/secure/?user=user_18&password=new_18&submit=Login").body.contains("Welcome user_18"));
	}
}
