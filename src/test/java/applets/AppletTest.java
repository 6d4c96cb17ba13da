/*
 * Drives the applet's init and destroy through an AppletHost built from a document base and wappen
 * parameters, recording showDocument calls instead of opening them, and returns the log text from
 * the applet's text area. One test checks that a page on host1.example is served, logged and
 * opened, and that destroy frees the port; the other checks that a page on another host starts
 * nothing.
 */
package applets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.util.HashMap;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.junit.After;
import org.junit.Test;

import stubs.AppletHost;

public class AppletTest {
	/**
	 * The original streams are kept so that they can be restored after each test in case the
	 * applet replaced them.
	 */
	private final PrintStream out = System.out, err = System.err;
	private String shown;

	@After
	public void restoreStreams() {
		System.setOut(out);
		System.setErr(err);
	}

	private String init(Main applet, String documentBase, int port) throws Exception {
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("wappen.dir", new File("stubs/webapp").toURI().toString());
		parameters.put("wappen.port", "" + port);
		parameters.put("wappen.start", "%sindex.html");
		parameters.put("wappen.target", "_top");
		applet.setStub(new AppletHost(new URL(documentBase), parameters) {
			@Override
			public void showDocument(URL url, String target) {
				shown = url + " " + target;
			}
		});
		applet.init();
		// The log is read from the text area inside the scroll pane that is the content pane's
		// second component.
		JScrollPane scroll = (JScrollPane) applet.getContentPane().getComponent(1);
		return ((JTextArea) scroll.getViewport().getView()).getText();
	}

	@Test
	public void trustedPageServesLogsOpensStartAndDestroyStops() throws Exception {
		int port = MainTest.freePort();
		Main applet = new Main();
		String log = init(applet, "http://host1.example/WappenLite/index.html", port);
		String url = "http://127.0.0.1:" + port + "/WappenLite/";
		assertTrue(MainTest.get(port, "index.html").contains(MainTest.page));
		assertTrue(log, log.contains("url = " + url));
		assertEquals(url + "index.html _top", shown);
		applet.destroy();
		// After destroy, the port must refuse connections.
		MainTest.assertRefused(port);
	}

	@Test
	public void untrustedPageStartsNothing() throws Exception {
		int port = MainTest.freePort();
		String log = init(new Main(), "http://other.example/WappenLite/index.html", port);
		assertTrue(log, log.contains("invalid document base URL"));
		MainTest.assertRefused(port);
	}
}
