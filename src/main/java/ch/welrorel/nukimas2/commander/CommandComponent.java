package ch.welrorel.nukimas2.commander;

import java.awt.Component;

/**
 * A command component is associated to a command.
 * Helps updating the attributes that refer to a command.
 */
public interface CommandComponent {

	/**
	 * Compared with equals against a menu item's action command to mirror that item's status.
	 */
	String getCommand();
	
	Component getComponent();
	
	void setVisible(boolean visible);
	
	void setEnabled(boolean enabled);
	
	void setSelected(boolean selected);
	
	void setText(String text);

}
