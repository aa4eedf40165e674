/*
 * Shows a modal dialog with a progress bar, a status label and abort and hide buttons, and serves
 * as the ProgressMonitor for a movie output job. The worker calls update repeatedly. Each call
 * that is not throttled computes a percentage and a remaining-time estimate, then posts the bar
 * and label changes to the Swing event thread. Each call returns false once the user has confirmed
 * an abort. The abort state is written on the event thread by the confirmation alert and read by
 * update, while setAbortable can switch the abort button at any time and close disposes the
 * dialog.
 */
package ch.welrorel.nukimas2.view;

import ch.welrorel.nukimas2.Nukimas;
import ch.welrorel.nukimas2.core.ProgressMonitor;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * 動画出力中の経過を表す進捗状況ダイアログです。
 */
public class MovieOutputProgressDialog extends JDialog implements ProgressMonitor {

    private final JProgressBar _progressBar = new JProgressBar();

    private final JLabel _progresslabel = new JLabel();

    private final JButton _iconizeButton = new JButton("隠す");

    private final JButton _abortButton = new JButton("中止");

    /**
     * Read by the abort button, the close handler and showAbortAlert on the event thread, and
     * written by setAbortable; volatile so each thread sees the latest value.
     */
    private volatile boolean _abortable;

    /**
     * Set only by showAbortAlert; update returns its negation, so the job sees false after the
     * user confirms.
     */
    private volatile boolean _aborted;

    /**
     * Time in milliseconds of the last update call that was not throttled; it starts at 0, so the
     * first call always passes the one-second check.
     */
    private long _lastUpdateTime;

    /**
     * Start point for the remaining-time estimate: 0 until the first update with currentValue
     * above 1, then that call's time and percentage.
     */
    private long _timeLeftBaseTime;

    private double _timeLeftBasePercent;

    /**
     * @param owner
     *            オーナーとするウィンドウ
     * @param name
     *            処理対象の名前
     * @param abortable
     *            中止可能な場合は true
     */
    public MovieOutputProgressDialog(Frame owner, String name, boolean abortable) {
        super(owner, String.format("%s を出力中", name), true);
        init(abortable);
    }

    /**
     * @param owner
     *            オーナーとするウィンドウ
     * @param name
     *            処理対象の名前
     * @param abortable
     *            中止可能な場合は true
     */
    public MovieOutputProgressDialog(Dialog owner, String name, boolean abortable) {
        super(owner, String.format("%s を出力中", name), true);
        init(abortable);
    }

    private void init(boolean abortable) {
        _abortable = abortable;

        setResizable(false);
        // Closing the window never disposes it; the window listener below only offers the abort
        // confirmation, and only while abortable.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        JPanel panel = new JPanel(new BorderLayout(0, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(18, 10, 10, 10));
        add(panel);

        // Keeps the bar's default height but fixes its width at 500 pixels, which sets the width
        // of the packed dialog.
        _progressBar.setPreferredSize(new Dimension(500, _progressBar
                .getPreferredSize().height));
        _abortButton.setEnabled(_abortable);

        Box southBox = Box.createHorizontalBox();
        southBox.add(Box.createHorizontalStrut(5));
        southBox.add(_progresslabel);
        southBox.add(Box.createHorizontalGlue());
        southBox.add(Box.createHorizontalStrut(5));
        // The hide button is built in every case but only added and wired when Nukimas.MACOSX is
        // false.
        if (!Nukimas.MACOSX) {
            southBox.add(_iconizeButton);
            southBox.add(Box.createHorizontalStrut(5));
        }
        southBox.add(_abortButton);

        panel.add(_progressBar, BorderLayout.CENTER);
        panel.add(southBox, BorderLayout.SOUTH);

        if (!Nukimas.MACOSX) {
            _iconizeButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // すべてのウィンドウをアイコン化
                    for (Frame f : Frame.getFrames()) {
                        // ORs ICONIFIED into each frame's current state so other state bits, such
                        // as maximized, are kept.
                        f.setExtendedState(f.getExtendedState()
                                | Frame.ICONIFIED);
                    }
                }
            });
        }
        _abortButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (_abortable) {
                    showAbortAlert();
                }
            }
        });
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                if (_abortable) {
                    showAbortAlert();
                }
            }
        });

        pack();

        // Centres the dialog horizontally over the owner and places it two fifths down the free
        // height; an 800x600 owner at (0,0) and a 520x100 dialog give (140, 200).
        Dimension mySize = getSize();
        Dimension ownerSize = getOwner().getSize();
        Point ownerLocation = getOwner().getLocation();
        int x = ownerLocation.x + (ownerSize.width - mySize.width) / 2;
        int y = ownerLocation.y + (ownerSize.height - mySize.height) * 2 / 5;
        if (x < 0 || y < 0) {
            // 親ウィンドウがアイコン化されているなど。
            // 絶対座標を指定する。
            x = 100;
            y = 100;
        }
        setLocation(x, y);
    }

    private void showAbortAlert() {
        // A no answer resets _aborted to false, and the && _abortable check means a yes does not
        // abort if setAbortable(false) ran while the alert was open.
        _aborted = Alert.confirm(this, "中止", "本当に中止しますか？", " はい ", "いいえ")
                && _abortable;
    }

    @Override
    public boolean update(final String message, final int currentValue,
            final int maxValue) {

        long currentTime = System.currentTimeMillis();
        // Throttled calls still report the current abort state but leave the view and the time
        // base untouched.
        if (currentTime - _lastUpdateTime < 1000) {
            // 1秒以内に連続して呼ぶのを抑制
            return !_aborted;
        }
        _lastUpdateTime = currentTime;

        // 残り時間計算

        double percent = currentValue * 100.0 / maxValue;
        String timeLeftStr;

        // Estimates only once more than ten seconds have passed since the base and progress has
        // moved past the base percentage, which also keeps the divisor positive. Example: a base
        // of 20% and now 40% after 20000 ms gives (60 × 20000) / 20 = 60000 ms, so h = 0, m = 1, s
        // = 0 and the label reads 残り時間 1分00秒.
        if (_timeLeftBaseTime != 0 && currentTime - _timeLeftBaseTime > 10000
                && percent > _timeLeftBasePercent) {
            // ある程度作業を経過したら計算を開始
            long restMillis = (long) ((100 - percent)
                    * (currentTime - _timeLeftBaseTime) / (percent - _timeLeftBasePercent));
            // Times of an hour or more show hours and minutes, times under an hour show minutes
            // and seconds, and times under a minute show seconds alone.
            long h = restMillis / 3600000;
            long m = (restMillis / 60000) % 60;
            long s = (restMillis / 1000) % 60;
            timeLeftStr = (h > 0) ? String.format("  残り時間 %d時間%02d分", h, m)
                    : (m > 0) ? String.format("  残り時間 %d分%02d秒", m, s)
                            : String.format("  残り時間 %d秒", s);

        } else if (_timeLeftBaseTime == 0 && currentValue > 1) {
            // まだ残り時間計算が始まっていなければ、基準をセットする
            _timeLeftBaseTime = currentTime;
            _timeLeftBasePercent = percent;
            timeLeftStr = "";

        } else {
            timeLeftStr = "";
        }

        // Swing components are changed only on the event thread; the values are captured in final
        // locals, and percent is truncated to an int for display.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                _progressBar.setMaximum(maxValue);
                _progressBar.setValue(currentValue);
                _progresslabel.setText(String.format("%s (%d%%%s)", message,
                        (int) percent, timeLeftStr));
            }
        });
        return !_aborted;
    }

    @Override
    public void setAbortable(boolean abortable) {
        // The flag is written before the task is posted, so update and the handlers see the new
        // value at once; the button state follows on the event thread.
        _abortable = abortable;
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                _abortButton.setEnabled(_abortable);
                requestFocusInWindow();
            }
        });
    }

    @Override
    public void close() {
        dispose();
    }

}
