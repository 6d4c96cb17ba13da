/*
 * Runs a daemon thread that listens on a fixed port, reads each connection's request up to its
 * first zero byte, and answers a trimmed request equal to the policy-file request with a
 * cross-domain policy naming the port given to the constructor. Connections are handled one at a
 * time and closed after each.
 */
package util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Serves the Flash socket policy at TCP port 843, allowing access from any
 * domain to the given port.
 */
public class SocketPolicyServer extends Thread {
	private static final int policyPort = 843;

	private final int port;

	public SocketPolicyServer(int port) {
		this.port = port;
		// As a daemon thread, the endless listener does not keep the JVM running.
		setDaemon(true);
	}

	@Override
	public void run() {
		ServerSocket server;
		try {
			server = new ServerSocket(policyPort);
		} catch (IOException e) {
			System.err.printf("policy server cannot listen at %d: %s%n",
					policyPort, e);
			// When the port cannot be bound, the thread just ends after reporting it.
			return;
		}
		// The reply ends with a zero byte, the same terminator that ends the request.
		String policy = String.format("<?xml version=\"1.0\"?>"
				+ "<cross-domain-policy>"
				+ "<allow-access-from domain=\"*\" to-ports=\"%d\"/>"
				+ "</cross-domain-policy>\0", port);
		while (true) {
			try (Socket socket = server.accept()) {
				InputStream in = socket.getInputStream();
				ByteArrayOutputStream request = new ByteArrayOutputStream();
				int c;
				// The loop ends on the zero terminator (read returns 0) or at end of stream (-1),
				// and the terminator itself is not stored.
				while ((c = in.read()) > 0)
					request.write(c);
				if (request.toString("UTF-8").trim()
						.equals("<policy-file-request/>")) {
					OutputStream out = socket.getOutputStream();
					out.write(policy.getBytes("UTF-8"));
					out.flush();
				}
			} catch (IOException e) {
				// A failed connection is only printed, and the loop goes on to accept the next.
				e.printStackTrace();
			}
		}
	}
}
