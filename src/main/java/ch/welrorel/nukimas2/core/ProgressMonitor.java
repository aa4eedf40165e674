/*
 * Callback for long tasks. A false result from update asks the caller to stop; nullMonitor ignores
 * every call and never asks to stop.
 */
package ch.welrorel.nukimas2.core;

public interface ProgressMonitor {
  public static final ProgressMonitor nullMonitor = new ProgressMonitor() {
    public boolean update(String message, int currentValue, int maxValue) { return true; }
    public void setAbortable(boolean abortable) { }
    public void close() { }
  };
  
  /**
   * プログレスを更新する。キャンセルフラグがオンになっていた場合は falseを返す
   */
  boolean update(String message, int currentValue, int maxValue);
  
  /**
   * 中断可能かどうかを設定する
   */
  void setAbortable(boolean abortable);
  
  /**
   * プログレスを終了する
   */
  void close();
}
