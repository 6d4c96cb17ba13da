package applets;

import java.io.OutputStream;
import java.io.PrintStream;

import javax.swing.JTextArea;

/**
 * A print stream that writes to the original stream and also appends what is
 * printed to a text area.
 */
public class JTextAreaStream extends PrintStream {
	public JTextAreaStream(final JTextArea textArea, final PrintStream original) {
		super(new OutputStream() {
			@Override
			public void write(int b) {
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) {
				original.write(b, off, len);
				textArea.append(new String(b, off, len));
			}

			@Override
			public void flush() {
				original.flush();
			}
		}, true);
	}
}
