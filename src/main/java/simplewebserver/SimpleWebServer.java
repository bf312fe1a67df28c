/*
 * Runs a GET-only HTTP/1.0 server on its own thread. init binds a plain or TLS server socket, and
 * run then accepts connections one at a time, handing each to processRequest. processRequest reads
 * the request line and headers, looks up or creates a session cookie through SessionManager, and
 * splits the query parameters. It then offers the request to the registered applications in order;
 * if none claims it, serveFile sends a file from a per-host directory under user.dir, expanding
 * include directives in HTML files. run and isServeSSL dereference serverSocket, so init must have
 * set it first.
 */
package simplewebserver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

import simplewebserver.application.ApplicationBase;
import simplewebserver.cookie.Cookie;
import simplewebserver.cookie.CookieManager;

public class SimpleWebServer extends Thread {

	/**
	 * Do not allow urls like //..// ; use canonical path verification
	 */
	private static final boolean PATH_TRAVERSAL_PROTECTION = true;

	/**
	 * Time zone of the calendar that computes cookie expiry one year ahead.
	 */
	private static final String TIMEZONE = "GMT+01:00";

	private ServerSocket serverSocket;

	private String ip = "127.0.0.1";
	private int port = 8080;
	/**
	 * Order matters: the first application whose handlesRequest returns true gets the request.
	 */
	private List<ApplicationBase> applications = new Vector<ApplicationBase>();

	public String getIP() {
		return ip;
	}

	public void setIP(final String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(final int port) {
		this.port = port;
	}

	public boolean isServeSSL() {
		// True only when init built the socket from an SSLServerSocketFactory.
		return SSLServerSocket.class.isAssignableFrom(serverSocket.getClass());
	}

	public void addApplication(final ApplicationBase app) {
		applications.add(app);
	}

	/**
	 * Initializes the webserver
	 * 
	 * @throws IOException
	 *            if binding to the port fails
	 */
	public void init(final String keyStoreName, final String keyStorePassword, final String ctPassword)
			throws IOException {
		if (keyStoreName == null) {
			// A backlog of 0 makes ServerSocket use its default queue length.
			serverSocket = new ServerSocket(port, 0, InetAddress.getByName(ip));
		} else {
			try {
				final KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
				// keyStorePassword unlocks the store itself, while ctPassword below unlocks the
				// private key entries inside it.
				ks.load(new FileInputStream(keyStoreName), keyStorePassword.toCharArray());

				final KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
				kmf.init(ks, ctPassword.toCharArray());

				final SSLContext sc = SSLContext.getInstance("TLS");
				// Null trust managers and null randomness select the platform defaults; the server
				// presents the key from the store.
				sc.init(kmf.getKeyManagers(), null, null);
				final SSLServerSocketFactory ssf = sc.getServerSocketFactory();
				serverSocket = ssf.createServerSocket(getPort(), 0, InetAddress.getByName(ip));
			} catch (final Exception e) {
				// TODO Proper exception handling
				System.err.println("Error initializing SSL socket");
				e.printStackTrace();

				// Any failure is only printed to stderr; init returns normally and leaves no
				// socket.
				serverSocket = null;
			}
		}
	}

	/**
	 * Runs the server as long as the thread is not interrupted
	 */
	@Override
	public void run() {
		// Requests are handled one after another on this thread. Interruption is checked only
		// between connections, and an IOException from one request is logged without ending the
		// loop.
		while (!Thread.interrupted()) {
			try {
				final Socket sock = serverSocket.accept();
				processRequest(sock);
			} catch (final IOException e) {
				System.err.println(e.toString());
			}
		}
	}

	/**
	 * Processes one http request
	 * 
	 * @param sock
	 * @throws IOException
	 */
	public void processRequest(final Socket sock) throws IOException {
		final BufferedReader requestStream = new BufferedReader(new InputStreamReader(sock.getInputStream()));
		final OutputStream responseStream = sock.getOutputStream();

		// readLine returns null at end of stream; the tokenizer then throws, and the catch below
		// answers 400.
		final String request = requestStream.readLine();
		String method = null;
		String path = null;
		String host = null;

		try {
			// For "GET /a/b.html?x=1 HTTP/1.0", method becomes "GET" and path "/a/b.html?x=1"; the
			// protocol token is ignored.
			final StringTokenizer tokenizer = new StringTokenizer(request, " ");
			method = tokenizer.nextToken();
			path = tokenizer.nextToken();
		} catch (final Exception e) {
			responseStream.write("HTTP/1.0 400 Bad Request\n\n".getBytes());
			responseStream.close();
			return;
		}

		// The method comparison is case-sensitive, so "get" gets 501.
		if (method.equals("GET")) {
			Cookie cookie = null;

			// Read the headers
			for (String line = requestStream.readLine(); line != null && line.length() > 0; line = requestStream
					.readLine()) {
				// Headers are read up to the first blank line or end of stream; a later Cookie or
				// Host header replaces an earlier one.
				if (CookieManager.isCookieHeader(line))
					cookie = CookieManager.parseCookieHeader(line);
				else if (HostManager.isHostHeader(line))
					host = HostManager.parseHostHeader(line);
			}

			// Swaps the client's parsed cookie for the server-side one; an unknown or missing
			// session ID yields null and a new session.
			cookie = SessionManager.findSessionCookie(cookie);
			if (cookie == null) {
				final GregorianCalendar gc = new GregorianCalendar(TimeZone.getTimeZone(TIMEZONE));
				gc.setTime(new Date());
				gc.add(Calendar.YEAR, 1);
				// The cookie domain is the bound IP, not the Host header. Its path runs up to the
				// last '/' of the raw path, so "/a/b.html?x=1" gives "/a/".
				cookie = SessionManager.newSessionCookie(ip, path.substring(0, path.lastIndexOf('/') + 1),
						gc.getTime(), false);
			} else {
				// Update cookie expiry date
				if (cookie.getExpires() != null) {
					// Only cookies that already carry an expiry are pushed one year further out
					// from now.
					final GregorianCalendar gc = new GregorianCalendar(TimeZone.getTimeZone(TIMEZONE));
					gc.setTime(new Date());
					gc.add(Calendar.YEAR, 1);
					cookie.setExpires(gc.getTime());
				}
			}

			try {
				// Handle request parameters
				final HashMap<String, String> params = new HashMap<String, String>();
				String requestPath = path;
				// Only the first '?' splits path from query; everything after it is the parameter
				// string.
				final int start = path.indexOf('?');
				if (start >= 0) {
					requestPath = path.substring(0, start);
					final String requestParams = path.substring(start + 1);
					final StringTokenizer tokenizer = new StringTokenizer(requestParams, "&");
					while (tokenizer.hasMoreTokens()) {
						String name = tokenizer.nextToken();
						String value = "";

						final int pos = name.indexOf('=');
						// With pos > 0, "flag" and "=v" both keep the whole token as the name with
						// value "". A repeated name keeps its last value.
						if (pos > 0) {
							value = name.substring(pos + 1);
							name = name.substring(0, pos);
						}

						// URLDecoder turns '+' into a space; a malformed % escape throws and ends
						// in the 500 handler below.
						params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
					}
				}

				// Handle application requests
				final Iterator<ApplicationBase> app = applications.listIterator();
				boolean handled = false;
				// Stops at the first application that claims the request, so later ones never see
				// it.
				while (app.hasNext() && !handled) {
					final ApplicationBase cur = app.next();
					if (cur.handlesRequest(host, requestPath)) {
						handled = true;
						cur.doApplication(responseStream, host, requestPath, cookie, params);
					}
				}

				// Built from the unsplit path, so any query string is part of this file name.
				final File requestedPath = new File(getBaseDir(host), path);
				if (!handled) {
					// A file is served only if its canonical path lies under the host's base dir
					// and differs from it. Otherwise nothing is written and the connection is
					// closed with an empty reply.
					if (!PATH_TRAVERSAL_PROTECTION
							|| isParentDirectory(getBaseDir(host), requestedPath)) {
						// If not handled by an application serve the requested
						// file
						serveFile(responseStream, host, path, cookie);
					}
				}
			} catch (final Exception e) {
				// The stack trace is written into the response body, after whatever output an
				// application already sent.
				responseStream.write("HTTP/1.0 500 Internal Server Error\n\n".getBytes());
				e.printStackTrace(new PrintStream(responseStream));
			}
		} else {
			// Only GET requests are allowed by this simple web server
			responseStream.write("HTTP/1.0 501 Not Implemented\n\n".getBytes());
		}

		responseStream.close();
	}

	public static boolean isParentDirectory(final File parent, final File child)
			throws IOException {
		assert parent.isDirectory();
		// The assert runs only when assertions are enabled; the check itself is a prefix match on
		// canonical path strings.
		if (!child.equals(parent) && child.getCanonicalPath().startsWith(parent.getCanonicalPath()))
			return true;
		else
			return false;
	}

	/**
	 * Returns the base dir for host
	 * 
	 * @param host
	 *            The host name to get the base dir for. May be null, in this case
	 *            user.dir is returned
	 * @return The base dir to search for files
	 */
	public File getBaseDir(final String host) {
		// Host "example.com:8080" maps to user.dir + separator + "example_com-8080".
		String res = System.getProperty("user.dir") + File.separator;
		if (host != null)
			res += host.replace('.', '_').replace(':', '-');

		return new File(res);
	}

	/**
	 * Same result as getBaseDir, as a String with no File wrapper.
	 */
	public String getBaseDirSec(final String host) throws Exception {
		String res = System.getProperty("user.dir") + File.separator;
		if (host != null)
			res += host.replace('.', '_').replace(':', '-');

		return res;
	}

	/**
	 * Tries to serve a file
	 * 
	 * @param responseStream
	 *            An output stream to write the header /requested file to
	 * @param host
	 *            The host requesting the file
	 * @param path
	 *            The requested file
	 * @param cookie
	 *            The cookie of the request
	 * @throws Exception
	 */
	public void serveFile(final OutputStream responseStream, final String host, final String path,
			final Cookie cookie) throws Exception {
		final BufferedInputStream file;
		final BufferedOutputStream out = new BufferedOutputStream(responseStream);
		int curByte = -1;

		try {
			// Concatenates the base dir with the raw request path; a trailing '/' means the
			// directory index, e.g. "/docs/" opens "docs/index.html".
			String filename = getBaseDir(host) + path;
			if (filename.endsWith("/"))
				filename += "index.html";

			// A missing file, or a directory, makes FileInputStream throw FileNotFoundException,
			// which is answered with 404.
			file = new BufferedInputStream(new FileInputStream(filename));
		} catch (final FileNotFoundException e) {
			out.write("HTTP/1.0 404 Not Found\n\n".getBytes());
			out.flush();
			return;
		}

		// The header holds only the status line, an optional Set-Cookie line and a blank line; no
		// content type or length is sent.
		out.write("HTTP/1.0 200 OK\n".getBytes());
		if (cookie != null)
			out.write(CookieManager.getSetCookieHeader(cookie).getBytes());
		out.write("\n".getBytes());

		// HTML files and directory indexes are scanned line by line for includes; everything else
		// is copied byte for byte.
		if (!path.toLowerCase().endsWith(".html") && !path.toLowerCase().endsWith("/")) {
			// Raw file content
			for (curByte = file.read(); curByte != -1; curByte = file.read())
				out.write(curByte);
		} else {
			// Parse file content for "include" directives
			try (final BufferedReader br = new BufferedReader(new InputStreamReader(file))) {
				for (String line = br.readLine(); line != null; line = br.readLine()) {
					// readLine strips line terminators, so each line is re-terminated with "\n"
					// and CRLF input becomes LF.
					line += "\n";

					// The directive is matched case-insensitively, and only its first occurrence
					// on a line is expanded.
					int pos = line.toLowerCase().indexOf("<!--#include file=\"");
					if (pos >= 0) {
						out.write(line.substring(0, pos).getBytes());

						String filename = line.substring(pos + "<!--#include file=\"".length());
						filename = filename.substring(0, filename.indexOf('\"'));
						// Include paths resolve against user.dir rather than the host's base dir,
						// with '/' turned into the platform separator.
						filename = System.getProperty("user.dir") + File.separator
								+ filename.replace('/', File.separatorChar);

						final BufferedInputStream inclIn = new BufferedInputStream(
								new FileInputStream(filename));
						// Escaping '<', '>' and '&' makes the included content display as text
						// rather than markup.
						for (curByte = inclIn.read(); curByte != -1; curByte = inclIn.read()) {
							// Encode HTML codes to prevent insert of foul HTML
							// code
							if (curByte == '<')
								out.write("&lt;".getBytes());
							else if (curByte == '>')
								out.write("&gt;".getBytes());
							else if (curByte == '&')
								out.write("&amp;".getBytes());
							else
								out.write(curByte);
						}

						inclIn.close();

						// Looks for "-->" from 10 characters past the directive and writes the
						// text after it; without a closing marker the rest of the line is dropped.
						pos = line.indexOf("-->", pos + 10);
						if (pos > 0)
							out.write(line.substring(pos + 3).getBytes());
					} else
						out.write(line.getBytes());
				}
			}
		}

		out.flush();
		// In the HTML branch this stream was already closed with the reader wrapping it.
		file.close();
	}

	@Override
	public String toString() {
		return "http" + (isServeSSL() ? "s" : "") + "://" + getIP() + ":" + getPort() + "/";
	}
}
