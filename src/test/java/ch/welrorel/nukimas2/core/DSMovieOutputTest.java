/*
 * Writes three frames through DSMovieOutputSink to an AVI, once without and once with alpha. It
 * then reads the file back with DSSourceMovie and checks the frame size, count, duration and each
 * frame's pixels.
 */
package ch.welrorel.nukimas2.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import ch.welrorel.nukimas2.filters.DSSourceMovie;

import java.awt.Dimension;
import java.io.File;
import java.util.UUID;

import org.junit.Test;

public class DSMovieOutputTest {

	/** DSMovieOutputSink で書いた AVI を DSSourceMovie で読み戻すと同じ画素になる (24 / 32 bit) */
	@Test
	public void aviWrittenBySinkReadsBackWithSamePixels() throws Exception {
		for (boolean hasAlpha : new boolean[] { false, true }) {
			// 幅 5 は 24 bit の行に詰め物が入る
			Dimension size = new Dimension(5, 3);
			UUID trackId = UUID.randomUUID();
			int[][] frames = new int[3][size.width * size.height];
			// Alpha and colour vary with both pixel and frame, so a swapped or dropped frame or
			// channel shows up.
			for (int f = 0; f < frames.length; f++)
				for (int i = 0; i < frames[f].length; i++)
					frames[f][i] = ((i * 40 + f) << 24) | (i * 0x0b0d07 + f * 0x112233) & 0xffffff;

			File file = File.createTempFile("dsout", ".avi");
			file.deleteOnExit();
			DSMovieOutputSink sink = new DSMovieOutputSink(trackId, 1, hasAlpha, null, null, file);
			for (int f = 0; f < frames.length; f++) {
				FrameSet frameSet = new FrameSet(f + 1);
				// A time scale of 10,000,000 units per second with frames 333,667 units apart
				// gives about 29.97 fps; the read-back duration is three times that.
				frameSet.setTimeInfo(10000000, f * 333667L, 333667);
				// A blank frame of another track comes first in the set; the read-back must still
				// show only trackId's pixels.
				frameSet.getFrames().add(new Frame(UUID.randomUUID(), size, new int[size.width * size.height]));
				frameSet.getFrames().add(new Frame(trackId, size, frames[f].clone()));
				sink.sink(frameSet);
			}
			sink.end();

			DSSourceMovie movie = new DSSourceMovie(file, hasAlpha);
			try {
				assertEquals(size, movie.getFrameSize());
				assertEquals(frames.length, movie.getFrameCount());
				assertEquals(frames.length * 333667L, movie.getMediaDuration());
				for (int f = 0; f < frames.length; f++) {
					int[] expected = frames[f].clone();
					// Without alpha, every read-back pixel has full alpha.
					if (!hasAlpha)
						for (int i = 0; i < expected.length; i++)
							expected[i] |= 0xff000000;
					assertArrayEquals(expected, movie.grabPixels(f + 1));
				}
			} finally {
				movie.dispose();
			}
		}
	}
}
