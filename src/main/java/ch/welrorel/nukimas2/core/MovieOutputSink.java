/*
 * A pipeline sink for movie output that reports a frame number and can be ended.
 */
package ch.welrorel.nukimas2.core;

/**
 * ムービー出力用
 */
public interface MovieOutputSink extends PipelineSink {

  int getFrameNumber();
  
  /**
   * 終了する
   */
  void end();

}
