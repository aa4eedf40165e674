/*
 * Writes one track's frames into a QuickTime movie file. The constructor creates the movie file,
 * replacing any existing one. Each sink call picks the frame whose track id matches. On the first
 * frame it creates a track and video media sized to that frame, using the frame set's time scale.
 * It then adds the frame as one sample, either as 32-bit pixels with alpha or packed into 24 bits.
 * end must follow the last sink: it closes the edits, inserts the media into the track, writes the
 * movie into the file and disposes it. A QTException is logged and rethrown as UnhandledException.
 */
package ch.welrorel.nukimas2.core;

import ch.welrorel.nukimas2.UnhandledException;

import java.awt.Dimension;
import java.io.File;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import quicktime.QTException;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.std.StdQTConstants;
import quicktime.std.image.GraphicsMode;
import quicktime.std.image.ImageDescription;
import quicktime.std.movies.Movie;
import quicktime.std.movies.Track;
import quicktime.std.movies.media.Media;
import quicktime.std.movies.media.VideoMedia;
import quicktime.std.movies.media.VisualMediaHandler;
import quicktime.util.EncodedImage;
import quicktime.util.EndianOrder;
import quicktime.util.IntEncodedImage;
import quicktime.util.QTHandle;
import quicktime.util.QTUtils;

public class QTMovieOutputSink implements MovieOutputSink {
  
  private static final Logger _logger = Logger
      .getLogger(QTMovieOutputSink.class.getName());
  
  private final UUID _trackId;
  /**
   * Multiplies each frame set's duration to give the sample's duration.
   */
  private final int _steps;
  private final boolean _hasAlpha;
  private final QTFile _qtfile;
  private final Movie _movie;
  
  /**
   * Track and media stay null until the first matching frame arrives; a null _media marks that
   * state.
   */
  private Track _track;
  private Media _media;
  
  /**
   * Volatile so that a thread other than the writer sees the latest value through getFrameNumber.
   */
  private volatile int _frameNumber;

  public QTMovieOutputSink(UUID trackId, int steps, boolean hasAlpha,
      File file) {
    _trackId = trackId;
    _steps = steps;
    _hasAlpha = hasAlpha;
    try {
      _qtfile = new QTFile(file);
      // The flags replace an existing file and keep the movie out of a separate resource file.
      _movie = Movie.createMovieFile(_qtfile,
          QTUtils.toOSType("????"), StdQTConstants.createMovieFileDeleteCurFile | StdQTConstants.createMovieFileDontCreateResFile);
    } catch (QTException e) {
      _logger.log(Level.SEVERE, e.getMessage(), e);
      throw new UnhandledException(e);
    }
  }
  
  public void sink(FrameSet frameSet) {
    try {
      
      // FrameSet から Frame を抜き出す.
      Frame frame = null;
      // Only the first frame with this sink's track id is used; frames of other tracks are
      // ignored.
      for (Frame f : frameSet.getFrames()) {
        if (f.getTrackId().equals(_trackId)) {
          frame = f;
          break;
        }
      }
      if (frame == null) {
        // A frame set without this track is skipped, and the frame number is not updated.
        _logger.log(Level.WARNING, "no frame found in FrameSet: trackId=" + _trackId);
        return;
      }
      QTUtils.reclaimMemory();
      Dimension frameSize = frame.getSize();
      
      if (_media == null) {
        
        // The track takes the size of the first frame; the last argument is the volume, zero for a
        // video track.
        _track = _movie.newTrack(frameSize.width,
            frameSize.height, 0);
        _media = new VideoMedia(_track, frameSet.getTimeScale());
        VisualMediaHandler mediaHandler = (VisualMediaHandler)
            _media.getHandler();
        mediaHandler.setGraphicsMode(
            new GraphicsMode(256, null));
        // Edits stay open across all sink calls and are closed only in end.
        _media.beginEdits();
      
      }
      
      /*
       * Frame から ImageDescription を作る. それによって ARGB もいけるし, 24Bit もいける.
       */
      int[] pixels24 = null;
      EncodedImage srcImage;
      ImageDescription srcImageDesc;
      // With alpha, the frame's 32-bit pixels are used as they are, and the pixel type follows the
      // native byte order.
      if (_hasAlpha) {
        srcImage = IntEncodedImage.fromIntArray(
            frame.getPixels());
        srcImageDesc = ImageDescription.getJavaDefaultPixelDescription(
            frameSize.width, frameSize.height);
        srcImageDesc.setSize(srcImage.getSize());
        srcImageDesc.setCType(QTUtils.toOSType(EndianOrder
            .isNativeLittleEndian() ? "BGRA" : "raw "));
      } else {
        // Without alpha, a pooled packed array is built first and given back to the pool once the
        // sample has been added.
        pixels24 = createPixels24(frame);
        srcImage = IntEncodedImage.fromIntArray(pixels24);
        srcImageDesc = new ImageDescription(QTUtils.toOSType(
            EndianOrder.isNativeLittleEndian() ? "24BG" : "raw "));
        srcImageDesc.setTemporalQuality(0);
        srcImageDesc.setSpatialQuality(1024);
        srcImageDesc.setWidth(frameSize.width);
        srcImageDesc.setHeight(frameSize.height);
        srcImageDesc.setHRes(72);
        srcImageDesc.setVRes(72);
        srcImageDesc.setSize(srcImage.getSize());
        srcImageDesc.setFrameCount(1);
        srcImageDesc.setDepth(24);
        srcImageDesc.setClutID(-1);
      }
      
      /* 
       * Frame からハンドルを作り, addSample を行う.
       */
      QTHandle handle = QTHandle.fromEncodedImage(srcImage);
      // One sample with flags 0 and a duration of the frame set's duration times _steps: a
      // duration of 1 with 2 steps spans 2 units of the media time scale.
      _media.addSample(handle,  0, srcImageDesc.getSize(),
          frameSet.getDuration() * _steps, srcImageDesc,
          1, 0);
      
      /*
       * 24Bit のピクセルを作った場合は返却する.
       */
      if (pixels24 != null) {
        // Given back only after addSample, the last use of it here.
        ArrayPool.put(pixels24);
      }
      
      // Records the number of the last frame set actually written.
      _frameNumber = frameSet.getFrameNumber();
    } catch (QTException e) {
      _logger.log(Level.SEVERE, e.getMessage(), e);
      throw new UnhandledException(e);
    }
  }
  
  /**
   * エンディアンを考慮して ARGB 32bit から RGB 24bit への変換を行う.
   */
  private int[] createPixels24(Frame frame) {
    return EndianOrder.isNativeLittleEndian() ?
        createPixels24ForNativeLittleEndian(frame) :
          createPixels24ForNativeBigEndian(frame);
  }
  
  /**
   * Packs 24-bit pixels three bytes apiece into ints, with each row padded to whole ints. For
   * width 5, a row takes 15 bytes, so scan = (15 + 3) / 4 = 4 ints. Pixel x starts at byte 3x,
   * which is int 3x/4 at byte 3x%4; pixel 2 starts at byte 6, int 1 byte 2, so its low 16 bits
   * fill the top of int 1 and its high 8 bits begin int 2. The pixel's low byte goes into the
   * lower byte position.
   */
  private int[] createPixels24ForNativeLittleEndian(Frame frame) {
    
    int width = frame.getSize().width;
    int height = frame.getSize().height;
    int scan = (width * 3 + 3) / 4;
    int[] pixels = frame.getPixels();
    int[] pixels24 = ArrayPool.get(scan * height);
    for (int y = 0; y < height; ++y) {
      for (int x = 0; x < width; ++x) {
        int p = y * width + x;
        int xx1 = x * 3 / 4;
        int xx2 = x * 3 % 4;
        int pp = y * scan + xx1;
        // The alpha byte is dropped.
        int pval = pixels[p] & 0x00ffffff;
        switch (xx2) {
          case 0:
            // Every int is first written by assignment, either here or through pp+1 in cases 2 and
            // 3, before any OR. This clears old pooled data, but it needs x to run in ascending
            // order.
            pixels24[pp] = pval;
            break;
          case 1:
            pixels24[pp] |= (pval << 8);
            break;
          case 2:
            pixels24[pp] |= (pval << 16);
            pixels24[pp+1] = pval >>> 16;
            break;
          case 3:
            pixels24[pp] |= (pval << 24);
            pixels24[pp+1] = pval >>> 8;
            break;
        }
      }
    }
    
    return pixels24;
  }
  
  /**
   * Same layout and row padding as the little-endian version, but the bytes fill each int from its
   * high end. In case 0 the pixel is shifted left by 8, so its three bytes take the top three byte
   * positions.
   */
  private int[] createPixels24ForNativeBigEndian(Frame frame) {
    
    int width = frame.getSize().width;
    int height = frame.getSize().height;
    int scan = (width * 3 + 3) / 4;
    int[] pixels = frame.getPixels();
    int[] pixels24 = ArrayPool.get(scan * height);
    for (int y = 0; y < height; ++y) {
      for (int x = 0; x < width; ++x) {
        int p = y * width + x;
        int xx1 = x * 3 / 4;
        int xx2 = x * 3 % 4;
        int pp = y * scan + xx1;
        int pval = pixels[p] & 0x00ffffff;
        switch (xx2) {
          case 0:
            pixels24[pp] = pval << 8;
            break;
          case 1:
            pixels24[pp] |= pval;
            break;
          case 2:
            pixels24[pp] |= (pval >>> 8);
            pixels24[pp+1] = (pval << 24);
            break;
          case 3:
            pixels24[pp] |= (pval >>> 16);
            pixels24[pp+1] = (pval << 16);
            break;
        }
      }
    }
    
    return pixels24;
  }
  
  public int getFrameNumber() {
    return _frameNumber;
  }
  
  /**
   * If no frame was ever sunk, the file exists but no media or movie resource is written; the
   * movie is disposed in either case, so call this once, after the last sink.
   */
  public void end() {
    try {
      if (_media != null) {
        _media.endEdits();
        // Places the whole media at the start of the track at normal rate.
        _track.insertMedia(0, 0, _media.getDuration(), 1);
        OpenMovieFile openFile = OpenMovieFile.asWrite(_qtfile);
        // The movie resource goes into the data fork, matching the creation flags that skipped a
        // resource file.
        _movie.addResource(openFile,
            StdQTConstants.movieInDataForkResID, null);
        openFile.close();
      }
      _movie.disposeQTObject();
    } catch (QTException e) {
      _logger.log(Level.SEVERE, e.getMessage(), e);
      throw new UnhandledException(e);
    }
  }
  
}
