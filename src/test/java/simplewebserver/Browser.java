package simplewebserver;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import simplewebserver.application.ExampleServer;

/**
 * Test client: starts ExampleServer once for the whole test run and talks HTTP(S) to it over
 * plain sockets, keeping cookies by name and path as a browser does.
 */
public class Browser {

	private static boolean started = false;

	public Browser() {
		startServer();
	}

	/** Starts ExampleServer once for the whole run, as its users start it */
	private static synchronized void startServer() {
		if (started)
			return;
		started = true;
		Thread server = new Thread(() -> ExampleServer.main(new String[0]));
		server.setDaemon(true);
		server.start();
		for (int port : new int[] { 8080, 8081, 8082, 8889 })
			waitFor(port);
	}

	/** A cookie as the browser keeps it: name, value, path and the Secure flag */
	private static class StoredCookie {
		String name, value, path;
		boolean secure;
	}

	private final List<StoredCookie> cookies = new ArrayList<>();

	/** Fetches a URL, sending the cookies that match it and keeping the ones it sets */
	public Response get(String url) throws Exception {
		URL u = new URL(url);
		boolean tls = u.getProtocol().equals("https");
		String path = u.getFile();
		String cookieHeader = cookies.stream()
				.filter(c -> path.startsWith(c.path) && (tls || !c.secure))
				.sorted(Comparator.comparingInt((StoredCookie c) -> -c.path.length()))
				.map(c -> c.name + "=" + c.value).collect(Collectors.joining("; "));
		Response response = send(u.getPort(), tls, "GET " + path + " HTTP/1.0\r\nHost: " + u.getHost() + ":" + u.getPort()
				+ "\r\n" + (cookieHeader.isEmpty() ? "" : "Cookie: " + cookieHeader + "\r\n") + "\r\n");
		for (String line : response.headers("Set-Cookie"))
			keep(line);
		return response;
	}

	private void keep(String setCookie) {
		StoredCookie c = new StoredCookie();
		String[] parts = setCookie.split(";");
		int eq = parts[0].indexOf('=');
		c.name = parts[0].substring(0, eq).trim();
		c.value = parts[0].substring(eq + 1).trim();
		c.path = "/";
		for (String part : parts) {
			if (part.trim().startsWith("Path="))
				c.path = part.trim().substring("Path=".length());
			c.secure |= part.trim().equals("Secure");
		}
		cookies.removeIf(old -> old.name.equals(c.name) && old.path.equals(c.path));
		cookies.add(c);
	}

	/** Sends a raw request to 127.0.0.1 and reads the whole answer */
	public static Response send(int port, boolean tls, String request) throws Exception {
		try (Socket socket = tls ? trustAll().getSocketFactory().createSocket("127.0.0.1", port) : new Socket("127.0.0.1", port)) {
			socket.getOutputStream().write(request.getBytes("ISO-8859-1"));
			socket.getOutputStream().flush();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			InputStream in = socket.getInputStream();
			in.transferTo(out);
			return new Response(out.toString("ISO-8859-1"));
		}
	}

	private static SSLContext trustAll() throws Exception {
		SSLContext sc = SSLContext.getInstance("TLS");
		sc.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, null);
		return sc;
	}

	static void waitFor(int port) {
		for (int i = 0; i < 200; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (Exception e) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException ie) {
					return;
				}
			}
		}
	}

	/** An HTTP response: the whole text, its status line, headers and body */
	public static class Response {
		public final String text, status, head, body;

		Response(String text) {
			this.text = text;
			int end = text.indexOf("\n\n");
			int endCrlf = text.indexOf("\r\n\r\n");
			if (end < 0 || (endCrlf >= 0 && endCrlf < end))
				end = endCrlf;
			head = end < 0 ? text : text.substring(0, end);
			body = end < 0 ? "" : text.substring(end).trim();
			status = head.split("\r?\n")[0];
		}

		public List<String> headers(String name) {
			List<String> values = new ArrayList<>();
			for (String line : head.split("\r?\n"))
				if (line.regionMatches(true, 0, name + ":", 0, name.length() + 1))
					values.add(line.substring(name.length() + 1).trim());
			return values;
		}

		public String header(String name) {
			List<String> values = headers(name);
			return values.isEmpty() ? null : values.get(0);
		}
	}
}
