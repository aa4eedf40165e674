package ch.welrorel.nukimas2.core;

/**
 * パイプラインのステージ
 */
public interface PipelineStage {

  /**
   * 次のフレームセットを取りに行く
   * @return 次のフレームセット
   * @throws InterruptedException
   */
  FrameSet nextFrameSet() throws InterruptedException;
}
