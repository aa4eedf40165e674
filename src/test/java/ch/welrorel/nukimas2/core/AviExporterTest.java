/*
 * Exports MOV files written by the QuickTime output test to AVI and reads the AVI bytes back. It
 * checks the RIFF size, the frame rate, the frame size and bit depth in the stream headers, and
 * every pixel of every frame against the pixels that were written. A second case exports one 2200
 * by 2200 frame, whose 14,520,000 byte frame chunk must fit in a single AVI part.
 */
package ch.welrorel.nukimas2.core;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AviExporterTest {
	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	/** The MOV that File > 出力... writes first, exported at 24 and 32 bit. */
	@Test
	public void exportsMovAsUncompressedAvi() throws Exception {
		for (int depth : new int[] {24, 32}) {
			File mov = _tmp.newFile(depth + ".mov");
			int[][] written = QTMovieOutputTest.writeMovie(mov, true, 5, 3, 60, 1);
			File avi = _tmp.newFile(depth + ".avi");
			// Holds the last current and maximum values reported, so the two are equal only if the
			// exporter reported completion.
			final int[] progress = new int[2];

			AviExporter.doExport(mov, avi, depth, new ProgressMonitor() {
				@Override
				public boolean update(String message, int currentValue, int maxValue) {
					progress[0] = currentValue;
					progress[1] = maxValue;
					return true;
				}

				@Override
				public void setAbortable(boolean abortable) {
				}

				@Override
				public void close() {
				}
			});

			assertEquals("progress at the end", progress[1], progress[0]);
			byte[] bytes = Files.readAllBytes(avi.toPath());
			String text = new String(bytes, "ISO-8859-1");
			ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
			assertEquals("RIFF", text.substring(0, 4));
			assertEquals(bytes.length - 8, b.getInt(4));
			// Adding 8 skips the four-letter chunk id and its four-byte length. In strh, offsets
			// 20 and 24 are scale and rate, and rate divided by scale is the frame rate, here
			// 29.97. In strf, offsets 4, 8 and 14 are the bitmap width, height and bit count.
			int strh = text.indexOf("strh") + 8, strf = text.indexOf("strf") + 8;
			assertEquals(30000 / 1001.0, (double)b.getInt(strh + 24) / b.getInt(strh + 20), 0.001);
			assertEquals(5, b.getInt(strf + 4));
			assertEquals(3, b.getInt(strf + 8));
			assertEquals(depth, b.getShort(strf + 14));

			// frames in 'movi': rows bottom-up, each pixel B, G, R (, A), rows padded to 4 bytes
			int stride = (5 * depth / 8 + 3) & ~3, frames = 0;
			// Walks the '00db' chunks, each 8 header bytes plus its data; the loop stops at the
			// first chunk with another id.
			for (int p = text.indexOf("movi") + 4; text.startsWith("00db", p); p += 8 + b.getInt(p + 4)) {
				// Each frame is stride times 3 rows: at width 5 a 24-bit row is 15 bytes padded to
				// 16, and a 32-bit row is exactly 20.
				assertEquals(stride * 3, b.getInt(p + 4));
				for (int y = 0; y < 3; y++) {
					for (int x = 0; x < 5; x++) {
						// Picture row y is stored as file row 2 - y because rows run bottom-up.
						int q = p + 8 + (2 - y) * stride + x * depth / 8;
						int argb = (depth == 32 ? (bytes[q + 3] & 0xff) << 24 : 0xff000000)
								| (bytes[q + 2] & 0xff) << 16 | (bytes[q + 1] & 0xff) << 8 | (bytes[q] & 0xff);
						// At 24 bit the file has no alpha, so both the read pixel and the written
						// one get full alpha before comparing.
						int expected = written[frames][y * 5 + x] | (depth == 32 ? 0 : 0xff000000);
						assertEquals(String.format("frame %d (%d, %d) at %d bit", frames + 1, x, y, depth), expected, argb);
					}
				}
				frames++;
			}
			assertEquals(60, frames);
		}
	}

	/** Frames over 4.8 million pixels still fit in one AVI part (the size product overflowed int). */
	@Test
	public void exportsLargeFrame() throws Exception {
		File mov = _tmp.newFile("big.mov");
		int[][] written = QTMovieOutputTest.writeMovie(mov, false, 2200, 2200, 1, 1);
		File avi = _tmp.newFile("big.avi");

		AviExporter.doExport(mov, avi, 24, ProgressMonitor.nullMonitor);

		byte[] bytes = Files.readAllBytes(avi.toPath());
		String text = new String(bytes, "ISO-8859-1");
		ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		int movi = text.indexOf("movi") + 4;
		assertEquals("00db", text.substring(movi, movi + 4));
		assertEquals(2200 * 3 * 2200, b.getInt(movi + 4));
		// last row first: its first pixel B, G, R
		int q = movi + 8, argb = written[0][2199 * 2200];
		// Index 2199 * 2200 is the first pixel of the last row, which is stored first.
		assertEquals(argb & 0xffffff, (bytes[q + 2] & 0xff) << 16 | (bytes[q + 1] & 0xff) << 8 | (bytes[q] & 0xff));
		// No second frame chunk follows the one frame, and no second output file was made.
		assertEquals(false, text.startsWith("00db", movi + 8 + 2200 * 3 * 2200));
		assertEquals(false, new File(_tmp.getRoot(), "big-2.avi").exists());
	}
}
