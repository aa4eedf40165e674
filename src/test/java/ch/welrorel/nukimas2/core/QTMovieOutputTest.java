/*
 * Writes a small movie through QTMovieOutputSink and reads it back with QTSourceMovie, once at 24
 * bit and once at 32 bit. writeMovie puts a blank track ahead of the sink's own track in each
 * frame set, so the sink has to pick its frames by track id. It returns clones of the pixels, so
 * the expected values hold whatever the sink does with the arrays it is given. The test then
 * checks frame count, size, time scale, durations and every frame's pixels.
 */
package ch.welrorel.nukimas2.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import ch.welrorel.nukimas2.filters.QTSourceMovie;
import ch.welrorel.nukimas2.filters.SourceMovie;

import java.awt.Dimension;
import java.io.File;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class QTMovieOutputTest {
  
  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();
  
  /**
   * Writes count frames of width x height through QTMovieOutputSink as MovieOutput does: frames
   * 1, 1 + steps, ... of a 29.97 fps source, the sink's own track among others. Returns the
   * pixels written.
   */
  public static int[][] writeMovie(File file, boolean hasAlpha, int width, int height, int count, int steps) {
    UUID trackId = UUID.randomUUID();
    QTMovieOutputSink sink = new QTMovieOutputSink(trackId, steps, hasAlpha, file);
    int[][] written = new int[count][];
    for (int i = 0; i < count; i++) {
      int[] pixels = new int[width * height];
      for (int p = 0; p < pixels.length; p++) {
        // Both the alpha byte and the colour bits change with the pixel index and the frame index,
        // so a swapped, shifted or dropped frame or channel shows up in the comparison.
        pixels[p] = (p * 0x3b + i * 0x61) << 24 | (p * 0x2f1b37 + i * 0x10305);
      }
      written[i] = pixels.clone();
      FrameSet frameSet = new FrameSet(1 + i * steps);
      // A scale of 30000 with 1001 units per source frame is 29.97 fps, and frame i starts at i *
      // steps * 1001; for example, i 3 with steps 2 starts at 6006.
      frameSet.setTimeInfo(30000, i * steps * 1001L, 1001);
      frameSet.getFrames().add(new Frame(UUID.randomUUID(), new Dimension(width, height), new int[width * height]));
      frameSet.getFrames().add(new Frame(trackId, new Dimension(width, height), pixels));
      sink.sink(frameSet);
    }
    sink.end();
    return written;
  }
  
  /** 24 bit drops the alpha, which comes back opaque; 32 bit keeps it. */
  @Test
  public void movWrittenBySinkIsReadBackBySourceMovie() throws Exception {
    for (boolean hasAlpha : new boolean[] {false, true}) {
      File file = _tmp.newFile(hasAlpha ? "alpha.mov" : "rgb.mov");
      // 5 pixels make 24 bit rows of 15 bytes padded to 16
      int[][] written = writeMovie(file, hasAlpha, 5, 3, 30, 2);
      
      QTSourceMovie movie = new QTSourceMovie(file);
      try {
        assertEquals(30, movie.getFrameCount());
        assertEquals(new Dimension(5, 3), movie.getFrameSize());
        assertEquals(30000, movie.getMediaTimeScale());
        // Each written frame covers steps source frames, so with steps 2 the media lasts 30 * 2 *
        // 1001 = 60060 units and each frame lasts 2002.
        assertEquals(30 * 2002, movie.getMediaDuration());
        // Frame numbers start at 1, so frame 3 starts after two frames, at 2 * 2002 = 4004.
        SourceMovie.TimeInfo timeInfo = movie.frameToMediaTime(3);
        assertEquals(2 * 2002, timeInfo.time);
        assertEquals(2002, timeInfo.duration);
        for (int i = 0; i < written.length; i++) {
          int[] expected = written[i].clone();
          // For 32 bit the loop condition is false at once and expected stays as written; for 24
          // bit the read-back alpha is opaque, so 0xff is added to every expected pixel.
          for (int p = 0; p < expected.length && !hasAlpha; p++) {
            expected[p] |= 0xff000000;
          }
          assertArrayEquals("frame " + (i + 1) + (hasAlpha ? " with alpha" : ""), expected, movie.grabPixels(i + 1));
        }
      } finally {
        // The movie is disposed in finally, so it is released even when an assertion fails.
        movie.dispose();
      }
    }
  }
}
