/*
 * Holds the single start window and the application-wide actions for creating and opening
 * projects. The window offers new, open and quit links plus a list of recently used project files.
 * That list is read lazily from java.util.prefs storage, filtered to files that still exist, and
 * rewritten newest first and capped at ten whenever a project is opened from a file. Opening a
 * project either brings its already open NukimasFrame forward or loads the project into a new
 * frame cascaded from the active window; either way the start window is hidden. Closing the start
 * window ends the application only when no project frames are open.
 */
package ch.welrorel.nukimas2.view;

import ch.welrorel.nukimas2.Nukimas;
import ch.welrorel.nukimas2.UnhandledException;
import ch.welrorel.nukimas2.core.Project;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * アプリケーションのスタート画面を表します。
 * 
 */
public class Starter extends JFrame {

    private static final long serialVersionUID = -2374281739386002149L;
    private static final Logger _logger = Logger.getLogger(Starter.class.getName());
    /**
     * Created eagerly during class initialization, so getStarter always returns the same window.
     */
    private static final Starter _instance = new Starter();

    /**
     * @return 唯一のスタート画面オブジェクト
     */
    public static Starter getStarter() {
        return _instance;
    }

    private final Box _recentBox;
    /**
     * Null until the first getRecentProjectFiles call; after that the same list is shared,
     * filtered and updated in place.
     */
    private List<File> _recentProjectFiles;

    private Starter() {
        super("nukIM@S-2");

        setResizable(false);
        // Closing only hides the window; the listener below decides whether the application also
        // exits.
        setDefaultCloseOperation(HIDE_ON_CLOSE);

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                if (NukimasFrame.getNukimasFrameCount() == 0) {
                    // 開いているプロジェクトのウィンドウがなければ終了する
                    Nukimas.exit();
                }
            }
        });

        JPanel panel = new JPanel(new BorderLayout(0, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        add(panel);

        JLinkButton newButton = new JLinkButton("新規");
        JLinkButton openButton = new JLinkButton("開く...");
        JLinkButton quitButton = new JLinkButton("終了");

        Box northBox = Box.createHorizontalBox();
        northBox.add(Box.createHorizontalStrut(10));
        northBox.add(newButton);
        northBox.add(Box.createHorizontalStrut(15));
        northBox.add(openButton);
        northBox.add(Box.createHorizontalGlue());
        northBox.add(quitButton);
        northBox.add(Box.createHorizontalStrut(10));

        _recentBox = Box.createVerticalBox();
        _recentBox.setBorder(BorderFactory.createTitledBorder("最近使ったプロジェクト"));

        panel.add(northBox, BorderLayout.NORTH);
        panel.add(_recentBox, BorderLayout.CENTER);

        newButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                newProject();
            }
        });
        openButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                openProject(Starter.this);
            }
        });
        quitButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Exits only when NukimasFrame.closeAll(true) returns true.
                if (NukimasFrame.closeAll(true)) {
                    Nukimas.exit();
                }
            }
        });
    }

    /**
     * Starterを前面に出します。
     */
    public void activate() {
        // The recent list is rebuilt on every activation, so missing files drop out and new
        // entries appear.
        updateRecentProjectBox();

        pack();
        // Packs first, then enforces a minimum of 300×200 and places the window centred
        // horizontally and two fifths down the screen; a 300×200 window on a 1920×1080 screen
        // lands at (810, 352).
        setSize(Math.max(300, getWidth()), Math.max(200, getHeight()));
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        Dimension screenSize = toolkit.getScreenSize();
        setLocation(
                (screenSize.width - getWidth()) / 2,
                (screenSize.height - getHeight()) * 2 / 5);
        setVisible(true);

        toFront();
    }

    /**
     * Starterを非表示にします。
     */
    public void deactivate() {
        setVisible(false);
    }

    private void updateRecentProjectBox() {
        List<File> recentPrjFiles = getRecentProjectFiles();
        // Clears the previous entries first so repeated activations do not stack duplicate rows.
        _recentBox.removeAll();
        for (final File file : recentPrjFiles) {
            final JLinkButton button = new JLinkButton(file.getName());
            button.setToolTipText(file.getAbsolutePath());

            Box box = Box.createHorizontalBox();
            box.setBorder(BorderFactory.createEmptyBorder(2, 10, 0, 0));
            box.add(button);
            box.add(Box.createHorizontalGlue());
            _recentBox.add(box);
            button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Each button captures its own final file, so a click opens the entry it was
                    // built for.
                    openProject(file);
                }
            });
        }
        // The trailing glue and strut keep the rows at the top with a 10-pixel gap at the bottom.
        _recentBox.add(Box.createVerticalGlue());
        _recentBox.add(Box.createVerticalStrut(10));
    }

    /**
     * 最近開いたプロジェクトファイルのリストを取得します。
     * 
     * @return プロジェクトファイルのリストを返します。
     */
    public List<File> getRecentProjectFiles() {

        if (_recentProjectFiles == null) {
            // The list is stored as a serialized List<File> byte array under the key
            // recentProjectFiles, in the user node for this class's package.
            Preferences prefs = Preferences.userNodeForPackage(Starter.class);

            byte[] bytes = prefs.getByteArray("recentProjectFiles", null);
            if (bytes == null) {
                _recentProjectFiles = new ArrayList<File>();
            } else {
                try {
                    ObjectInputStream ois = new ObjectInputStream(
                            new ByteArrayInputStream(bytes));
                    try {
                        @SuppressWarnings("unchecked")
                        List<File> recentPrjFiles = (List<File>) ois.readObject();
                        _recentProjectFiles = recentPrjFiles;
                    } finally {
                        try {
                            ois.close();
                        } catch (IOException e) {
                            // 無視
                        }
                    }
                } catch (Exception e) {
                    // Any failure while reading or casting, such as corrupt bytes, is logged and
                    // replaced by an empty list instead of being propagated.
                    _logger.log(Level.SEVERE, e.getMessage(), e);
                    _recentProjectFiles = new ArrayList<File>();
                }
            }
        }

        // Runs on every call, cached or not, and removes entries that are no longer regular files;
        // the removal only reaches storage at the next addRecentProjectFile.
        for (Iterator<File> it = _recentProjectFiles.iterator(); it.hasNext();) {
            File file = it.next();
            if (!file.isFile() || !file.exists()) {
                // 存在しない、あるいは削除されたファイルはリストから削除する
                it.remove();
            }
        }

        return _recentProjectFiles;
    }

    /**
     * 最近開いたプロジェクトファイルのリストに追加します。
     * 
     * @param file
     *            追加するファイルを指定します。
     */
    public void addRecentProjectFile(File file) {
        // このファイルを新しい方に移す
        List<File> recentPrjFiles = getRecentProjectFiles();
        // Removing first keeps each file in the list at most once, and re-adding an existing file
        // moves it to the front.
        recentPrjFiles.remove(file);
        recentPrjFiles.add(0, file);

        // 指定回数分より多いものを削除する
        recentPrjFiles.retainAll(recentPrjFiles.subList(0, Math.min(10, recentPrjFiles.size())));

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            try {
                oos.writeObject(recentPrjFiles);
            } finally {
                // The stream is closed before toByteArray is read, so all buffered serialized
                // bytes reach baos.
                oos.close();
            }
        } catch (IOException e) {
            _logger.log(Level.SEVERE, e.getMessage(), e);
            // A write failure is logged and rethrown before the preference is touched, so the
            // stored data stays as it was.
            throw new UnhandledException(e);
        }

        Preferences prefs = Preferences.userNodeForPackage(Starter.class);
        prefs.putByteArray("recentProjectFiles", baos.toByteArray());

        NukimasFrame.updateRecentMenuAll();
    }

    /**
     * Counter for the names of new projects: the first is untitled, and later ones are untitled 2,
     * untitled 3 and so on.
     */
    private int _nextTmpNumber = 1;

    /**
     * 新規プロジェクトを作成して開きます。
     */
    public void newProject() {
        String tmpName = (_nextTmpNumber == 1)
                ? "untitled"
                : String.format("untitled %d", _nextTmpNumber);
        openNukimasFrame(new Project(tmpName));
        // Incremented only after openNukimasFrame returns, so an exception there leaves the number
        // for the next attempt.
        _nextTmpNumber++;
    }

    /**
     * プロジェクトファイルを開くためにダイアログを表示します。
     * 
     * @param fileDialogOwner
     *            ファイルダイアログのオーナーを指定します。
     */
    public void openProject(JFrame fileDialogOwner) {
        FileDialog dialog = new FileDialog(fileDialogOwner, "プロジェクトを選択", FileDialog.LOAD);
        dialog.setVisible(true);
        // getFile returns null when the user cancels, and in that case nothing is opened.
        String filename = dialog.getFile();
        if (filename != null) {
            File file = new File(dialog.getDirectory(), filename);
            openProject(file);
        }
    }

    /**
     * 指定したファイルのプロジェクトを開きます。
     * 
     * @param file
     *            プロジェクトのファイルを指定します。
     */
    public void openProject(File file) {

        NukimasFrame frame = NukimasFrame.getNukimasFrameOf(file);
        if (frame != null) {
            // Clears only the ICONIFIED bit, so a minimized frame is restored while its other
            // state bits stay; this path does not reorder the recent list.
            frame.setExtendedState(frame.getExtendedState() & ~Frame.ICONIFIED);
            frame.toFront();
            deactivate();
            return;
        }

        Project project;
        try {
            // On failure the user sees an alert, and the error is logged and rethrown as
            // UnhandledException, so no frame opens and the recent list is unchanged.
            project = Project.load(file);
        } catch (Exception e) {
            String message = String.format("プロジェクトファイルの読み込みに失敗しました。%s は nukIM@S-2 のプロジェクトファイルではないか、壊れている可能性があります。",
                    file.getName());
            Alert.show((Frame) null, "プロジェクトファイルの読み込みに失敗しました", message);
            _logger.log(Level.INFO, message, e);
            throw new UnhandledException(e);
        }

        openNukimasFrame(project);

        // The file is recorded only after its frame has been opened.
        addRecentProjectFile(file);
    }

    private void openNukimasFrame(Project project) {
        NukimasFrame frame = new NukimasFrame(project);
        // Cascading step in pixels: each new frame goes 22 pixels right and down from the active
        // window while x is below 220 and y is below 220 (242 when Nukimas.MACOSX is true);
        // otherwise it restarts at the left edge. An active window at (44, 44) gives (66, 66).
        final int offset = 22;
        Window activeWindow = KeyboardFocusManager
                .getCurrentKeyboardFocusManager().getActiveWindow();
        // Without an active window, the frame keeps its default location.
        if (activeWindow != null) {
            Point location = activeWindow.getLocation();
            if (location.x < offset * 10 && location.y < offset * ((Nukimas.MACOSX) ? 11 : 10)) {
                // アクティブウィンドウから少しずらして配置する
                location.x += offset;
                location.y += offset;
            } else {
                // 画面端まで来てしまったら、原点に戻す
                location.x = 0;
                location.y = (Nukimas.MACOSX) ? offset : 0;
            }
            frame.setLocation(location);
        }

        frame.setVisible(true);

        // Starterは不要なので閉じる
        deactivate();
    }

}
