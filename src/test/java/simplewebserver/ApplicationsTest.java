package simplewebserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Both variants of the applications that need only the build, through ExampleServer */
public class ApplicationsTest {

	static final String A = "http://127.0.0.1:8080";

	static String encode(String value) throws Exception {
		return URLEncoder.encode(value, "UTF-8");
	}

	static int count(String text, String part) {
		return text.split(Pattern.quote(part), -1).length - 1;
	}

	@Test
	public void a1_1SqlInjectionListsEveryRowOnTheInsecurePageOnly() throws Exception {
		Browser browser = new Browser();
		assertTrue(browser.get(A + "/A1_1/insecure/resetDB").body.contains("Database successfully restored"));
		Browser.Response george = browser.get(A + "/A1_1/insecure/?firstname=george");
		assertEquals(1, count(george.body, "<tr><td>"));
		assertTrue(george.body.contains("<td>george</td>"));
		assertEquals(5, count(browser.get(A + "/A1_1/insecure/?firstname=" + encode("x' OR '1'='1")).body, "<tr><td>"));

		assertTrue(browser.get(A + "/A1_1/secure/?user_id=5").body.contains("<tr><td>5</td><td>george</td>"));
		assertEquals(0, count(browser.get(A + "/A1_1/secure/?user_id=" + encode("5' OR '1'='1")).body, "<tr><td>"));
	}

	@Test
	public void a1_2RunsASecondCommandOnTheInsecurePageOnly() throws Exception {
		Browser browser = new Browser();
		assertTrue(browser.get(A + "/A1_2/insecure/CmdEchoApp/?param=hello").body.contains("hello<br />"));
		String injected = "?param=" + encode("hello; echo injected$((6*7))");
		assertTrue(browser.get(A + "/A1_2/insecure/CmdEchoApp/" + injected).body.contains("injected42"));
		Browser.Response secure = browser.get(A + "/A1_2/secure/CmdEchoApp/" + injected);
		assertTrue(secure.body.contains("hello"));
		assertFalse(secure.body.contains("injected42"));
	}

	@Test
	public void a2_3GuestBookEscapesOnTheSecurePage() throws Exception {
		Browser browser = new Browser();
		for (String page : new String[] { "/A2_3/guestbook.html", "/A2_3/guestbook_secure.html" }) {
			browser.get(A + page + "?action=reset");
			Browser.Response book = browser.get(A + page + "?action=Add&msg=" + encode("<b>hi</b>"));
			assertEquals(page.contains("secure"), book.body.contains("&lt;b&gt;hi&lt;/b&gt;"));
			assertEquals(!page.contains("secure"), book.body.contains("<b>hi</b>"));
			assertFalse(browser.get(A + page + "?action=reset").body.contains("hi</"));
		}
	}

	@Test
	public void a2_4ReflectsTheNameRawOnTheInsecurePageOnly() throws Exception {
		Browser browser = new Browser();
		String query = "?userName=" + encode("<script>x</script>");
		assertTrue(browser.get(A + "/A2_4/insecure/" + query).body.contains("Hello \n<script>x</script>"));
		assertTrue(browser.get(A + "/A2_4/secure/" + query).body.contains("Hello \n&lt;script&gt;x&lt;/script&gt;"));
		assertTrue(browser.get(A + "/A2_4/secure/").body.contains("<input name=\"userName\"/>"));
		assertTrue(browser.get(A + "/A2_4/insecure/").body.contains("<input name=\"userName\"/>"));
	}

	@Test
	public void a3_5SessionIdInTheLinkOrInACookie() throws Exception {
		Browser browser = new Browser();
		Matcher link = Pattern.compile("<a href='(http://[^']*sessionID=[^']*)'>").matcher(
				browser.get(A + "/A3_5/insecure/?user=user_5&password=test_5&submit=Login").body);
		assertTrue(link.find());
		assertTrue(new Browser().get(link.group(1)).body.contains("Welcome user_5!"));
		assertTrue(new Browser().get(A + "/A3_5/insecure/?sessionID=unknown").body.contains("Unknown session."));

		Browser.Response login = browser.get(A + "/A3_5/secure/?user=user_5&password=test_5&submit=Login");
		assertTrue(login.header("Set-Cookie").contains("Path=/A3_5/secure/"));
		assertTrue(browser.get(A + "/A3_5/secure/").body.contains("Welcome user_5!"));
		assertTrue(browser.get(A + "/A3_5/secure/?logout").body.contains("name='password'"));
		assertFalse(browser.get(A + "/A3_5/secure/").body.contains("Welcome"));
	}

	@Test
	public void a3_25KeepsThePasswordInTheCookieOnTheInsecurePageOnly() throws Exception {
		for (String variant : new String[] { "insecure", "secure" }) {
			Browser browser = new Browser();
			String page = A + "/A3_25/" + variant + "/";
			Browser.Response login = browser.get(page + "?user=user_25&password=test_25&submit=Login");
			assertEquals(page, login.header("Location"));
			assertEquals(variant.equals("insecure"), login.text.contains("SessionID=user_25:test_25"));
			assertTrue(browser.get(page).body.contains("Welcome, user_25!"));
			assertFalse(browser.get(page + "?logout=Logout").body.contains("Welcome"));
			assertFalse(browser.get(page).body.contains("Welcome"));
			assertTrue(browser.get(page + "?user=user_25&password=wrong&submit=Login").body.contains("Login failed!"));
		}
	}

	@Test
	public void a4_7ShowsOtherAccountsOnTheInsecureProfileOnly() throws Exception {
		Browser browser = WebContentTest.startPageOpened();
		assertTrue(browser.get(A + "/A4_7/insecure/?user=user_7&password=test_7&submit=Login").body.contains("url=profile?account=12"));
		assertTrue(browser.get(A + "/A4_7/insecure/profile?account=13").body.contains("<td>13</td><td>hagbard</td>"));
		assertTrue(browser.get(A + "/A4_7/insecure/?user=user_7&password=wrong&submit=Login").body.contains("not valid"));

		assertTrue(WebContentTest.startPageOpened().get(A + "/A4_7/secure/profile?account=12").body.contains("you are not logged in!"));
		assertTrue(browser.get(A + "/A4_7/secure/?user=user_7&password=test_7&submit=Login").body.contains("url=profile?account=12"));
		assertTrue(browser.get(A + "/A4_7/secure/profile?account=12").body.contains("<td>12</td><td>user_7</td>"));
		assertFalse(browser.get(A + "/A4_7/secure/profile?account=13").body.contains("hagbard"));
	}

	@Test
	public void a5_10AddsAdminsAndTheSecurePageTimesOut() throws Exception {
		Browser browser = new Browser();
		for (String variant : new String[] { "insecure", "secure" }) {
			String page = A + "/A5_10/" + variant + "/";
			browser.get(page + "index.html?logout");
			assertTrue(browser.get(page + "add.html?name=x&pwd=y&add=Add").body.contains("Error: Not logged in!"));
			assertTrue(browser.get(page + "administradores.html").body.contains("Error: Not logged in!"));
			assertTrue(browser.get(page + "index.html?user=admin&password=root&submit=Login").body.contains("Logged in successfully"));
			assertTrue(browser.get(page + "add.html?name=admin_" + variant + "&pwd=pw&add=Add").body.contains("Added user admin_" + variant));
			assertTrue(browser.get(page + "administradores.html").body.contains("<tr><td>admin_" + variant + "</td><td>pw</td></tr>"));
		}
		Thread.sleep(10500);
		assertTrue(browser.get(A + "/A5_10/insecure/add.html?name=late&pwd=pw&add=Add").body.contains("Added user late"));
		assertTrue(browser.get(A + "/A5_10/secure/add.html?name=late&pwd=pw&add=Add").body.contains("Security timeout"));
		assertFalse(browser.get(A + "/A5_10/secure/administradores.html").body.contains("List of admins"));
	}

	@Test
	public void a7PasswordStoresAcceptOnlyTheRightPassword() throws Exception {
		Browser browser = new Browser();
		for (String app : new String[] { "A7_13", "A7_14", "A7_15" })
			for (String variant : new String[] { "insecure", "secure" }) {
				String login = A + "/" + app + "/" + variant + "/?submit=Login&user=user_" + app.substring(3) + "&password=";
				assertTrue(app + variant, browser.get(login + "test_" + app.substring(3)).body.contains("Login successful"));
				assertTrue(app + variant, browser.get(login + "wrong").body.contains("Login failed"));
			}
		assertTrue(browser.get(A + "/A7_14/insecure/xor?value1=41ff&value2=03f0&submit=Calculate").body.contains("value=\"420f\""));
	}

	@Test
	public void a10_20RedirectsAnywhereOnTheInsecurePageOnly() throws Exception {
		Browser browser = new Browser();
		assertEquals("http://evil.example/", browser.get(A + "/A10_20/insecure/?pg=" + encode("http://evil.example/")).header("Location"));
		Browser.Response refused = browser.get(A + "/A10_20/secure/?pg=" + encode("http://evil.example/"));
		assertEquals(null, refused.header("Location"));
		assertTrue(refused.body.contains("Unauthorised Redirect"));
		String own = "127.0.0.1:8080/A10_20/secure/agb.html?";
		assertEquals(own, browser.get(A + "/A10_20/secure/?pg=" + encode(own)).header("Location"));
	}

	@Test
	public void a10_21ConfigNeedsTheAdminLoginOnTheSecureSiteOnly() throws Exception {
		Browser browser = new Browser();
		String insecure = browser.get(A + "/A10_21/insecure/?fwd=config.html").header("Location");
		assertEquals(A + "/A10_21/insecure/config.html", insecure);
		assertTrue(browser.get(insecure).body.contains("<h1>Config</h1>"));

		browser.get(A + "/A10_21/secure/");
		assertTrue(browser.get(A + "/A10_21/secure/?fwd=config.html").body.contains("Unauthorised Redirect"));
		assertFalse(browser.get(A + "/A10_21/secure/config.html").body.contains("<h1>Config</h1>"));
		assertTrue(browser.get(A + "/A10_21/secure/?user=user_21&password=test_21&submit=Login").body.contains("Welcome to your profile"));
		assertTrue(browser.get(A + "/A10_21/secure/?fwd=config.html").body.contains("Unauthorised Redirect"));
		assertTrue(browser.get(A + "/A10_21/secure/?user=admin&password=root&submit=Login").body.contains("administration page"));
		String secure = browser.get(A + "/A10_21/secure/?fwd=config.html").header("Location");
		assertEquals(A + "/A10_21/secure/config.html", secure);
		assertTrue(browser.get(secure).body.contains("<h1>Config</h1>"));
	}

	@Test
	public void a23RunsAnyRuntimeMethodOnTheInsecurePageOnly() throws Exception {
		Browser browser = new Browser();
		assertTrue(browser.get(A + "/A23/insecure/?cmd=availableProcessors&param=true").body.matches("(?s).*Command result:</h3>\\d+<br>.*"));
		assertTrue(browser.get(A + "/A23/secure/?cmd=availableProcessors&param=true").body.contains("no such command!"));
		for (String variant : new String[] { "insecure", "secure" })
			assertTrue(browser.get(A + "/A23/" + variant + "/?cmd=freeMemory&param=true").body.matches("(?s).*Command result:</h3>\\d+<br>.*"));
		assertTrue(browser.get(A + "/A23/secure/").body.contains("<option value=\"freeMemory\">"));
	}
}
