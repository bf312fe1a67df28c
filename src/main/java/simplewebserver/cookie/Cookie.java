package simplewebserver.cookie;

import java.util.Date;
import java.util.HashMap;

/**
 * An HTTP cookie: its name/value pairs and the attributes sent with them.
 * 
 */
public class Cookie {

	private final HashMap<String, String> properties;
	private final String domain;
	private final String path;
	private Date expires;
	private boolean secure;

	/**
	 * @param properties
	 *            The name/value pairs of the cookie
	 * @param domain
	 *            The Domain attribute. May be null
	 * @param path
	 *            The Path attribute. May be null
	 * @param expires
	 *            The Expires attribute. May be null
	 * @param secure
	 *            If true the cookie is only sent over SSL
	 */
	public Cookie(final HashMap<String, String> properties, final String domain, final String path,
			final Date expires, final boolean secure) {
		this.properties = properties;
		this.domain = domain;
		this.path = path;
		this.expires = expires;
		this.secure = secure;
	}

	public HashMap<String, String> getProperties() {
		return properties;
	}

	public String getDomain() {
		return domain;
	}

	public String getPath() {
		return path;
	}

	public Date getExpires() {
		return expires;
	}

	public void setExpires(final Date expires) {
		this.expires = expires;
	}

	public boolean isSecure() {
		return secure;
	}

	public void setSecure(final boolean secure) {
		this.secure = secure;
	}
}
