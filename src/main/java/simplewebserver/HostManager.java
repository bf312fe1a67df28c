package simplewebserver;

/**
 * This class handles the HOST header
 * 
 */
public class HostManager {

	public static boolean isHostHeader(final String header) {
		return header.startsWith("Host: ");
	}

	/**
	 * This functions parses the Host request header
	 * 
	 * @param header
	 *            The HTTP header line to parse
	 * @return The value of the Host header if it was found or null if not
	 */
	public static String parseHostHeader(final String header) {
		if (!isHostHeader(header))
			return null;

		return header.substring("Host: ".length()).trim();
	}

}
