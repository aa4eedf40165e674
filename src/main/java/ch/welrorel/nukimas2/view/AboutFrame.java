/*
 * Shows an about window that displays the README.txt resource found next to the Nukimas class as
 * read-only monospaced text. The single window is built when the class is initialized, and
 * showAndToFront reuses it by making it visible, restoring it if minimized and raising it. A
 * one-shot window listener scrolls the text back to the top the first time the window is
 * activated.
 */
package ch.welrorel.nukimas2.view;

import ch.welrorel.nukimas2.Nukimas;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class AboutFrame extends JFrame {

	private static final long serialVersionUID = -6360010739376748159L;

	private static final Logger _logger = Logger.getLogger(AboutFrame.class.getName());
	/**
	 * Created during class initialization, so every showAndToFront call shows this same window
	 * with the text read once.
	 */
	private static final AboutFrame _instance = new AboutFrame();

	public static void showAndToFront() {
		_instance.setVisible(true);
		// Clears only the ICONIFIED bit, so a minimized window is restored while other state bits
		// such as maximized are kept.
		_instance.setExtendedState(_instance.getExtendedState() & ~JFrame.ICONIFIED);
		_instance.toFront();
	}

	private AboutFrame() {
		super("nukIM@S-2 について");
		StringBuilder sb = new StringBuilder();
		InputStream input = Nukimas.class.getResourceAsStream("README.txt");
		// getResourceAsStream returns null when the resource is absent, which leaves the text area
		// empty instead of failing.
		if (input != null) {
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
				String line;
				while ((line = reader.readLine()) != null) {
					// readLine strips line terminators, so each line gets a newline appended to
					// keep the file's line breaks.
					sb.append(line).append("\n");
				}
			} catch (IOException e) {
				_logger.log(Level.WARNING, "failed to read README.txt", e);
			} finally {
				try {
					input.close();
				} catch (IOException e) {
				}
			}
		}
		JTextArea textArea = new JTextArea();
		textArea.setEditable(false);
		textArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
		textArea.append(sb.toString());
		final JScrollPane scrollPane = new JScrollPane(textArea, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		if (Nukimas.MACOSX) {
			scrollPane.setBorder(BorderFactory.createEmptyBorder());
		}
		add(scrollPane, BorderLayout.CENTER);
		setPreferredSize(new Dimension(500, 300));
		pack();

		/* 開いたときに一番上からスクロールするようにする */
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowActivated(WindowEvent e) {
				scrollPane.getVerticalScrollBar().setValue(0);
				// Removed after the first activation, so later activations keep whatever scroll
				// position the user left.
				removeWindowListener(this);
			}
		});
	}
}
