/*
 * Runs on its own thread, pulling frame sets from the last pipeline stage until it returns null.
 * It hands each frame set to the sink, then returns each frame's pixel array to ArrayPool.
 */
package ch.welrorel.nukimas2.core;

import ch.welrorel.nukimas2.UnhandledException;

import java.util.logging.Level;
import java.util.logging.Logger;

class SinkThread extends Thread {

  private static final Logger _logger = Logger.getLogger(SinkThread.class
      .getName());
  
  private final PipelineStage _lastStage;
  private final PipelineSink _sink;

  SinkThread(PipelineStage lastStage, PipelineSink sink) {
    _lastStage = lastStage;
    _sink = sink;
  }

  @Override
  public void run() {
    try {
      for (FrameSet frameSet; (frameSet = _lastStage.nextFrameSet()) != null;) {
        _sink.sink(frameSet);
        for (Frame frame : frameSet.getFrames()) {
          // The pixels are pooled right after sink returns, so the sink must not keep frame pixel
          // arrays.
          ArrayPool.put(frame.getPixels());
        }
      }
    } catch (InterruptedException e) {
      // An interrupt is treated as fatal and rethrown unchecked.
      _logger.log(Level.SEVERE, e.getMessage(), e);
      throw new UnhandledException(e);
    }
  }
}
