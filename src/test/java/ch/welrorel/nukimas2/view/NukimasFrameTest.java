/*
 * Tests NukimasFrame through Starter and the frame's command handling. Projects are created or
 * opened on the event thread, commands are sent the way the dispatcher sends them, and
 * CommandStatus objects are filled in to read whether a command is enabled or checked. Dialogs
 * that run modally are started with later, so the test thread stays free to find them with
 * waitForWindow and click their buttons. An empty edt call after a step lets the events that step
 * posted run. Every window is closed both before and after each test, so counts, numbering and
 * recent files start from a known state.
 */
package ch.welrorel.nukimas2.view;

import static ch.welrorel.nukimas2.view.WindowTestSupport.click;
import static ch.welrorel.nukimas2.view.WindowTestSupport.edt;
import static ch.welrorel.nukimas2.view.WindowTestSupport.find;
import static ch.welrorel.nukimas2.view.WindowTestSupport.later;
import static ch.welrorel.nukimas2.view.WindowTestSupport.waitForWindow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ch.welrorel.nukimas2.UnhandledException;
import ch.welrorel.nukimas2.commander.CommandStatus;
import ch.welrorel.nukimas2.commander.Commander;
import ch.welrorel.nukimas2.commander.CommanderUtils;
import ch.welrorel.nukimas2.core.Filter;
import ch.welrorel.nukimas2.core.Frame;
import ch.welrorel.nukimas2.core.MonitorFilter;
import ch.welrorel.nukimas2.core.Preferences;
import ch.welrorel.nukimas2.core.Project;
import ch.welrorel.nukimas2.gpgpu.ATIStream;
import ch.welrorel.nukimas2.gpgpu.Cuda;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NukimasFrameTest {

    static {
        WindowTestSupport.init();
    }

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    @Before
    @After
    public void closeWindows() throws Exception {
        WindowTestSupport.closeAll();
    }

    private static NukimasFrame newProject() throws Exception {
        // Takes a snapshot of the open windows, has Starter make a project, and returns the
        // showing NukimasFrame that was not there before. It returns null if no such frame
        // appeared.
        return edt(new Callable<NukimasFrame>() {
            public NukimasFrame call() {
                List<Window> before = Arrays.asList(Window.getWindows());
                Starter.getStarter().newProject();
                for (Window w : Window.getWindows())
                    if (w instanceof NukimasFrame && w.isShowing() && !before.contains(w))
                        return (NukimasFrame) w;
                return null;
            }
        });
    }

    private static NukimasFrame open(final File file) throws Exception {
        // Returns whichever frame is registered for the file, whether it was just opened or was
        // already open.
        return edt(new Callable<NukimasFrame>() {
            public NukimasFrame call() {
                Starter.getStarter().openProject(file);
                return NukimasFrame.getNukimasFrameOf(file);
            }
        });
    }

    /** A saved project; with a monitor filter, whose editor needs the window's monitors. */
    private File projectFile(String name, Filter... filters) throws Exception {
        File file = new File(_tmp.getRoot(), name);
        Project project = new Project("x");
        project.setFilters(Arrays.asList(filters));
        project.saveAs(file);
        return file;
    }

    private static void command(final NukimasFrame frame, final String command) throws Exception {
        // The boolean result of processCommand is ignored here.
        edt(new Callable<Boolean>() {
            public Boolean call() {
                return frame.processCommand(command);
            }
        });
        // and the events it posted (a closed window)
        edt(new Callable<Void>() {
            public Void call() {
                return null;
            }
        });
    }

    private static CommandStatus status(final NukimasFrame frame, String command) throws Exception {
        // The status starts with the text "default". The monitorPane5 assertion relies on the
        // frame leaving that text unchanged for a pane showing nothing.
        final CommandStatus status = new CommandStatus(command, true, false, false, "default");
        edt(new Callable<Boolean>() {
            public Boolean call() {
                return frame.processCommandStatus(status);
            }
        });
        return status;
    }

    /** Clicks a menu item: the item is checked, and the frame gets its command (as from the dispatcher). */
    private static void menu(final NukimasFrame frame, final String text) throws Exception {
        edt(new Callable<Void>() {
            public Void call() {
                for (JMenuItem item : menuItems(frame))
                    if (text.equals(item.getText())) {
                        // The item is checked before its command is sent, leaving it as a real
                        // click would when the command arrives.
                        item.setSelected(true);
                        frame.processCommand(item.getActionCommand());
                        return null;
                    }
                throw new AssertionError("no menu item " + text);
            }
        });
    }

    private static List<JMenuItem> menuItems(NukimasFrame frame) {
        List<JMenuItem> items = new ArrayList<JMenuItem>();
        for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++) {
            JMenu m = frame.getJMenuBar().getMenu(i);
            for (int j = 0; j < m.getItemCount(); j++)
                if (m.getItem(j) != null)
                    items.add(m.getItem(j));
        }
        return items;
    }

    /** Shows a frame of one colour on the given monitor pane (as the monitor filter does). */
    private static void show(MonitorPane pane, int width, int argb, String trackName) throws Exception {
        // A 4:3 frame: width 64 gives 64x48, or 3072 pixels, and width 320 gives 320x240.
        int[] pixels = new int[width * width * 3 / 4];
        Arrays.fill(pixels, argb);
        pane.newFrame(new Frame(UUID.randomUUID(), new Dimension(width, width * 3 / 4), pixels), trackName);
        edt(new Callable<Void>() {
            public Void call() {
                return null;
            }
        });
    }

    @Test
    public void newProjectsAreNumbered() throws Exception {
        String first = newProject().getTitle();
        String second = newProject().getTitle();
        assertTrue(first, first.matches("untitled( \\d+)? - nukIM@S-2"));
        // With no number the first title counts as 1; otherwise the number is the second
        // space-separated word. For example, "untitled 3 - nukIM@S-2" gives 3, so the next title
        // must be "untitled 4 - nukIM@S-2".
        int n = first.startsWith("untitled -") ? 1 : Integer.parseInt(first.split("[ ]")[1]);
        assertEquals(String.format("untitled %d - nukIM@S-2", n + 1), second);
    }

    @Test
    public void openBringsAnOpenProjectToFrontAndRefusesOtherFiles() throws Exception {
        File file = projectFile("p2.nk2p");
        NukimasFrame frame = open(file);
        assertEquals("p2.nk2p - nukIM@S-2", frame.getTitle());
        int count = NukimasFrame.getNukimasFrameCount();
        // Opening an already open file returns the same frame and adds none.
        assertSame(frame, open(file));
        assertEquals(count, NukimasFrame.getNukimasFrameCount());

        final File text = _tmp.newFile("p2.txt");
        new FileOutputStream(text).close();
        final Throwable[] thrown = new Throwable[1];
        // openProject runs on a plain thread, so the test thread stays free to find and answer the
        // error Alert it shows.
        Thread opener = new Thread() {
            public void run() {
                try {
                    Starter.getStarter().openProject(text);
                } catch (Throwable t) {
                    thrown[0] = t;
                }
            }
        };
        opener.start();
        Alert alert = waitForWindow(Alert.class, "プロジェクトファイルの読み込みに失敗しました");
        click(alert, "OK");
        // Waits at most 5 seconds for the opener to finish after OK.
        opener.join(5000);
        // The failed load reaches the caller as UnhandledException and registers no frame.
        assertTrue(thrown[0] instanceof UnhandledException);
        assertNull(NukimasFrame.getNukimasFrameOf(text));
        assertEquals(count, NukimasFrame.getNukimasFrameCount());
    }

    @Test
    public void saveKeepsTheViewAndReopeningRestoresIt() throws Exception {
        final File file = projectFile("p3.nk2p", new MonitorFilter());
        final NukimasFrame frame = open(file);
        // The split view, the zoom and the window size are all changed before saving, so reopening
        // shows which of them were stored.
        menu(frame, "4分割");
        menu(frame, "200%");
        edt(new Callable<Void>() {
            public Void call() {
                frame.setSize(700, 450);
                return null;
            }
        });
        command(frame, "save");
        command(frame, "close");
        assertNull(NukimasFrame.getNukimasFrameOf(file));

        NukimasFrame reopened = open(file);
        assertNotSame(frame, reopened);
        // div4 is checked and monitorPane0 is not, so the split view replaced the single monitor.
        assertTrue(status(reopened, "div4").isSelected());
        assertFalse(status(reopened, "monitorPane0").isSelected());
        assertTrue(status(reopened, "200Percent").isSelected());
        assertEquals(new Dimension(700, 450), reopened.getSize());
        // The saved file is now first in the recent projects list.
        assertEquals(file, Starter.getStarter().getRecentProjectFiles().get(0));
    }

    @Test
    public void closeAsksToSaveAChangedProject() throws Exception {
        File file = projectFile("p4.nk2p");
        final NukimasFrame frame = open(file);
        // add a filter as the user does: pick it in the combo and press 追加
        edt(new Callable<Void>() {
            public Void call() {
                for (JComboBox combo : find(frame.getContentPane(), JComboBox.class))
                    for (int i = 0; i < combo.getItemCount(); i++)
                        if (combo.getItemAt(i) != null && "上下反転".equals(combo.getItemAt(i).toString()))
                            combo.setSelectedIndex(i);
                return null;
            }
        });
        click(frame.getContentPane(), "追加");
        // The added filter marks the project as changed, which enables save.
        assertTrue(status(frame, "save").isEnabled());
        long saved = file.lastModified();

        // close is posted with later, so the test thread can answer the 保存 Alert it raises.
        later(new Callable<Boolean>() {
            public Boolean call() {
                return frame.processCommand("close");
            }
        });
        click(waitForWindow(Alert.class, "保存"), "キャンセル");
        // キャンセル leaves the frame open.
        assertTrue(frame.isDisplayable());

        // Waits more than a second, so the new modification time can differ from saved even where
        // file times only change in one-second steps.
        Thread.sleep(1100);
        later(new Callable<Boolean>() {
            public Boolean call() {
                return frame.processCommand("close");
            }
        });
        click(waitForWindow(Alert.class, "保存"), "はい");
        // Lets the closing that はい started finish before the frame is checked.
        edt(new Callable<Void>() {
            public Void call() {
                return null;
            }
        });
        assertFalse(frame.isDisplayable());
        assertTrue(file.lastModified() > saved);
        // The save wrote the one filter added through the combo.
        assertEquals(1, Project.load(file).getFilters().size());
    }

    @Test
    public void editCommandsWorkOnTheSpinnerText() throws Exception {
        final NukimasFrame frame = newProject();
        final JSpinner spinner = find(frame.getContentPane(), JSpinner.class).get(0);
        final JTextComponent text = ((JSpinner.DefaultEditor) spinner.getEditor()).getTextField();
        final Commander commander = CommanderUtils.getCommander(text);
        // The spinner's text field has its own Commander whose parent is the frame.
        assertSame(frame, commander.getSuperCommander());
        String clip = edt(new Callable<String>() {
            public String call() throws Exception {
                spinner.setEnabled(true); // as with frames in the project
                text.setText("120");
                // Trace: "120" with characters 1 to 3 selected is "20"; cut leaves "1" and puts
                // "20" on the clipboard; select-all then paste turns "1" into "20".
                text.select(1, 3);
                CommandStatus cut = new CommandStatus("cut", true, false, false, "");
                commander.processCommandStatus(cut);
                assertTrue(cut.isEnabled());
                commander.processCommand("cut");
                assertEquals("1", text.getText());
                commander.processCommand("select-all");
                commander.processCommand("paste");
                return text.getText();
            }
        });
        assertEquals("20", clip);
        assertEquals("20", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
    }

    @Test
    public void copyFramePutsTheShownImageOnTheClipboard() throws Exception {
        NukimasFrame frame = newProject();
        // A new project has no frames yet, so copy-frame starts out disabled.
        assertFalse(status(frame, "copy-frame").isEnabled());
        show(find(frame.getContentPane(), MonitorPane.class).get(0), 64, 0xff123456, "t");
        // copy-frame also needs frames in the project; the command itself copies what is shown
        command(frame, "copy-frame");
        // The copied image is read back from the system clipboard and compared with the 64-wide
        // frame of 0xff123456 that was shown.
        BufferedImage image = (BufferedImage) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.imageFlavor);
        assertEquals(64, image.getWidth());
        assertEquals(0xff123456, image.getRGB(10, 10));
    }

    @Test
    public void preferencesAreSetInTheDialog() throws Exception {
        final NukimasFrame frame = newProject();
        // The preferences dialog is modal, so it is opened with later, and the test thread waits
        // for it.
        later(new Callable<Boolean>() {
            public Boolean call() {
                return frame.processCommand("preferences");
            }
        });
        final PreferencesDialog dialog = waitForWindow(PreferencesDialog.class, "環境設定");
        edt(new Callable<Void>() {
            public Void call() {
                boolean unavailable = false;
                for (JLabel label : find(dialog.getContentPane(), JLabel.class))
                    unavailable |= "使用できません".equals(label.getText().trim());
                // The 使用できません label appears exactly when neither Cuda nor ATIStream is available.
                assertEquals(!Cuda.isAvailable() && !ATIStream.isAvailable(), unavailable);
                JComboBox combo = find(dialog.getContentPane(), JComboBox.class).get(0);
                for (int i = 0; i < combo.getItemCount(); i++) {
                    // Each background choice must render with an icon. The item's name is the
                    // failure message.
                    JLabel cell = (JLabel) combo.getRenderer().getListCellRendererComponent(new JList(), combo.getItemAt(i), i, false, false);
                    assertNotNull(combo.getItemAt(i).toString(), cell.getIcon());
                }
                combo.setSelectedItem(Preferences.PreviewBackground.Red);
                return null;
            }
        });
        click(dialog, "中");
        click(dialog, "OK");
        assertFalse(dialog.isDisplayable());
        assertEquals(Preferences.PreviewBackground.Red, Preferences.getPreviewBackground());
        // After 中 and OK, getCPULoadHigh reads false.
        assertFalse(Preferences.getCPULoadHigh());
        // Sets both preferences to fixed values and flushes, so later runs do not start with the
        // red background chosen here.
        Preferences.setCPULoadHigh(true);
        Preferences.setPreviewBackground(Preferences.PreviewBackground.CheckerBoardPattern);
        Preferences.flush();
    }

    @Test
    public void monitorViewsAndTheTrackNameInTheMenu() throws Exception {
        NukimasFrame frame = newProject();
        assertTrue(status(frame, "monitorPane0").isSelected());
        // (モニター 3) selects monitorPane2, because the command names count from 0.
        menu(frame, "(モニター 3)");
        assertTrue(status(frame, "monitorPane2").isSelected());
        assertEquals(1, find(frame.getContentPane(), MonitorPane.class).size());
        menu(frame, "4分割");
        assertEquals(4, find(frame.getContentPane(), MonitorPane.class).size());
        menu(frame, "9分割");
        List<MonitorPane> panes = find(frame.getContentPane(), MonitorPane.class);
        assertEquals(9, panes.size());
        // Only pane 4 gets a frame, so its status text becomes the track name while pane 5 keeps
        // the initial text.
        show(panes.get(4), 64, 0xff000000, "トラック 1");
        assertEquals("トラック 1", status(frame, "monitorPane4").getText());
        assertEquals("default", status(frame, "monitorPane5").getText());
    }

    @Test
    public void zoomCommandsScaleTheMonitors() throws Exception {
        NukimasFrame frame = newProject();
        MonitorPane pane = find(frame.getContentPane(), MonitorPane.class).get(0);
        show(pane, 320, 0xff000000, "t");
        menu(frame, "400%");
        assertTrue(status(frame, "400Percent").isSelected());
        // 320x240 at 400% is 1280x960.
        assertEquals(new Dimension(1280, 960), pane.getPreferredSize());
        menu(frame, "ウインドウに合わせる");
        // In fit mode the preferred size equals the size of the pane's parent.
        assertEquals(pane.getParent().getSize(), pane.getPreferredSize());
    }

    @Test
    public void windowMenuListsProjectsLogAndAbout() throws Exception {
        NukimasFrame a = newProject();
        NukimasFrame b = newProject();
        List<String> texts = new ArrayList<String>();
        // Menu index 3 lists the open projects in creation order, then a separator (shown as "-"),
        // ログ, and the about item.
        JMenu windowMenu = a.getJMenuBar().getMenu(3);
        for (int i = 0; i < windowMenu.getItemCount(); i++)
            texts.add(windowMenu.getItem(i) == null ? "-" : windowMenu.getItem(i).getText());
        String nameA = a.getTitle().replace(" - nukIM@S-2", "");
        String nameB = b.getTitle().replace(" - nukIM@S-2", "");
        assertEquals(Arrays.asList(nameA, nameB, "-", "ログ", "nukIM@S-2 について"), texts);

        command(a, "showLogWindow");
        waitForWindow(LogFrame.class, "ログ");
        command(a, "showAboutWindow");
        AboutFrame about = waitForWindow(AboutFrame.class, "nukIM@S-2 について");
        // The about window's text starts with the program name.
        assertTrue(find(about.getContentPane(), JTextArea.class).get(0).getText().startsWith("nukIM@S-2"));
    }
}
