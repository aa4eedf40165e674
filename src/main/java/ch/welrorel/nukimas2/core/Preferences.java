/*
 * Keeps three application settings in static fields, read once from this package's user
 * preferences node when the class loads. The defaults are high CPU load, GPGPU on and a
 * checkerboard preview. Setters change only the fields; flush writes all three back to the node.
 */
package ch.welrorel.nukimas2.core;

/**
 * アプリケーションの設定を管理するクラス
 */
public class Preferences {

  private static final java.util.prefs.Preferences _prefs = 
      java.util.prefs.Preferences.userNodeForPackage(Preferences.class);
  
  public static enum PreviewBackground {
    CheckerBoardPattern,
    White,
    Black,
    Red,
    Green,
    Blue,
    Cyan,
    Magenta,
    Yellow,
  }

  private static boolean _cpuLoadHigh = _prefs.getBoolean("cpuLoadHigh", true);
  private static boolean _gpgpu = _prefs.getBoolean("gpgpu", true);
  /**
   * valueOf throws IllegalArgumentException if the stored name matches no constant, which fails
   * class initialization.
   */
  private static PreviewBackground _previewBackground = PreviewBackground.valueOf(
      _prefs.get("peviewBackground", PreviewBackground.CheckerBoardPattern.name()));

  public static void flush() {
    _prefs.putBoolean("cpuLoadHigh", _cpuLoadHigh);
    _prefs.putBoolean("gpgpu", _gpgpu);
    _prefs.put("peviewBackground", _previewBackground.name());
  }
  
  /**
   * CPU負荷を高めに設定しているかどうかを返す
   */
  public static boolean getCPULoadHigh() {
    // Pipeline reads this to decide how many threads a concurrent stage gets.
    return _cpuLoadHigh;
  }
  
  /**
   * CPU負荷を高めに設定するかどうかを設定する
   */
  public static void setCPULoadHigh(boolean value) {
    _cpuLoadHigh = value;
  }

  /**
   * GPGPU を使用するかどうかを返す
   */
  public static boolean getGPGPU() {
    return _gpgpu;
  }
  
  /**
   * GPGPU を使用するかどうかを設定する
   */
  public static void setGPGPU(boolean value) {
    _gpgpu = value;
  }

  /**
   * プレビューの背景色の設定を返す
   */
  public static PreviewBackground getPreviewBackground() {
    return _previewBackground;
  }
  
  /**
   * プレビューの背景色の設定を設定する
   */
  public static void setPreviewBackground(PreviewBackground background) {
    _previewBackground = background;
  }
}
