/*
 * Tests Pipeline, in which filters run as stages in list order on the frame numbers put in, and
 * frame sets come out at a sink. MadeMonitor records what a monitor filter sends it; monitorFilter
 * builds that filter's editor on the Swing thread and picks the source track in monitor 2's row.
 * The cases check that the monitor gets a copy only on the pipeline built without a sink, that a
 * throwing filter does not stop the frame set, and that a concurrent stage keeps frame order and
 * ends its pool threads. A put with clearing drops the frames still waiting.
 */
package ch.welrorel.nukimas2.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.welrorel.nukimas2.core.PipelineRun.MadeSource;
import ch.welrorel.nukimas2.filters.FlipHorizontalFilter;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The pipeline: frame numbers in, each filter a stage in list order, frame sets out at the
 * sink; the monitor filter on the preview pipeline.
 */
public class PipelineTest {

	/** A monitor as a monitor pane is: it keeps what it is sent. */
	static class MadeMonitor implements Monitor {
		/**
		 * Synchronized because the pipeline's threads add frames while the test thread reads.
		 */
		final List<Frame> _frames = Collections.synchronizedList(new ArrayList<Frame>());
		String _trackName;

		public void newFrame(Frame frame, String trackName) {
			_frames.add(frame);
			_trackName = trackName;
		}

		public String getTrackName() {
			return _trackName;
		}
	}

	/**
	 * Collects combo boxes depth-first, so the list follows the order in which the editor adds its
	 * components.
	 */
	private static void combos(Component c, List<JComboBox> out) {
		if (c instanceof JComboBox) {
			out.add((JComboBox) c);
		} else if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				combos(child, out);
			}
		}
	}

	/** A monitor filter whose editor's second row (monitor 2) has chosen the source track. */
	private static MonitorFilter monitorFilter(MadeMonitor[] monitors, MadeSource source) throws Exception {
		// Setting the filters on a project validates their track info, so the source's track is
		// offered in the editor's combo boxes.
		final MonitorFilter filter = new MonitorFilter();
		filter.setMonitors(monitors);
		new Project("p").setFilters(Arrays.<Filter>asList(source, filter));
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				List<JComboBox> combos = new ArrayList<JComboBox>();
				combos(filter.createFilterEditorComponent(), combos);
				// The second combo box is monitor 2's row, and its second item is the source
				// track.
				combos.get(1).setSelectedIndex(1);
			}
		});
		return filter;
	}

	@Test
	public void monitorFilterSendsItsTrackToTheChosenMonitorOnThePreviewPipeline() throws Exception {
		MadeMonitor[] monitors = {new MadeMonitor(), new MadeMonitor()};
		MadeSource source = new MadeSource("clip.mov", 2, 1, 0xff112233, 0xff445566);
		// Built without a sink, as the preview is; the next case runs the same filters through a
		// sink-based run, and the monitor then gets nothing.
		Pipeline pipeline = new Pipeline(Arrays.<Filter>asList(source, monitorFilter(monitors, source)));
		pipeline.put(0, true);
		pipeline.end();
		assertEquals(0, monitors[0]._frames.size());
		// Monitor 1 got nothing because only monitor 2's row chose a track.
		assertEquals(1, monitors[1]._frames.size());
		// a copy: the sink has given the frame's own array back to the pool by now
		assertArrayEquals(new int[] {0xff112233, 0xff445566}, monitors[1]._frames.get(0).getPixels());
		assertEquals("clip.mov", monitors[1].getTrackName());
	}

	@Test
	public void outputPipelineLeavesTheMonitorFilterOut() throws Exception {
		MadeMonitor[] monitors = {new MadeMonitor(), new MadeMonitor()};
		MadeSource source = new MadeSource("s", 1, 1, 0xff112233);
		PipelineRun.run(source, monitorFilter(monitors, source));
		assertEquals(0, monitors[1]._frames.size());
	}

	@Test
	public void stagesRunInListOrderAndAFailingFilterPassesTheFrameSetOn() {
		MadeSource source = new MadeSource("s", 2, 1, 0xff000001, 0xff000002);
		Filter failing = new AbstractFilter() {
			public String getName() {
				return "failing";
			}

			public void doFilter(FrameSet frameSet) throws FilterException {
				throw new FilterException("made to fail");
			}
		};
		// The flip after the failing filter still runs on the two pixels, so the failure passed
		// the frame set on unchanged.
		List<Frame> frames = PipelineRun.run(source, failing, new FlipHorizontalFilter());
		assertArrayEquals(new int[] {0xff000002, 0xff000001}, PipelineRun.pixels(frames, source._id));
	}

	/** Records the frame numbers reaching the sink. */
	private static PipelineSink numbers(final List<Integer> out) {
		return new PipelineSink() {
			public void sink(FrameSet frameSet) {
				out.add(frameSet.getFrameNumber());
			}
		};
	}

	/** Slow on even frames, and fails on frame 5. */
	static class SlowEvenFrames extends AbstractFilter implements ConcurrentFilter {
		public String getName() {
			return "slow";
		}

		/**
		 * Even frames sleep 30 ms and odd ones not at all, so with two threads odd frames tend to
		 * finish first; only the stage's own ordering keeps the sink order.
		 */
		public void doFilter(FrameSet frameSet) {
			try {
				Thread.sleep(frameSet.getFrameNumber() % 2 == 0 ? 30 : 0);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			if (frameSet.getFrameNumber() == 5) {
				throw new IllegalStateException("made to fail");
			}
		}
	}

	/**
	 * Counts live threads with the names that the default executor thread factory gives,
	 * pool-N-thread-M.
	 */
	private static int poolThreads() {
		int count = 0;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().startsWith("pool-")) {
				count++;
			}
		}
		return count;
	}

	@Test
	public void concurrentStageKeepsTheFrameOrderPassesAFailedFrameSetOnAndEndsItsThreads() throws Exception {
		Preferences.setCPULoadHigh(true);
		int threadsBefore = poolThreads();
		List<Integer> out = Collections.synchronizedList(new ArrayList<Integer>());
		Pipeline pipeline = new Pipeline(Arrays.<Filter>asList(new SlowEvenFrames()), 2, numbers(out));
		for (int i = 0; i < 8; i++) {
			pipeline.put(i, false);
		}
		pipeline.end();
		// Frame 5 threw in the filter, yet it still reaches the sink in its place.
		assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7), out);
		// Waits up to 5 seconds for the stage's threads to end after end().
		for (int i = 0; i < 50 && poolThreads() > threadsBefore; i++) {
			Thread.sleep(100);
		}
		assertEquals(threadsBefore, poolThreads());
	}

	@Test
	public void putWithClearQueueDropsTheFramesStillWaiting() throws Exception {
		final CountDownLatch started = new CountDownLatch(1), release = new CountDownLatch(1);
		Filter held = new AbstractFilter() {
			public String getName() {
				return "held";
			}

			public void doFilter(FrameSet frameSet) {
				started.countDown();
				try {
					release.await();
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			}
		};
		List<Integer> out = Collections.synchronizedList(new ArrayList<Integer>());
		Pipeline pipeline = new Pipeline(Arrays.asList(held), true, 1, numbers(out));
		// Frame 0 holds the stage until release.
		pipeline.put(0, true);
		assertTrue(started.await(5, java.util.concurrent.TimeUnit.SECONDS));
		// Frame 1 waits in the queue behind frame 0; putting frame 2 with clearing drops it, so
		// only 0 and 2 arrive.
		pipeline.put(1, false);
		pipeline.put(2, true);
		release.countDown();
		pipeline.end();
		assertEquals(Arrays.asList(0, 2), out);
	}
}
