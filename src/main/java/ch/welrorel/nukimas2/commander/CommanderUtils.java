/*
 * Links commanders to Swing components and finds them along the parent chain. A commander is
 * stored as a client property keyed by the Commander class, so attachCommander and getCommander
 * work as a pair and a later attach replaces an earlier one. findSuperCommander walks upward from
 * the parent and stops at the first component carrying a commander. The edit helpers give text
 * fields and spinners cut, copy, paste, delete and select-all, and listenMenuSelected asks the
 * dispatcher to refresh command status each time a menu opens.
 */
package ch.welrorel.nukimas2.commander;

import ch.welrorel.nukimas2.UnhandledException;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JMenu;
import javax.swing.JSpinner;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

public class CommanderUtils {

	public static void attachCommander(JComponent jcomp, Commander cmdr) {
		jcomp.putClientProperty(Commander.class, cmdr);
	}

	/**
	 * A component that itself implements Commander takes precedence over its client property; any
	 * other object, including null, yields null.
	 */
	public static Commander getCommander(Object o) {
		if (o instanceof Commander)
			return (Commander)o;
		if (o instanceof JComponent)
			return (Commander)((JComponent)o).getClientProperty(Commander.class);
		return null;
	}

	/**
	 * @return commander in parent, null when there is no commander.
	 */
	public static Commander findSuperCommander(Component comp) {
		// Starts from the parent, not from comp itself, so comp must be non-null; returns null
		// when the top of the hierarchy is reached without finding a commander.
		Commander cmdr = null;
		while ((comp = comp.getParent()) != null && (cmdr = getCommander(comp)) == null);
		return cmdr;
	}
	
	public static void attachStandardEditCommander(final JTextComponent textComp) {
		// The AbstractCommander constructor already attaches the new commander to textComp, so
		// this call stores the same object under the same key again.
		attachCommander(textComp, new AbstractCommander(textComp) {
			public boolean processCommandStatus(CommandStatus commandStatus) {
				String command = commandStatus.getCommand();
				if (command.equals("cut")) {
					commandStatus.setEnabled(hasSelection());
					return true;
				}
				else if (command.equals("copy")) {
					commandStatus.setEnabled(hasSelection());
					return true;
				}
				else if (command.equals("paste")) {
					commandStatus.setEnabled(true);
					return true;
				}
				else if (command.equals("delete")) {
					commandStatus.setEnabled(hasSelection());
					return true;
				}
				else if (command.equals("select-all")) {
					commandStatus.setEnabled(textComp.getText().length() > 0);
					return true;
				}
				// Any other command is left to the super commander, which the dispatcher asks
				// next.
				return false;
			}
			public boolean processCommand(String command) {
				if (command.equals("cut")) {
					textComp.cut();
					return true;
				}
				else if (command.equals("copy")) {
					textComp.copy();
					return true;
				}
				else if (command.equals("paste")) {
					textComp.paste();
					return true;
				}
				else if (command.equals("delete")) {
					delete(textComp);
					return true;
				}
				else if (command.equals("select-all")) {
					textComp.selectAll();
					return true;
				}
				return false;
			}
			// An empty selection has equal start and end, e.g. a caret at 5 gives 5 and 5, so cut,
			// copy and delete are disabled.
			private boolean hasSelection() {
				int start = textComp.getSelectionStart();
				int end = textComp.getSelectionEnd();
				return end > start;
			}
			private void delete(final JTextComponent textComp) {
				Document doc = textComp.getDocument();
				try {
					doc.remove(textComp.getSelectionStart(), textComp.getSelectionEnd() - textComp.getSelectionStart());
				}
				catch (BadLocationException ex) {
					throw new UnhandledException(ex);
				}
			}
		});
	}
	
	public static void attachStandardEditCommander(JSpinner spinner) {
		// Requires the spinner's editor to be a JSpinner.DefaultEditor, otherwise the cast throws.
		JFormattedTextField textField = ((JSpinner.DefaultEditor)spinner.getEditor()).getTextField();
		attachStandardEditCommander(textField);
	}
	
	/**
	 * @return same menu (for convenience).
	 */
	public static JMenu listenMenuSelected(JMenu menu) {
		menu.addMenuListener(new MenuListener() {
			/**
			 * Update menu items when the menu opens.
			 */
			public void menuSelected(MenuEvent e) {
				CommandDispatcher.getInstance().processCommandStatus();
			}
			public void menuCanceled(MenuEvent e) {
			}
			public void menuDeselected(MenuEvent e) {
			}
		});
		return menu;
	}

}
