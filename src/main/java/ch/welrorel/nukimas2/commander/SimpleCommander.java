/*
 * Commander for a single command name: it claims both the status query and the execution of that
 * name and passes every other name on by returning false. Subclasses supply processCommand and may
 * override isEnabled, which is consulted on each status refresh.
 */
package ch.welrorel.nukimas2.commander;

import javax.swing.JComponent;

/**
 * A commander that handles only a single command.
 */
public abstract class SimpleCommander extends AbstractCommander {
	private final String _command;

	public SimpleCommander(JComponent jcomponent, String command) {
		this(jcomponent, null, command);
	}

	public SimpleCommander(JComponent jcomponent, Commander superCommander, String command) {
		super(jcomponent, superCommander);
		_command = command;
	}

	public boolean processCommandStatus(CommandStatus commandStatus) {
		if (commandStatus.getCommand().equals(_command)) {
			commandStatus.setEnabled(isEnabled());
			return true;
		}
		return false;
	}

	public boolean processCommand(String command) {
		if (command.equals(_command)) {
			processCommand();
			return true;
		}
		return false;
	}

	protected boolean isEnabled() {
		return true;
	}

	protected abstract void processCommand(); 

}
