/*
 * Tests BatchDialog by clicking its buttons and selecting rows in its list, against batch entries
 * registered through BatchManager. Each check reads the saved list back through
 * BatchManager.loadBatches, as "file:status" strings, so it tests what was persisted and not only
 * what the dialog shows. setUp points user.home at a temporary folder, so each test starts with an
 * empty batch store. makeSource writes a small AVI and register queues a project that converts it.
 * The dialog is built on the event thread and then found by polling. Clicks that may open a modal
 * window are posted with invokeLater, so the test thread is not blocked.
 */
package ch.welrorel.nukimas2.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.welrorel.nukimas2.core.BatchEntry;
import ch.welrorel.nukimas2.core.BatchManager;
import ch.welrorel.nukimas2.core.DSMovieOutputSink;
import ch.welrorel.nukimas2.core.Frame;
import ch.welrorel.nukimas2.core.FrameSet;
import ch.welrorel.nukimas2.core.MovieOutputOptions;
import ch.welrorel.nukimas2.core.Project;
import ch.welrorel.nukimas2.filters.DSSourceMovie;
import ch.welrorel.nukimas2.filters.DSSourceMovieInput;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BatchDialogTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    private String _userHome;

    private JFrame _owner;

    @Before
    public void setUp() {
        // Kept so tearDown can restore it; otherwise later tests in the same JVM would still see
        // the temporary folder as home.
        _userHome = System.getProperty("user.home");
        // Whatever is stored under the home folder now lands in a folder that the rule deletes
        // after each test.
        System.setProperty("user.home", _tmp.getRoot().getAbsolutePath());
        // A Mac home always has Documents, where the batch folder is made.
        new File(_tmp.getRoot(), "Documents").mkdir();
        // Owner of every dialog the tests open. It is never shown.
        _owner = new JFrame();
    }

    @After
    public void tearDown() throws Exception {
        // The dialogs opened here are all owned by this frame.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // Disposal runs on the event thread, like every other Swing call in these tests.
                _owner.dispose();
            }
        });
        System.setProperty("user.home", _userHome);
    }

    /** An uncompressed AVI of the given length, written by the program's own sink. */
    private File makeSource(int frameCount) throws Exception {
        // The frame count is part of the name because TemporaryFolder.newFile fails when the file
        // already exists.
        File file = _tmp.newFile("source" + frameCount + ".avi");
        Dimension size = new Dimension(16, 12);
        UUID trackId = UUID.randomUUID();
        // The file is only complete once end() has run after the last frame.
        DSMovieOutputSink sink = new DSMovieOutputSink(trackId, 1, false, null, null, file);
        for (int f = 0; f < frameCount; f++) {
            FrameSet frameSet = new FrameSet(f + 1);
            // The second argument steps by 333667 for each frame, giving 0, 333667 and 667334 for
            // three frames.
            frameSet.setTimeInfo(10000000, f * 333667L, 333667);
            int[] pixels = new int[size.width * size.height];
            // The alpha is forced to 0xff, so frames are opaque and each gets its own colour:
            // frame 0 is 0xff000000, frame 1 is 0xff010203 and frame 2 is 0xff020406.
            java.util.Arrays.fill(pixels, 0xff000000 | f * 0x010203);
            frameSet.getFrames().add(new Frame(trackId, size, pixels));
            sink.sink(frameSet);
        }
        sink.end();
        return file;
    }

    /** Registers a project writing the whole source to the named AVI, as バッチ登録... does. */
    private File register(File source, String outputName) throws Exception {
        // Only the path is chosen here. Nothing is written until the batch runs.
        File output = new File(_tmp.getRoot(), outputName);
        Project project = new Project(outputName);
        project.setFilters(Collections.singletonList(new DSSourceMovieInput(source)));
        // The output covers frames 1 through getFrameCount() of the first final track. The
        // MovieOutputOptionDialog test shows the second and third values are the start and end
        // frames.
        project.setOutputOptions(new MovieOutputOptions(project.getFinalTrackInfo().getId(0),
                1, project.getFrameCount(), 1, MovieOutputOptions.OutputType.AVIWithoutAlpha,
                null, null, output));
        BatchManager.add(project);
        // The order is the registration time in milliseconds.
        Thread.sleep(5);
        return output;
    }

    /**
     * Polls up to 200 times, 50 ms apart (about 10 seconds), for a showing window of the type,
     * then fails the test.
     */
    private <T extends Window> T waitForWindow(Class<T> type) throws Exception {
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows())
                if (type.isInstance(w) && w.isShowing())
                    return type.cast(w);
            Thread.sleep(50);
        }
        throw new AssertionError(type.getName() + " did not open");
    }

    private BatchDialog openDialog() throws Exception {
        // The dialog is built with invokeLater and then found by polling, so the test thread never
        // waits on the event thread while it is built.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                new BatchDialog(_owner);
            }
        });
        return waitForWindow(BatchDialog.class);
    }

    /**
     * Depth-first search that returns the first match or null. A non-null text is compared after
     * casting to AbstractButton, so a text can only be given for button types. With null text, the
     * first component of the type is returned.
     */
    private static <T extends Component> T find(Container container, Class<T> type, String text) {
        for (Component c : container.getComponents()) {
            if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText())))
                return type.cast(c);
            if (c instanceof Container) {
                T found = find((Container) c, type, text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private static void click(final Container container, final String text) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // If no button matches, find returns null, and the failure reaches the caller
                // through invokeAndWait as an InvocationTargetException.
                find(container, AbstractButton.class, text).doClick();
            }
        });
    }

    /** Clicks the button in the visible window of the type once the event queue gets there. */
    private static void clickLater(final Class<? extends Window> type, final String text) {
        // The windows are looked up only when the posted event runs, not when this is called.
        // Every visible window of the type gets its button clicked, and if none is visible nothing
        // happens.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                for (Window w : Window.getWindows())
                    if (type.isInstance(w) && w.isVisible())
                        find(w, AbstractButton.class, text).doClick();
            }
        });
    }

    /** For buttons that open a modal dialog, which would keep invokeAndWait from returning. */
    private static void clickLater(final Container container, final String text) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                find(container, AbstractButton.class, text).doClick();
            }
        });
    }

    private static void select(final Container container, final int index) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // Uses the first JList found, which in BatchDialog is the batch list.
                find(container, JList.class, null).setSelectedIndex(index);
            }
        });
    }

    private static List<String> names() {
        List<String> names = new ArrayList<String>();
        // Reads the persisted entries, not the dialog's model, so each assertion also checks that
        // the change was saved.
        for (BatchEntry entry : BatchManager.loadBatches())
            names.add(entry.getOutputFile().getName() + ":" + entry.getStatus());
        return names;
    }

    @Test
    public void reorderSkipAndDeleteAreSaved() throws Exception {
        File source = makeSource(3);
        register(source, "a.avi");
        register(source, "b.avi");
        register(source, "c.avi");
        BatchDialog dialog = openDialog();

        // Trace: a,b,c; 上へ on index 2 gives a,c,b; 下へ on index 0 gives c,a,b.
        select(dialog, 2);
        click(dialog, "上へ");
        select(dialog, 0);
        click(dialog, "下へ");
        assertEquals("[c.avi:NONE, a.avi:NONE, b.avi:NONE]", names().toString());

        // The selection follows the moved entry.
        click(dialog, "スキップ");
        // Entry a is at index 1 after the move and is still selected, so only a changes status.
        assertEquals("[c.avi:NONE, a.avi:SKIP, b.avi:NONE]", names().toString());
        click(dialog, "スキップ解除");
        assertEquals("[c.avi:NONE, a.avi:NONE, b.avi:NONE]", names().toString());

        // 削除 removes the still-selected a from both the saved list and the JList model.
        click(dialog, "削除");
        assertEquals("[c.avi:NONE, b.avi:NONE]", names().toString());
        assertEquals(2, find(dialog, JList.class, null).getModel().getSize());
    }

    @Test
    public void runWritesRunnableEntriesInListOrder() throws Exception {
        // Five frames, so the frame count of the written movie shows the whole range was
        // converted.
        File source = makeSource(5);
        File a = register(source, "a.avi");
        File b = register(source, "b.avi");
        File c = register(source, "c.avi");
        BatchDialog dialog = openDialog();

        // Trace: 上へ on c gives a,c,b, and スキップ on index 0 marks a. The assertions right after 実行
        // expect the run to have finished by the time the click returns.
        select(dialog, 2);
        click(dialog, "上へ");
        select(dialog, 0);
        click(dialog, "スキップ");
        click(dialog, "実行");

        assertEquals("[a.avi:SKIP, c.avi:DONE, b.avi:DONE]", names().toString());
        // A skipped entry produces no output file.
        assertFalse(a.exists());
        // c was written before b. The test uses <= because both writes can fall in the same
        // file-time tick.
        assertTrue(c.lastModified() <= b.lastModified());
        // Opens the written movie again to count its frames. It is disposed in finally even if the
        // assertion fails.
        DSSourceMovie movie = new DSSourceMovie(b, false);
        try {
            assertEquals(5, movie.getFrameCount());
        } finally {
            movie.dispose();
        }
    }

    @Test
    public void abortedEntryShowsCancelAndStopsTheRun() throws Exception {
        File source = makeSource(3);
        File a = register(source, "a.avi");
        register(source, "b.avi");
        BatchDialog dialog = openDialog();

        // Queued together, the abort and its confirmation run in the progress dialog's modal
        // loop before its output starts, so the tiny movie cannot finish first.
        clickLater(dialog, "実行");
        clickLater(MovieOutputProgressDialog.class, "中止");
        // find compares with equals, so the spaces around はい must match exactly.
        clickLater(Alert.class, " はい ");
        // Waits until a's saved status leaves NONE and RUNNING, that is, until its end state has
        // been saved.
        while (names().get(0).matches("a.avi:(NONE|RUNNING)"))
            Thread.sleep(50);
        // A run going on would have saved b as RUNNING before this gets its turn.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });

        // b still being NONE shows the cancel ended the whole run. Neither a finished nor a
        // partial output file of a is left.
        assertEquals("[a.avi:CANCEL, b.avi:NONE]", names().toString());
        assertFalse(a.exists());
    }
}
