// Stand-in for QuickTime for Java's quicktime.std.movies.media.Media (host API not available on this machine).
package quicktime.std.movies.media;

import java.util.Arrays;

import quicktime.QTException;
import quicktime.std.StdQTException;
import quicktime.std.image.ImageDescription;
import quicktime.std.movies.TimeInfo;
import quicktime.std.movies.Track;
import quicktime.util.QTHandle;
import quicktime.util.QTUtils;

/**
 * Video media whose samples are uncompressed frames in the movie file, all of one description.
 */
public class Media {
    private final Track _track;
    private final int _timeScale;
    private final VisualMediaHandler _handler = new VisualMediaHandler();
    private ImageDescription _desc;
    private int _count, _duration;
    private long[] _offsets = new long[0];
    private int[] _sizes = new int[0], _starts = new int[0], _durations = new int[0];

    protected Media(Track track, int timeScale) {
        _track = track;
        _timeScale = timeScale;
    }

    public int getSampleCount() throws StdQTException {
        return _count;
    }

    public int getTimeScale() throws StdQTException {
        return _timeScale;
    }

    public int getDuration() throws StdQTException {
        return _duration;
    }

    /** Start and duration of sample sampleNum (from 1). */
    public TimeInfo sampleNumToMediaTime(int sampleNum) throws StdQTException {
        check(sampleNum);
        return new TimeInfo(_starts[sampleNum - 1], _durations[sampleNum - 1]);
    }

    public VisualMediaHandler getHandler() throws QTException {
        return _handler;
    }

    /**
     * Does nothing in this stub, so samples can be added without calling it; QuickTime opens the
     * media for editing here.
     */
    public void beginEdits() throws StdQTException {
    }

    /** Appends the data to the movie file and adds its samples. */
    public void addSample(QTHandle data, int dataOffset, int dataSize, int durationPerSample,
            ImageDescription sampleDesc, int numberOfSamples, int sampleFlags) throws QTException {
        long offset = _track.getMovie().appendData(data.getBytes(), dataOffset, dataSize);
        addSampleReference(offset, dataSize, durationPerSample, sampleDesc, numberOfSamples, sampleFlags);
    }

    /** Adds samples whose data already lies in the movie file at dataOffset. */
    public void addSampleReference(long dataOffset, int dataSize, int durationPerSample,
            ImageDescription sampleDesc, int numberOfSamples, int sampleFlags) throws QTException {
        // Only the first sample description is kept and sampleFlags is ignored; QuickTime adds
        // each new description to the media and uses the flags to mark sync samples.
        if (_desc == null) {
            _desc = sampleDesc;
        }
        for (int i = 0; i < numberOfSamples; i++) {
            if (_count == _offsets.length) {
                int n = Math.max(16, _count * 2);
                _offsets = Arrays.copyOf(_offsets, n);
                _sizes = Arrays.copyOf(_sizes, n);
                _starts = Arrays.copyOf(_starts, n);
                _durations = Arrays.copyOf(_durations, n);
            }
            _offsets[_count] = dataOffset + (long)i * (dataSize / numberOfSamples);
            _sizes[_count] = dataSize / numberOfSamples;
            _starts[_count] = _duration;
            _durations[_count] = durationPerSample;
            _count++;
            _duration += durationPerSample;
        }
    }

    public void endEdits() throws StdQTException {
    }

    public ImageDescription getSampleDescription(int index) throws StdQTException {
        if (index != 1 || _desc == null) {
            throw new StdQTException("no sample description " + index);
        }
        return _desc;
    }

    public long getSampleOffset(int sampleNum) throws StdQTException {
        check(sampleNum);
        return _offsets[sampleNum - 1];
    }

    public int getSampleSize(int sampleNum) throws StdQTException {
        check(sampleNum);
        return _sizes[sampleNum - 1];
    }

    private void check(int sampleNum) throws StdQTException {
        if (sampleNum < 1 || sampleNum > _count) {
            throw new StdQTException("no sample " + sampleNum + " of " + _count);
        }
    }

    /**
     * Byte positions of alpha, red, green and blue in a pixel and the bytes per pixel, or null for
     * a format the stand-in cannot read.
     */
    public static int[] layout(ImageDescription desc) {
        String type = QTUtils.fromOSType(desc.getCType());
        if (type.equals("raw ") && desc.getDepth() == 24) return new int[] {-1, 0, 1, 2, 3};
        if (type.equals("raw ") && desc.getDepth() == 32) return new int[] {0, 1, 2, 3, 4};
        if (type.equals("24BG")) return new int[] {-1, 2, 1, 0, 3};
        if (type.equals("BGRA")) return new int[] {3, 2, 1, 0, 4};
        return null;
    }

    /**
     * ARGB pixels of sample sampleNum, width x height; rows are as long as the sample size over
     * the height. Parts outside the frame stay 0.
     */
    public int[] getPixels(int sampleNum, int width, int height) throws QTException {
        ImageDescription desc = getSampleDescription(1);
        int[] layout = layout(desc);
        if (layout == null) {
            throw new QTException("unsupported video format '" + QTUtils.fromOSType(desc.getCType()) + "'");
        }
        check(sampleNum);
        byte[] data = _track.getMovie().readData(_offsets[sampleNum - 1], _sizes[sampleNum - 1]);
        int w = desc.getWidth(), h = desc.getHeight(), bpp = layout[4];
        int stride = h > 0 ? data.length / h : 0;
        if (stride < w * bpp) {
            throw new QTException("sample " + sampleNum + " is too short: " + data.length + " bytes");
        }
        int[] pixels = new int[width * height];
        for (int y = 0; y < Math.min(h, height); y++) {
            for (int x = 0; x < Math.min(w, width); x++) {
                int p = y * stride + x * bpp;
                int a = layout[0] < 0 ? 0xff : data[p + layout[0]] & 0xff;
                pixels[y * width + x] = (a << 24) | ((data[p + layout[1]] & 0xff) << 16)
                        | ((data[p + layout[2]] & 0xff) << 8) | (data[p + layout[3]] & 0xff);
            }
        }
        return pixels;
    }
}
