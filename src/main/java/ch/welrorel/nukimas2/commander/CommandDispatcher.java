package ch.welrorel.nukimas2.commander;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Single instance of application.
 */
public class CommandDispatcher 
		implements AWTEventListener, PropertyChangeListener, ActionListener {

	private static CommandDispatcher _instance = new CommandDispatcher();
	
	public static CommandDispatcher getInstance() {
		return _instance;
	}
	
	private static final String DEFAULT_TEXT_KEY = 
			CommandDispatcher.class.getName() + ".default_text";

	/**
	 * Weak keys let a command component that is referenced nowhere else drop out. The values are
	 * unused, so the map works as a set. It is synchronized because removal can also come from the
	 * finalizer thread.
	 */
	private final Map<CommandComponent,Void> _commandComponents = 
			Collections.synchronizedMap(new WeakHashMap<CommandComponent,Void>());

	
	private CommandDispatcher() {
		KeyboardFocusManager.getCurrentKeyboardFocusManager()
			.addPropertyChangeListener ("permanentFocusOwner", this);
		// Every event matching this mask schedules a full refresh of the menu bar status.
		Toolkit.getDefaultToolkit().addAWTEventListener(this,
				AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.INPUT_METHOD_EVENT_MASK);
	}
	
	public void add(CommandComponent cmdComp) {
		_commandComponents.put(cmdComp, null);
	}

	public void remove(CommandComponent cmdComp) {
		_commandComponents.remove(cmdComp);
	}

	/**
	 * Be sensitive to mouse and key events.
	 */
	public void eventDispatched(AWTEvent event) {
		processCommandStatus();
	}
	
	/**
	 * The focus has changed - change command status from this component and up
	 */
	public void propertyChange(PropertyChangeEvent e) {
		Object o = e.getNewValue();
		// When focus is lost the new value is null, and nothing is refreshed.
		if (o instanceof Component)
			processCommandStatus((Component)o);
	}
	
	/** 
	 * Let the focused component change the command status 
	 * (this modifies every JMenuItem in the menu bar)
	 */
	public void processCommandStatus() {
		Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager()
				.getPermanentFocusOwner();
		if (focusOwner != null)
			processCommandStatus(focusOwner);
	}

	/** 
	 * Let the focused component change the command status 
	 * (this modifies every JMenuItem in the menu bar)
	 */
	private void processCommandStatus(final Component focusOwner) {
		// Deferred until the pending events have been handled
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Identify first commander and process command status. Start from focus owner up in the hierarchy.
				Commander cmdr = CommanderUtils.getCommander(focusOwner);
				// If the focus owner has no commander of its own, the search starts at the nearest
				// ancestor that has one. It may stay null, and then every item ends up disabled.
				if (cmdr == null)
					cmdr = CommanderUtils.findSuperCommander(focusOwner);
				
				// Process commands for frames in the hierarchy
				JFrame jframe = (JFrame)SwingUtilities.getAncestorOfClass(JFrame.class, focusOwner);
				if (jframe != null) {
					processCommandStatus(jframe, cmdr);
					return;
				}
				// getAncestorOfClass starts at the parent, so a focused JFrame itself must be
				// checked separately.
				if (focusOwner instanceof JFrame) {
					processCommandStatus((JFrame)focusOwner, cmdr);
					return;
				}
				Frame frame = (Frame)SwingUtilities.getAncestorOfClass(Frame.class, focusOwner);
				if (frame != null) {
					// TODO Process command status for frame in command dispatcher
					return;					
				}
				if (focusOwner instanceof Frame) {
					// TODO process command status for frame in command dispatcher
					return;					
				}
			}
		});
	}

	private void processCommandStatus(JFrame jframe, Commander cmdr) {
		JMenuBar menuBar = jframe.getJMenuBar();
		// Without a menu bar, command components in this frame are not updated either.
		if (menuBar == null)
			return;
		 // The command components that are in the jframe 
		Set<CommandComponent> cmdCompsInJFrame = new HashSet<CommandComponent>(); 
		// Only command components inside this same JFrame mirror this frame's menu items.
		for (CommandComponent cmdComp : _commandComponents.keySet())
			if (SwingUtilities.getAncestorOfClass(JFrame.class, cmdComp.getComponent()) == jframe)
				cmdCompsInJFrame.add(cmdComp);
		int menuCount = menuBar.getMenuCount();
		Menus:
		for (int i = 0; i < menuCount; i++) {
			JMenu menu = menuBar.getMenu(i);
			if (menu == null) 
				continue Menus;
			int itemCount = menu.getItemCount();
			MenuItems:
			for (int j = 0; j < itemCount; j++) {
				JMenuItem item = menu.getItem(j);
				if (item == null)
					continue MenuItems;
				processCommandStatus(item, cmdr, cmdCompsInJFrame);
			}
		}
	}
	
	private void processCommandStatus(JMenuItem item, Commander cmdr, Set<CommandComponent> cmdComps) {
		// The item's text is saved the first time it is seen. That way a text changed by a
		// commander can be restored when no commander handles the command.
		String defaultText = (String)item.getClientProperty(DEFAULT_TEXT_KEY);
		if (defaultText == null) {
			defaultText = item.getText();
			item.putClientProperty(DEFAULT_TEXT_KEY, defaultText);
		}
		String command = item.getActionCommand();
		// Starting values are visible, disabled, unselected and the default text. A commander
		// changes only what it needs.
		CommandStatus commandStatus = new CommandStatus(command, true, false, false, defaultText);

		// Find the commander able to process the command.
		Commander c = cmdr;
		// The first commander up the chain that returns true decides the status. Commanders
		// further up are not asked.
		while (c != null && !c.processCommandStatus(commandStatus)) 
			c = c.getSuperCommander();
		
		if (c != null) {
			item.setVisible(commandStatus.isVisible());
			item.setEnabled(commandStatus.isEnabled());
			item.setSelected(commandStatus.isSelected());
			item.setText(commandStatus.getText());
			// command components that are on the same jframe 
			for (CommandComponent cmdComp : cmdComps)
				if (cmdComp.getCommand().equals(command)) {
					cmdComp.setVisible(commandStatus.isVisible());
					cmdComp.setEnabled(commandStatus.isEnabled());
					cmdComp.setSelected(commandStatus.isSelected());
					cmdComp.setText(commandStatus.getText());
				}
		}
		else {
			// With no handling commander, the item stays visible but disabled, and its original
			// text comes back.
			item.setVisible(true);
			item.setEnabled(false);
			item.setSelected(false);
			item.setText(defaultText);
			// Command components that are on the same jframe
			for (CommandComponent cmdComp : cmdComps)
				if (cmdComp.getCommand().equals(command)) {
					cmdComp.setVisible(true);
					cmdComp.setEnabled(false);
					cmdComp.setSelected(false);
					cmdComp.setText(defaultText);
				}
		}
	
		// A JMenu item's children are reached here, using the same commander chain and component
		// set.
		processCommandStatus(item.getSubElements(), cmdr, cmdComps);
	}

	private void processCommandStatus(MenuElement[] subElements, Commander cmdr, Set<CommandComponent> cmdComps) {
		if (subElements == null)
			return;
		for (MenuElement sub : subElements) {
			if (sub instanceof JMenuItem) { 
				JMenuItem menuItem = (JMenuItem)sub;
				processCommandStatus(menuItem, cmdr, cmdComps);
			}
			else {
				// Popup menus are not JMenuItems, so their children are reached through
				// getSubElements.
				processCommandStatus(sub.getSubElements(), cmdr, cmdComps);
			}
		}
	}

	/**
	 * Process command
	 */
	public void actionPerformed(ActionEvent e) {

		String actionCommand = e.getActionCommand();
		
		Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager()
				.getPermanentFocusOwner();
		Commander cmdr = CommanderUtils.getCommander(focusOwner);
		// findSuperCommander dereferences its argument, so a null focus owner skips the search.
		if (cmdr == null && focusOwner != null)
			cmdr = CommanderUtils.findSuperCommander(focusOwner);
		while (cmdr != null && !cmdr.processCommand(actionCommand))
			cmdr = cmdr.getSuperCommander();
		// No commander handled the command, so the look and feel gives error feedback instead.
		if (cmdr == null)
			UIManager.getLookAndFeel().provideErrorFeedback(focusOwner);
		
	}
	

}
