/*
 * Stand-in for a browser's applet host, which no JVM here has:
 *   java --limit-modules java.se -cp target/program.jar stubs.AppletHost PAGE_URL name=value...
 * PAGE_URL is the applet's document base and code base; each name=value is one
 * <param>. It shows applets.Main in a window and calls init() and start();
 * closing the window calls stop() and destroy() and exits. showDocument
 * prints the URL and target that the page would open.
 */
package stubs;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JFrame;

import applets.Main;

public class AppletHost implements AppletStub, AppletContext {
	private final URL documentBase;
	private final Map<String, String> parameters;

	public AppletHost(URL documentBase, Map<String, String> parameters) {
		this.documentBase = documentBase;
		this.parameters = parameters;
	}

	public static void main(String[] args) throws Exception {
		Map<String, String> parameters = new HashMap<String, String>();
		for (int i = 1; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			parameters.put(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		final Main applet = new Main();
		applet.setStub(new AppletHost(new URL(args[0]), parameters));
		JFrame frame = new JFrame("applets.Main");
		frame.add(applet);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				applet.stop();
				applet.destroy();
				System.exit(0);
			}
		});
		applet.init();
		applet.start();
		frame.pack();
		frame.setVisible(true);
	}

	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public URL getDocumentBase() {
		return documentBase;
	}

	@Override
	public URL getCodeBase() {
		return documentBase;
	}

	@Override
	public String getParameter(String name) {
		return parameters.get(name);
	}

	@Override
	public AppletContext getAppletContext() {
		return this;
	}

	@Override
	public void appletResize(int width, int height) {
	}

	@Override
	public void showDocument(URL url) {
		showDocument(url, "_self");
	}

	@Override
	public void showDocument(URL url, String target) {
		System.err.printf("showDocument: %s in %s%n", url, target);
	}

	@Override
	public void showStatus(String status) {
		System.err.println(status);
	}

	@Override
	public AudioClip getAudioClip(URL url) {
		return null;
	}

	@Override
	public Image getImage(URL url) {
		return null;
	}

	@Override
	public Applet getApplet(String name) {
		return null;
	}

	@Override
	public Enumeration<Applet> getApplets() {
		return Collections.<Applet> emptyEnumeration();
	}

	@Override
	public void setStream(String key, InputStream stream) {
	}

	@Override
	public InputStream getStream(String key) {
		return null;
	}

	@Override
	public Iterator<String> getStreamKeys() {
		return null;
	}
}
