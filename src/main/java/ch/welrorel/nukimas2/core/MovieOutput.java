/*
 * Writes a frame range of a project to a movie file on its own thread. The constructor checks that
 * the target and a temporary file can be written. It then picks a DSMovieOutputSink or
 * QTMovieOutputSink for the temporary file and builds a non-GUI pipeline over it. run feeds frame
 * numbers and reports progress until the sink reaches the end frame or the progress monitor
 * cancels. It then deletes, exports or renames the temporary file.
 */
package ch.welrorel.nukimas2.core;

import ch.welrorel.nukimas2.Nukimas;
import ch.welrorel.nukimas2.UnhandledException;
import ch.welrorel.nukimas2.view.Alert;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * ファイル出力スレッド
 */
public class MovieOutput extends Thread {
  private static final Logger _logger = Logger.getLogger(MovieOutput.class.getName());
  
  private final MovieOutputOptions _options;
  private final File _file;
  // 出力は_fileと同じディレクトリに生成される「一時ファイル」に行い、
  // 終了後に _file へリネーム、またはエクスポートする。
  private final File _tmpFile;
  // 一時ファイルへの出力
  private final MovieOutputSink _sink;
  
  private final Pipeline _pipeline;
  private final ProgressMonitor _progressMonitor;
  
  private boolean _aborted;
  
  public MovieOutput(Project project, ProgressMonitor progressMonitor) {
    _options = project.getOutputOptions();
    _file = _options.getFile();

    File tmpFile = null;
    try {
      // The temporary file sits in the target's directory, with a .mov or .avi suffix taken from
      // the output type.
      tmpFile = File.createTempFile("nukimas2-tmp", _options.getOutputType().isMov() ? ".mov" : ".avi", _file.getParentFile());
      // 書き込めるかどうかを確認する
      new FileOutputStream(_file, false /* append */).close();
      new FileOutputStream(tmpFile, false /* append */).close();
    } catch (IOException e) {
      if (tmpFile != null) {
        tmpFile.delete();
      }
      String message = String.format("出力に失敗しました: %s", e.getMessage());
      Alert.show((java.awt.Frame) null, "出力に失敗しました", message);
      _logger.log(Level.SEVERE, message, e);
      throw new UnhandledException(e);
    }
    _tmpFile = tmpFile;
    
    if (!Nukimas.MACOSX && !_options.getOutputType().isMov()) {
      // Windows
      _sink = new DSMovieOutputSink(_options.getTrackId(), _options.getSteps(),
          _options.getOutputType().getHasAlpha(), 
          _options.getDSVideoCompressorName(), _options.getDSVideoCompressorConfig(), 
          _tmpFile);
    } else {
      // MacOSX または QuickTime
      _sink = new QTMovieOutputSink(_options.getTrackId(), _options.getSteps(),
          _options.getOutputType().getHasAlpha(),
          _tmpFile);
    }
    
    _pipeline = new Pipeline(project.getFilters(), 2 /*queueSize*/, _sink);
    _progressMonitor = progressMonitor;
  }
  
  @Override
  public void run() {
    long start = System.currentTimeMillis();
    try {
      doOutput();
    } finally {
      // The monitor is closed even if output throws; the timing log below is written only on
      // normal return.
      _progressMonitor.close();
    }
    long end = System.currentTimeMillis();
    long time = end - start;
    _logger.log(Level.INFO,
        String.format("出力時間 %d:%02d:%02d (開始 %tT, 終了 %tT)", 
            (time / (60*60*1000)), 
            (time / (60*1000)) % 60, 
            (time / 1000) % 60, 
            start, 
            end));
  }
  
  private void doOutput() {
    // On Mac OS X, AVI output is written by QTMovieOutputSink first and converted by AviExporter
    // afterwards.
    boolean useAviExporter = Nukimas.MACOSX && !_options.getOutputType().isMov();
    try {
      int startFrame = _options.getStartFrame();
      int endFrame = _options.getEndFrame();
      int steps = _options.getSteps();
      
      // The loop follows the sink, not the frames put. With start 1, end 10 and steps 3 it puts 1,
      // 4, 7 and 10, then sleeps until the sink's frame number plus 3 exceeds 10.
      for (int frameNumber = startFrame; _sink.getFrameNumber() + steps <= endFrame; ) {
        if (frameNumber <= endFrame) {
          _pipeline.put(frameNumber, /* clearQueue */false);
          frameNumber += steps;
        } else {
          // 全フレームを入れ終わったらシンクの処理を待つ
          Thread.sleep(100);
        }
        
        int sinkFrame = _sink.getFrameNumber();
        // The sink reports 0 before its first frame, so progress starts at the start frame.
        if (sinkFrame == 0) {
          sinkFrame = startFrame;
        }
        String message = String.format("フレーム: %d/%d-%d", sinkFrame, startFrame, endFrame);
        // With the exporter, the pipeline fills eight tenths of the scale: frames 1 to 100 give a
        // maximum of 1000 but reach only 800 here. The same monitor then goes to the exporter.
        int currentValue = (sinkFrame - startFrame + 1) * (useAviExporter ? 8 : 10);
        int maxValue = (endFrame - startFrame + 1) * 10;
        if (!_progressMonitor.update(message, currentValue, maxValue)) {
          // キャンセルされた
          _aborted = true;
          break;
        }
      }
    } catch (InterruptedException e) {
      _logger.log(Level.SEVERE, e.getMessage(), e);
      throw new UnhandledException(e);
    } finally {
      // Pipeline.end joins the sink thread, so all frame sets have reached the sink before the
      // sink is ended.
      _pipeline.end();
      _sink.end();
    }
    
    if (_aborted) {
      _file.delete();
      _tmpFile.delete();
    } else if (useAviExporter) {
      {
        AviExporter.doExport(
              _tmpFile, _file, 
              _options.getOutputType().getHasAlpha() ? 32 : 24,
              _progressMonitor,
              5);
        _tmpFile.delete();
      }
    } else {
      // Deleting first keeps the file made by the constructor's write check from blocking the
      // rename. If the rename still fails, the finished temporary file is kept and reported.
      _file.delete();
      if (!_tmpFile.renameTo(_file)) {
        String message = String.format(
            "ファイル %1$s を %2$s にリネームできませんでした。"
            + "(ファイル %1$s への出力は正常に終了しています)",
            _tmpFile.getName(),
            _file.getName());
        _logger.log(Level.WARNING, message);
        Alert.show((java.awt.Frame) null, "ファイルのリネームに失敗しました", message);
      }
    }
  }
  
  public boolean isAborted() {
    return _aborted;
  }
}
