package simplewebserver;

import biz.source_code.base64Coder.Base64Coder;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;

import simplewebserver.cookie.Cookie;

/**
 * Helper class for handling HTTP sessions.
 * 
 */
public class SessionManager {

	public static final String SESSION_ID = "SessionID";
	private static HashMap<String, Holder> sessionData = new HashMap<String, Holder>();
	private static long sessionID = 0;
	private static final SecureRandom random = new SecureRandom();

	/**
	 * Generates the next free session ID
	 * 
	 * @return The session ID
	 */
	private static synchronized String getSessionID() {
		return String.valueOf(sessionID++);
	}

	/**
	 * Generates a client session
	 * 
	 * @param expires
	 *            Expiration date of the session cookie. May be null
	 * @param secure
	 *            If true the session cookie will be marked as secure. Only ever use this if
	 *            you serve the site using SSL. Otherwise the cookie is never sent and your
	 *            application won't work.
	 * @return The session cookie
	 */
	public static Cookie newSessionCookie(final String domain, final String path, final Date expires,
			final boolean secure) {
		final String id = getSessionID();

		try {
			final MessageDigest digester = MessageDigest.getInstance("SHA-1");
			// Mix in random bytes so the session ID cannot be guessed from the counter
			final byte[] salt = new byte[16];
			random.nextBytes(salt);
			digester.update(salt);
			return newSessionCookie(domain, path, expires, secure, Base64Coder
					.encodeString(new String(digester.digest(id.getBytes()))));
		} catch (final NoSuchAlgorithmException e) {
			return newSessionCookie(domain, path, expires, secure, id);
		}
	}

	/**
	 * Generates a client session
	 * 
	 * @param expires
	 *            Expiration date of the session cookie. May be null
	 * @param secure
	 *            If true the session cookie will be marked as secure. Only ever use this if
	 *            you serve the site using SSL. Otherwise the cookie is never sent and your
	 *            application won't work.
	 * @return The session cookie
	 */
	public static Cookie newSessionCookie(final String domain, final String path, final Date expires,
			final boolean secure, final String id) {
		final HashMap<String, String> cookieContent = new HashMap<String, String>();
		cookieContent.put(SESSION_ID, id);

		final Cookie cookie = new Cookie(cookieContent, domain, path, expires, secure);
		sessionData.put(id, new Holder(cookie));
		return cookie;
	}

	/**
	 * Finds the session cookie for the passed cookie
	 * 
	 * @param cookie
	 *            A valid cookie. May be null
	 * @return The cookie or null if not found
	 */
	public static Cookie findSessionCookie(final Cookie cookie) {
		Cookie res = null;

		if (cookie != null) {
			final String sessionID = (String) cookie.getProperties().get(SESSION_ID);
			if (sessionID != null) {
				final Holder h = sessionData.get(sessionID);
				if (h != null)
					res = h.cookie;
			}
		}

		return res;
	}

	/**
	 * Finds the session data for the passed cookie
	 * 
	 * @param cookie
	 *            The cookie which assigns the session to the user
	 * @return A hash map associating server values to keys. Values will be returned to the
	 *         application on the next page load. Returns null if no session is associated
	 *         to the cookie.
	 */
	public static HashMap<String, Object> getSessionData(final Cookie cookie) {
		HashMap<String, Object> res = null;

		if (cookie != null) {
			final String sessionID = (String) cookie.getProperties().get(SESSION_ID);
			if (sessionID != null) {
				final Holder h = sessionData.get(sessionID);
				if (h != null)
					res = h.properties;
			}
		}

		return res;
	}

	private static final class Holder {

		public Cookie cookie;
		public HashMap<String, Object> properties;

		@SuppressWarnings("synthetic-access")
		public Holder(final Cookie cookie) {
			super();
			this.cookie = cookie;
			properties = new HashMap<String, Object>();
		}

		@Override
		public String toString() {
			return properties.toString();
		}
	}
}
