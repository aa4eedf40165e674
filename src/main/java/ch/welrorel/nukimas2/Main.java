/*
 * Starts the application on the Swing event thread. run performs the platform setup and log window
 * setup first, then opens a QuickTime session that must be at least version 7.4, then creates the
 * first project. When QuickTime cannot be opened, Windows logs the QuickTime readme text and
 * continues anyway, while macOS shows an alert and exits. Any Throwable during startup shows an
 * error alert and brings the log window to the front, and closing that window ends the program.
 */
package ch.welrorel.nukimas2;

import ch.welrorel.nukimas2.view.Alert;
import ch.welrorel.nukimas2.view.LogFrame;
import ch.welrorel.nukimas2.view.Starter;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class Main implements Runnable {
    
    public static void main(String[] args) {
        // 7 and 4 are the minimum QuickTime major and minor versions passed to
        // NukimasQTUtils.open.
        SwingUtilities.invokeLater(new Main(7, 4));
    }
    
    private final int _requiredQTMajor;
    
    private final int _requiredQTMinor;
    
    private Main(int requiredQTMajor, int requiredQTMinor) {
        _requiredQTMajor = requiredQTMajor;
        _requiredQTMinor = requiredQTMinor;
    }
    
    public void run() {
        try {
            // 必要な初期化
            windowsInit();
            macInit();
            
            LogFrame.init();
            
            // QuickTime のイニシャライザ。open() を最初に呼ばないと何も動かない...
            if (NukimasQTUtils.open(_requiredQTMajor, _requiredQTMinor)) {
                // 最初のプロジェクトをつくる
                Starter.getStarter().newProject();
            } else {
                // Windows continues without QuickTime after writing the explanatory text to
                // standard error.
                if (Nukimas.WINDOWS) {
                    logWindowsQTAlert();
                    Starter.getStarter().newProject();
                } else {
                    showMacQTAlert();
                }
            }
        } catch (Throwable t) {
            // Also catches the UnsatisfiedLinkError that System.loadLibrary throws when the native
            // library is absent.
            Alert.show((Frame) null, "エラー", String.format("nukIM@S-2 を実行できませんでした。"));
            t.printStackTrace();
            LogFrame.exitOnClose();
            LogFrame.showAndToFront();
        }
    }
    
    private void windowsInit() {
        // JNI ロード
        if (Nukimas.WINDOWS) {
            // A load failure here is not caught locally, so it aborts the whole of run.
            System.loadLibrary("nukimas2");
            try {
                UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    
    private void macInit() {
        if (Nukimas.MACOSX) {
            try {
                // The class is named as a string and reached by reflection, so Main has no
                // compile-time reference to MacUtils and its com.apple.eawt imports.
                Class clazz = Class.forName("ch.welrorel.nukimas2.MacUtils");
                Method method = clazz.getMethod("listenToQuit");
                method.invoke(null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    
    private void showMacQTAlert() {
        JFrame frame = new JFrame("nukIM@S-2");
        frame.setSize(650, 400);
        
        // The new 650x400 frame serves as the alert's owner, because no project window exists yet.
        Alert.show(frame, "エラー", String.format(
                "QuickTime %d.%d 以上が必要です。",
                _requiredQTMajor,
                _requiredQTMinor
                ));
        // QT ないと続けられないので exit();
        Nukimas.exit();
    }
    
    private void logWindowsQTAlert() {
        // リソースからReadMeファイルを読む
        StringBuilder sb = new StringBuilder();
        try {
            // The resource is resolved relative to the Nukimas package. If it is missing, the
            // output text is empty.
            InputStream input = Nukimas.class.getResourceAsStream("README_QuickTime.txt");
            if (input != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                } finally {
                    reader.close();
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        String extdir = System.getProperty("java.home") + "\\lib\\ext";
        // replaceAll treats backslashes in the replacement as escapes, so every backslash in
        // extdir is doubled first. C:\jre\lib\ext is therefore inserted with single backslashes,
        // and %%QT_VERSION%% becomes "7.4".
        String text = sb.toString().replaceAll(
                "%%QT_VERSION%%", _requiredQTMajor + "." + _requiredQTMinor)
                .replaceAll("%%JAVA_EXTDIR%%", extdir.replaceAll("\\\\", "\\\\\\\\"));
        System.err.println(text);
    }
}
