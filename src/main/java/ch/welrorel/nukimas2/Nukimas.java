/*
 * Holds process-wide platform flags and platform-dependent UI constants, fixed once in the static
 * initializer, plus the shutdown path. exit posts the shutdown to the Swing event thread, where it
 * closes the QuickTime session if one was opened and then terminates the JVM.
 */
package ch.welrorel.nukimas2;

import java.awt.Color;
import java.awt.event.InputEvent;

import javax.swing.SwingUtilities;

public class Nukimas {
    
    public final static boolean WINDOWS;
    
    public final static boolean MACOSX;
    
    /** Ctrl-Z 等で使うキー (Ctrl / Command キー) */
    public final static int PRIMARY_MODIFIER_KEY;
    
    /** ドラッグアンドドロップのときの枠線色 */
    public final static Color DROP_BORDER_COLOR;
    
    static {
        // The system property nukimas2.os.name, when set, overrides os.name, so another platform's
        // behaviour can be forced. On an OS that is neither Windows nor Mac OS X, both flags are
        // false.
        String osName = System.getProperty("nukimas2.os.name", System.getProperty("os.name"));
        WINDOWS = osName != null && osName.toUpperCase().contains("WINDOWS");
        MACOSX = osName != null && osName.toUpperCase().contains("MAC OS X");
        
        PRIMARY_MODIFIER_KEY = MACOSX ? InputEvent.META_MASK : InputEvent.CTRL_MASK;
        DROP_BORDER_COLOR = MACOSX ? new Color(185, 215, 255) : new Color(10, 36, 106);
    }
    
    /**
     * QuickTime セッションを閉じてからアプリケーションを終了する。
     */
    public static void exit() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (NukimasQTUtils.hasQT())
                    NukimasQTUtils.close();
                
                System.exit(0);
            }
        });
    }
}
