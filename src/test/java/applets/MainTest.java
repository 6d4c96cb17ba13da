/*
 * Starts the server through Main.main on a free port and checks it over HTTP: a folder, a war
 * built on the fly and a missing directory, a JSON config whose class Recording captures the env
 * and account that AuthFilter passes, and contexts that cannot be created. The helpers find a free
 * port, fetch a page's text or its status code, and check that a port refuses connections.
 */
package applets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import stubs.ExampleContext;

public class MainTest {
	static final String page = "The example web application is served.";

	/** The example context, recording what AuthFilter gives it. */
	public static class Recording extends ExampleContext {
		/**
		 * These fields are static because the filter creates the context from its class name, so
		 * the test cannot reach the instance; each call overwrites them, and they persist across
		 * tests.
		 */
		static HashMap<String, String> env;
		static String account;

		@Override
		public void configure(HashMap<String, String> env) {
			super.configure(env);
			Recording.env = env;
		}

		@Override
		public boolean start(String account, String password) {
			Recording.account = account;
			return super.start(account, password);
		}
	}

	static int freePort() throws IOException {
		// Binding port 0 lets the system pick an unused port, which is released on return so that
		// the server can take it.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	static int serve(String dir, String config) throws IOException {
		int port = freePort();
		// "-" stands in the config position when no config is used.
		Main.main(new String[] { dir, config, "-", "" + port, "-", "127.0.0.1" });
		return port;
	}

	/** The page's content, or the status code when it is not 200. */
	static String get(int port, String path) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:"
				+ port + "/WappenLite/" + path).openConnection();
		if (c.getResponseCode() != 200)
			return "" + c.getResponseCode();
		try (Scanner s = new Scanner(c.getInputStream(), "UTF-8")) {
			// The delimiter \A matches only at the start of input, so next() returns the whole
			// body as one token.
			return s.useDelimiter("\\A").next();
		}
	}

	static void assertRefused(int port) throws IOException {
		try {
			// Only ConnectException counts as refused; any other IOException propagates and fails
			// the test.
			new Socket("127.0.0.1", port).close();
			fail("port " + port + " accepts connections");
		} catch (ConnectException e) {
		}
	}

	@Test
	public void servesFolderAndWarButNothingMissing() throws Exception {
		assertTrue(get(serve("stubs/webapp", "-"), "index.html").contains(page));

		File war = File.createTempFile("app", ".war");
		war.deleteOnExit();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(war))) {
			for (String name : new String[] { "index.html", "WEB-INF/web.xml" }) {
				zip.putNextEntry(new ZipEntry(name));
				// The war holds only the two files copied from stubs/webapp.
				Files.copy(Paths.get("stubs/webapp", name), zip);
			}
		}
		assertTrue(get(serve(war.toURI().toString(), "-"), "index.html").contains(page));

		// A missing directory must leave the port with no listener.
		assertRefused(serve("stubs/no-such-webapp", "-"));
	}

	@Test
	public void filterBuildsEnvAndStartsContextFromCommandLineConfig() throws Exception {
		File config = File.createTempFile("config", ".json");
		config.deleteOnExit();
		Files.write(config.toPath(), ("{\"class\": \"applets.MainTest$Recording\","
				+ " \"x\": \"config\", \"y\": \"config\", \"baseURL\": \"base/\"}").getBytes("UTF-8"));
		int port = serve("stubs/webapp", config.toURI().toString());

		// Both the config.x and the wappen.y request parameters override the config's values, so
		// env x and y become "request".
		assertTrue(get(port, "index.html?config.x=request&wappen.y=request").contains(page));
		assertEquals("anonymous", Recording.account);
		assertEquals("request", Recording.env.get("x"));
		assertEquals("request", Recording.env.get("y"));
		// baseURL is resolved against the config file's URL: for file:/tmp/config123.json, "base/"
		// becomes file:/tmp/base/.
		assertEquals(new URL(config.toURI().toURL(), "base/").toString(), Recording.env.get("baseURL"));
		assertEquals("/WappenLite/index.html", Recording.env.get("requestURI"));

		// With config.authentication=true, ExampleContext requires authentication, and a request
		// without credentials gets 401.
		assertEquals("401", get(port, "index.html?config.authentication=true"));

		// wappen.config on the request's own host replaces the command line's
		Recording.env = null;
		assertTrue(get(port, "index.html?wappen.config=config.json").contains(page));
		// env staying null shows that Recording was not configured for this request.
		assertNull(Recording.env);
		// and on another host is ignored
		assertTrue(get(port, "index.html?wappen.config="
				+ URLEncoder.encode("http://other.example/WappenLite/config.json", "UTF-8")).contains(page));
		// x being "config" again shows that the command line's config was used.
		assertEquals("config", Recording.env.get("x"));
	}

	@Test
	public void contextThatCannotBeCreatedFailsTheRequest() throws Exception {
		// Both an unloadable class and a missing config file must give status 500.
		assertEquals("500", get(serve("stubs/webapp", "-"), "index.html?wappen.json="
				+ URLEncoder.encode("{\"class\": \"no.such.Context\"}", "UTF-8")));
		assertEquals("500", get(serve("stubs/webapp",
				new File("stubs/no-such-config.json").toURI().toString()), "index.html"));
	}
}
