package ch.welrorel.nukimas2.commander;

/**
 * Interface for command processing.
 */
public interface Commander {

	/**
	 * The next commander to ask when this one declines a command. Null ends the chain.
	 */
	Commander getSuperCommander();
	
	/**
	 * Reports the status of a command, e.g. before a menu is shown.
	 * @return true if this commander handles the command.
	 */
	boolean processCommandStatus(CommandStatus commandStatus);
	
	/**
	 * The command is to be processed.
	 * @return true if this commander handled the command.
	 */
	boolean processCommand(String command);

}
