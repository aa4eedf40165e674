/*
 * Manages Windows-specific folders and file output. On first use, the static initializer prepares
 * a shared temp folder in the common Documents directory, renaming an older "nukIM@S Temp" folder
 * if one exists. It also prepares a batch folder in the user's Documents.
 * createReferenceMovieToCommonDocDir writes NukimasQTUtils reference-movie bytes into that temp
 * folder. The clipboard method is implemented in native code.
 */
package ch.welrorel.nukimas2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class WindowsUtils {
    
    // コモンドキュメントの nukIM@S-2 Temp
    private static final File _nkTempDir;
    
    private static final File _nkBatchDir;
    
    static {
        File commonDocDir = getCommonDocumentsDirectory();
        File oldTempDir = new File(commonDocDir, "nukIM@S Temp");
        _nkTempDir = new File(commonDocDir, "nukIM@S-2 Temp");
        // When the older folder exists, its rename is attempted instead of creating a new folder,
        // and the rename's result is not checked.
        if (oldTempDir.isDirectory())
            oldTempDir.renameTo(_nkTempDir);
        else if (!_nkTempDir.isDirectory()) {
            _nkTempDir.delete();
            _nkTempDir.mkdir();
        }
        _nkBatchDir = new File(getUserDocumentsDirectory(), "nukIM@S-2 Batch");
        if (!_nkBatchDir.isDirectory()) {
            _nkBatchDir.delete();
            _nkBatchDir.mkdir();
        }
    }
    
    public static File getCommonDocumentsDirectory() {
        String osName = System.getProperty("os.name");
        // The check matches only the exact os.name "Windows Vista"; every other name takes the
        // ALLUSERSPROFILE path.
        if ("Windows Vista".equals(osName))
            return new File(System.getenv("PUBLIC") + "\\Documents");
        else
            return new File(System.getenv("ALLUSERSPROFILE") + "\\Documents");
    }
    
    public static File getUserDocumentsDirectory() {
        String osName = System.getProperty("os.name");
        if ("Windows Vista".equals(osName))
            return new File(System.getenv("USERPROFILE"), "Documents");
        else
            return new File(System.getenv("USERPROFILE"), "My Documents");
    }
    
    public static File createReferenceMovieToCommonDocDir(File srcMovFile) throws IOException {
        byte[] refMovData = NukimasQTUtils.createReferenceMovieData(srcMovFile);
        // Gets a unique nktemp*.mov name in the shared temp folder, and the file is deleted when
        // the JVM exits normally.
        File refMovFile = File.createTempFile("nktemp", ".mov", _nkTempDir);
        refMovFile.deleteOnExit();
        FileOutputStream fout = new FileOutputStream(refMovFile);
        try {
            fout.write(refMovData);
        } finally {
            fout.close();
        }
        return refMovFile;
    }
    
    /** バッチファイルの出力先 nukIM@S-2 Batch の取得 */
    public static File getBatchDirectory() {
        return _nkBatchDir;
    }
    
    /** クリップボードに BMP V5 形式の画像を追加する (ネイティブ実装) */
    public static native void addBmpV5ToClipboard(int w, int h, int[] dots);
    
    private WindowsUtils() {}
}
