/*
 * Checks how CookieManager parses a Cookie request header and how it formats a Set-Cookie response
 * header from a Cookie.
 */
package simplewebserver.cookie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.HashMap;

import org.junit.Test;

public class CookieManagerTest {

	@Test
	public void parsesValuesHoldingEqualSignsAndKeepsTheFirstOfARepeatedName() {
		assertTrue(CookieManager.isCookieHeader("Cookie: a=b"));
		assertFalse(CookieManager.isCookieHeader("Host: 127.0.0.1"));

		// Each pair is split at its first equal sign, so Base64 padding stays in the value, and a
		// later repeat of SessionID does not replace the first one.
		Cookie cookie = CookieManager.parseCookieHeader("Cookie: SessionID=ab+c/d==; other=1; SessionID=second");
		assertEquals("ab+c/d==", cookie.getProperties().get("SessionID"));
		assertEquals("1", cookie.getProperties().get("other"));
	}

	@Test
	public void setCookieHeaderCarriesPathExpiresAndSecure() {
		HashMap<String, String> properties = new HashMap<>();
		properties.put("SessionID", "x=");
		Cookie cookie = new Cookie(properties, "127.0.0.1", "/app/", new Date(0), false);
		assertEquals("Set-Cookie: SessionID=x=; Domain=127.0.0.1; Path=/app/; Expires=Thu, 01 Jan 1970 00:00:00 GMT\n",
				CookieManager.getSetCookieHeader(cookie));

		cookie.setSecure(true);
		// With secure set and no expiry, Expires is left out and a bare Secure flag ends the
		// header.
		cookie.setExpires(null);
		assertEquals("Set-Cookie: SessionID=x=; Domain=127.0.0.1; Path=/app/; Secure\n", CookieManager.getSetCookieHeader(cookie));
	}
}
