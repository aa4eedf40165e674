/*
 * Shows one project in a window: its filter chain in an editable list on the left, nine monitor
 * panes on the right shown singly or in a 2x2 or 3x3 grid, and a slider with a spinner for the
 * current frame. A static registry of open frames backs the Window and recent-project menus and
 * closing every frame on quit. Edits to the filter list, and track-info changes reported by
 * filters, follow one order: end the running Pipeline, update the project, recount frames, then
 * build a new Pipeline and request the current frame. Menu items send string commands to the
 * shared CommandDispatcher, and the frame answers them as a Commander. Window size, divider,
 * frame, monitor and zoom settings are saved into and restored from the project's UI properties.
 */
package ch.welrorel.nukimas2.view;

import ch.welrorel.nukimas2.Nukimas;
import ch.welrorel.nukimas2.UnhandledException;
import ch.welrorel.nukimas2.WindowsUtils;
import ch.welrorel.nukimas2.commander.CommandDispatcher;
import ch.welrorel.nukimas2.commander.CommandStatus;
import ch.welrorel.nukimas2.commander.Commander;
import ch.welrorel.nukimas2.commander.CommanderUtils;
import ch.welrorel.nukimas2.core.ArrayPool;
import ch.welrorel.nukimas2.core.BatchManager;
import ch.welrorel.nukimas2.core.Filter;
import ch.welrorel.nukimas2.core.FilterObserver;
import ch.welrorel.nukimas2.core.MonitorFilter;
import ch.welrorel.nukimas2.core.MovieOutput;
import ch.welrorel.nukimas2.core.Pipeline;
import ch.welrorel.nukimas2.core.Project;
import ch.welrorel.nukimas2.filters.FilterFinder;

import java.awt.Adjustable;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.plaf.basic.BasicSplitPaneDivider;

/**
 * Each instance owns one Project and acts as both the Commander for menu commands and the
 * FilterObserver for its filters' parameter changes. An instance adds itself to the static
 * registry during construction and leaves it only in windowClosed.
 */
public class NukimasFrame extends JFrame implements Commander, FilterObserver {
    private static final long serialVersionUID = 6966453152973596996L;

    /**
     * Counts frames that have been constructed and have not yet been through windowClosed.
     */
    public static int getNukimasFrameCount() {
        return _nukimasFrames.size();
    }

    /**
     * Linear search over the registered frames. The file must not be null, since equals is called
     * on it. Frames whose project has no file never match, and null is returned when no frame
     * holds the file.
     */
    public static NukimasFrame getNukimasFrameOf(File file) {
        for (NukimasFrame frame : _nukimasFrames)
            if (file.equals(frame._project.getFile()))
                return frame;
        return null;
    }

    /**
     * Rebuilds every open frame's recent-project submenu from Starter's list, so a change to that
     * shared list shows in every window.
     */
    static void updateRecentMenuAll() {
        for (NukimasFrame frame : _nukimasFrames)
            frame.updateRecentMenu();
    }

    /**
     * Every frame lists all open projects in its Window menu, so opening, closing or renaming one
     * project has to refresh the menu in each frame.
     */
    static void updateWindowMenuAll() {
        for (NukimasFrame frame : _nukimasFrames)
            frame.updateWindowMenu();
    }

    static void repaintAll() {
        for (NukimasFrame frame : _nukimasFrames)
            frame.repaint();
    }

    /**
     * Iterates over a copy because a closed frame removes itself from the registry in
     * windowClosed. The loop stops at the first frame whose close is refused, and frames before it
     * are already closed. For example, with three frames and a cancel in the second, the first is
     * closed, the second and third stay open, and false is returned so the caller does not exit.
     */
    public static boolean closeAll(boolean quitting) {
        List<NukimasFrame> frames = new ArrayList<NukimasFrame>(_nukimasFrames);
        for (NukimasFrame frame : frames)
            if (!frame.close(quitting))
                return false;
        return true;
    }

    private static final Logger _logger = Logger.getLogger(NukimasFrame.class.getName());

    /**
     * Insertion-ordered, so the Window menu lists projects in the order their frames were opened.
     */
    private static final Set<NukimasFrame> _nukimasFrames = new LinkedHashSet<NukimasFrame>();

    /**
     * Size of the monitor-pane, scroll-pane and monitor-menu-item arrays, and also the cell count
     * of the 3x3 grid.
     */
    private static final int NUM_MONITOR_PANES = 9;

    private final Project _project;
    /**
     * Frame count taken from the project by updateFrameCount. While it is 0, the frame controls
     * are disabled and the output and copy-frame commands are off.
     */
    private int _frameCount = 0;
    /**
     * 1-based number of the frame on display. Only the slider's change listener assigns it, so the
     * spinner and restoreUIProperties both go through the slider.
     */
    private int _frameNumber = 1;

    /**
     * Null while no pipeline runs: after endPipeline, during movie output, and between ending and
     * rebuilding. Every use checks for null first.
     */
    private Pipeline _pipeline;

    public NukimasFrame(Project project) {
        _project = project;

        initWindow();
        initContent();
        initMenuBar();

        // Defaults of monitor 1 shown alone at fit-to-window. restoreUIProperties replaces them
        // when the project carries saved UI state.
        _monitorItems[0].setSelected(true);
        showMonitorPane(0);
        _fitToWindow.setSelected(true);
        processZoomCommand("fitToWindow");

        // Project filters get the same wiring as filters added later through the add button:
        // MonitorFilters receive the monitor panes, and every filter reports parameter changes to
        // this frame.
        for (Filter f : _project.getFilters()) {
            if (f instanceof MonitorFilter)
                ((MonitorFilter) f).setMonitors(_monitorPanes);
            f.setObserver(this);
        }

        // The frame count is refreshed before the first pipeline is built, so the slider range is
        // already in place when the first frame is requested.
        _project.validateTrackInfo();
        updateFrameCount();
        rebuildPipeline();

        // UIの設定を復元
        restoreUIProperties();
    }

    private void initWindow() {
        // Closing is left to close(), which can refuse by returning false. With
        // DO_NOTHING_ON_CLOSE the window then simply stays open.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                close(false);
            }

            // This runs after dispose. It stops the pipeline and unregisters the frame, and the
            // last frame out brings up the start window (quitting exits through its caller).
            public void windowClosed(WindowEvent e) {
                endPipeline();

                _nukimasFrames.remove(NukimasFrame.this);
                // Only frames still registered are refreshed, so the closed project drops out of
                // every remaining Window menu.
                if (_nukimasFrames.size() == 0)
                    Starter.getStarter().activate();
                else
                    updateWindowMenuAll();
            }
        });

        // Registration comes before updateWindowMenuAll, so this frame's own Window menu is filled
        // here too. The menu fields already exist because field initializers run before the
        // constructor body.
        _nukimasFrames.add(this);

        updateWindowMenuAll();
        setTitle(String.format("%s - nukIM@S-2", _project.getName()));
        setSize(750, 500);
        setLayout(new BorderLayout());
    }

    private final JPanel _filtersPanel = new JPanel(new BorderLayout());

    private final JPanel _monitorsPanel = new JPanel(new BorderLayout());
    /**
     * The filters panel sits on the left and the monitors on the right. The second argument turns
     * on continuous layout, so the panes resize while the divider is dragged.
     */
    private final JSplitPane _splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, _filtersPanel,
            _monitorsPanel);

    /**
     * Parallel arrays: scroll pane i wraps monitor pane i. They are built once and then moved
     * between the single view and the grid panels.
     */
    private final JScrollPane[] _scrollPanes = new JScrollPane[NUM_MONITOR_PANES];
    private final MonitorPane[] _monitorPanes = new MonitorPane[NUM_MONITOR_PANES];

    private final JPanel _div4Panel = new JPanel(new GridLayout(2, 2));
    private final JPanel _div9Panel = new JPanel(new GridLayout(3, 3));

    private final FrameNumberControlBox _frameNumberControlBox = new FrameNumberControlBox();
    private final FilterList _filterList = new FilterList(this);

    // keeps the scroll positions of all monitor panes in sync
    private final AdjustmentListener _scrollBarSyncListener = new AdjustmentListener() {
        // Copies the moved bar's value onto the bar of the same orientation in every pane, the
        // source included. Setting a bar to the value it already holds fires no event, so the
        // chain of events these settings trigger ends once all bars agree.
        public void adjustmentValueChanged(AdjustmentEvent e) {
            JScrollBar scrollBar = (JScrollBar) e.getSource();
            boolean horizontal = (scrollBar.getOrientation() == Adjustable.HORIZONTAL);
            for (JScrollPane sp : _scrollPanes) {
                if (horizontal)
                    sp.getHorizontalScrollBar().setValue(scrollBar.getValue());
                else
                    sp.getVerticalScrollBar().setValue(scrollBar.getValue());
            }
        }
    };

    private void initContent() {
        createSplitPane();
        createFiltersPanel();
        createMonitorPanes();

        // The control box stays in SOUTH while the CENTER switches between one pane and a grid.
        _monitorsPanel.add(_frameNumberControlBox, BorderLayout.SOUTH);
    }

    private void createSplitPane() {
        // A zero minimum width lets the divider reach 0, which the double-click collapse below
        // relies on.
        _filtersPanel.setMinimumSize(new Dimension(0, _filtersPanel.getMinimumSize().height));
        // Initial width of 250 px, which restoreUIProperties may replace.
        _splitPane.setDividerLocation(250);
        add(_splitPane, BorderLayout.CENTER);

        // double-clicking the divider collapses or restores the filters panel
        for (int i = 0; i < _splitPane.getComponentCount(); i++) {
            Component c = _splitPane.getComponent(i);
            // The divider is one of the split pane's child components, and the loop stops after
            // the first one it finds.
            if (c instanceof BasicSplitPaneDivider) {
                c.addMouseListener(new MouseAdapter() {
                    // Divider location at the press, kept only when the filters panel was open (5
                    // px or more). The value -1 means no such location was recorded.
                    private int pressedDividerLocation = -1;

                    public void mousePressed(MouseEvent e) {
                        int dl = _splitPane.getDividerLocation();
                        if (dl >= 5)
                            pressedDividerLocation = dl;
                        // A double-click toggles the panel. From 250 it collapses to 0; a second
                        // double-click goes back to getLastDividerLocation, which is 250 here.
                        if (e.getClickCount() == 2)
                            if (dl >= 5)
                                _splitPane.setDividerLocation(0);
                            else
                                _splitPane.setDividerLocation(_splitPane.getLastDividerLocation());
                    }

                    public void mouseReleased(MouseEvent e) {
                        // A drag that ends collapsed records the open position from the press as
                        // the last location, so a later double-click restores it. For example, a
                        // press at 250 followed by a drag to 2 sets the last location to 250.
                        if (_splitPane.getDividerLocation() < 5 && pressedDividerLocation != -1)
                            _splitPane.setLastDividerLocation(pressedDividerLocation);
                        pressedDividerLocation = -1;
                    }
                });
                break;
            }
        }
    }

    /**
     * Slider, spinner and a "current / max" pair of labels for picking the frame to show. All of
     * them are disabled or hidden until the project has frames.
     */
    private class FrameNumberControlBox extends Box {
        private static final long serialVersionUID = 3073772962388658163L;

        /**
         * The range stays 1..1 until update sets the real maximum.
         */
        private final JSlider _slider = new JSlider(1, 1, 1);
        private final JSpinner _spinner = new JSpinner(new SpinnerNumberModel(1, 1, 1, 1));
        private final JLabel _slashLabel = new JLabel("/");
        private final JLabel _maxLabel = new JLabel("0");

        private FrameNumberControlBox() {
            super(BoxLayout.X_AXIS);

            CommanderUtils.attachStandardEditCommander(_spinner);
            _slider.setEnabled(false);
            _spinner.setEnabled(false);
            _slashLabel.setVisible(false);
            _maxLabel.setVisible(false);

            _spinner.setMaximumSize(new Dimension(75, 24));
            _spinner.setPreferredSize(new Dimension(75, 24));

            add(_slider);
            add(Box.createHorizontalStrut(5));
            add(_spinner);
            add(Box.createHorizontalStrut(3));
            add(_slashLabel);
            add(Box.createHorizontalStrut(2));
            add(_maxLabel);
            add(Box.createHorizontalStrut(Nukimas.MACOSX ? 19 : 5));

            _slider.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    int value = _slider.getValue();
                    // The comparison stops the echo: the spinner's listener sends the same value
                    // back to the slider, which then matches _frameNumber and does nothing.
                    if (value != _frameNumber) {
                        _frameNumber = value;
                        _spinner.setValue(value);

                        // The pipeline is null while it is being rebuilt or during output. The
                        // next rebuildPipeline requests _frameNumber anyway.
                        if (_pipeline != null)
                            _pipeline.put(_frameNumber, true);
                    }
                }
            });
            // The spinner only forwards its value to the slider, so both controls share one path
            // into _frameNumber and the pipeline.
            _spinner.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    int value = (Integer) _spinner.getValue();
                    _slider.setValue(value);
                }
            });
        }

        /**
         * The maximum falls back to 1 when there are no frames. Lowering the slider maximum below
         * the current value clamps the value and fires the slider listener. For example, at frame
         * 150 a drop in count to 120 moves the slider and _frameNumber to 120.
         */
        private void update() {
            boolean enabled = _frameCount > 0;
            _slider.setEnabled(enabled);
            _spinner.setEnabled(enabled);
            _slashLabel.setVisible(enabled);
            _maxLabel.setVisible(enabled);
            _slider.setMaximum(enabled ? _frameCount : 1);
            ((SpinnerNumberModel) _spinner.getModel()).setMaximum(enabled ? _frameCount : 1);
            _maxLabel.setText(Integer.toString(_frameCount));
        }

        /**
         * Routed through the slider, so the value is clamped to the current range and the listener
         * updates the spinner, _frameNumber and the pipeline.
         */
        private void setFrameNumber(int frameNumber) {
            _slider.setValue(frameNumber);
        }
    }

    private void createFiltersPanel() {
        // The model is filled from the project before its data listener is attached at the end of
        // this method, so this initial fill triggers no pipeline rebuild.
        final GenericListModel<Filter> listModel = _filterList.getModel();
        for (Filter f : _project.getFilters())
            listModel.add(f);

        Vector<Filter> items = new Vector<Filter>();
        // The leading null is the empty first choice. Only the classes of the prototypes that
        // follow are used; the add button never inserts a prototype itself.
        items.add(null);
        items.addAll(FilterFinder.getPrototypes());
        final JComboBox filtersCombo = new JComboBox(items);
        filtersCombo.setMaximumRowCount(30);
        filtersCombo.setMinimumSize(new Dimension(100, filtersCombo.getMinimumSize().height));
        if (Nukimas.MACOSX)
            filtersCombo.setAlignmentY(0.35f);
        final JButton addButton = new JButton("追加");
        addButton.setEnabled(false);
        Box addBox = Box.createHorizontalBox();
        addBox.add(filtersCombo);
        addBox.add(addButton);

        final JScrollPane scrollPane = new JScrollPane(_filterList);
        // With the scroll pane and its viewport transparent, whatever lies behind them shows
        // through around the list.
        scrollPane.setOpaque(false);
        scrollPane.getViewport().setOpaque(false);
        scrollPane.getHorizontalScrollBar().setUnitIncrement(20);
        scrollPane.getVerticalScrollBar().setUnitIncrement(20);
        _filterList.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                scrollPane.repaint();
            }

            public void focusLost(FocusEvent e) {
                scrollPane.repaint();
            }
        });
        _filtersPanel.add(scrollPane, BorderLayout.CENTER);
        _filtersPanel.add(addBox, BorderLayout.SOUTH);

        filtersCombo.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // SELECTED events enable the button and DESELECTED events disable it.
                addButton.setEnabled(e.getStateChange() == ItemEvent.SELECTED);
            }
        });
        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Filter filter = (Filter) filtersCombo.getSelectedItem();
                // The null check covers the empty first entry.
                if (filter != null) {
                    try {
                        // Makes a fresh instance through the no-argument constructor of the
                        // prototype's class, so each added filter has its own state. Failures are
                        // logged and rethrown unchecked.
                        filter = filter.getClass().newInstance();
                    } catch (InstantiationException ex) {
                        _logger.log(Level.SEVERE, ex.getMessage(), ex);
                        throw new UnhandledException(ex);
                    } catch (IllegalAccessException ex) {
                        _logger.log(Level.SEVERE, ex.getMessage(), ex);
                        throw new UnhandledException(ex);
                    }

                    if (filter instanceof MonitorFilter)
                        ((MonitorFilter) filter).setMonitors(_monitorPanes);
                    filter.setObserver(NukimasFrame.this);

                    // The filter is inserted directly below the selected row. With no selection
                    // getSelectedIndex gives -1, so the filter goes to the top. The insertion
                    // fires intervalAdded, which rebuilds the pipeline.
                    int index = _filterList.getSelectedIndex() + 1;
                    listModel.add(index, filter);
                    _filterList.setSelectedIndex(index);
                }
            }
        });
        _filterList.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                // Backspace with any modifier held is ignored. Each removal fires intervalRemoved,
                // so the pipeline is rebuilt once per removed filter, and the loop ends when
                // nothing is left selected.
                if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
                    if (e.getModifiers() != 0)
                        return;

                    int index;
                    while ((index = _filterList.getSelectedIndex()) != -1)
                        listModel.remove(index);
                }
            }
        });

        // Every kind of list change is mirrored into the project the same way.
        listModel.addListDataListener(new ListDataListener() {
            private void filtersChanged() {
                // The pipeline ends before the project's filter list is replaced. The frame count
                // is refreshed before the rebuild, so a frame number clamped by the slider reaches
                // no pipeline while _pipeline is null, and rebuildPipeline then requests the
                // clamped value.
                endPipeline();
                _project.setFilters(listModel.toList());
                updateFrameCount();
                rebuildPipeline();
            }

            public void contentsChanged(ListDataEvent e) {
                filtersChanged();
            }

            public void intervalAdded(ListDataEvent e) {
                filtersChanged();
            }

            public void intervalRemoved(ListDataEvent e) {
                filtersChanged();
            }
        });
    }

    /**
     * The flag bits are handled independently. VALIDATE_TRACK_INFO revalidates tracks and rebuilds
     * the pipeline. FRAME_COUNT_CHANGED only updates the frame count. FILTER_NAME_CHANGED refreshes
     * the filter's name in the list. RESET_MONITORS blanks every monitor. The current frame is
     * always requested again at the end if a pipeline exists, even right after a rebuild already
     * requested it.
     */
    public void paramsChanged(Filter filter, int flags) {
        if ((flags & VALIDATE_TRACK_INFO) != 0) {
            endPipeline();
            _project.validateTrackInfo();
            updateFrameCount();
            rebuildPipeline();
        }
        // If both VALIDATE_TRACK_INFO and FRAME_COUNT_CHANGED are set, the count is simply
        // refreshed twice.
        if ((flags & FRAME_COUNT_CHANGED) != 0)
            updateFrameCount();
        if ((flags & FILTER_NAME_CHANGED) != 0)
            _filterList.refreshFilterName(filter);
        if ((flags & RESET_MONITORS) != 0)
            for (MonitorPane mp : _monitorPanes)
                mp.newFrame(null, null);

        if (_pipeline != null)
            _pipeline.put(_frameNumber, true);
    }

    private void createMonitorPanes() {
        // Both bars of every scroll pane share _scrollBarSyncListener, so scrolling one monitor
        // scrolls all nine.
        for (int i = 0; i < NUM_MONITOR_PANES; i++) {
            MonitorPane monitorPane = new MonitorPane();
            JScrollPane scrollPane = new JScrollPane(monitorPane);
            scrollPane.getHorizontalScrollBar().addAdjustmentListener(_scrollBarSyncListener);
            scrollPane.getVerticalScrollBar().addAdjustmentListener(_scrollBarSyncListener);
            _scrollPanes[i] = scrollPane;
            _monitorPanes[i] = monitorPane;
        }
    }

    /**
     * Empties the CENTER of the monitors panel by removing each scroll pane and both grids, and
     * clears the grids. Removing a component that is not a child does nothing, so this works from
     * any current layout. The frame-number box in SOUTH is left alone.
     */
    private void resetMonitorsPanel() {
        for (JScrollPane sp : _scrollPanes)
            _monitorsPanel.remove(sp);
        _div4Panel.removeAll();
        _monitorsPanel.remove(_div4Panel);
        _div9Panel.removeAll();
        _monitorsPanel.remove(_div9Panel);

    }

    /**
     * The index is 0-based, so monitor 1 is index 0.
     */
    private void showMonitorPane(int index) {
        resetMonitorsPanel();

        JScrollPane sp = _scrollPanes[index];
        _monitorsPanel.add(sp, BorderLayout.CENTER);
        // The panel is laid out again and repainted after the swap.
        _monitorsPanel.revalidate();
        _monitorsPanel.repaint();
    }

    private void showDivPanel(JPanel divPanel) {
        resetMonitorsPanel();

        GridLayout grid = (GridLayout) divPanel.getLayout();
        // The cell count is capped at the number of panes. A 2x2 grid takes monitors 1 to 4, and a
        // 3x3 grid takes all nine.
        int n = Math.min(grid.getRows() * grid.getColumns(), _scrollPanes.length);
        for (int i = 0; i < n; i++)
            divPanel.add(_scrollPanes[i]);
        _monitorsPanel.add(divPanel, BorderLayout.CENTER);
        _monitorsPanel.revalidate();
        _monitorsPanel.repaint();
    }

    private final JMenuBar _menuBar = new JMenuBar();

    private final JMenu _fileMenu = CommanderUtils.listenMenuSelected(new JMenu("ファイル"));
    private final JMenuItem _newItem = new JMenuItem("新規プロジェクト");
    private final JMenuItem _openItem = new JMenuItem("プロジェクトを開く...");
    private final JMenuItem _recentMenu = new JMenu("最近使ったプロジェクト");
    private final JMenuItem _closeItem = new JMenuItem("閉じる");
    private final JMenuItem _saveItem = new JMenuItem("保存");
    private final JMenuItem _saveAsItem = new JMenuItem("別名で保存...");
    private final JMenuItem _outputItem = new JMenuItem("出力...");
    private final JMenuItem _batchOutItem = new JMenuItem("バッチ出力...");
    private final JMenuItem _quitItem = new JMenuItem("終了");

    private final JMenu _editMenu = CommanderUtils.listenMenuSelected(new JMenu("編集"));
    private final JMenuItem _undoItem = new JMenuItem("取り消し");
    private final JMenuItem _redoItem = new JMenuItem("やり直し");
    private final JMenuItem _cutItem = new JMenuItem("カット");
    private final JMenuItem _copyItem = new JMenuItem("コピー");
    private final JMenuItem _pasteItem = new JMenuItem("ペースト");
    private final JMenuItem _deleteItem = new JMenuItem("削除");
    private final JMenuItem _selectAllItem = new JMenuItem("すべてを選択");
    private final JMenuItem _copyFrameItem = new JMenuItem("現在のフレームをクリップボードにコピー");
    private final JMenuItem _preferencesItem = new JMenuItem("環境設定...");

    private final JMenu _viewMenu = CommanderUtils.listenMenuSelected(new JMenu("表示"));
    private final ButtonGroup _monitorItemGroup = new ButtonGroup();
    private final JCheckBoxMenuItem[] _monitorItems = new JCheckBoxMenuItem[NUM_MONITOR_PANES];
    private final JCheckBoxMenuItem _div4Item = new JCheckBoxMenuItem("4分割");
    private final JCheckBoxMenuItem _div9Item = new JCheckBoxMenuItem("9分割");
    private final ButtonGroup _scaleItemGroup = new ButtonGroup();
    private final JCheckBoxMenuItem _50Percent = new JCheckBoxMenuItem("50%");
    private final JCheckBoxMenuItem _100Percent = new JCheckBoxMenuItem("100%");
    private final JCheckBoxMenuItem _200Percent = new JCheckBoxMenuItem("200%");
    private final JCheckBoxMenuItem _400Percent = new JCheckBoxMenuItem("400%");
    private final JCheckBoxMenuItem _fitToWindow = new JCheckBoxMenuItem("ウインドウに合わせる");

    private final JMenu _windowMenu = CommanderUtils.listenMenuSelected(new JMenu("ウインドウ"));
    private final JMenuItem _logItem = new JMenuItem("ログ");
    private final JMenuItem _aboutItem = new JMenuItem("nukIM@S-2 について");

    /**
     * Keys of the project's UI properties map. putUIProperties writes them and restoreUIProperties
     * reads them back.
     */
    private static final String WINDOW_SIZE = "windowSize";
    private static final String DIVIDER_LOCATION = "dividerLocation";
    private static final String LAST_DIVIDER_LOCATION = "lastDividerLocation";
    private static final String FRAME_NUMBER = "frameNumber";
    private static final String MONITOR_INDEX = "monitorIndex";
    private static final String MONITOR_SCALE = "monitorScale";

    /**
     * The menus appear on the bar in the order of these calls.
     */
    private void initMenuBar() {
        initFileMenu();
        initEditMenu();
        initViewMenu();
        initWindowMenu();
        setJMenuBar(_menuBar);
    }

    private void initFileMenu() {
        _menuBar.add(_fileMenu);
        _fileMenu.add(_newItem);
        _fileMenu.add(_openItem);
        _fileMenu.add(_recentMenu);
        _fileMenu.addSeparator();
        _fileMenu.add(_closeItem);
        _fileMenu.add(_saveItem);
        _fileMenu.add(_saveAsItem);
        _fileMenu.addSeparator();
        _fileMenu.add(_outputItem);
        _fileMenu.add(_batchOutItem);
        // On macOS there is no quit item, separator, listener or shortcut.
        if (!Nukimas.MACOSX) {
            _fileMenu.addSeparator();
            _fileMenu.add(_quitItem);
        }

        // Each item sends its action command to the shared CommandDispatcher. The strings match
        // branches in processCommandStatus and processCommand.
        _newItem.setActionCommand("new");
        _newItem.addActionListener(CommandDispatcher.getInstance());
        _openItem.setActionCommand("open");
        _openItem.addActionListener(CommandDispatcher.getInstance());
        _recentMenu.setActionCommand("openRecent");
        _recentMenu.addActionListener(CommandDispatcher.getInstance());
        _closeItem.setActionCommand("close");
        _closeItem.addActionListener(CommandDispatcher.getInstance());
        _saveItem.setActionCommand("save");
        _saveItem.addActionListener(CommandDispatcher.getInstance());
        _saveAsItem.setActionCommand("saveAs");
        _saveAsItem.addActionListener(CommandDispatcher.getInstance());
        _outputItem.setActionCommand("output");
        _outputItem.addActionListener(CommandDispatcher.getInstance());
        _batchOutItem.setActionCommand("batchOut");
        _batchOutItem.addActionListener(CommandDispatcher.getInstance());
        if (!Nukimas.MACOSX) {
            _quitItem.setActionCommand("quit");
            _quitItem.addActionListener(CommandDispatcher.getInstance());
        }

        setShortCutKey(_newItem, KeyEvent.VK_N);
        setShortCutKey(_openItem, KeyEvent.VK_O);
        setShortCutKey(_closeItem, KeyEvent.VK_W);
        setShortCutKey(_saveItem, KeyEvent.VK_S);
        // Save As uses the Save key plus Shift.
        setShortCutKey(_saveAsItem, KeyEvent.VK_S, KeyEvent.SHIFT_MASK);
        if (!Nukimas.MACOSX)
            setShortCutKey(_quitItem, KeyEvent.VK_Q);

        updateRecentMenu();
    }

    private void initEditMenu() {
        _menuBar.add(_editMenu);
        _editMenu.add(_undoItem);
        _editMenu.add(_redoItem);
        _editMenu.addSeparator();
        _editMenu.add(_cutItem);
        _editMenu.add(_copyItem);
        _editMenu.add(_pasteItem);
        _editMenu.add(_deleteItem);
        _editMenu.add(_selectAllItem);
        _editMenu.addSeparator();
        _editMenu.add(_copyFrameItem);
        _editMenu.addSeparator();
        _editMenu.add(_preferencesItem);

        _cutItem.setActionCommand("cut");
        _cutItem.addActionListener(CommandDispatcher.getInstance());
        _copyItem.setActionCommand("copy");
        _copyItem.addActionListener(CommandDispatcher.getInstance());
        _pasteItem.setActionCommand("paste");
        _pasteItem.addActionListener(CommandDispatcher.getInstance());
        _deleteItem.setActionCommand("delete");
        _deleteItem.addActionListener(CommandDispatcher.getInstance());
        _selectAllItem.setActionCommand("select-all");
        _selectAllItem.addActionListener(CommandDispatcher.getInstance());
        _copyFrameItem.setActionCommand("copy-frame");
        _copyFrameItem.addActionListener(CommandDispatcher.getInstance());
        _preferencesItem.setActionCommand("preferences");
        _preferencesItem.addActionListener(CommandDispatcher.getInstance());

        setShortCutKey(_undoItem, KeyEvent.VK_Z);
        setShortCutKey(_redoItem, KeyEvent.VK_Z, KeyEvent.SHIFT_MASK);
        setShortCutKey(_cutItem, KeyEvent.VK_X);
        setShortCutKey(_copyItem, KeyEvent.VK_C);
        setShortCutKey(_pasteItem, KeyEvent.VK_V);
        setShortCutKey(_selectAllItem, KeyEvent.VK_A);
    }

    private void initViewMenu() {
        _menuBar.add(_viewMenu);
        for (int i = 0; i < NUM_MONITOR_PANES; i++) {
            JCheckBoxMenuItem item = new JCheckBoxMenuItem(String.format("(モニター %d)", i + 1));
            _monitorItems[i] = item;
            _monitorItemGroup.add(_viewMenu.add(item));

            // The commands run from monitorPane0 to monitorPane8, and the suffix is parsed back
            // into the index.
            item.setActionCommand("monitorPane" + i);
            item.addActionListener(CommandDispatcher.getInstance());

            // VK_1 + i gives the keys 1 to 9, since VK_1 to VK_9 are consecutive codes.
            setShortCutKey(item, KeyEvent.VK_1 + i);
        }

        _viewMenu.addSeparator();

        // The split items share the monitor items' group, so at most one of the single monitors,
        // the 4-split and the 9-split is checked at a time.
        _monitorItemGroup.add(_viewMenu.add(_div4Item));
        _monitorItemGroup.add(_viewMenu.add(_div9Item));
        _div4Item.setActionCommand("div4");
        _div4Item.addActionListener(CommandDispatcher.getInstance());
        _div9Item.setActionCommand("div9");
        _div9Item.addActionListener(CommandDispatcher.getInstance());

        setShortCutKey(_div4Item, KeyEvent.VK_0);
        // The 9-split shortcut adds Shift on macOS and Alt elsewhere.
        setShortCutKey(_div9Item, KeyEvent.VK_0, Nukimas.MACOSX ? KeyEvent.SHIFT_MASK : KeyEvent.ALT_MASK);

        _viewMenu.addSeparator();

        // The scale items have a group of their own, so the zoom choice is independent of the
        // monitor layout.
        _scaleItemGroup.add(_viewMenu.add(_50Percent));
        _scaleItemGroup.add(_viewMenu.add(_100Percent));
        _scaleItemGroup.add(_viewMenu.add(_200Percent));
        _scaleItemGroup.add(_viewMenu.add(_400Percent));
        _scaleItemGroup.add(_viewMenu.add(_fitToWindow));
        _50Percent.setActionCommand("50Percent");
        _50Percent.addActionListener(CommandDispatcher.getInstance());
        _100Percent.setActionCommand("100Percent");
        _100Percent.addActionListener(CommandDispatcher.getInstance());
        _200Percent.setActionCommand("200Percent");
        _200Percent.addActionListener(CommandDispatcher.getInstance());
        _400Percent.setActionCommand("400Percent");
        _400Percent.addActionListener(CommandDispatcher.getInstance());
        _fitToWindow.setActionCommand("fitToWindow");
        _fitToWindow.addActionListener(CommandDispatcher.getInstance());

        // Only 100% and fit-to-window get shortcuts, with the same Shift or Alt split as the
        // 9-split.
        setShortCutKey(_100Percent, KeyEvent.VK_COMMA);
        setShortCutKey(_fitToWindow, KeyEvent.VK_COMMA, Nukimas.MACOSX ? KeyEvent.SHIFT_MASK : KeyEvent.ALT_MASK);
    }

    /**
     * Only wires the log and about items. updateWindowMenu is what places them in the menu, after
     * the project list.
     */
    private void initWindowMenu() {
        _menuBar.add(_windowMenu);

        _logItem.setActionCommand("showLogWindow");
        _logItem.addActionListener(CommandDispatcher.getInstance());
        _aboutItem.setActionCommand("showAboutWindow");
        _aboutItem.addActionListener(CommandDispatcher.getInstance());
    }

    /**
     * Rebuilt from scratch from Starter's recent list. Each entry opens its file through its own
     * listener rather than the dispatcher, and its action command only names it.
     */
    private void updateRecentMenu() {
        _recentMenu.removeAll();
        for (final File file : Starter.getStarter().getRecentProjectFiles()) {
            JMenuItem item = new JMenuItem(file.getName());
            item.setToolTipText(file.getAbsolutePath());
            item.setActionCommand("openRecent");
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    Starter.getStarter().openProject(file);
                }
            });
            _recentMenu.add(item);
        }
    }

    /**
     * Lists every registered frame. Choosing one clears the ICONIFIED bit to restore a minimized
     * window and brings it to front. The separator appears only when at least one frame is listed.
     */
    private void updateWindowMenu() {
        _windowMenu.removeAll();
        if (_nukimasFrames.size() > 0) {
            for (final NukimasFrame frame : _nukimasFrames) {
                JMenuItem item = new JMenuItem(frame._project.getName());
                item.setActionCommand("showProjectWindow");
                item.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        frame.setExtendedState(frame.getExtendedState() & ~JFrame.ICONIFIED);
                        frame.toFront();
                    }
                });
                _windowMenu.add(item);
            }
            _windowMenu.addSeparator();
        }
        _windowMenu.add(_logItem);
        _windowMenu.add(_aboutItem);
    }

    private void setShortCutKey(JMenuItem item, int keyCode, int additionalModifiers) {
        // The platform's primary modifier is OR-ed with any extra mask, and a mask of 0 adds
        // nothing.
        item.setAccelerator(KeyStroke.getKeyStroke(keyCode, Nukimas.PRIMARY_MODIFIER_KEY | additionalModifiers));
    }

    private void setShortCutKey(JMenuItem item, int keyCode) {
        setShortCutKey(item, keyCode, 0);
    }

    public Commander getSuperCommander() {
        // Returns null, so this frame names no super commander.
        return null;
    }

    public boolean processCommandStatus(CommandStatus commandStatus) {
        // For a command this frame knows, sets its enabled, selected or text state and returns
        // true. Any other command returns false.
        String command = commandStatus.getCommand();
        if (command.equals("new") || command.equals("open")
                || command.equals("openRecent") || command.equals("close")
                || command.equals("saveAs") || command.equals("batchOut")
                || command.equals("quit") || command.equals("preferences")) {
            commandStatus.setEnabled(true);
            return true;
        } else if (command.equals("save")) {
            // Save is enabled only while the project has unsaved changes.
            commandStatus.setEnabled(_project.isDirty());
            return true;
        } else if (command.equals("output")) {
            // Output needs at least one track in the final track info and at least one frame.
            commandStatus.setEnabled(_project.getFinalTrackInfo().getTrackCount() > 0 && _frameCount > 0);
            return true;
        } else if (command.equals("copy-frame")) {
            // Copy-frame is enabled only in single-monitor view when that pane has an image. In
            // split views no monitor item is selected, so it stays disabled.
            boolean enabled = false;
            if (_frameCount > 0)
                for (int i = 0; i < NUM_MONITOR_PANES; i++)
                    if (_monitorItemGroup.isSelected(_monitorItems[i].getModel())) {
                        enabled = _monitorPanes[i].isImageAvailable();
                        break;
                    }
            commandStatus.setEnabled(enabled);
            return true;
        } else if (command.startsWith("monitorPane")) {
            // For example, "monitorPane3" gives index 3, the fourth monitor.
            int index = Integer.parseInt(command.substring("monitorPane".length()));
            commandStatus.setEnabled(true);
            commandStatus.setSelected(_monitorItemGroup.isSelected(_monitorItems[index].getModel()));
            String trackName = _monitorPanes[index].getTrackName();
            // The item shows the pane's track name when the pane has one. Otherwise its label is
            // left unchanged.
            if (trackName != null)
                commandStatus.setText(trackName);
            return true;
        } else if (command.equals("div4")) {
            commandStatus.setEnabled(true);
            commandStatus.setSelected(_monitorItemGroup.isSelected(_div4Item.getModel()));
            return true;
        } else if (command.equals("div9")) {
            commandStatus.setEnabled(true);
            commandStatus.setSelected(_monitorItemGroup.isSelected(_div9Item.getModel()));
            return true;
        } else if (command.endsWith("Percent") || command.equals("fitToWindow")) {
            processZoomCommandStatus(commandStatus);
            return true;
        } else if (command.equals("showProjectWindow") || command.equals("showLogWindow")
                || command.equals("showAboutWindow")) {
            commandStatus.setEnabled(true);
            return true;
        }

        return false;
    }

    public boolean processCommand(String command) {
        // Runs a command and returns true if this frame handled it, false otherwise.
        if (command.equals("new")) {
            Starter.getStarter().newProject();
            return true;
        } else if (command.equals("open")) {
            Starter.getStarter().openProject(this);
            return true;
        } else if (command.equals("openRecent")) {
            // The submenu itself needs no action, because its entries open files through their own
            // listeners.
            return true;
        } else if (command.equals("close")) {
            close(false);
            return true;
        } else if (command.equals("save")) {
            save();
            return true;
        } else if (command.equals("saveAs")) {
            saveAs();
            return true;
        } else if (command.equals("output")) {
            doOutput();
            return true;
        } else if (command.equals("batchOut")) {
            new BatchDialog(this);
            return true;
        } else if (command.equals("quit")) {
            // The application exits only when every frame agreed to close. A cancel leaves it
            // running.
            if (closeAll(true))
                Nukimas.exit();
            return true;
        } else if (command.equals("copy-frame")) {
            copyFrame();
            return true;
        } else if (command.equals("preferences")) {
            new PreferencesDialog();
            return true;
        } else if (command.startsWith("monitorPane")) {
            int index = Integer.parseInt(command.substring("monitorPane".length()));
            showMonitorPane(index);
            return true;
        } else if (command.equals("div4")) {
            showDivPanel(_div4Panel);
            return true;
        } else if (command.equals("div9")) {
            showDivPanel(_div9Panel);
            return true;
        } else if (command.endsWith("Percent") || command.equals("fitToWindow")) {
            processZoomCommand(command);
            return true;
        } else if (command.equals("showProjectWindow")) {
            // 何もしない
            return true;
        } else if (command.equals("showLogWindow")) {
            LogFrame.showAndToFront();
            return true;
        } else if (command.equals("showAboutWindow")) {
            AboutFrame.showAndToFront();
            return true;
        }

        return false;
    }

    private boolean close(boolean quitting) {
        // Returns false when the user cancels the prompt or the Save As dialog, and the frame
        // stays open. Any other answer, including declining to save, disposes the window and the
        // project, and dispose leads to windowClosed.
        if (_project.isDirty()) {
            Alert.AskSaveResult result =
                    Alert.askSave(this, "保存", String.format("%s前に「%s」の変更内容を保存しますか？", quitting ? "終了する" : "閉じる", _project.getName()));
            switch (result) {
                case SAVE:
                    // A project with a file is saved in place.
                    if (_project.getFile() != null) {
                        save();
                    } else {
                        // A project without a file needs one, so cancelling the file dialog
                        // cancels the close.
                        if (!saveAs())
                            return false;
                    }
                    break;

                case CANCEL:
                    return false;

                default:
                    // 何もしない
                    break;
            }
        }
        dispose();
        _project.dispose();
        return true;
    }

    private void save() {
        // The result of saveAs is not checked on this path.
        if (_project.getFile() == null)
            saveAs();
        else
            try {
                // UI state is written into the project's properties just before saving, so it is
                // stored with the project. An IOException is logged and rethrown unchecked.
                putUIProperties();
                _project.save();
            } catch (IOException e) {
                _logger.log(Level.SEVERE, e.getMessage(), e);
                throw new UnhandledException(e);
            }
    }

    /**
     * Returns true only when the user picked a file and the save went through. A cancelled dialog
     * returns false and changes nothing.
     */
    private boolean saveAs() {
        FileDialog dialog = new FileDialog(this, "保存", FileDialog.SAVE);
        // The dialog starts in the current file's folder when there is one, with the project name
        // as the proposed file name.
        if (_project.getFile() != null)
            dialog.setDirectory(_project.getFile().getParentFile().getAbsolutePath());
        dialog.setFile(_project.getName());
        dialog.setVisible(true);
        // getFile returns null when the dialog is cancelled.
        String filename = dialog.getFile();
        if (filename != null) {
            File file = new File(dialog.getDirectory(), filename);
            try {
                putUIProperties();
                _project.saveAs(file);
            } catch (IOException e) {
                _logger.log(Level.SEVERE, e.getMessage(), e);
                throw new UnhandledException(e);
            }
            // The title and every Window menu refresh from the project's name after saving, and
            // the file is added to the recent list.
            setTitle(String.format("%s - nukIM@S-2", _project.getName()));
            updateWindowMenuAll();
            Starter.getStarter().addRecentProjectFile(file);
            return true;
        }
        return false;
    }

    private void doOutput() {
        MovieOutputOptionDialog optionDialog = new MovieOutputOptionDialog(this, _project);
        optionDialog.setVisible(true);
        // The chosen action is read once setVisible returns. BATCH queues the project in
        // BatchManager instead of writing it now. Every other action except CANCEL writes the
        // movie here.
        switch (optionDialog.getAction()) {
            case CANCEL:
                break;

            case BATCH:
                BatchManager.add(_project);
                break;

            default:
                // the preview pipeline is stopped while the movie is written
                endPipeline();

                try {
                    // The progress dialog is shown while the output runs, then join waits for the
                    // output to finish. An interruption is logged and rethrown unchecked.
                    MovieOutputProgressDialog progressDialog =
                            new MovieOutputProgressDialog(this, _project.getOutputOptions().getFile().getName(), true);
                    MovieOutput output = new MovieOutput(_project, progressDialog);
                    output.start();
                    progressDialog.setVisible(true);
                    try {
                        output.join();
                    } catch (InterruptedException e) {
                        _logger.log(Level.SEVERE, e.getMessage(), e);
                        throw new UnhandledException(e);
                    }
                } finally {
                    // This runs in finally, so the preview pipeline comes back even when output
                    // throws.
                    rebuildPipeline();
                }

                break;
        }
    }

    private void copyFrame() {
        // Uses the image of the monitor shown alone. In split views, or when that pane has no
        // image, nothing is copied.
        BufferedImage tmpImage = null;
        for (int i = 0; i < NUM_MONITOR_PANES; i++)
            if (_monitorItemGroup.isSelected(_monitorItems[i].getModel())) {
                tmpImage = _monitorPanes[i].getImage();
                break;
            }
        if (tmpImage == null)
            return;
        final BufferedImage image = tmpImage;

        // Offers only the image flavor, and any other flavor throws UnsupportedFlavorException. No
        // clipboard owner is registered.
        Transferable t = new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[]{DataFlavor.imageFlavor};
            }

            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return DataFlavor.imageFlavor.equals(flavor);
            }

            public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
                if (DataFlavor.imageFlavor.equals(flavor))
                    return image;
                else
                    throw new UnsupportedFlavorException(flavor);
            }
        };
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(t, null);

        // on Windows the image is also put on the clipboard as a BMP V5
        if (Nukimas.WINDOWS) {
            int w = tmpImage.getWidth();
            int h = tmpImage.getHeight();
            // Takes w*h ints from ArrayPool, which getRGB fills row by row with a scan width of w.
            // For example, 640x480 needs 307200 ints. The array is handed back to the pool
            // afterwards.
            int[] pixels = ArrayPool.get(w * h);
            tmpImage.getRGB(0, 0, w, h, pixels, 0, w);
            WindowsUtils.addBmpV5ToClipboard(w, h, pixels);
            ArrayPool.put(pixels);
        }
    }

    private void processZoomCommandStatus(CommandStatus commandStatus) {
        String command = commandStatus.getCommand();

        commandStatus.setEnabled(true);
        // Finds the View menu item whose action command equals the command and takes its selection
        // from the scale group. getItem returns null for separators, hence the null check.
        for (int i = 0, itemCount = _viewMenu.getItemCount(); i < itemCount; i++) {
            JMenuItem item = _viewMenu.getItem(i);
            if (item != null && command.equals(item.getActionCommand())) {
                commandStatus.setSelected(_scaleItemGroup.isSelected(item.getModel()));
                break;
            }
        }
    }

    // a zoom of 0 means fit to window
    private void processZoomCommand(String command) {
        int percent;
        try {
            // "200Percent" becomes "200" and parses to 200. "fitToWindow" has no number, so the
            // parse fails and percent is 0.
            percent = Integer.parseInt(command.replace("Percent", ""));
        } catch (NumberFormatException ex) {
            percent = 0;
        }
        // The zoom is applied to all nine panes, so every monitor shares one zoom.
        for (MonitorPane mp : _monitorPanes)
            mp.setZoom(percent);
    }

    private void updateFrameCount() {
        // May clamp the frame number through the slider when the count shrinks.
        _frameCount = _project.getFrameCount();
        _frameNumberControlBox.update();
    }

    /**
     * Ends any running pipeline, builds a new one over the project's current filter list, and
     * requests the current frame from it.
     */
    private void rebuildPipeline() {
        endPipeline();
        _pipeline = new Pipeline(_project.getFilters());
        _pipeline.put(_frameNumber, true);
    }

    /**
     * Does nothing when no pipeline runs. Otherwise it ends the pipeline, nulls the field so
     * callers see it as stopped, and blanks all monitors.
     */
    private void endPipeline() {
        if (_pipeline != null) {
            _pipeline.end();
            _pipeline = null;

            for (MonitorPane mp : _monitorPanes)
                mp.newFrame(null, null);
        }
    }

    private void putUIProperties() {
        Map<String, Object> uiProperties = _project.getUIProperties();
        // The whole map is replaced, so keys from earlier saves do not linger.
        uiProperties.clear();
        uiProperties.put(WINDOW_SIZE, getSize());
        uiProperties.put(DIVIDER_LOCATION, _splitPane.getDividerLocation());
        uiProperties.put(LAST_DIVIDER_LOCATION, _splitPane.getLastDividerLocation());
        uiProperties.put(FRAME_NUMBER, _frameNumber);

        // -4 and -9 stand for the 4- and 9-split views
        int monitorIndex = -1;
        for (int i = 0; i < _monitorItems.length; i++)
            if (_monitorItemGroup.isSelected(_monitorItems[i].getModel())) {
                monitorIndex = i;
                break;
            }
        // When neither a single monitor nor a split is selected, no index is stored, and a later
        // restore keeps the default view.
        if (monitorIndex == -1)
            if (_monitorItemGroup.isSelected(_div4Item.getModel()))
                monitorIndex = -4;
            else if (_monitorItemGroup.isSelected(_div9Item.getModel()))
                monitorIndex = -9;
        if (monitorIndex != -1)
            uiProperties.put(MONITOR_INDEX, monitorIndex);

        // The value 0 stands for fit to window, and also for the case where no percent item is
        // selected. For example, 200% gives "200Percent", which parses to 200.
        int monitorScale = 0;
        for (JCheckBoxMenuItem mi : Arrays.asList(_50Percent, _100Percent, _200Percent, _400Percent))
            if (_scaleItemGroup.isSelected(mi.getModel())) {
                try {
                    monitorScale = Integer.parseInt(mi.getActionCommand().replace("Percent", ""));
                } catch (NumberFormatException e) {
                    _logger.log(Level.SEVERE, e.toString(), e);
                }
                break;
            }
        uiProperties.put(MONITOR_SCALE, monitorScale);
    }

    /**
     * Runs after the first pipeline exists, so restoring the frame number through the slider also
     * requests that frame. Any missing key keeps the default the constructor set.
     */
    private void restoreUIProperties() {
        Map<String, Object> uiProperties = _project.getUIProperties();
        // A project without UI properties gets an empty map so that putUIProperties has one to
        // fill. The constructor's defaults stay in place.
        if (uiProperties == null) {
            _project.setUIProperties(new HashMap<String, Object>());
            return;
        }

        Dimension size = (Dimension) uiProperties.get(WINDOW_SIZE);
        if (size != null)
            setSize(size);

        Integer dividerLocation = (Integer) uiProperties.get(DIVIDER_LOCATION);
        if (dividerLocation != null)
            _splitPane.setDividerLocation(dividerLocation.intValue());

        Integer lastDividerLocation = (Integer) uiProperties.get(LAST_DIVIDER_LOCATION);
        if (lastDividerLocation != null)
            _splitPane.setLastDividerLocation(lastDividerLocation);

        // The saved number is clamped to the current slider range. For example, a saved 300 with
        // 120 frames shows frame 120.
        Integer frameNumber = (Integer) uiProperties.get(FRAME_NUMBER);
        if (frameNumber != null)
            _frameNumberControlBox.setFrameNumber(frameNumber);

        Integer monitorIndex = (Integer) uiProperties.get(MONITOR_INDEX);
        // The values -4 and -9 select the split views, and any other value is taken as a monitor
        // index.
        if (monitorIndex != null)
            switch (monitorIndex) {
                case -4:
                    _div4Item.setSelected(true);
                    showDivPanel(_div4Panel);
                    break;

                case -9:
                    _div9Item.setSelected(true);
                    showDivPanel(_div9Panel);
                    break;

                default:
                    _monitorItems[monitorIndex].setSelected(true);
                    showMonitorPane(monitorIndex);
                    break;
            }

        Integer monitorScale = (Integer) uiProperties.get(MONITOR_SCALE);
        if (monitorScale != null) {
            // The value 0 maps to fitToWindow and others to "NPercent". A value with no matching
            // item leaves the zoom the constructor set.
            String command = monitorScale.intValue() == 0 ? "fitToWindow" : monitorScale + "Percent";
            for (JCheckBoxMenuItem mi : Arrays.asList(_50Percent, _100Percent, _200Percent, _400Percent, _fitToWindow)) {
                if (command.equals(mi.getActionCommand())) {
                    mi.setSelected(true);
                    processZoomCommand(command);
                    break;
                }
            }
        }
    }
}
