package simplewebserver.application.CSS_24;

import java.io.OutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;

import simplewebserver.SessionManager;
import simplewebserver.SimpleWebServer;
import simplewebserver.cookie.Cookie;

/**
 * CSS_24 Task
 * "Click and Yours" - Site A defended by a nonce.
 * Every form carries a random value of the session; a buy counts only if the
 * request sends that value back.
 */
public class CSS_24_CSRFwithImageSiteA_Secure extends CSS_24_CSRFwithImageSiteA {

	private final static String NONCE = "nonce";

	private static final SecureRandom random = new SecureRandom();

	//nonce of the request being answered, added to every form
	private String currentNonce = "";

	public CSS_24_CSRFwithImageSiteA_Secure(SimpleWebServer server) {
		super(server);
	}

	@Override
	public void doApplication(OutputStream responseStream, String host, String path,
			Cookie cookie, HashMap<String, String> params) throws Exception {
		HashMap<String, Object> properties = SessionManager.getSessionData(cookie);
		if (properties.get(NONCE) == null)
			properties.put(NONCE, new BigInteger(128, random).toString(16));
		currentNonce = (String) properties.get(NONCE);

		if (!currentNonce.equals(params.get(NONCE))) {
			//drop the buy requests that don't carry the session's nonce
			params = new HashMap<String, String>(params);
			params.keySet().removeIf(name -> name.startsWith("buy_"));
		}
		super.doApplication(responseStream, host, path, cookie, params);
	}

	@Override
	protected String createHTMLForm(String formName) {
		return super.createHTMLForm(formName) +
				"\n\t<input type='hidden' name='" + NONCE + "' value='" + currentNonce + "'>";
	}

	@Override
	public boolean handlesRequest(String host, String path) {
		return path.startsWith("/CSS_24/secure");
	}
}
