/*
 * Wraps a native movie-writing graph from the nukimas2 library. The constructor builds it for a
 * file, frame size, frame duration, alpha flag and named video compressor; putPixels feeds one
 * frame at a time, and release frees it once. Each native call reports an int status where 0 means
 * success, and any other value becomes a RuntimeException that shows it in hex. Static helpers
 * list the compressors and show a compressor's configuration dialog, returning its saved state
 * bytes.
 */
package ch.welrorel.nukimas2.core;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DSMovieOutputGraph {
	private long _builder = 0;
	private long _mux = 0;
	private long _graph = 0;
	private long _source = 0;
	private long _videoCompressor = 0;
	private long _mediaControl = 0;
	private long _rotRegister = 0;
	private boolean _released = false;
	
	static {
		// Loaded when the class initializes, before any native method can be called.
		System.loadLibrary("nukimas2");
	}
	
	public DSMovieOutputGraph(
			File file, int width, int height, long frameDuration,
			boolean hasAlpha, String videoCompressorName, byte[] videoCompressorConfig) {
		this(file.getAbsolutePath(), width, height, frameDuration,
				hasAlpha, videoCompressorName, videoCompressorConfig);
	}
	
	public DSMovieOutputGraph(
			String path, int width, int height, long frameDuration,
			boolean hasAlpha, String videoCompressorName, byte[] videoCompressorConfig) {
		int hr = nativeInit(
				path, width, height, frameDuration,
				hasAlpha, videoCompressorName, videoCompressorConfig);
		if (hr != 0) {
			// Releasing before throwing frees whatever the native init managed to set up, because
			// the caller never gets an object it could release.
			release();
			throw new RuntimeException(String.format("hr=%08x", hr));
		}
	}
	
	protected void finalize()
		throws Throwable {
		super.finalize();
		release();
	}
	
	public void putPixels(int[] pixels) {
		int hr = nativePutPixels(pixels);
		if (hr != 0)
			throw new RuntimeException(String.format("hr=%08x", hr));
	}
	
	/**
	 * Synchronized and guarded by _released, so an explicit call and the finalizer release the
	 * native graph only once between them.
	 */
	public synchronized void release() {
		if (!_released) {
			nativeRelease();
			_released = true;
		}
	}
	
	public static List<String> getVideoCompressorNames() {
		List<String> list = new ArrayList<String>();
		nativeGetVideoCompressorNames(list);
		return list;
	}
	
	public static boolean hasConfigDialog(String videoCompressorName) {
		int hr = nativeHasConfigDialog(videoCompressorName);
		switch (hr) {
		case 0x00000000: // S_OK
			return true;
		case 0x00000001: // S_FALSE
			return false;
		default:
			throw new RuntimeException(String.format("hr=%08x", hr));
		}
		
	}
	
	public static byte[] showConfigDialog(
			String videoCompressorName, byte[] oldState, Window parent) {
		ByteArrayOutputStream newState = new ByteArrayOutputStream();
		int hr = nativeShowConfigDialog(videoCompressorName, oldState, newState, parent);
		switch (hr) {
		case 0x00000000: // S_OK
			// S_OK with no bytes written is reported as null, the same as S_FALSE.
			return newState.size() > 0 ? newState.toByteArray() : null;
		case 0x00000001: // S_FALSE
			return null;
		default:
			throw new RuntimeException(String.format("hr=%08x", hr));
		}
	}
	
	private native int nativeInit(
			String path, int width, int height, long frameDuration,
			boolean hasAlpha, String videoCompressorName, byte[] videoCompressorConfig);
	private native void nativeRelease();
	private native int nativePutPixels(int[] pixels);
	private static native void nativeGetVideoCompressorNames(List<String> names);
	private static native int nativeHasConfigDialog(String videoCompressorName);
	private static native int nativeShowConfigDialog(
			String videoCompressorName, byte[] oldState, OutputStream newState, Window parent);
}
