package simplewebserver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** CSS_24: the shop on server A, the attacker's site B and the nonce-protected shop */
public class CsrfShopTest {

	static final String SHOP = "http://127.0.0.1:8080/CSS_24/", SITE_B = "http://127.0.0.1:8081/CSS_24/";

	/** The text of an item's table cell, from its name to its seller */
	static String item(Browser.Response page, String name) {
		int start = page.body.indexOf("<b>" + name + "</b>");
		return page.body.substring(start, page.body.indexOf("Seller:", start));
	}

	/** The image requests that site B hides in its page */
	static List<String> hiddenImages(Browser browser, String query) throws Exception {
		Matcher src = Pattern.compile("<img src='([^']*)'").matcher(browser.get(SITE_B + query).body);
		List<String> images = new ArrayList<>();
		while (src.find())
			images.add(src.group(1));
		return images;
	}

	@Test
	public void insecureShopLoginBuyProfileAndLogout() throws Exception {
		Browser browser = new Browser();
		assertTrue(browser.get(SHOP + "insecure").body.contains("not</font></b> logged in"));
		Browser.Response shop = browser.get(SHOP + "insecure?name=UserA&login=Login+UserA");
		assertTrue(shop.body.contains("You are logged in as<font color='#00DD00'>UserA"));
		assertTrue(item(shop, "unlocked HSDPA USB Modem").contains("name = 'buy_1'"));

		assertTrue(item(browser.get(SHOP + "insecure?buy_1=kaufen"), "unlocked HSDPA USB Modem").contains("Sold to: <font color='#DD0000'>UserA"));
		assertTrue(browser.get(SHOP + "insecure?myProfile=show").body.contains("1234-8678-3412-3456"));
		assertTrue(browser.get(SHOP + "insecure?login=Logout").body.contains("not</font></b> logged in"));
		assertTrue(browser.get(SHOP + "insecure?buy_2=kaufen").body.contains("not</font></b> logged in"));
	}

	@Test
	public void siteBHiddenImageBuysSallysItemInTheInsecureShop() throws Exception {
		Browser browser = new Browser();
		browser.get(SHOP + "insecure?name=UserA&login=Login+UserA");
		Browser.Response siteB = browser.get(SITE_B + "?from=clickAndYours");
		assertTrue(siteB.body.contains("All offers of powerseller007"));
		assertTrue(siteB.body.contains("<div style=\"visibility:hidden\"><iframe"));

		for (String image : hiddenImages(browser, "?from=clickAndYours"))
			browser.get(image);
		assertTrue(item(browser.get(SHOP + "insecure"), "UMTS USB Modem - UNLOCKED").contains("Sold to: <font color='#DD0000'>UserA"));
	}

	@Test
	public void secureShopBuysOnlyWithTheSessionsNonce() throws Exception {
		Browser browser = new Browser();
		browser.get(SHOP + "insecure?name=UserA&login=Login+UserA");
		assertTrue(browser.get(SHOP + "secure").body.contains("not</font></b> logged in"));

		Browser.Response shop = browser.get(SHOP + "secure?name=UserA&login=Login+UserA");
		Matcher nonce = Pattern.compile("name='nonce' value='([0-9a-f]+)'").matcher(shop.body);
		assertTrue(nonce.find());
		assertTrue(shop.body.contains("<a href='?myProfile=show'"));

		for (String query : new String[] { "?from=clickAndYours", "?from=clickAndYours&nonce=wrong&name=UnlockerKing" })
			for (String image : hiddenImages(browser, query))
				browser.get(image);
		assertFalse(item(browser.get(SHOP + "secure"), "UMTS USB Modem - UNLOCKED").contains("Sold to:"));
		assertTrue(browser.get(SHOP + "secure?buy_2=kaufen").body.contains("name = 'buy_2'"));

		Browser.Response bought = browser.get(SHOP + "secure?buy_2=kaufen&nonce=" + nonce.group(1));
		assertTrue(item(bought, "HSDPA 3G 7.2 * unlocked").contains("Sold to: <font color='#DD0000'>UserA"));
		assertTrue(browser.get(SHOP + "secure?myProfile=show&nonce=" + nonce.group(1)).body.contains("1234-8678-3412-3456"));
		assertTrue(browser.get(SHOP + "secure?login=Logout&nonce=" + nonce.group(1)).body.contains("not</font></b> logged in"));
	}
}
