package simplewebserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** A9_19 on server C, its attack page on server A and the man in the middle on 8889 */
public class MitmTest {

	@Test
	public void loginOverTlsSetsSecureOnlyOnTheSecurePage() throws Exception {
		for (String variant : new String[] { "insecure", "secure" }) {
			Browser browser = new Browser();
			String page = "https://127.0.0.1:8082/A9_19/" + variant + "/";
			assertTrue(browser.get(page).body.contains("name='password'"));
			Browser.Response welcome = browser.get(page + "?user=user_19&password=test_19&submit=Login");
			assertTrue(welcome.body.contains("Welcome user_19!"));
			assertEquals(variant.equals("secure"), welcome.header("Set-Cookie").endsWith("; Secure"));
			assertTrue(browser.get(page).body.contains("Welcome user_19!"));
			assertEquals("/A9_19/" + variant + "/", browser.get(page + "logout/").header("Location"));
			assertFalse(browser.get(page).body.contains("Welcome"));

			Browser.Response plain = browser.get("http://127.0.0.1:8080/A9_19/" + variant + "/");
			assertTrue(plain.body.contains("<a href=\"https://127.0.0.1:8082/A9_19/" + variant + "/\">"));
			assertFalse(plain.body.contains("name='password'"));
		}
	}

	@Test
	public void attackPageLoadsThePlainHttpPageInAHiddenIframe() throws Exception {
		Browser.Response page = new Browser().get("http://127.0.0.1:8080/A9_19/mitm/insecure");
		assertTrue(page.body.contains("This is just an innocent webpage!"));
		assertTrue(page.body.contains("<div style=\"visibility:hidden\"><iframe src=\"http://127.0.0.1:8080/A9_19/insecure/\">"));
		assertTrue(new Browser().get("http://127.0.0.1:8080/A9_19/mitm/secure").body.contains("src=\"http://127.0.0.1:8080/A9_19/secure/\""));
	}

	@Test
	public void relayPassesTheLoginToServerCAndPrintsWhatItRead() throws Exception {
		Browser browser = new Browser();
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		Browser.Response welcome;
		try {
			welcome = browser.get("https://127.0.0.1:8889/A9_19/insecure/?user=user_19&password=test_19&submit=Login");
		} finally {
			System.setOut(out);
		}
		assertTrue(welcome.body.contains("Welcome user_19!"));
		String cookie = welcome.header("Set-Cookie");
		assertTrue(cookie.contains("Path=/A9_19/insecure/"));
		assertTrue(printed.toString().contains("/A9_19/insecure/"));
		assertTrue(printed.toString().contains("user=user_19"));
		assertTrue(printed.toString().contains("password=test_19"));
		assertTrue(printed.toString().contains(cookie.substring(0, cookie.indexOf(';'))));
		assertTrue(browser.get("https://127.0.0.1:8082/A9_19/insecure/").body.contains("Welcome user_19!"));
	}
}
