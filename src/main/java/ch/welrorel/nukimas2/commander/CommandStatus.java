/*
 * Holds how one command should appear. The dispatcher creates it with defaults, visible and not
 * enabled, not selected and the menu item's original text; the commander that claims it adjusts it
 * through the setters; the dispatcher then copies the final values onto the menu item and matching
 * command components.
 */
package ch.welrorel.nukimas2.commander;

/**
 * Status of command.
 */
public class CommandStatus {

	/**
	 * Fixed at construction; commanders compare it with their own command names to decide whether
	 * to claim this status.
	 */
	private final String _command;

	private boolean _visible;
	private boolean _enabled;
	private boolean _selected;
	private String _text;

	
	public CommandStatus(
			String command, boolean visible, boolean enabled, boolean selected, String text) {
		_command = command;

		_visible = visible; 
		_enabled = enabled; 
		_selected = selected; 
		_text = text;
	}
	
	public String getCommand() {
		return _command;
	}

	public boolean isVisible() {
		return _visible;
	}

	public void setVisible(boolean visible) {
		_visible = visible;
	}

	public boolean isEnabled() {
		return _enabled;
	}

	public void setEnabled(boolean enabled) {
		_enabled = enabled;
	}

	public boolean isSelected() {
		return _selected;
	}

	public void setSelected(boolean selected) {
		_selected = selected;
	}

	public String getText() {
		return _text;
	}

	public void setText(String text) {
		_text = text;
	}

}
