/*
 * Java side of a native frame grabber: loading the class loads the nukimas2 library, the
 * constructor opens a movie path through nativeInit, and grabPixels copies one decoded frame into
 * a caller array. No Java code here assigns the long and int fields after their zero initializers,
 * so the getters report whatever the native side stores in them.
 */
package ch.welrorel.nukimas2.filters;

import java.io.File;

public class DSSampleGrabber {
	static {
		System.loadLibrary("nukimas2");
	}

	private long _graphBuilder = 0;
	private long _grabberFilter = 0;
	private long _sampleGrabber = 0;
	private long _sourceFilter = 0;
	private long _transARGB32 = 0;
	private long _nullRenderer = 0;
	private long _mediaControl = 0;
	private long _mediaSeeking = 0;
	private long _mediaEvent = 0;
	private long _mediaType = 0;
	private long _duration = 0;
	private long _frameCount = 0;
	private int _width = 0;
	private int _height = 0;
	private long _buffer = 0;
	private long _rotRegister = 0;
	private boolean _released = false;

	public DSSampleGrabber(File file, boolean hasAlpha) {
		this(file.getAbsolutePath(), hasAlpha);
	}

	public DSSampleGrabber(String path, boolean hasAlpha) {
		int hr;
		// A nonzero result code releases whatever was set up, then throws with the code as eight
		// hex digits.
		if ((hr = nativeInit(path, hasAlpha)) != 0) {
			release();
			throw new RuntimeException(String.format("hr=%08x", hr));
		}
	}

	@Override protected void finalize() throws Throwable {
		super.finalize();
		release();
	}

	public void grabPixels(int frameNumber, int[] pixels) {
		// ネイティブ側のフレーム番号は0始まり
		int hr;
		if ((hr = nativeGrabPixels(frameNumber - 1, pixels)) != 0) {
			throw new RuntimeException(String.format("hr=%08x", hr));
		}
	}

	/**
	 * Synchronized and guarded by _released, so an explicit call followed by finalize reaches
	 * nativeRelease only once.
	 */
	public synchronized void release() {
		if (!_released) {
			nativeRelease();
			_released = true;
		}
	}

	private native int nativeInit(String path, boolean hasAlpha);
	private native void nativeRelease();
	private native int nativeGrabPixels(int frameIndex, int[] pixels);

	public long getDuration() { return _duration; }
	public long getFrameCount() { return _frameCount; }
	public int getWidth() { return _width; }
	public int getHeight() { return _height; }
}
