/*
 * Holds the settings of one movie export: source track, frame range and step, output type, Windows
 * compressor choice and target file. It is serializable, and equals and hashCode cover all eight
 * fields, comparing the compressor config bytes by content.
 */
package ch.welrorel.nukimas2.core;

import ch.welrorel.nukimas2.Nukimas;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.UUID;

/**
 * 動画の出力オプションを持つクラス  
 */
public class MovieOutputOptions implements Serializable {
  private static final long serialVersionUID = -4589372192772309479L;
  
  /**
   * Each output type pairs a display label, returned by toString, with whether it has an alpha
   * channel and whether it is a QuickTime movie. MovieOutput uses isMov to choose both the sink
   * and the file suffix.
   */
  public static enum OutputType {
    /**
     * On Mac OS X the AVI labels gain the same uncompressed marker that the QuickTime labels
     * always carry.
     */
    AVIWithoutAlpha("AVI / アルファチャンネル無し" + (Nukimas.MACOSX ? ", 無圧縮" : ""), /* hasAlpha */false, /* isMov */false),
    AVIWithAlpha   ("AVI / アルファチャンネルあり" + (Nukimas.MACOSX ? ", 無圧縮" : ""), /* hasAlpha */true, /* isMov */false),
    QTWithoutAlpha ("QuickTime / アルファチャンネル無し, 無圧縮", /* hasAlpha */false, /* isMov */true),
    QTWithAlpha    ("QuickTime / アルファチャンネルあり, 無圧縮", /* hasAlpha */true, /* isMov */true),
    ;
    private final String _name;
    private final boolean _hasAlpha;
    private final boolean _mov;
    private OutputType(String name, boolean hasAlpha, boolean mov) {
      _name = name;
      _hasAlpha = hasAlpha;
      _mov = mov;
    }
    @Override
    public String toString() {
      return _name;
    }
    public boolean getHasAlpha() {
      return _hasAlpha;
    }
    public boolean isMov() {
      return _mov;
    }
  }
  
  private UUID _trackId;
  private int _startFrame = 1;
  /**
   * By default every frame is selected, from 1 up to Integer.MAX_VALUE.
   */
  private int _endFrame = Integer.MAX_VALUE;
  private int _steps = 1;
  /**
   * The default type has an alpha channel: QuickTime on Mac OS X and AVI elsewhere.
   */
  private OutputType _outputType = Nukimas.MACOSX ? OutputType.QTWithAlpha : OutputType.AVIWithAlpha;
  /**
   * Both compressor fields may be null; equals and hashCode check for null before using them.
   */
  private String _dsVideoCompressorName; // Windowsのみ用
  private byte[] _dsVideoCompressorConfig; // Windowsのみ用
  private File _file;
  
  public MovieOutputOptions() {
  }
  
  public MovieOutputOptions(
      UUID trackId, 
      int startFrame, int endFrame, int steps, 
      OutputType outputType,
      String dsVideoCompressorName, byte[] dsVideoCompressorConfig, 
      File file) {

    _trackId = trackId;
    _startFrame = startFrame;
    _endFrame = endFrame;
    _steps = steps;
    _outputType = outputType;
    _dsVideoCompressorName = dsVideoCompressorName;
    // The array is stored as passed and its getter returns the same reference, so changing it
    // later changes this object's equality and hash.
    _dsVideoCompressorConfig = dsVideoCompressorConfig;
    _file = file;
  }

  public UUID getTrackId() {
    return _trackId;
  }
  
  public int getStartFrame() {
    return _startFrame;
  }
  
  public int getEndFrame() {
    return _endFrame;
  }
  
  public int getSteps() {
    return _steps;
  }

  public OutputType getOutputType() {
    return _outputType;
  }
  
  public String getDSVideoCompressorName() {
    return _dsVideoCompressorName;
  }
  
  public byte[] getDSVideoCompressorConfig() {
    return _dsVideoCompressorConfig;
  }

  public File getFile() {
    return _file;
  }

  @Override
  public int hashCode() {
    final int PRIME = 31;
    int result = 1;
    // Each field is folded in as result = 31 * result + hash, with null counting as 0, so equal
    // options give equal hashes.
    result = PRIME * result + Arrays.hashCode(_dsVideoCompressorConfig);
    result = PRIME * result + ((_dsVideoCompressorName == null) ? 0 : _dsVideoCompressorName.hashCode());
    result = PRIME * result + _endFrame;
    result = PRIME * result + ((_file == null) ? 0 : _file.hashCode());
    result = PRIME * result + ((_outputType == null) ? 0 : _outputType.hashCode());
    result = PRIME * result + _startFrame;
    result = PRIME * result + _steps;
    result = PRIME * result + ((_trackId == null) ? 0 : _trackId.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // The classes must match exactly, so a subclass instance never equals an instance of this
    // class.
    if (getClass() != obj.getClass())
      return false;
    MovieOutputOptions other = (MovieOutputOptions) obj;
    if (!Arrays.equals(_dsVideoCompressorConfig, other._dsVideoCompressorConfig))
      return false;
    if (_dsVideoCompressorName == null) {
      if (other._dsVideoCompressorName != null)
        return false;
    } else if (!_dsVideoCompressorName.equals(other._dsVideoCompressorName))
      return false;
    if (_endFrame != other._endFrame)
      return false;
    if (_file == null) {
      if (other._file != null)
        return false;
    } else if (!_file.equals(other._file))
      return false;
    if (_outputType == null) {
      if (other._outputType != null)
        return false;
    } else if (!_outputType.equals(other._outputType))
      return false;
    if (_startFrame != other._startFrame)
      return false;
    if (_steps != other._steps)
      return false;
    if (_trackId == null) {
      if (other._trackId != null)
        return false;
    } else if (!_trackId.equals(other._trackId))
      return false;
    return true;
  }
}
