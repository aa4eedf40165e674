package ch.welrorel.nukimas2.core;

import java.awt.Dimension;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Test helper: runs a project's filters through the program's Pipeline on made frames, as a
 * movie output does (frame number in, frame sets out at the sink).
 */
public class PipelineRun {

	/**
	 * A made source track: puts a copy of its pixels into every frame set, as a movie input does.
	 */
	public static class MadeSource extends AbstractFilter {
		private static final long serialVersionUID = 1L;
		public final UUID _id = UUID.randomUUID();
		private final String _name;
		private final Dimension _size;
		private final int[] _pixels;

		public MadeSource(String name, int width, int height, int... pixels) {
			_name = name;
			_size = new Dimension(width, height);
			_pixels = pixels;
		}

		public String getName() {
			return _name;
		}

		@Override
		public TrackInfo validateTrackInfo(TrackInfo trackInfo) {
			return super.validateTrackInfo(trackInfo).append(_id, _name);
		}

		public void doFilter(FrameSet frameSet) {
			int[] pixels = ArrayPool.get(_pixels.length);
			System.arraycopy(_pixels, 0, pixels, 0, _pixels.length);
			frameSet.getFrames().add(new Frame(_id, (Dimension) _size.clone(), pixels));
		}
	}

	/**
	 * Runs frame 0 through the filters (set on a Project, which validates the track info) and
	 * returns the frames of the frame set that reached the sink, with their pixels copied.
	 */
	public static List<Frame> run(Filter... filters) {
		Project project = new Project("test");
		project.setFilters(Arrays.asList(filters));
		final List<Frame> out = new ArrayList<Frame>();
		Pipeline pipeline = new Pipeline(project.getFilters(), 1, new PipelineSink() {
			public void sink(FrameSet frameSet) {
				for (Frame f : frameSet.getFrames()) {
					out.add(new Frame(f.getTrackId(), f.getSize(), f.getPixels().clone()));
				}
			}
		});
		pipeline.put(0, false);
		pipeline.end();
		return out;
	}

	/** Pixels of the one frame of the given track. */
	public static int[] pixels(List<Frame> frames, UUID trackId) {
		for (Frame f : frames) {
			if (f.getTrackId().equals(trackId)) {
				return f.getPixels();
			}
		}
		throw new AssertionError("no frame of track " + trackId);
	}

	/** Sets a filter's parameter as its editor does (the field it writes). */
	public static <T> T set(T filter, String field, Object value) {
		try {
			Field f = find(filter.getClass(), field);
			f.setAccessible(true);
			f.set(filter, value);
			return filter;
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	/** Chooses the source tracks of a multi-source filter, as its track combo boxes do. */
	public static <T extends AbstractMultiSourceFilter> T sources(T filter, UUID... ids) {
		try {
			Field f = find(filter.getClass(), "_sourceTrackIds");
			f.setAccessible(true);
			System.arraycopy(ids, 0, (UUID[]) f.get(filter), 0, ids.length);
			return filter;
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	private static Field find(Class<?> c, String name) {
		for (; c != null; c = c.getSuperclass()) {
			try {
				return c.getDeclaredField(name);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new AssertionError("no field " + name);
	}
}
