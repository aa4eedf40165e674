// Stand-in for Apple's Java extensions' com.apple.eawt.Application (host API not available on this machine).
package com.apple.eawt;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The application object. Plays the application menu's Quit: Meta+Q (Cmd-Q) pressed in any window
 * of the program calls handleQuit of the listeners.
 */
public class Application {
    private static final int MODIFIERS = InputEvent.META_DOWN_MASK | InputEvent.CTRL_DOWN_MASK
            | InputEvent.ALT_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK;

    private static Application _application;

    private final List<ApplicationAdapter> _listeners = new CopyOnWriteArrayList<ApplicationAdapter>();

    private Application() {
        Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
            public void eventDispatched(AWTEvent event) {
                KeyEvent e = (KeyEvent)event;
                if (e.getID() == KeyEvent.KEY_PRESSED && e.getKeyCode() == KeyEvent.VK_Q
                        && (e.getModifiersEx() & MODIFIERS) == InputEvent.META_DOWN_MASK) {
                    e.consume();
                    ApplicationEvent quit = new ApplicationEvent(Application.this);
                    for (ApplicationAdapter listener : _listeners) {
                        listener.handleQuit(quit);
                    }
                }
            }
        }, AWTEvent.KEY_EVENT_MASK);
    }

    public static synchronized Application getApplication() {
        if (_application == null) {
            _application = new Application();
        }
        return _application;
    }

    public void addApplicationListener(ApplicationAdapter listener) {
        _listeners.add(listener);
    }
}
