/*
 * Runs each keying filter on small made frames through a real Pipeline with a single source filter
 * in front, as a project window does. Each filter's parameters are set through the Swing editor it
 * builds. Helpers build the editor on the event thread, find components by type or label text, and
 * set spinners, colour fields and track combo boxes. keyFrame opens the key frame dialog, hands it
 * a background frame through doFilter and confirms it. The expected pixels are worked values:
 * cleared alpha, kept colours, blend alphas and greys.
 */
package ch.welrorel.nukimas2.filters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.welrorel.nukimas2.core.AbstractFilter;
import ch.welrorel.nukimas2.core.Filter;
import ch.welrorel.nukimas2.core.Frame;
import ch.welrorel.nukimas2.core.FrameSet;
import ch.welrorel.nukimas2.core.Pipeline;
import ch.welrorel.nukimas2.core.PipelineSink;
import ch.welrorel.nukimas2.core.TrackInfo;
import ch.welrorel.nukimas2.view.KeyFrameDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The keying filters on made frames, run through Pipeline as a project window runs them, with
 * their parameters set through their own editors.
 */
public class KeyFiltersTest {
	/**
	 * These track ids are fixed for the whole class; TRACKS lists both for the two-track filters,
	 * and the one-track tests use T0 alone.
	 */
	private static final UUID T0 = UUID.randomUUID();
	private static final UUID T1 = UUID.randomUUID();
	private static final TrackInfo TRACKS = new TrackInfo(new UUID[] {T0, T1}, new String[] {"a", "b"});

	static Frame frame(UUID id, int w, int h, int fill, int... setAt) {
		int[] pixels = new int[w * h];
		Arrays.fill(pixels, fill);
		// setAt holds pairs of index and pixel value; for example, 1, 0xffff0000 sets pixel 1 to
		// opaque red, so the values must come in pairs.
		for (int i = 0; i < setAt.length; i += 2) {
			pixels[setAt[i]] = setAt[i + 1];
		}
		return new Frame(id, new Dimension(w, h), pixels);
	}

	/** Runs the frames through a pipeline of a source and the filter, and returns the result. */
	static List<Frame> run(Filter filter, final Frame... frames) throws Exception {
		final List<Frame> out = new ArrayList<Frame>();
		Filter source = new AbstractFilter() {
			public String getName() { return "source"; }
			public void doFilter(FrameSet frameSet) {
				for (Frame f : frames) {
					// Each run gets clones, so a filter that writes into its frames leaves the
					// caller's frames unchanged.
					frameSet.getFrames().add(f.clone());
				}
			}
		};
		Pipeline pipeline = new Pipeline(Arrays.asList(source, filter), 1, new PipelineSink() {
			public void sink(FrameSet frameSet) {
				for (Frame f : frameSet.getFrames()) {
					out.add(f.clone()); // the sink thread pools the frame's own array
				}
			}
		});
		// out is read right after end returns, so the test relies on end returning only after the
		// sink has received frame 0.
		pipeline.put(0, false);
		pipeline.end();
		return out;
	}

	/** Builds the filter's editor on the event thread, as the project window does. */
	static JComponent editor(final Filter filter, final TrackInfo tracks) throws Exception {
		final JComponent[] editor = new JComponent[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// The tracks are set on the filter before its editor is built, and both steps run
				// on the event thread.
				filter.validateTrackInfo(tracks);
				editor[0] = filter.createFilterEditorComponent();
			}
		});
		// By the time flush returns, any tasks the editor queued while being built have run.
		flush();
		return editor[0];
	}

	/**
	 * Returns once every event queued before it has run, because invokeAndWait places an empty
	 * task behind them.
	 */
	static void flush() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });
	}

	/**
	 * Searches depth-first in component order and also collects matches nested inside other
	 * matches; color and sources pick components by their index in this order.
	 */
	static <T extends Component> List<T> find(Container c, Class<T> type) {
		List<T> list = new ArrayList<T>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) list.add(type.cast(child));
			if (child instanceof Container) list.addAll(find((Container) child, type));
		}
		return list;
	}

	/** Sets the spinner that shares a box with the label of that text. */
	static void spin(JComponent editor, String label, Object value) {
		for (JLabel l : find(editor, JLabel.class)) {
			if (label.equals(l.getText())) {
				// The first spinner in the label's parent container is the one set; if no label
				// has that text, an AssertionError carrying the text is thrown.
				find(l.getParent(), JSpinner.class).get(0).setValue(value);
				return;
			}
		}
		throw new AssertionError(label);
	}

	static void color(JComponent editor, int index, int rgb) {
		// Colour fields take six lower-case hex digits, so 0x00ff00 becomes 00ff00; index counts
		// the formatted text fields in find order.
		find(editor, JFormattedTextField.class).get(index).setValue(String.format("%06x", rgb));
	}

	static AbstractButton button(Container c, String text) {
		for (AbstractButton b : find(c, AbstractButton.class)) {
			if (text.equals(b.getText())) return b;
		}
		throw new AssertionError(text);
	}

	static void sources(JComponent editor, int... indices) {
		List<JComboBox> boxes = find(editor, JComboBox.class);
		// indices[i] is selected in the i-th combo box in find order; any extra boxes are left
		// alone.
		for (int i = 0; i < indices.length; i++) boxes.get(i).setSelectedIndex(indices[i]);
	}

	/** Sets the background key frame with the dialog's 現在のフレーム and OK. */
	static void keyFrame(final Filter filter, final JComponent editor, Frame bg) throws Exception {
		JFrame window = new JFrame();
		window.add(editor);
		// The click is queued with invokeLater, not invokeAndWait, so this thread stays free to
		// find the dialog and feed it while it is open.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() { button(editor, "設定...").doClick(); }
		});
		KeyFrameDialog dialog = null;
		// Polls every 20 ms until a KeyFrameDialog is showing, with no timeout.
		while (dialog == null) {
			Thread.sleep(20);
			for (Window w : Window.getWindows()) {
				if (w instanceof KeyFrameDialog && w.isShowing()) dialog = (KeyFrameDialog) w;
			}
		}
		FrameSet frameSet = new FrameSet(0);
		frameSet.getFrames().add(bg);
		filter.doFilter(frameSet); // hands the frame to the dialog
		final KeyFrameDialog d = dialog;
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Both clicks run in one event-thread task: 現在のフレーム takes the frame just handed
				// over, then OK confirms, and flush lets the resulting events run before the
				// window is disposed.
				button(d, "現在のフレーム").doClick();
				button(d, "OK").doClick();
			}
		});
		flush();
		window.dispose();
	}

	static int alpha(int pixel) {
		return pixel >>> 24;
	}

	@Test
	public void rgb765KeyClearsKeyColourAndBleachesBlend() throws Exception {
		RGB765KeyFilter filter = new RGB765KeyFilter();
		JComponent editor = editor(filter, new TrackInfo(new UUID[] {T0}, new String[] {"a"}));
		color(editor, 0, 0x00ff00);
		spin(editor, "類似性:", 10);
		spin(editor, "ブレンド:", 20);
		// Pixel 0 is the key green, 1 is red, 2 is (40, 200, 40) near the key, and 3 stays key
		// green.
		int[] p = run(filter, frame(T0, 4, 2, 0xff00ff00, 1, 0xffff0000, 2, 0xff28c828)).get(0).getPixels();
		assertEquals(0, alpha(p[0]));
		assertEquals(0xffff0000, p[1]);
		// (40,200,40) is within the blend thresholds: alpha 255 - 200 + 40, grey at its own L*.
		assertEquals(95, alpha(p[2]));
		int grey = p[2] & 0xff;
		assertEquals(grey * 0x010101, p[2] & 0xffffff);
		assertTrue(grey > 160 && grey < 180);
	}

	@Test
	public void gray765KeyClearsWithinSquaredDistance() throws Exception {
		Gray765KeyFilter filter = new Gray765KeyFilter();
		JComponent editor = editor(filter, new TrackInfo(new UUID[] {T0}, new String[] {"a"}));
		color(editor, 0, 0x00ff00);
		spin(editor, "類似性:", 5.0); // squared ΔE up to 50
		// Pixels 0 and 1 lose only their alpha and keep their RGB, while pixels 2 and 3 come back
		// unchanged.
		int[] p = run(filter, frame(T0, 4, 1, 0xff00ff00, 1, 0xff00f500, 2, 0xff00f000, 3, 0xffff0000)).get(0).getPixels();
		// ΔE² of the two greens from the key: 22.4 is cleared, 50.5 is kept.
		assertArrayEquals(new int[] {0x00ff00, 0x00f500, 0xff00f000, 0xffff0000}, p);
	}

	@Test
	public void multiSource765KeyKeysWhereBothBackgroundsShow() throws Exception {
		MultiSource765KeyFilter filter = new MultiSource765KeyFilter();
		JComponent editor = editor(filter, TRACKS);
		sources(editor, 1, 2);
		color(editor, 0, 0x00ff00);
		color(editor, 1, 0xff0000);
		spin(editor, "ブレンド:", 50);
		List<Frame> out = run(filter,
				frame(T0, 4, 1, 0xff00ff00, 1, 0xff646464, 2, 0xff329632, 3, 0xff32c832),
				frame(T1, 4, 1, 0xffff0000, 1, 0xff646464, 2, 0xff963232, 3, 0xffc83232));
		int[] p = out.get(0).getPixels();
		assertEquals(0x0000ff00, p[0]); // both backgrounds: cleared
		assertEquals(0xff646464, p[1]); // the same in both: kept
		// Differences 100 and 150 against blend 127: the first keeps its alpha, the second gets
		// 255 - 150; both take the lightness of the brighter frame and the composed chroma.
		assertEquals(0xff838383, p[2]);
		assertEquals(0x69aeaeae, p[3]);
		// The second track's pixel comes back as it was given.
		assertEquals(0xffc83232, out.get(1).getPixels()[3]);
	}

	@Test
	public void commuNukiKeysTheBackgroundFrame() throws Exception {
		CommuNukiFilter filter = new CommuNukiFilter();
		JComponent editor = editor(filter, new TrackInfo(new UUID[] {T0}, new String[] {"a"}));
		keyFrame(filter, editor, frame(T0, 16, 12, 0xff2040c0));
		Frame f = frame(T0, 16, 12, 0xff2040c0);
		// A 4x4 red patch at x 6 to 9 and y 4 to 7 sits on the same blue as the background frame.
		for (int y = 4; y < 8; y++) for (int x = 6; x < 10; x++) f.getPixels()[y * 16 + x] = 0xffe02020;
		int[] p = run(filter, f).get(0).getPixels();
		for (int i = 0; i < p.length; i++) {
			boolean patch = i / 16 >= 4 && i / 16 < 8 && i % 16 >= 6 && i % 16 < 10;
			// Background pixels keep their RGB with alpha 0, and the patch stays opaque red.
			assertEquals(patch ? 0xffe02020 : 0x002040c0, p[i]);
		}
	}

	@Test
	public void differenceExtractionClearsCloseColours() throws Exception {
		DifferenceExtractionFilter filter = new DifferenceExtractionFilter();
		JComponent editor = editor(filter, TRACKS);
		sources(editor, 1, 2);
		spin(editor, "閾値:", 1.0);
		List<Frame> out = run(filter,
				frame(T0, 3, 1, 0xff00ff00),
				frame(T1, 3, 1, 0xff00ff00, 1, 0xff00fa00, 2, 0xff00f500));
		assertArrayEquals(new int[] {0, 0, 0xff00f500}, out.get(1).getPixels());
	}

	@Test
	public void edgeDetectWithDifferenceMatteDropsBackgroundEdges() throws Exception {
		EdgeDetectWithDifferenceMatteFilter filter = new EdgeDetectWithDifferenceMatteFilter();
		JComponent editor = editor(filter, new TrackInfo(new UUID[] {T0}, new String[] {"a"}));
		Frame bg = frame(T0, 12, 8, 0xff000000);
		// A white line one pixel wide runs down column 2 of the background.
		for (int y = 0; y < 8; y++) bg.getPixels()[y * 12 + 2] = 0xffffffff;
		// The dialog gets a clone, so the key frame and the filtered frame do not share a pixel
		// array.
		keyFrame(filter, editor, bg.clone());
		Frame f = bg.clone();
		// A white 3x3 square at x 7 to 9 and y 3 to 5 is the only difference from the background.
		for (int y = 3; y < 6; y++) for (int x = 7; x < 10; x++) f.getPixels()[y * 12 + x] = 0xffffffff;
		int[] p = run(filter, f).get(0).getPixels();
		for (int y = 0; y < 8; y++) {
			assertEquals(0xff000000, p[y * 12 + 2]); // the background's line
		}
		// Pixel (8, 2) lies just above the square and takes a grey edge value.
		assertEquals(0xff989898, p[2 * 12 + 8]); // above the new square
	}

	@Test
	public void detectSamplesTheKeyColourOfTheNextFrame() throws Exception {
		RGB765KeyFilter filter = new RGB765KeyFilter();
		JComponent editor = editor(filter, new TrackInfo(new UUID[] {T0}, new String[] {"a"}));
		// After 検出 is clicked, the next frame filtered is black with 0x123456 at (2, 2), and flush
		// lets the event-thread work finish before the key colour is read.
		button(editor, "検出").doClick();
		run(filter, frame(T0, 64, 3, 0xff000000, 2 * 64 + 2, 0xff123456));
		flush();
		assertEquals(0x123456, filter.getKeyColor());
	}

	@Test
	public void costumeSelectionNukiFillsASinglePixelHole() throws Exception {
		CostumeSelectionNukiFilter filter = new CostumeSelectionNukiFilter();
		JComponent editor = editor(filter, new TrackInfo(new UUID[] {T0}, new String[] {"a"}));
		keyFrame(filter, editor, frame(T0, 16, 12, 0xff2040c0));
		Frame f = frame(T0, 16, 12, 0xff2040c0);
		for (int y = 3; y < 9; y++) for (int x = 5; x < 11; x++) f.getPixels()[y * 16 + x] = 0xffe02020;
		// A pixel in the background colour sits at (8, 6), inside the 6x6 red square.
		f.getPixels()[6 * 16 + 8] = 0xff2040c0; // matches the background, inside the square
		int[] p = run(filter, f).get(0).getPixels();
		// The hole is filled opaque, the square's corner (5, 3) stays red, and the pixel above it
		// is cleared to alpha 0 with its colour kept.
		assertEquals(0xff2040c0, p[6 * 16 + 8]);
		assertEquals(0xffe02020, p[3 * 16 + 5]);
		assertEquals(0x002040c0, p[2 * 16 + 5]);
	}
}
