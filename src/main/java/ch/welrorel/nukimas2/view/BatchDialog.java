/*
 * A modal dialog that lists the saved batch entries and lets the user reorder, skip, delete and
 * run them. Each change to an entry goes through save, which logs a write failure instead of
 * throwing, and then through the list model, whose change events refresh the list and, via
 * updateButtons, the button states. The run button walks the list in order and hands each runnable
 * entry to output, which drives a MovieOutput worker thread behind a modal progress dialog and
 * maps its end to DONE, CANCEL or ERROR.
 */
package ch.welrorel.nukimas2.view;

import ch.welrorel.nukimas2.Nukimas;
import ch.welrorel.nukimas2.core.BatchEntry;
import ch.welrorel.nukimas2.core.BatchManager;
import ch.welrorel.nukimas2.core.MovieOutput;
import ch.welrorel.nukimas2.core.Project;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * バッチ出力ダイアログです。バッチ登録された項目を順番に一覧し、実行可能な項目を順に出力します。
 */
public class BatchDialog extends JDialog {

    private static final Logger _logger = Logger.getLogger(BatchDialog.class.getName());

    /**
     * Backing model of the list; its order is the order in which run writes the entries.
     */
    private final GenericListModel<BatchEntry> _listModel = new GenericListModel<BatchEntry>();

    private final JList _list = new JList(_listModel);

    private final JButton _upButton = new JButton("上へ");

    private final JButton _downButton = new JButton("下へ");

    private final JButton _skipButton = new JButton("スキップ");

    private final JButton _deleteButton = new JButton("削除");

    private final JButton _runButton = new JButton("実行");

    private final JButton _closeButton = new JButton("閉じる");

    public BatchDialog(Frame owner) {
        super(owner, "バッチ出力", true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(15, 10, 10, 10));
        add(panel);

        _listModel.addAll(BatchManager.loadBatches());
        _list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        _list.setCellRenderer(new EntryRenderer());
        JScrollPane scrollPane = new JScrollPane(_list);
        scrollPane.setPreferredSize(new Dimension(520, 240));

        // Every button takes the size of the longest label, so the column keeps its width when
        // the skip button's label changes.
        Dimension buttonSize = new JButton("スキップ解除").getPreferredSize();
        Box eastBox = Box.createVerticalBox();
        // The maximum size is set as well as the preferred size, so the vertical box does not
        // stretch a button to the column's width.
        for (JButton button : new JButton[] { _upButton, _downButton, _skipButton, _deleteButton }) {
            button.setPreferredSize(buttonSize);
            button.setMaximumSize(buttonSize);
            eastBox.add(button);
            eastBox.add(Box.createVerticalStrut(5));
        }
        eastBox.add(Box.createVerticalGlue());

        // Run takes Close's size so both buttons are equally wide.
        _runButton.setPreferredSize(_closeButton.getPreferredSize());
        _runButton.setMinimumSize(_closeButton.getMinimumSize());

        Box southBox = Box.createHorizontalBox();
        southBox.add(Box.createHorizontalGlue());
        // On Mac OS X the confirming button goes rightmost.
        if (Nukimas.MACOSX) {
            southBox.add(_closeButton);
            southBox.add(Box.createHorizontalStrut(5));
            southBox.add(_runButton);
        } else {
            southBox.add(_runButton);
            southBox.add(Box.createHorizontalStrut(5));
            southBox.add(_closeButton);
        }

        panel.add(scrollPane, BorderLayout.CENTER);
        panel.add(eastBox, BorderLayout.EAST);
        panel.add(southBox, BorderLayout.SOUTH);

        _upButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Swaps the entry above with the selected one; the button is enabled only when the
                // index is above 0, so swap gets an index of at least 0.
                swap(_list.getSelectedIndex() - 1);
            }
        });
        _downButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Enabled only when a later entry exists, so index + 1 is inside the list.
                swap(_list.getSelectedIndex());
            }
        });
        _skipButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The button is enabled only while an entry is selected, so the index is not -1.
                int index = _list.getSelectedIndex();
                BatchEntry entry = _listModel.get(index);
                // A skipped entry is taken back to NONE; any other becomes SKIP.
                entry.setStatus(entry.getStatus() == BatchEntry.Status.SKIP
                        ? BatchEntry.Status.NONE : BatchEntry.Status.SKIP);
                // A DONE, ERROR or CANCEL entry also becomes SKIP here; setting it back into the
                // model fires a change, so the row and the button's label are redrawn.
                save(entry);
                _listModel.set(index, entry);
            }
        });
        _deleteButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                int index = _list.getSelectedIndex();
                // The entry's file is deleted before it leaves the model; the selection then goes
                // to the entry that moved into its place, or to the new last one when the last was
                // deleted.
                _listModel.get(index).deleteFile();
                _listModel.remove(index);
                if (index < _listModel.size())
                    _list.setSelectedIndex(index);
                else
                    _list.setSelectedIndex(index - 1);
            }
        });
        _runButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                run();
            }
        });
        _closeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });

        // Both listeners keep the buttons in step with the selection and with every add, remove or
        // change in the model.
        _list.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                updateButtons();
            }
        });
        _listModel.addListDataListener(new ListDataListener() {
            public void intervalAdded(ListDataEvent e) {
                updateButtons();
            }
            public void intervalRemoved(ListDataEvent e) {
                updateButtons();
            }
            public void contentsChanged(ListDataEvent e) {
                updateButtons();
            }
        });
        updateButtons();
        // Enter runs the batch.
        getRootPane().setDefaultButton(_runButton);

        pack();

        Dimension mySize = getSize();
        Dimension ownerSize = getOwner().getSize();
        Point ownerLocation = getOwner().getLocation();
        // Centred across the owner and placed two fifths down its spare height: an 800 high owner
        // and a 300 high dialog put the top 200 below the owner's.
        int x = ownerLocation.x + (ownerSize.width - mySize.width) / 2;
        int y = ownerLocation.y + (ownerSize.height - mySize.height) * 2 / 5;
        if (x < 0 || y < 0) {
            // 親ウィンドウがアイコン化されているなど。
            // 絶対座標を指定する。
            x = 100;
            y = 100;
        }
        setLocation(x, y);

        // The dialog is modal, so the constructor does not return until it is closed.
        setVisible(true);
    }

    /**
     * Up needs an entry above the selection, down one below it; run needs at least one runnable
     * entry anywhere in the list, not just the selected one.
     */
    private void updateButtons() {
        int index = _list.getSelectedIndex();
        boolean selected = index != -1;
        _upButton.setEnabled(index > 0);
        _downButton.setEnabled(selected && index < _listModel.size() - 1);
        _skipButton.setEnabled(selected);
        // A skipped entry shows the un-skip label, which is why the buttons were sized to it.
        _skipButton.setText(selected && _listModel.get(index).getStatus() == BatchEntry.Status.SKIP
                ? "スキップ解除" : "スキップ");
        _deleteButton.setEnabled(selected);
        boolean runnable = false;
        for (BatchEntry entry : _listModel.toList())
            runnable |= entry.isRunnable();
        _runButton.setEnabled(runnable);
    }

    /**
     * Swaps the entry at index with the next one: their orders are exchanged and saved, so the
     * new order holds when the entries are loaded again.
     */
    private void swap(int index) {
        // Precondition: index and index + 1 are both inside the list.
        BatchEntry upper = _listModel.get(index);
        BatchEntry lower = _listModel.get(index + 1);
        long order = upper.getOrder();
        upper.setOrder(lower.getOrder());
        lower.setOrder(order);
        save(upper);
        save(lower);
        // Keeps the selection on the entry the user moved. Example: with entry 2 selected, down
        // calls swap(2) and the selection goes to 3; up calls swap(1), entry 1 was not selected,
        // so the selection goes to 1.
        boolean upperSelected = _list.getSelectedIndex() == index;
        // Reorders the model to match the exchanged orders.
        _listModel.move(index + 1, index);
        _list.setSelectedIndex(upperSelected ? index + 1 : index);
    }

    /**
     * A failed write is only logged, so the dialog carries on and the entry's status in memory may
     * differ from its saved file.
     */
    private void save(BatchEntry entry) {
        try {
            entry.save();
        } catch (IOException e) {
            _logger.log(Level.WARNING, e.getMessage(), e);
        }
    }

    /**
     * Writes the runnable entries one after the other, in the list's order. An aborted output
     * stops the run.
     */
    private void run() {
        for (int i = 0; i < _listModel.size(); i++) {
            BatchEntry entry = _listModel.get(i);
            if (!entry.isRunnable())
                continue;

            // RUNNING is saved and shown before the output starts; run is called from an action
            // listener on the event thread, so paintImmediately draws the row now instead of after
            // the loop.
            entry.setStatus(BatchEntry.Status.RUNNING);
            save(entry);
            _listModel.set(i, entry);
            _list.setSelectedIndex(i);
            _list.paintImmediately(_list.getVisibleRect());

            BatchEntry.Status status;
            try {
                status = output(entry);
            } catch (Exception e) {
                _logger.log(Level.SEVERE, String.format("バッチ出力に失敗しました: %s", entry.getOutputFile()), e);
                status = BatchEntry.Status.ERROR;
            }

            entry.setStatus(status);
            save(entry);
            _listModel.set(i, entry);
            // Only a cancelled output ends the run; errors do not.
            if (status == BatchEntry.Status.CANCEL)
                break;
        }
    }

    /**
     * Loads the entry's project, validates it, and writes it on a separate MovieOutput thread; the
     * project is disposed in the finally block whether the output succeeds, fails or throws.
     */
    private BatchEntry.Status output(BatchEntry entry) throws Exception {
        Project project = entry.loadProject();
        try {
            project.validateTrackInfo();
            MovieOutputProgressDialog progressDialog =
                    new MovieOutputProgressDialog(this, entry.getOutputFile().getName(), true);
            final MovieOutput output = new MovieOutput(project, progressDialog);
            // A one-element array lets the handler hand the worker's throwable back; it is read
            // after join, so the handler's write is seen.
            final Throwable[] failure = new Throwable[1];
            output.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                public void uncaughtException(Thread t, Throwable e) {
                    failure[0] = e;
                }
            });
            // The worker starts once the modal progress dialog is open, so its close() cannot
            // come before setVisible(true) and leave the dialog open.
            progressDialog.addWindowListener(new WindowAdapter() {
                @Override
                public void windowOpened(WindowEvent e) {
                    output.start();
                }
            });
            // Blocks here while the modal progress dialog is open.
            progressDialog.setVisible(true);
            // Waits for the worker to finish even after its dialog has closed, so failure and
            // isAborted are read only once it is done.
            output.join();
            if (failure[0] != null) {
                _logger.log(Level.SEVERE, failure[0].getMessage(), failure[0]);
                return BatchEntry.Status.ERROR;
            }
            return output.isAborted() ? BatchEntry.Status.CANCEL : BatchEntry.Status.DONE;
        } finally {
            project.dispose();
        }
    }

    /**
     * NONE and any status not listed get the default not-yet-written text.
     */
    private static String getStatusText(BatchEntry.Status status) {
        switch (status) {
            case RUNNING:
                return "出力中";
            case DONE:
                return "完了";
            case SKIP:
                return "スキップ";
            case CANCEL:
                return "中止";
            case ERROR:
                return "エラー";
            default:
                return "未出力";
        }
    }

    /**
     * Each row shows its 1-based position, its status text and the output file's absolute path;
     * the built string goes to the default renderer, which supplies the selection colours.
     */
    private static class EntryRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(
                JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            BatchEntry entry = (BatchEntry) value;
            String text = String.format("%d. [%s]  %s", index + 1,
                    getStatusText(entry.getStatus()), entry.getOutputFile().getAbsolutePath());
            return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
        }
    }
}
