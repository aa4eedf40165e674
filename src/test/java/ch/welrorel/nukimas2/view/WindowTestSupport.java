package ch.welrorel.nukimas2.view;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/**
 * For the window tests: a temporary home for the preferences (recent projects), work on the event
 * dispatch thread, and finding windows and components.
 */
final class WindowTestSupport {

    static {
        try {
            File home = Files.createTempDirectory("nukimas2-home").toFile();
            System.setProperty("user.home", home.getPath());
            System.setProperty("java.util.prefs.userRoot", home.getPath());
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    static void init() {
    }

    static <T> T edt(final Callable<T> task) throws Exception {
        final List<T> result = new ArrayList<T>();
        final Exception[] failure = new Exception[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    result.add(task.call());
                } catch (Exception e) {
                    failure[0] = e;
                }
            }
        });
        if (failure[0] != null)
            throw failure[0];
        return result.get(0);
    }

    /** Runs the task later on the event dispatch thread, for tasks that open a modal dialog. */
    static void later(final Callable<?> task) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    task.call();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /** Waits for a showing window of the given class and title. */
    static <T extends Window> T waitForWindow(final Class<T> type, final String title) throws Exception {
        for (int i = 0; i < 100; i++) {
            T found = edt(new Callable<T>() {
                public T call() {
                    for (Window w : Window.getWindows())
                        if (type.isInstance(w) && w.isShowing() && title.equals(titleOf(w)))
                            return type.cast(w);
                    return null;
                }
            });
            if (found != null)
                return found;
            Thread.sleep(100);
        }
        throw new AssertionError("no window " + title);
    }

    private static String titleOf(Window w) {
        return w instanceof java.awt.Frame ? ((java.awt.Frame) w).getTitle()
                : w instanceof java.awt.Dialog ? ((java.awt.Dialog) w).getTitle() : null;
    }

    /** Brings the window to the front and waits until it has the focus, as after a click on it. */
    static void focus(final Window window) throws Exception {
        for (int i = 0; i < 100; i++) {
            boolean focused = edt(new Callable<Boolean>() {
                public Boolean call() {
                    if (!window.isFocused()) {
                        window.toFront();
                        window.requestFocus();
                    }
                    return window.isFocused();
                }
            });
            if (focused)
                return;
            Thread.sleep(100);
        }
        throw new AssertionError("no focus");
    }

    static <T extends Component> List<T> find(Container root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c))
                found.add(type.cast(c));
            if (c instanceof Container)
                found.addAll(find((Container) c, type));
        }
        return found;
    }

    /** Clicks the button whose trimmed text is given. */
    static void click(final Container root, final String text) throws Exception {
        edt(new Callable<Void>() {
            public Void call() {
                for (AbstractButton b : find(root, AbstractButton.class))
                    if (text.equals(b.getText().trim())) {
                        b.doClick();
                        return null;
                    }
                throw new AssertionError("no button " + text);
            }
        });
    }

    /** Closes the project windows (none may be dirty) and hides the start window they bring up. */
    static void closeAll() throws Exception {
        edt(new Callable<Boolean>() {
            public Boolean call() {
                return NukimasFrame.closeAll(false);
            }
        });
        edt(new Callable<Void>() {
            public Void call() {
                Starter.getStarter().deactivate();
                return null;
            }
        });
    }

    private WindowTestSupport() {
    }
}
