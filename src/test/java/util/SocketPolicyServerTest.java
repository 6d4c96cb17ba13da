/*
 * Starts the policy server for port 4321, connects to port 843, sends the policy request with its
 * zero terminator, and checks both the reply text and that the reply ends with a zero byte.
 */
package util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Socket;

import org.junit.Test;

public class SocketPolicyServerTest {
	@Test
	public void answersPolicyRequestWithGivenPort() throws Exception {
		new SocketPolicyServer(4321).start();
		Socket socket = null;
		// Retries every 100 ms because the thread may not have bound yet; the 52nd failure, at i =
		// 51, rethrows after about five seconds.
		for (int i = 0; socket == null; i++) {
			try {
				socket = new Socket("127.0.0.1", 843);
			} catch (java.net.ConnectException e) {
				if (i > 50)
					throw e;
				Thread.sleep(100);
			}
		}
		socket.getOutputStream().write("<policy-file-request/>\0".getBytes("UTF-8"));
		InputStream in = socket.getInputStream();
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) > 0)
			answer.write(c);
		// A final read of 0 rather than -1 shows that the reply ended with the terminator and not
		// at end of stream.
		assertEquals(0, c);
		assertEquals("<?xml version=\"1.0\"?><cross-domain-policy>"
				+ "<allow-access-from domain=\"*\" to-ports=\"4321\"/>"
				+ "</cross-domain-policy>", answer.toString("UTF-8"));
		socket.close();
	}
}
