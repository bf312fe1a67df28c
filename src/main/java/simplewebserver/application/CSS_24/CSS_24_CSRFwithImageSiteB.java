package simplewebserver.application.CSS_24;

import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.commons.lang.StringEscapeUtils;

import simplewebserver.SimpleWebServer;
import simplewebserver.application.ApplicationBase;
import simplewebserver.cookie.Cookie;

/**
 * CSS_24 Task
 * Site B - the attacker's page that the sellers' signatures in site A link to.
 * It hides buy requests for site A in an image within a hidden iframe.
 */
public class CSS_24_CSRFwithImageSiteB extends ApplicationBase {

	//the buy request for item 5, Sally's item, which powerseller007 sells in her name
	private final static String
		BUY_INSECURE = "http://127.0.0.1:8080/CSS_24/insecure?buy_5=kaufen",
		BUY_SECURE = "http://127.0.0.1:8080/CSS_24/secure?buy_5=kaufen";

	public CSS_24_CSRFwithImageSiteB(SimpleWebServer server) {
		super(server);
	}

	@Override
	public void doApplication(OutputStream responseStream, String host, String path,
			Cookie cookie, HashMap<String, String> params) throws Exception {
		String seller = params.containsKey("name") ? params.get("name") : "powerseller007";
		String nonce = params.containsKey("nonce") ? "&nonce=" + URLEncoder.encode(params.get("nonce"), "UTF-8") : "";

		printHTMLHeaderOK(responseStream, "Site-B: all offers of " + StringEscapeUtils.escapeHtml(seller));
		responseStream.write(("<h3>All offers of " + StringEscapeUtils.escapeHtml(seller) + "</h3>\n" +
				"<ul>\n\t<li>UMTS USB Modem - UNLOCKED, 25 &euro;</li>\n\t<li>SIM-Unlocking service, 10 &euro;</li>\n</ul>\n" +
				"<div style=\"visibility:hidden\"><iframe srcdoc=\"" +
					"<img src='" + BUY_INSECURE + "' />" +
					"<img src='" + BUY_SECURE + nonce + "' />" +
				"\"></iframe></div>\n").getBytes());
		printHTMLFooter(responseStream);
	}

	@Override
	public boolean handlesRequest(String host, String path) {
		return path.startsWith("/CSS_24");
	}
}
