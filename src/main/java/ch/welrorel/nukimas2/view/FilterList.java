package ch.welrorel.nukimas2.view;

import ch.welrorel.nukimas2.Nukimas;
import ch.welrorel.nukimas2.commander.Commander;
import ch.welrorel.nukimas2.commander.CommanderUtils;
import ch.welrorel.nukimas2.core.Filter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * The filter chain of a project window: each filter of the model from top to bottom, with its
 * name and its editor. One filter can be selected; its name is drawn in the selection colours,
 * greyed while the list has no focus. A filter is moved by dragging its name.
 */
public class FilterList extends JPanel implements Scrollable {
    private static final long serialVersionUID = -3021622937546212301L;

    /** The selected name's background while the list has no focus. */
    private static final Color INACTIVE_SELECTION_BACKGROUND = new Color(212, 212, 212);

    /** Mouse travel before a press on a name becomes a drag. */
    private static final int DRAG_THRESHOLD = 4;

    private final GenericListModel<Filter> _model = new GenericListModel<Filter>();
    private final Map<Filter, Entry> _entries = new HashMap<Filter, Entry>();

    /**
     * The selection follows the filter, not the index, so it stays on it when filters before it
     * come or go or it is moved, and is gone when it is removed.
     */
    private Filter _selectedFilter;

    private int _dragFrom = -1;
    /** Insertion point under the mouse while dragging, -1 otherwise. */
    private int _dropIndex = -1;

    public FilterList(Commander commander) {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setOpaque(false);
        setFocusable(true);
        CommanderUtils.attachCommander(this, commander);

        _model.addListDataListener(new ListDataListener() {
            public void contentsChanged(ListDataEvent e) {
                update();
            }

            public void intervalAdded(ListDataEvent e) {
                update();
            }

            public void intervalRemoved(ListDataEvent e) {
                update();
            }
        });
        addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                requestFocusInWindow();
            }
        });
    }

    public GenericListModel<Filter> getModel() {
        return _model;
    }

    public int getSelectedIndex() {
        return _selectedFilter != null ? _model.indexOf(_selectedFilter) : -1;
    }

    public void setSelectedIndex(int index) {
        _selectedFilter = index >= 0 && index < _model.size() ? _model.get(index) : null;
        repaint();
        if (_selectedFilter != null) {
            final Entry entry = _entries.get(_selectedFilter);
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    entry.scrollRectToVisible(new Rectangle(entry.getSize()));
                }
            });
        }
    }

    public void refreshFilterName(Filter filter) {
        Entry entry = _entries.get(filter);
        if (entry != null)
            entry.refreshName();
    }

    /**
     * Lays the entries out in the model's order. Entries are kept per filter, so an editor is made
     * once and keeps its state while the filter moves.
     */
    private void update() {
        removeAll();
        Map<Filter, Entry> old = new HashMap<Filter, Entry>(_entries);
        _entries.clear();
        for (Filter f : _model.toList()) {
            Entry entry = old.get(f);
            if (entry == null)
                entry = new Entry(f);
            _entries.put(f, entry);
            add(entry);
        }
        if (!_model.contains(_selectedFilter))
            _selectedFilter = null;
        revalidate();
        repaint();
    }

    /**
     * The insertion point for a mouse at y (in list coordinates): before the first entry whose
     * middle is below y, or after the last one.
     */
    private int dropIndexAt(int y) {
        int n = getComponentCount();
        for (int i = 0; i < n; i++) {
            Component c = getComponent(i);
            if (y < c.getY() + c.getHeight() / 2)
                return i;
        }
        return n;
    }

    @Override
    protected void paintChildren(Graphics g) {
        super.paintChildren(g);
        if (_dropIndex != -1) {
            int n = getComponentCount();
            int y = 0;
            if (_dropIndex < n)
                y = getComponent(_dropIndex).getY();
            else if (n > 0)
                y = getComponent(n - 1).getY() + getComponent(n - 1).getHeight();
            g.setColor(Nukimas.DROP_BORDER_COLOR);
            g.fillRect(0, Math.max(0, Math.min(y - 1, getHeight() - 2)), getWidth(), 2);
        }
    }

    /**
     * One filter: its name on top (selection look, tooltip, drag handle), its editor below.
     */
    private class Entry extends JPanel {
        private static final long serialVersionUID = 4409512336101316218L;

        private final Filter _filter;
        private final JLabel _nameLabel = new JLabel() {
            private static final long serialVersionUID = 1L;

            @Override
            public Color getBackground() {
                if (!isSelected())
                    return super.getBackground();
                return FilterList.this.isFocusOwner() ? UIManager.getColor("List.selectionBackground")
                        : INACTIVE_SELECTION_BACKGROUND;
            }

            @Override
            public Color getForeground() {
                if (!isSelected() || !FilterList.this.isFocusOwner())
                    return super.getForeground();
                return UIManager.getColor("List.selectionForeground");
            }
        };

        private boolean _editorMade;

        Entry(Filter filter) {
            super(new BorderLayout());
            _filter = filter;
            setOpaque(false);
            setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, UIManager.getColor("controlShadow")));

            _nameLabel.setOpaque(true);
            _nameLabel.setHorizontalAlignment(SwingConstants.LEFT);
            _nameLabel.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
            _nameLabel.setFont(_nameLabel.getFont().deriveFont(java.awt.Font.BOLD));
            refreshName();
            add(_nameLabel, BorderLayout.NORTH);

            MouseAdapter mouse = new MouseAdapter() {
                private int _pressY;

                public void mousePressed(MouseEvent e) {
                    _pressY = e.getY();
                    _dragFrom = _model.indexOf(_filter);
                    setSelectedIndex(_dragFrom);
                    FilterList.this.requestFocusInWindow();
                }

                public void mouseDragged(MouseEvent e) {
                    if (_dragFrom == -1 || (_dropIndex == -1 && Math.abs(e.getY() - _pressY) < DRAG_THRESHOLD))
                        return;
                    Component source = (Component) e.getSource();
                    int y = SwingUtilities.convertPoint(source, e.getPoint(), FilterList.this).y;
                    _dropIndex = dropIndexAt(y);
                    // scrolls while the mouse is held beyond the visible part
                    FilterList.this.scrollRectToVisible(new Rectangle(0, y, 1, 1));
                    FilterList.this.repaint();
                }

                public void mouseReleased(MouseEvent e) {
                    int from = _dragFrom;
                    int to = _dropIndex;
                    _dragFrom = -1;
                    _dropIndex = -1;
                    FilterList.this.repaint();
                    if (from != -1 && to != -1)
                        _model.move(from, to);
                }
            };
            _nameLabel.setAutoscrolls(true);
            setAutoscrolls(true);
            _nameLabel.addMouseListener(mouse);
            _nameLabel.addMouseMotionListener(mouse);
            addMouseListener(mouse);
            addMouseMotionListener(mouse);
        }

        /**
         * The editor is made when the entry is first shown: a project window adds its loaded
         * filters before it hands them the monitors and the track info their editors read.
         */
        @Override
        public void addNotify() {
            super.addNotify();
            if (_editorMade)
                return;
            _editorMade = true;
            JComponent editor = _filter.createFilterEditorComponent();
            if (editor != null) {
                JPanel editorPanel = new JPanel(new BorderLayout());
                editorPanel.setOpaque(false);
                editorPanel.setBorder(BorderFactory.createEmptyBorder(4, 8, 6, 4));
                editorPanel.add(editor, BorderLayout.CENTER);
                add(editorPanel, BorderLayout.CENTER);
            }
        }

        private boolean isSelected() {
            return _filter != null && _filter == _selectedFilter;
        }

        void refreshName() {
            _nameLabel.setText(_filter.getName());
            _nameLabel.setToolTipText(_filter.getToolTipText());
        }

        /**
         * Never taller than needed, so the list's spare room stays below the last filter.
         */
        @Override
        public Dimension getMaximumSize() {
            return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
        }
    }

    public Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }

    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        return 20;
    }

    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        return orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
    }

    /**
     * The editors follow the width of the window.
     */
    public boolean getScrollableTracksViewportWidth() {
        return true;
    }

    /**
     * Fills the viewport when shorter than it, so a click below the last filter still reaches the
     * list.
     */
    public boolean getScrollableTracksViewportHeight() {
        Container parent = getParent();
        return parent != null && parent.getHeight() > getPreferredSize().height;
    }
}
