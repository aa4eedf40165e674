/*
 * Holds a single log window, built when the class is first initialized, that shows a JLogArea in a
 * scroll pane and keeps the view at the newest output. Callers use only the static methods.
 * Building the window also redirects System.out and System.err through the log area.
 */
package ch.welrorel.nukimas2.view;

import ch.welrorel.nukimas2.Nukimas;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class LogFrame extends JFrame {
	
	private static final long serialVersionUID = 4252651512964131932L;
	
	private static final LogFrame _instance = new LogFrame();
	
	/**
	 * Has no body; calling it forces class initialization, which builds the window and so starts
	 * capturing console output.
	 */
	public static void init() {
	}
	
	public static void exitOnClose() {
		_instance.setDefaultCloseOperation(EXIT_ON_CLOSE);
	}
	
	public static void showAndToFront() {
		_instance.setVisible(true);
		// Clears the iconified bit so a minimized window is restored before it is brought to the
		// front.
		_instance.setExtendedState(_instance.getExtendedState() & ~JFrame.ICONIFIED);
		_instance.toFront();
	}
	
	private LogFrame() {
		super("ログ");
		
		JLogArea logArea = new JLogArea();
		JScrollPane scrollPane = new JScrollPane(
				logArea,
				JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		if (Nukimas.MACOSX) {
			scrollPane.setBorder(BorderFactory.createEmptyBorder());
		}
		final JScrollBar vsb = scrollPane.getVerticalScrollBar();
		logArea.getDocument().addDocumentListener(new DocumentListener() {
			public void changedUpdate(DocumentEvent e) {
			}
			public void insertUpdate(DocumentEvent e) {
				// Posts the scroll to run later instead of inside the document notification, then
				// moves the vertical bar to its maximum so the newest line is shown.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						vsb.setValue(vsb.getMaximum());
					}
				});
			}
			public void removeUpdate(DocumentEvent e) {
			}
		});
		
		add(scrollPane, BorderLayout.CENTER);
		
		setPreferredSize(new Dimension(500, 300));
		pack();
	}
}
