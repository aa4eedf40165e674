/*
 * Builds a NukimasFrame, laid out but never shown, whose project holds three do-nothing filters
 * named A, B and C. Each test then drives the frame's first FilterList through synthetic mouse
 * events, direct key-listener calls, or the combo box and the 追加 button. Each test checks the
 * project's filter order, the list's selection and the row labels. names() reads the order from
 * the project, so the assertions check the model rather than the rows. Every test calls openFrame
 * first, and closeFrame clears the dirty flag before closing all windows.
 */
package ch.welrorel.nukimas2.view;

import static ch.welrorel.nukimas2.view.WindowTestSupport.click;
import static ch.welrorel.nukimas2.view.WindowTestSupport.find;
import static org.junit.Assert.assertEquals;

import ch.welrorel.nukimas2.core.AbstractFilter;
import ch.welrorel.nukimas2.core.Filter;
import ch.welrorel.nukimas2.core.FrameSet;
import ch.welrorel.nukimas2.core.Project;
import ch.welrorel.nukimas2.filters.FlipVerticalFilter;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * The filter chain of a project window, driven through NukimasFrame's own combo, button, key and
 * mouse handling.
 */
public class FilterListTest {

    static {
        // Runs once when the class loads, before any test.
        WindowTestSupport.init();
    }

    /**
     * Leaves frames untouched, so only its name and its change notification matter to these tests.
     */
    private static class NamedFilter extends AbstractFilter {
        private static final long serialVersionUID = 1L;
        private String _name;

        NamedFilter(String name) {
            _name = name;
        }

        public String getName() {
            return _name;
        }

        public void doFilter(FrameSet frameSet) {
        }

        void rename(String name) {
            _name = name;
            // Reports the change through paramsChanged. The last test depends on this notice
            // reaching the frame so the row is relabelled.
            paramsChanged(4);
        }
    }

    /**
     * JUnit makes a new instance for each test method, so every test starts with fresh filters and
     * a fresh project.
     */
    private final NamedFilter _a = new NamedFilter("A");
    private final NamedFilter _b = new NamedFilter("B");
    private final NamedFilter _c = new NamedFilter("C");
    private final Project _project = new Project("test");
    private NukimasFrame _frame;
    private FilterList _list;

    /** A project window holding A, B, C, laid out but not shown. */
    private void openFrame() throws Exception {
        // The filters must be in place before the frame is built, because the frame creates its
        // rows from them.
        _project.setFilters(Arrays.asList(_a, _b, _c));
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                _frame = new NukimasFrame(_project);
                // pack, setSize and validate give the rows real bounds without showing the window.
                // The drag test depends on these coordinates.
                _frame.pack();
                _frame.setSize(800, 600);
                _frame.validate();
                _list = find(_frame, FilterList.class).get(0);
            }
        });
    }

    /** The changes are dropped, so closing asks nothing. */
    @After
    public void closeFrame() throws Exception {
        _project.clearDirty();
        WindowTestSupport.closeAll();
    }

    private JLabel nameLabel(int index) {
        // Each filter is a direct child of the list, in project order, and its first child is the
        // name label.
        return (JLabel) ((Container) _list.getComponent(index)).getComponent(0);
    }

    private void mouse(final Component c, final int id, final int y) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // The event is sent at x = 5 and the given y, in c's own coordinates. Only drags
                // carry BUTTON1_DOWN_MASK; press and release have no modifiers.
                c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(),
                        id == MouseEvent.MOUSE_DRAGGED ? MouseEvent.BUTTON1_DOWN_MASK : 0, 5, y, 1, false,
                        MouseEvent.BUTTON1));
            }
        });
    }

    private void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    private List<String> names() {
        List<String> names = new ArrayList<String>();
        for (Filter f : _project.getFilters())
            names.add(f instanceof NamedFilter ? f.getName() : f.getClass().getSimpleName());
        return names;
    }

    @Test
    public void addPutsTheFilterAfterTheSelectedOneAndSelectsIt() throws Exception {
        openFrame();
        // Press and release on A select row 0, so the new filter is inserted after A.
        mouse(nameLabel(0), MouseEvent.MOUSE_PRESSED, 5);
        mouse(nameLabel(0), MouseEvent.MOUSE_RELEASED, 5);
        onEdt(new Runnable() {
            public void run() {
                // The loop does not stop at a match, so if several items qualify, the last one is
                // selected.
                JComboBox combo = find(_frame, JComboBox.class).get(0);
                for (int i = 0; i < combo.getItemCount(); i++)
                    if (combo.getItemAt(i) instanceof FlipVerticalFilter)
                        combo.setSelectedIndex(i);
            }
        });
        click(_frame, "追加");
        // Trace: A,B,C with A selected; 追加 inserts after index 0, giving A, the new filter, B, C.
        // The selection moves to index 1.
        assertEquals(Arrays.asList("A", "FlipVerticalFilter", "B", "C"), names());
        assertEquals(1, _list.getSelectedIndex());
        assertEquals(_project.getFilters().get(1).getName(), nameLabel(1).getText());
    }

    @Test
    public void backspaceDeletesTheSelectedFilterOnly() throws Exception {
        openFrame();
        mouse(nameLabel(1), MouseEvent.MOUSE_PRESSED, 5);
        mouse(nameLabel(1), MouseEvent.MOUSE_RELEASED, 5);
        onEdt(new Runnable() {
            public void run() {
                // straight to the frame's key listener: the window is not shown, so has no focus
                KeyEvent e = new KeyEvent(_list, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
                        KeyEvent.VK_BACK_SPACE, '\b');
                for (KeyListener l : _list.getKeyListeners())
                    l.keyPressed(e);
            }
        });
        // Only B is removed. The selection is cleared to -1 and two rows remain.
        assertEquals(Arrays.asList("A", "C"), names());
        assertEquals(-1, _list.getSelectedIndex());
        assertEquals(2, _list.getComponentCount());
    }

    @Test
    public void draggingANameBelowTheLastMovesTheFilterThereAndKeepsItSelected() throws Exception {
        openFrame();
        JLabel label = nameLabel(0);
        Component last = _list.getComponent(2);
        // The lowest pixel of the last row, converted from list coordinates into the label's own
        // coordinates, because the mouse events are built relative to the label.
        int bottom = SwingUtilities.convertPoint(_list, 0, last.getY() + last.getHeight() - 1, label).y;
        mouse(label, MouseEvent.MOUSE_PRESSED, 5);
        mouse(label, MouseEvent.MOUSE_DRAGGED, bottom);
        mouse(label, MouseEvent.MOUSE_RELEASED, bottom);
        // A moves from first to last and the selection follows it to index 2.
        assertEquals(Arrays.asList("B", "C", "A"), names());
        assertEquals(2, _list.getSelectedIndex());
        assertEquals("A", nameLabel(2).getText());
    }

    @Test
    public void nameChangeReportedToTheFrameIsShown() throws Exception {
        openFrame();
        onEdt(new Runnable() {
            public void run() {
                // The label is read right after the event thread finishes, so relabelling must
                // happen within that same event.
                _b.rename("B : b.mov");
            }
        });
        assertEquals("B : b.mov", nameLabel(1).getText());
    }
}
