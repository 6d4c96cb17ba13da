/*
 * Starts an embedded Jetty server that serves a web application from a WAR archive or a directory
 * under the context path /WappenLite, then points the browser at it. It can run as an applet or
 * from the command line. As an applet, init sends console output to a text area, checks the page
 * URL with CheckURI, reads the wappen.* parameters and resolves them against the page URL, then
 * calls startServer. main takes the same inputs from positional arguments instead. startServer
 * assigns the server field, and both the stop button and destroy stop that same server.
 */
package applets;

import check.CheckURI;

import java.applet.AppletContext;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import netscape.javascript.JSObject;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.util.TypeUtil;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.webapp.WebAppContext;

import util.SocketPolicyServer;

public class Main extends JApplet {
	private static final long serialVersionUID = 1L;

	/**
	 * Used both as the Jetty context path "/WappenLite" and as the path segment of the URL that is
	 * printed and opened.
	 */
	private static final String contextName = "WappenLite";

	// Web application
	private Server server;

	@Override
	public void init() {
		TypeUtil.convertHexDigit((byte) '0');

		setLayout(new FlowLayout());
		JButton stop = new JButton("stop");
		JTextArea error = new JTextArea(20, 80);
		JScrollPane scroll = new JScrollPane(error);
		add(stop);
		add(scroll);
		// From here on, all output goes to the text area, including startServer's diagnostics and
		// stack traces; the previous stream is also handed to JTextAreaStream.
		System.setOut(new JTextAreaStream(error, System.out));
		System.setErr(new JTextAreaStream(error, System.err));

		URL baseURL = getDocumentBase();
		try {
			// A null request URI means only CheckURI's fixed host list can accept the page. If the
			// page is rejected, init returns before any server starts and before the stop button
			// gets a listener.
			if (!CheckURI.checkURI(baseURL.toURI(), null)) {
				System.err
						.printf("invalid document base URL %s. Please read the WappenLite document and see check/CheckURI.java.%n",
								baseURL);
				System.err.printf("applets.Main#init failure.%n");
				return;
			}
		} catch (URISyntaxException e2) {
			e2.printStackTrace(System.err);
			System.err.printf("applets.Main#init failure.%n");
			return;
		}

		try {
			String config = getParameter("wappen.config");
			if (config != null)
				config = new URL(baseURL, config).toExternalForm();
			String json = getParameter("wappen.json");
			String war = getParameter("wappen.war");
			String start = getParameter("wappen.start");
			String target = getParameter("wappen.target");
			String eval = getParameter("wappen.eval");
			String port = getParameter("wappen.port");
			// Port 0 lets the connector take any free port. An unparsable wappen.port is logged
			// and also falls back to 0.
			int portN = 0;
			if (port != null) {
				try {
					portN = Integer.parseInt(port);
				} catch (NumberFormatException e) {
					System.err
							.printf("wappen.port is specified but cannot be parsed (ignored): %s%n",
									port);
				}
			}
			if (war != null) {
				war = new URL(baseURL, war).toExternalForm();
				if (war.endsWith(".war"))
					war = "jar:" + war + "!/";
				// The advertised host is loopback, and the policy server is allowed whenever the
				// port is chosen automatically.
				startServer(war, config, json, start, target, eval, "127.0.0.1",
						portN, true);
			} else {
				String dir = getParameter("wappen.dir");
				if (dir == null) {
					System.err
							.println("Either wappen.dir or wappen.war must be specified.");
					return;
				}
				dir = new URL(baseURL, dir).toExternalForm();
				startServer(dir, config, json, start, target, eval, "127.0.0.1",
						portN, true);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		// Registered only after startServer returns without an IOException.
		stop.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					server.stop();
				} catch (Exception e1) {
					e1.printStackTrace();
					System.err
							.printf("could not stop server for some reason!%n");
				}
			}
		});
	}

	@Override
	public void destroy() {
		System.out.println("destroy");
		try {
			server.stop();
		} catch (Exception e) {
			e.printStackTrace();
			System.err.printf("could not stop server for some reason!%n");
		}
	}

	/**
	 * Arguments are positional, and "-" means omitted for the config and start URL arguments.
	 */
	public static void main(String[] args) throws IOException {
		TypeUtil.convertHexDigit((byte) '0');

		int argslen = args.length;
		if (argslen <= 0) {
			System.err
					.printf("usage: java applets.Main warfile_or_web_application_root_dir config_file startURL my_port should_start_policy_server_at_843_for_flash_player my_hostname%n");
			System.err
					.printf("The first argument (warfile_or_web_application_root_dir) MUST BE specified.  The others are optional (can be omitted as \"-\").%n");
			System.exit(1);
		}
		String dir = args[0];
		if (dir.endsWith(".war"))
			dir = "jar:" + dir + "!/";
		String config = (argslen > 1) ? args[1] : null;
		if ((config != null) && config.equals("-"))
			config = null;
		String start = (argslen > 2) ? args[2] : null;
		if ((start != null) && start.equals("-"))
			start = null;
		int port = 0;
		try {
			// Catching Exception covers both a missing fourth argument and a bad number, so port
			// stays 0 in either case.
			port = Integer.parseInt(args[3]);
		} catch (Exception e) {
		}
		boolean forcePolicy = (argslen > 4)
				&& (args[4].equalsIgnoreCase("true") || args[4]
						.equalsIgnoreCase("yes"));
		// The host only shapes the printed and opened URL; the connector is given a port but no
		// host.
		String host = (argslen > 5) ? args[5] : InetAddress.getLocalHost()
				.getHostAddress();

		new Main()
				.startServer(dir, config, null, start, null, null, host, port,
						forcePolicy);
	}

	/**
	 * Serves url at /WappenLite and then announces the resulting address. The three options are
	 * tried in order: JavaScript eval, a page opened from the start template, or nothing beyond
	 * logging.
	 */
	private void startServer(String url, String config, String json,
			String start, String target, String eval, String host, int port,
			boolean forcePolicy) throws IOException {
		System.err.printf("startServer: url = %s, port = %d.%n", url, port);
		Resource resource;
		try {
			resource = Resource.newResource(url);
		} catch (Exception e1) {
			e1.printStackTrace();
			return;
		}

		// A missing resource returns before server is assigned.
		if (!resource.exists()) {
			System.err.printf("resource (%s) does not exist, exitting ...%n",
					url);
			return;
		}

		SelectChannelConnector connector = new SelectChannelConnector();
		connector.setPort(port);
		server = new Server();
		server.setConnectors(new Connector[] { connector });

		WebAppContext web = new WebAppContext();

		web.setBaseResource(resource);
		web.setContextPath(String.format("/%s", contextName));

		try {
			// config takes precedence over json. documentBase is passed only alongside json, so
			// that AuthFilter.initEnv can resolve a relative baseURL when there is no config file.
			if (config != null)
				web.getServletContext().setInitParameter("config", config);
			else if (json != null) {
				web.getServletContext().setInitParameter("json", json);
				URL documentBase = getDocumentBase();
				if (documentBase != null)
					web.getServletContext().setInitParameter("documentBase",
							documentBase.toExternalForm());
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
			System.err.println(web.getServletContext().toString());
			System.exit(1);
		}

		web.setConfigurationClasses(new String[] { "org.eclipse.jetty.webapp.WebXmlConfiguration" });
		server.setHandler(web);

		try {
			server.start();
			Connector currentConnector = server.getConnectors()[0];
			// Read after start because a requested port of 0 becomes a real port only once the
			// connector is bound.
			int realPort = currentConnector.getLocalPort();
			if ((port == 0) && forcePolicy) {
				SocketPolicyServer policyServer = new SocketPolicyServer(
						realPort);
				policyServer.start();
			}

			String urlStr = String.format("http://%s:%d/%s/", host, realPort,
					contextName);
			System.err.printf("url = %s%n", urlStr);
			if (eval != null) {
				JSObject window = JSObject.getWindow(this);
				// eval is a format string whose %s receives the server URL, for example
				// "open('%s')".
				window.eval(String.format(eval, urlStr));
			} else if (start != null) {
				String callStr = String.format(start, urlStr);
				System.err.println(callStr);
				// When getAppletContext throws a NullPointerException, the same URL is opened with
				// the desktop browser instead. Without a target, the page opens in "_blank".
				try {
					AppletContext appContext = getAppletContext();
					System.err.printf("myURL = %s%n", urlStr);
					if (target != null)
						appContext.showDocument(
								new URL(getDocumentBase(), callStr), target);
					else
						appContext.showDocument(
								new URL(getDocumentBase(), callStr), "_blank");
				} catch (NullPointerException e) {
					Desktop.getDesktop().browse(new URI(callStr));
				}
			}
		} catch (Exception e) {
			System.err.println("server failed to start:");
			e.printStackTrace(System.err);
		}
	}
}
