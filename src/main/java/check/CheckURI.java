package check;

import java.net.URI;

/**
 * A class to check URI. The current implementation checks if the URI is under
 * the WappenLite context on one of the known hosts, or on the same scheme, host
 * and port as the request URI.
 * 
 */
public class CheckURI {
	private static final String[] myHosts = new String[] {
			"http://host1.example/",
			"http://host2.example/",
			"http://host3.example/"};
	private static final String myName = "WappenLite";

	/**
	 * Check if the URI {@code uri} is trustworthy. To determine whether it is
	 * or not, {@code requestURI} is passed in.
	 * 
	 * @param uri
	 *            The URI to determine if it is trustworthy
	 * @param requestURI
	 *            An instance of {@link javax.servlet.http.HttpServletRequest}'s
	 *            request URI at the beginning of the servlet or {@code null}.
	 * @return The code true if {@code uri} is trustworthy.
	 */
	public static final boolean checkURI(URI uri, URI requestURI) {
		if (requestURI != null
				&& uri.getScheme().equals(requestURI.getScheme())
				&& uri.getHost().equals(requestURI.getHost())
				&& uri.getPort() == requestURI.getPort()
				&& uri.getPath().contains(myName))
			return true;
		String uriStr = uri.toString();
		for (String u : myHosts)
			if (uriStr.startsWith(u) && uri.getPath().contains(myName))
				return true;
		System.err
				.printf("checkURI failed for %s. Please read the WappenLite document and see check/CheckURI.java.%n",
						uriStr);
		return false;
	}
}
