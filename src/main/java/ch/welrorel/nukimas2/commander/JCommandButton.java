/*
 * A button whose command is its action command. Clicks go to the shared dispatcher, which routes
 * them through the commander chain from the focus owner, and registration lets status refreshes
 * set the button's visibility, enabled state, selection and text together with menu items of the
 * same command.
 */
package ch.welrorel.nukimas2.commander;

import java.awt.Component;

import javax.swing.JButton;

/**
 * Automatically registers in the commander dispatcher, 
 * so updates receive.
 */
public class JCommandButton extends JButton implements CommandComponent {

	private static final long serialVersionUID = -6739905933602448222L;

	/**
	 * as title
	 */
	public JCommandButton(String command) {
		this(command, command);
	}

	public JCommandButton(String command, String title) {
		super(title);
		setCommand(command);
		addActionListener(CommandDispatcher.getInstance());
		CommandDispatcher.getInstance().add(this);
	}

	@Override
	protected void finalize() throws Throwable {
		CommandDispatcher.getInstance().remove(this);
		super.finalize();
	}
	
	public String getCommand() {
		return getActionCommand();
	}

	public void setCommand(String command) {
		setActionCommand(command);
	}

	public Component getComponent() {
		return this;
	}

}
