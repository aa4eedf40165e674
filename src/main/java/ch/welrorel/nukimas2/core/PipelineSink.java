package ch.welrorel.nukimas2.core;

/**
 * パイプラインからのフレームセットが放出される地点
 */
public interface PipelineSink {
  
  /**
   * フレームセットを放出する
   */
  void sink(FrameSet frameSet);
}
