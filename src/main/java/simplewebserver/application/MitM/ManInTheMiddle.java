package simplewebserver.application.MitM;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLEncoder;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import simplewebserver.SimpleWebServer;
import simplewebserver.application.ApplicationBase;
import simplewebserver.cookie.Cookie;

/**
 * The attacker's relay: every request is passed on to the target server and
 * its response is passed back unchanged, while path, parameters and cookie
 * are read on the way through.
 */
public class ManInTheMiddle extends ApplicationBase {

	private final SimpleWebServer target;

	public ManInTheMiddle(SimpleWebServer mitm, SimpleWebServer target) {
		super(mitm);
		this.target = target;
	}

	@Override
	public boolean handlesRequest(String host, String path) {
		return true;
	}

	@Override
	public void doApplication(OutputStream responseStream, String host, String path, Cookie cookie,
			HashMap<String, String> params) throws Exception {
		String query = "";
		for (Map.Entry<String, String> param : params.entrySet())
			query += (query.isEmpty() ? "?" : "&") + URLEncoder.encode(param.getKey(), "UTF-8") + "="
					+ URLEncoder.encode(param.getValue(), "UTF-8");

		String cookieHeader = "";
		if (cookie != null)
			for (Map.Entry<String, String> property : cookie.getProperties().entrySet())
				cookieHeader += (cookieHeader.isEmpty() ? "" : "; ") + property.getKey() + "=" + property.getValue();

		System.out.println("MitM: path " + path + ", parameters " + params + ", cookie " + cookieHeader);

		try (Socket socket = openTargetSocket()) {
			socket.getOutputStream().write(("GET " + path + query + " HTTP/1.0\r\n" +
					"Host: " + target.getIP() + ":" + target.getPort() + "\r\n" +
					(cookieHeader.isEmpty() ? "" : "Cookie: " + cookieHeader + "\r\n") + "\r\n").getBytes());
			socket.getOutputStream().flush();

			InputStream in = socket.getInputStream();
			byte[] buffer = new byte[4096];
			for (int read = in.read(buffer); read != -1; read = in.read(buffer))
				responseStream.write(buffer, 0, read);
		}
	}

	private Socket openTargetSocket() throws Exception {
		if (!target.isServeSSL())
			return new Socket(target.getIP(), target.getPort());

		// an attacker accepts any certificate of the target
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
		return sc.getSocketFactory().createSocket(target.getIP(), target.getPort());
	}
}
