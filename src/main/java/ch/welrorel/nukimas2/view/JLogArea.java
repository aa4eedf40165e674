/*
 * A read-only monospaced text area that echoes everything written to System.out and System.err.
 * The constructor replaces both streams with wrappers that still pass each byte to the previous
 * stream. Each wrapper buffers bytes until a line break, then appends the line on the Swing event
 * thread.
 */
package ch.welrorel.nukimas2.view;

import java.awt.Font;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

public class JLogArea extends JTextArea {

	private final int _maxLines;

	public JLogArea() {
		this(1000);
	}

	public JLogArea(int maxLines) {
		_maxLines = maxLines;
		setEditable(false);

		setFont(new Font("Monospaced", Font.PLAIN, 12));

		// These are process-wide streams, so each JLogArea built wraps whatever streams were
		// current, including those set by an earlier one.
		System.setOut(new PrintStream(new LogStream(System.out), false));
		System.setErr(new PrintStream(new LogStream(System.err), false));
	}

	private class LogStream extends OutputStream {

		private final PrintStream _origStream;

		private final ByteArrayOutputStream _buffer = new ByteArrayOutputStream();

		private LogStream(PrintStream origStream) {
			_origStream = origStream;
		}

		public synchronized void write(int b) throws IOException {
			_origStream.write(b);
			_buffer.write(b);

			if (b == '\n' || b == '\r') {
				// The buffer is decoded with the platform default charset, and a \r\n pair
				// produces two separate appends.
				final String str = _buffer.toString();
				_buffer.reset();
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						JLogArea logArea = JLogArea.this;
						try {
							logArea.append(str);
							while (logArea.getLineCount() > _maxLines) {
								// Deletes the first line repeatedly until the line count is no
								// more than _maxLines, so the oldest output is dropped first.
								logArea.replaceRange(null, 0, logArea.getLineStartOffset(1));
							}
						}
						catch (BadLocationException ignore) {
						}
					}
				});
			}
		}

	}

}
