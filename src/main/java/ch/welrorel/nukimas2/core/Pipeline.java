/*
 * Chains one stage per filter after a first stage that is fed frame numbers, with each stage
 * reading from the previous one. A sink thread hands the last stage's results to a PipelineSink.
 * Stages start as they are built, and end must be called to stop the chain and wait for the sink.
 */
package ch.welrorel.nukimas2.core;

import ch.welrorel.nukimas2.UnhandledException;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 一連のステージからなる処理全体のフローを制御するクラス
 */
public class Pipeline {

  private static final Logger _logger = Logger.getLogger(Pipeline.class.getName());
  private final FirstStage _firstStage;
  private final SinkThread _sinkThread;
  private final List<DefaultPipelineStage> _stages = new ArrayList<DefaultPipelineStage>();
  
  /**
   * The GUI form keeps monitor filters, uses queue size 1 and discards the output.
   */
  public Pipeline(List<Filter> filters) {
    this(filters, /*forGUI*/true, /*queueSize*/1, /* sink */null);
  }
  
  public Pipeline(List<Filter> filters, int queueSize, PipelineSink sink) {
    this(filters, /*forGUI*/false, queueSize, sink);
  }

  /**
   * コンストラクタ forGUI は GUIオペレーションのためのフィルタを含むかどうかを指定する
   */
  public Pipeline(List<Filter> filters, boolean forGUI, int queueSize, PipelineSink sink) {
    // フィルタの数だけ threadを作る
    // ただしGUI用でなければMonitorFilterは含めない
    _firstStage = new FirstStage(queueSize);
    PipelineStage prevStage = _firstStage;
    for (Filter f : filters) {
      if (f instanceof MonitorFilter && !forGUI) {
        continue;
      }
      DefaultPipelineStage stage = null;
      if (f instanceof ConcurrentFilter && !forGUI) {
        // 並列化
        // CPU負荷が低く設定されている時はスレッド数を減らす
        int numThread = Runtime.getRuntime().availableProcessors();
        if (!Preferences.getCPULoadHigh()) {
          // With low CPU load, 8 processors give max(1, 4 - 1) = 3 threads. 2 processors give 1,
          // which is below 2, so that filter falls back to a plain stage.
          numThread = Math.max(1, (numThread / 2) - 1);
        }
        if (numThread >= 2) {
          stage = new ConcurrentPipelineStage(
              prevStage, (ConcurrentFilter) f, queueSize, numThread);
        }
      }
      if (stage == null) {
        stage = new DefaultPipelineStage(prevStage, f, queueSize);
      }
      _stages.add(stage);
      stage.start();
      prevStage = stage;
    }

    if (sink == null) {
      // With no sink the results are dropped, but the sink thread still drains the last stage.
      sink = new PipelineSink() {
        public void sink(FrameSet frameSet) {
        }
      };
    }
    
    _sinkThread = new SinkThread(prevStage, sink);
    _sinkThread.start();
  }
  
  /**
   * フレーム番号をパイプラインに投入する
   */
  public void put(int frameNumber, boolean clearQueue) {
    if (clearQueue) {
      // Clearing every stage before the new number goes in drops frames still queued for older
      // numbers.
      for (DefaultPipelineStage stage : _stages) {
        stage.clearQueue();
      }
    }
    _firstStage.put(frameNumber, clearQueue);
  }
  
  /**
   * 終了する
   */
  public void end() {
    _firstStage.end();
    // joinして待たないとステージごとの終了処理と並列に流れる可能性があるので
    try {
      _sinkThread.join();
    } catch (InterruptedException e) {
      _logger.log(Level.SEVERE, e.getMessage(), e);
      throw new UnhandledException(e);
    }
  }
}
