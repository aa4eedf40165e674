/*
 * Modal message, confirmation and save-prompt dialogs owned by a Frame or a Dialog, with static
 * helpers that build one, show it and read back the choice. Each helper goes through
 * invokeAndWait, so the dialog runs on the event dispatch thread and the caller blocks until it
 * closes. The OK button stores its action command "OK" in a ResultHolder, and askSave's extra
 * button stores "dontSave". Cancel, Escape or the window's close button store nothing, so the
 * holder keeps the null set by doModal. The helpers then map that string to a boolean or an
 * AskSaveResult.
 */
package ch.welrorel.nukimas2.view;

import ch.welrorel.nukimas2.Nukimas;
import ch.welrorel.nukimas2.UnhandledException;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.lang.reflect.InvocationTargetException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class Alert extends JDialog {

	private static final long serialVersionUID = -7555245502104393345L;

	private JTextArea _messageArea;
	private Box _buttonBox;
	/**
	 * Null for plain messages, in which case pressing OK records nothing.
	 */
	private ResultHolder _resultHolder;

	/**
	 * Mutable box the dialog writes into, so a static helper can read the choice after the dialog
	 * is disposed and invokeAndWait returns.
	 */
	private static class ResultHolder {
		String result;
	}

	public Alert(Frame owner, String title, String message, ResultHolder resultHolder) throws HeadlessException {
		this(owner, title, message, null, null, resultHolder);
	}

	public Alert(Frame owner, String title, String message, String okButtonText, String cancelButtonText, ResultHolder resultHolder)
			throws HeadlessException {
		super(owner, title, true);
		init(message, okButtonText, cancelButtonText, resultHolder);
	}

	public Alert(Dialog owner, String title, String message, ResultHolder resultHolder) throws HeadlessException {
		this(owner, title, message, null, null, resultHolder);
	}

	public Alert(Dialog owner, String title, String message, String okButtonText, String cancelButtonText, ResultHolder resultHolder)
			throws HeadlessException {
		super(owner, title, true);
		init(message, okButtonText, cancelButtonText, resultHolder);
	}

	private void init(String message, String okButtonText, String cancelButtonText, ResultHolder resultHolder) {
		_resultHolder = resultHolder;

		setLayout(new BorderLayout());
		JPanel mainPanel = new JPanel();
		_buttonBox = Box.createHorizontalBox();
		// A null label falls back to "OK"; the action command is set to "OK" separately, so
		// results compare equal whatever the label says.
		JButton okButton = new JButton(okButtonText != null ? okButtonText : "OK");
		// Zero rows lets the wrapped text decide the height, and the column count is narrower on
		// Mac OS X.
		_messageArea = new JTextArea(message, 0, Nukimas.MACOSX ? 35 : 50);
		_messageArea.setOpaque(false);
		_messageArea.setEditable(false);
		_messageArea.setLineWrap(true);
		_messageArea.setFocusable(false);

		add(mainPanel, BorderLayout.CENTER);
		add(_buttonBox, BorderLayout.SOUTH);

		mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		mainPanel.add(_messageArea);

		_buttonBox.setBorder(BorderFactory.createEmptyBorder(15, 10, 10, 10));
		// Child order matters to askSave. Without Cancel the order is glue, OK, glue. With Cancel
		// on Mac it is glue, Cancel, gap, OK; elsewhere it is glue, OK, gap, Cancel.
		if (cancelButtonText == null) {
			_buttonBox.add(Box.createHorizontalGlue());
			_buttonBox.add(okButton);
			_buttonBox.add(Box.createHorizontalGlue());
		} else {
			JButton cancelButton = new JButton(cancelButtonText);
			_buttonBox.add(Box.createHorizontalGlue());
			if (Nukimas.MACOSX) {
				_buttonBox.add(cancelButton);
				_buttonBox.add(Box.createRigidArea(new Dimension(5, 0)));
				_buttonBox.add(okButton);
			} else {
				_buttonBox.add(okButton);
				_buttonBox.add(Box.createRigidArea(new Dimension(5, 0)));
				_buttonBox.add(cancelButton);
			}
			// Cancel only disposes, leaving the result null, so confirm returns false and askSave
			// returns CANCEL.
			cancelButton.setActionCommand("cancel");
			cancelButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					dispose();
				}
			});
		}

		// Makes Enter activate OK.
		getRootPane().setDefaultButton(okButton);

		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		okButton.setActionCommand("OK");
		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (_resultHolder != null) {
					// Records the action command rather than the label, so the stored value is
					// "OK" even for buttons labelled otherwise.
					_resultHolder.result = e.getActionCommand();
				}
				dispose();
			}
		});

		// Escape disposes without recording a result, which reads as cancel; it is attached only
		// to the message area and the OK button.
		KeyListener escapeListener = new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
					dispose();
				}
			}
		};

		_messageArea.addKeyListener(escapeListener);
		okButton.addKeyListener(escapeListener);

		setResizable(false);
	}

	public void doModal() {
		pack();
		// The second pack lets the line-wrapped text area report a height based on the width fixed
		// by the first pass.
		pack();
		Dimension mySize = getSize();

		Dimension ownerSize = getOwner().getSize();
		Point ownerLocation = getOwner().getLocation();
		// Centers horizontally and puts the top at 2/5 of the spare height, e.g. owner 800x600 at
		// (0,0) with a 400x200 dialog gives (200,160). A negative coordinate, e.g. a dialog larger
		// than its owner at the screen edge, falls back to (100,100).
		int x = ownerLocation.x + (ownerSize.width - mySize.width) / 2;
		int y = ownerLocation.y + (ownerSize.height - mySize.height) * 2 / 5;
		if (x < 0 || y < 0) {
			x = 100;
			y = 100;
		}
		setLocation(x, y);

		if (_resultHolder != null) {
			// Reset before showing so that any close other than a button that records a result
			// reads as null.
			_resultHolder.result = null;
		}
		setModal(true);
		// On a modal dialog this call blocks until dispose, so the result is complete when doModal
		// returns.
		setVisible(true);
	}

	public static void show(final Frame owner, final String title, final String message) {
		invokeAndWait(new Runnable() {
			@Override
			public void run() {
				new Alert(owner, title, message, null).doModal();
			}
		});
	}

	public static void show(final Dialog owner, final String title, final String message) {
		invokeAndWait(new Runnable() {
			@Override
			public void run() {
				new Alert(owner, title, message, null).doModal();
			}
		});
	}

	public static boolean confirm(Frame owner, String title, String message) {
		return confirm(owner, title, message, "OK", "Cancel");
	}

	public static boolean confirm(Dialog owner, String title, String message) {
		return confirm(owner, title, message, "OK", "Cancel");
	}

	public static boolean confirm(final Frame owner, final String title, final String message, final String okButtonText,
			final String cancelButtonText) {
		final ResultHolder resultHolder = new ResultHolder();
		invokeAndWait(new Runnable() {
			@Override
			public void run() {
				new Alert(owner, title, message, okButtonText, cancelButtonText, resultHolder).doModal();
			}
		});
		// True only when OK was pressed; Cancel, Escape and the close button all give false.
		return "OK".equals(resultHolder.result);
	}

	public static boolean confirm(final Dialog owner, final String title, final String message, final String okButtonText,
			final String cancelButtonText) {
		final ResultHolder resultHolder = new ResultHolder();
		invokeAndWait(new Runnable() {
			@Override
			public void run() {
				new Alert(owner, title, message, okButtonText, cancelButtonText, resultHolder).doModal();
			}
		});
		return "OK".equals(resultHolder.result);
	}

	public static enum AskSaveResult {
		SAVE, CANCEL, DONT_SAVE;
	}

	public static AskSaveResult askSave(Frame owner, String title, String message) {
		return askSave((Object) owner, title, message);
	}

	public static AskSaveResult askSave(Dialog owner, String title, String message) {
		return askSave((Object) owner, title, message);
	}

	/**
	 * The owner is typed as Object to share one body for both overloads; anything that is not a
	 * Frame is cast to Dialog.
	 */
	private static AskSaveResult askSave(final Object owner, final String title, final String message) {
		final ResultHolder resultHolder = new ResultHolder();

		invokeAndWait(new Runnable() {
			@Override
			public void run() {
				String okText;
				String dontSaveText;
				if (Nukimas.MACOSX) {
					okText = "　 保存 　";
					dontSaveText = "保存しない";
				} else {
					okText = " はい ";
					dontSaveText = "いいえ";
				}
				final Alert alert;
				if (owner instanceof Frame) {
					alert = new Alert((Frame) owner, title, message, okText, "キャンセル", resultHolder);
				} else {
					alert = new Alert((Dialog) owner, title, message, okText, "キャンセル", resultHolder);
				}
				JButton dontSaveButton = new JButton(dontSaveText);
				dontSaveButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						resultHolder.result = "dontSave";
						alert.dispose();
					}
				});
				// On Mac inserting at index 0 gives dontSave, glue, Cancel, gap, OK. Elsewhere
				// inserting at 2 and 3 gives glue, OK, gap, dontSave, gap, Cancel.
				if (Nukimas.MACOSX) {
					alert._buttonBox.add(dontSaveButton, 0);
				} else {
					alert._buttonBox.add(Box.createRigidArea(new Dimension(5, 0)), 2);
					alert._buttonBox.add(dontSaveButton, 3);
				}

				alert.doModal();
			}
		});
		// Maps "OK" to SAVE, "dontSave" to DONT_SAVE and anything else, including null, to CANCEL.
		return "OK".equals(resultHolder.result) ? AskSaveResult.SAVE : "dontSave".equals(resultHolder.result) ? AskSaveResult.DONT_SAVE
				: AskSaveResult.CANCEL;
	}

	private static void invokeAndWait(Runnable runnable) {
		// Runs directly on the event dispatch thread because SwingUtilities.invokeAndWait throws
		// an Error when called from it.
		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
		} else {
			try {
				SwingUtilities.invokeAndWait(runnable);
			} catch (InterruptedException e) {
				// Both checked exceptions are rethrown wrapped in UnhandledException, so callers
				// see an unchecked exception.
				throw new UnhandledException(e);
			} catch (InvocationTargetException e) {
				throw new UnhandledException(e);
			}
		}
	}

}
