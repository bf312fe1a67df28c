/*
 * Runs end-to-end checks against live servers over plain HTTP and TLS through the Browser helper,
 * which hands back each response as status, head, body and text. The first test expects fixed
 * ports to answer. The second starts TestApp on a daemon thread and follows one session's visit
 * count. The third writes a host folder, sends raw requests for that host and deletes the folder
 * afterwards.
 */
package simplewebserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import simplewebserver.application.TestApp;

/** SimpleWebServer itself, through ExampleServer and TestApp */
public class ServerTest {

	@Test
	public void allFourServersAnswer() throws Exception {
		// Port 8081 is plain HTTP, while 8082 and 8889 are HTTPS; nothing in this test starts
		// these servers, so they must already be running.
		assertTrue(new Browser().get("http://127.0.0.1:8081/CSS_24/").status.contains("200"));
		assertTrue(new Browser().get("https://127.0.0.1:8082/A9_19/insecure/").status.contains("200"));
		assertTrue(new Browser().get("https://127.0.0.1:8889/A9_19/secure/").status.contains("200"));
	}

	@Test
	public void testAppCountsTheVisitsOfASessionOverTls() throws Exception {
		Thread app = new Thread(() -> TestApp.main(new String[] { "127.0.0.1", "8443" }));
		app.setDaemon(true);
		app.start();
		Browser.waitFor(8443);

		Browser browser = new Browser();
		assertTrue(browser.get("https://127.0.0.1:8443/some/path?name=%3Cb%3E").body.contains("Visit count: 1"));
		Browser.Response second = browser.get("https://127.0.0.1:8443/some/path?name=%3Cb%3E");
		assertTrue(second.body.contains("Visit count: 2"));
		assertTrue(second.body.contains("Path: /some/path"));
		// The query value %3Cb%3E decodes to <b>, which must come back HTML-escaped.
		assertTrue(second.body.contains("name = &lt;b&gt;"));
		assertTrue(new Browser().get("https://127.0.0.1:8443/some/path").body.contains("Visit count: 1"));
	}

	@Test
	public void servesFilesOfTheHostFolderOnly() throws Exception {
		new Browser();
		File folder = new File("test_host-9");
		folder.mkdir();
		try {
			Files.writeString(new File(folder, "included.txt").toPath(), "<b>&</b>");
			Files.writeString(new File(folder, "index.html").toPath(), "before <!--#include file=\"test_host-9/included.txt\"--> after\n");
			// The Host test.host:9 is expected to select the folder test_host-9, with the dot
			// turned into an underscore and the colon into a dash.
			String host = "\r\nHost: test.host:9\r\n\r\n";

			Browser.Response page = Browser.send(8080, false, "GET / HTTP/1.0" + host);
			assertTrue(page.status.contains("200"));
			assertTrue(page.head.contains("Set-Cookie: SessionID="));
			assertEquals("before &lt;b&gt;&amp;&lt;/b&gt; after", page.body);

			// A path climbing above the host folder gets no response text at all.
			assertEquals("", Browser.send(8080, false, "GET /../pom.xml HTTP/1.0" + host).text);
			assertTrue(Browser.send(8080, false, "GET /missing.html HTTP/1.0" + host).status.contains("404"));
			assertTrue(Browser.send(8080, false, "BROKEN\r\n\r\n").status.contains("400"));
			assertTrue(Browser.send(8080, false, "POST / HTTP/1.0" + host).status.contains("501"));
		} finally {
			for (File f : folder.listFiles())
				f.delete();
			folder.delete();
		}
	}
}
