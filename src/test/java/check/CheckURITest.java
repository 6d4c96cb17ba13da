/*
 * Checks CheckURI.checkURI on a URI and an optional request URI: with no request, host2.example is
 * accepted but host1.example outside /WappenLite/ is refused; with a request, the same host and
 * port is accepted, and another host or port is refused.
 */
package check;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URI;

import org.junit.Test;

public class CheckURITest {
	private static final URI request = URI
			.create("http://127.0.0.1:8080/WappenLite/index.html");

	@Test
	public void acceptsContextOnKnownHostOrOnRequestOrigin() {
		assertTrue(CheckURI.checkURI(
				URI.create("http://host2.example/WappenLite/page.html"), null));
		assertTrue(CheckURI.checkURI(
				URI.create("http://127.0.0.1:8080/WappenLite/config.json"), request));
	}

	@Test
	public void refusesOtherHostOtherPortOrOutsideContext() {
		assertFalse(CheckURI.checkURI(
				URI.create("http://other.example/WappenLite/config.json"), request));
		assertFalse(CheckURI.checkURI(
				URI.create("http://127.0.0.1:8081/WappenLite/config.json"), request));
		assertFalse(CheckURI.checkURI(
				URI.create("http://host1.example/other/page.html"), null));
	}
}
