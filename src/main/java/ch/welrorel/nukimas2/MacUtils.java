/*
 * Hooks the application into macOS quit handling through com.apple.eawt and finds the batch output
 * folder under the user's Documents.
 */
package ch.welrorel.nukimas2;

import ch.welrorel.nukimas2.view.NukimasFrame;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;

import java.io.File;

public class MacUtils {
    
    public static void listenToQuit() {
        Application.getApplication().addApplicationListener(new ApplicationAdapter() {
            public void handleQuit(ApplicationEvent e) {
                // 全プロジェクトを閉じられた場合のみ終了
                if (NukimasFrame.closeAll(true))
                    Nukimas.exit();
            }
        });
    }
    
    public static File getBatchDirectory() {
        File d = new File(System.getProperty("user.home"),
                "Documents/nukIM@S-2 Batch");
        // If something that is not a directory already sits at the path, it is deleted before
        // mkdir. Neither call's result is checked.
        if (!d.isDirectory()) {
            d.delete();
            d.mkdir();
        }
        return d;
    }
    
    private MacUtils() {} // コンストラクタプライベートで外部からのインスタンス生成を阻止
}
