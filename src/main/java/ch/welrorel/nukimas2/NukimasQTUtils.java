/*
 * Wraps QuickTime for Java, reaching quicktime.QTSession only by reflection, so this class loads
 * even when QuickTime is absent. open sets the shared _hasQT flag that hasQT reports and that
 * Nukimas.exit checks before calling close. The class also builds the bytes of a reference movie,
 * a small moov atom that points at another file by URL. WindowsUtils writes those bytes to a
 * temporary .mov file.
 */
package ch.welrorel.nukimas2;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NukimasQTUtils {
    private static final Logger _logger = Logger.getLogger(NukimasQTUtils.class.getName());
    
    private static boolean _hasQT = false;
    
    public static boolean hasQT() {
        return _hasQT;
    }
    
    private static Class getQTSessionClass() {
        try {
            return Class.forName("quicktime.QTSession");
        } catch (ClassNotFoundException ex) {
            _logger.log(Level.SEVERE, ex.getMessage(), ex);
            return null;
        }
    }
    
    /** QTSession をリフレクション経由で開き、QuickTime が使えるかを返す */
    public static boolean open(int major, int minor) {
        Class qtSessionClass = getQTSessionClass();
        if (qtSessionClass == null) {
            _hasQT = false;
            return false;
        }
        
        try {
            // Looks up the static method QTSession.open(int, int, int) and calls it with the
            // requested major and minor versions and 0.
            Method openMethod = qtSessionClass.getMethod("open", new Class[]{
                    int.class, int.class, int.class});
            openMethod.invoke(null, major, minor, 0);
            
            Method versionMethod = qtSessionClass.getMethod("getQTVersion");
            _logger.info(String.format("QTVersion: %x", versionMethod.invoke(null)));
            
            // On macOS a successful open is enough. On other platforms QTJava.zip must also be in
            // the JRE's lib/ext directory.
            _hasQT = Nukimas.MACOSX || checkQTJavaZip();
            if (_hasQT)
                return true;
        } catch (Exception ex) {
            _logger.log(Level.SEVERE, ex.getMessage(), ex);
        }
        
        // Reached whenever open throws or QTJava.zip is missing; the session is closed again
        // before false is returned.
        close();
        _hasQT = false;
        return false;
    }
    
    public static boolean checkQTJavaZip() {
        // ext ディレクトリ内に QTJava.zip があるかチェック
        File extdir = new File(System.getProperty("java.home") + "\\lib\\ext");
        // The file name is compared case-insensitively, and subdirectories with that name do not
        // count.
        for (File f : extdir.listFiles()) {
            if (f.isFile() && f.getName().equalsIgnoreCase("QTJava.zip"))
                return true;
        }
        _logger.warning("No QTJava.zip found in lib/ext directory.");
        return false;
    }
    
    public static void close() {
        Class qtSessionClass = getQTSessionClass();
        if (qtSessionClass == null)
            return;
        
        try {
            qtSessionClass.getMethod("close").invoke(null);
        } catch (Exception ex) {
            _logger.log(Level.WARNING, ex.getMessage(), ex);
        }
    }
    
    /**
     * 指定ファイルを URL で参照する参照ムービーのデータを作成する。
     */
    public static byte[] createReferenceMovieData(File file) throws IOException {
        return createReferenceMovieData(file.toURI());
    }
    
    public static byte[] createReferenceMovieData(URI uri) throws IOException {
        // toASCIIString percent-escapes any non-ASCII characters, so ISO-8859-1 encodes each
        // character as exactly one byte.
        byte[] uriBytes = uri.toASCIIString().getBytes("ISO-8859-1");
        
        int n = uriBytes.length;
        ByteArrayOutputStream baOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(baOut);
        // The atoms are nested moov > rmra > rmda > rdrf, and each size includes its own 8-byte
        // header. rdrf holds 8 bytes of header, 4 of version and flags, 4 of data type, 4 of
        // length and n+1 bytes of data, which is n+21. Each enclosing atom adds 8 more. For an
        // 11-byte URI the whole result is 56 bytes.
        writeAtomSizeAndType(n + 45, "moov", dataOut);
        writeAtomSizeAndType(n + 37, "rmra", dataOut);
        writeAtomSizeAndType(n + 29, "rmda", dataOut);
        writeAtomSizeAndType(n + 21, "rdrf", dataOut);
        dataOut.writeInt(0); // rdrf version & flags
        writeOSType("url ", dataOut);
        // The length field counts the trailing zero terminator.
        dataOut.writeInt(n + 1);
        for (byte b: uriBytes)
            dataOut.writeByte(b);
        dataOut.writeByte(0); // 文字列ターミネーター
        dataOut.close();
        
        return baOut.toByteArray();
    }
    
    private static void writeAtomSizeAndType(int size, String type, DataOutputStream dataOut) throws IOException {
        dataOut.writeInt(size); // アトムサイズ
        writeOSType(type, dataOut);
    }
    
    private static void writeOSType(String osType, DataOutputStream dataOut) throws IOException {
        // Padding with four spaces and then writing only the first four bytes makes short types
        // space-padded and long ones truncated.
        osType += "    "; // 必ず 4 バイト
        byte[] typeBytes = osType.getBytes("ISO-8859-1"); // OSType は ASCII 文字であればいいので
        dataOut.writeByte(typeBytes[0]);
        dataOut.writeByte(typeBytes[1]);
        dataOut.writeByte(typeBytes[2]);
        dataOut.writeByte(typeBytes[3]);
    }
    
}
