package simplewebserver.application.A2_3;

import java.io.IOException;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import simplewebserver.SimpleWebServer;
import org.apache.commons.lang.StringEscapeUtils;
import simplewebserver.application.ApplicationBase;
import simplewebserver.cookie.Cookie;

/**
 * A first Stored Cross-Site-Scripting example<br>
 * <br>
 * You can test the XSS with the following message:<br>
 * <code><br>
 *  &#60;script&#62;alert(document.cookie)&#60;/script&#62;<br>
 * </code>
 * 
 *
 */
public class Stored_XSS_secure extends ApplicationBase {
	private static final String TITLE = "A2_3: Stored XSS Guestbook Fixed";

	private GuestBook guestbook = new GuestBook();

    public Stored_XSS_secure(SimpleWebServer server){
        super(server);
    }
    
	@Override
	public boolean handlesRequest(String host, String path) {
		return "/A2_3/guestbook_secure.html".equalsIgnoreCase(path);
	}
	
	@Override
	public void doApplication(OutputStream out, String host, String path, Cookie cookie, HashMap<String, String> params) throws Exception {
		printHTMLHeaderOK(out, TITLE);
		String action = params.get("action");
		if ("add".equalsIgnoreCase(action))
			addGuestBookEntry(params);
		else if ("reset".equalsIgnoreCase(action)) 
			guestbook = new GuestBook();
		printGuestBook(out);
		printHTMLFooter(out);
	}
	
	private void addGuestBookEntry(Map<String, String> params) {
		String msg = params.get("msg");
		if (msg != null && msg.trim().length() > 0)
			guestbook.add(msg);
	}

	private void printGuestBook(OutputStream out) throws IOException {
		out.write(new String(
				  "<h1>" + TITLE + "</h1>\n"
				+ "<form method='get' action=''>\n"
				+ "<table border='1'>\n"
				+ "  <caption>Guestbook</caption>\n"
				+ "  <tbody>\n"
				+ "    <tr><th>Date</th><th>Message</th></tr>\n"
				).getBytes());
		String entryTemplate = "    <tr><td>{0,date} {0,time}</td><td>\n    {1}    </td></tr>\n";
		for (GuestBook.GuestBookEntry entry : guestbook) {
			Date date = entry.getDate();
			// IMPORTANT SECURITY NOTE:
			// It is CRUCIAL to encode the data correctly dependent on the context.
			// For example: It can be acceptable to allow HTML in 
			// the body using a whitelist tag parser (e.g. OWASP AntiSamy), 
			// but this does NOT work for JavaScript!!
			String msg = StringEscapeUtils.escapeHtml(entry.getMsg());
			out.write(MessageFormat.format(entryTemplate, date, msg).getBytes());
		}
		out.write((
				  "  </tbody>\n"
				+ "  <tfoot>\n"
				+ "    <tr><td>Your Message:</td><td>\n"
				+ "    <textarea name='msg' cols='50' rows='5'></textarea>\n"
				+ "    </td></tr>\n"
				+ "    <tr><td colspan='2' align='right'><input type='submit' name='action' value='Add'></input></td></tr>\n"
				+ "  </tfoot>").getBytes());
		
		out.write(new String(
				  "</table>\n"
				+ "</form>\n"
		).getBytes());
	}
}
