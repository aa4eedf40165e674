package ch.welrorel.nukimas2.commander;

import javax.swing.JComponent;

/**
 * 
 * This is the base class for command processing.
 * Override the methods {@link #processCommandStatus(CommandStatus)} and {@link #processCommand(String)} 
 * to provide commands.
 */
public abstract class AbstractCommander implements Commander {

	// The JComponent is needed to find the super command distributor in the hierarchy
	private final JComponent _jcomponent; 
	private final Commander _superCommander; 
	
	public AbstractCommander(JComponent jcomponent) {
		this(jcomponent, null);
	}

	/**
	 * @param superCommander if null, super command distributor is searched in the hierarchy. 
	 */
	public AbstractCommander(JComponent jcomponent, Commander superCommander) {
		_jcomponent = jcomponent;
		_superCommander = superCommander;
		// The commander is stored on the component before any subclass constructor body runs, so
		// the dispatcher can reach it from the focus owner even while the subclass is still being
		// built.
		CommanderUtils.attachCommander(jcomponent, this);
	}

	/**
	 * An explicit super commander wins. Otherwise the nearest ancestor's commander is looked up on
	 * every call, so it follows the current hierarchy.
	 */
	public Commander getSuperCommander() {
		return _superCommander != null 
			? _superCommander 
			: CommanderUtils.findSuperCommander(_jcomponent);
	}

}
