package simplewebserver.cookie;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * This class handles the Cookie request header and the Set-Cookie response header
 * 
 */
public class CookieManager {

	private static final String COOKIE_HEADER = "Cookie: ";

	public static boolean isCookieHeader(final String header) {
		return header.startsWith(COOKIE_HEADER);
	}

	/**
	 * This functions parses the Cookie request header
	 * 
	 * @param header
	 *            The HTTP header line to parse
	 * @return A cookie holding the name/value pairs of the header. If a name is sent more
	 *         than once, its first value is kept
	 */
	public static Cookie parseCookieHeader(final String header) {
		final HashMap<String, String> properties = new HashMap<String, String>();

		for (final String pair : header.substring(COOKIE_HEADER.length()).split(";")) {
			final int pos = pair.indexOf('=');
			if (pos > 0)
				properties.putIfAbsent(pair.substring(0, pos).trim(), pair.substring(pos + 1).trim());
		}

		return new Cookie(properties, null, null, null, false);
	}

	/**
	 * Creates the Set-Cookie response headers for a cookie
	 * 
	 * @param cookie
	 *            The cookie to send
	 * @return One Set-Cookie header line per name/value pair, each ending with a newline
	 */
	public static String getSetCookieHeader(final Cookie cookie) {
		String attributes = "";
		if (cookie.getDomain() != null)
			attributes += "; Domain=" + cookie.getDomain();
		if (cookie.getPath() != null)
			attributes += "; Path=" + cookie.getPath();
		if (cookie.getExpires() != null) {
			final SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
			attributes += "; Expires=" + format.format(cookie.getExpires());
		}
		if (cookie.isSecure())
			attributes += "; Secure";

		final StringBuilder res = new StringBuilder();
		for (final Map.Entry<String, String> property : cookie.getProperties().entrySet())
			res.append("Set-Cookie: " + property.getKey() + "=" + property.getValue() + attributes + "\n");

		return res.toString();
	}
}
