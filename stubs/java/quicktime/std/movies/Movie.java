// Stand-in for QuickTime for Java's quicktime.std.movies.Movie (host API not available on this machine).
package quicktime.std.movies;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import quicktime.QTException;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.qd.QDRect;
import quicktime.std.StdQTConstants;
import quicktime.std.StdQTException;
import quicktime.std.image.ImageDescription;
import quicktime.std.movies.media.DataRef;
import quicktime.std.movies.media.Media;
import quicktime.std.movies.media.VideoMedia;
import quicktime.util.QTUtils;

/**
 * A QuickTime movie file: reads the movie atom (moov) of a file whose video tracks hold
 * uncompressed frames, and writes one after the frames added to a new file.
 */
public class Movie {
    private static final int VIDE = QTUtils.toOSType("vide");
    private static final int[] MATRIX = {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};

    private final RandomAccessFile _file;
    private final List<Track> _tracks = new ArrayList<Track>();
    private int _timeScale = 600;

    private Movie(RandomAccessFile file) {
        _file = file;
    }

    /**
     * The flags are ignored in this stub, unlike QuickTime, which applies new-movie flags such as
     * making the movie active.
     */
    public static Movie fromDataRef(DataRef dataRef, int flags) throws QTException {
        RandomAccessFile in;
        try {
            in = new RandomAccessFile(dataRef.getFile(), "r");
        } catch (IOException e) {
            throw new QTException(e.toString());
        }
        Movie movie = new Movie(in);
        try {
            movie.read(ByteBuffer.wrap(readMovieAtom(in)));
            return movie;
        } catch (Exception e) {
            movie.disposeQTObject();
            if (e instanceof QTException) {
                throw (QTException)e;
            }
            // a count or offset pointing outside its atom
            throw new QTException(dataRef.getFile() + " is damaged: " + e);
        }
    }

    /** The contents of the file's top-level 'moov' atom. */
    private static byte[] readMovieAtom(RandomAccessFile in) throws IOException, QTException {
        long length = in.length();
        for (long pos = 0; pos + 8 <= length; ) {
            in.seek(pos);
            long size = in.readInt() & 0xffffffffL;
            int type = in.readInt(), header = 8;
            if (size == 1) {
                size = in.readLong();
                header = 16;
            } else if (size == 0) {
                size = length - pos;
            }
            if (size < header || pos + size > length) {
                break;
            }
            if (type == QTUtils.toOSType("moov")) {
                byte[] moov = new byte[(int)(size - header)];
                in.readFully(moov);
                return moov;
            }
            pos += size;
        }
        throw new QTException("no movie found (not a QuickTime movie file)");
    }

    private void read(ByteBuffer b) throws QTException {
        int[] moov = {0, 0, b.limit()};
        int[] mvhd = need(b, moov, "mvhd");
        _timeScale = b.getInt(mvhd[1] + (b.get(mvhd[1]) == 1 ? 20 : 12));
        for (int[] trak : children(b, moov)) {
            if (trak[0] == QTUtils.toOSType("trak")) {
                readTrack(b, trak);
            }
        }
    }

    private void readTrack(ByteBuffer b, int[] trak) throws QTException {
        int p = need(b, trak, "tkhd")[1];
        boolean v1 = b.get(p) == 1;
        Track track = new Track(this, b.getInt(p + (v1 ? 88 : 76)) >> 16, b.getInt(p + (v1 ? 92 : 80)) >> 16);
        track._enabled = (b.getInt(p) & 1) != 0;
        track._duration = v1 ? (int)b.getLong(p + 28) : b.getInt(p + 20);
        _tracks.add(track);

        // leading empty edits make the offset; the first other edit gives the media start
        int[] edts = find(b, trak, "edts");
        int[] elst = edts != null ? find(b, edts, "elst") : null;
        if (elst != null) {
            int q = elst[1] + 8;
            boolean e1 = b.get(elst[1]) == 1;
            for (int i = 0, n = b.getInt(elst[1] + 4); i < n; i++, q += e1 ? 20 : 12) {
                long mediaTime = e1 ? b.getLong(q + 8) : b.getInt(q + 4);
                if (mediaTime != -1) {
                    track._mediaStart = (int)mediaTime;
                    break;
                }
                track._offset += e1 ? (int)b.getLong(q) : b.getInt(q);
            }
        }

        int[] mdia = need(b, trak, "mdia");
        track._type = b.getInt(need(b, mdia, "hdlr")[1] + 8);
        if (track._type != VIDE) {
            return;
        }
        int[] mdhd = need(b, mdia, "mdhd");
        Media media = new VideoMedia(track, b.getInt(mdhd[1] + (b.get(mdhd[1]) == 1 ? 20 : 12)));
        int[] stbl = need(b, need(b, mdia, "minf"), "stbl");

        int[] stsd = need(b, stbl, "stsd");
        int e = stsd[1] + 8;
        ImageDescription desc = ImageDescription.fromBytes(Arrays.copyOfRange(b.array(), e, e + b.getInt(e)));
        if (Media.layout(desc) == null) {
            throw new QTException(String.format("unsupported video format '%s' (%d bit)",
                    QTUtils.fromOSType(desc.getCType()), desc.getDepth()));
        }

        int stts = need(b, stbl, "stts")[1], stsc = need(b, stbl, "stsc")[1], stsz = need(b, stbl, "stsz")[1];
        int[] co = find(b, stbl, "stco");
        boolean co64 = co == null;
        if (co64) {
            co = need(b, stbl, "co64");
        }
        int count = b.getInt(stsz + 8), sameSize = b.getInt(stsz + 4), stscCount = b.getInt(stsc + 4);
        int sample = 0, sttsIndex = 0, sttsLeft = 0, duration = 0;
        for (int chunk = 1, chunks = b.getInt(co[1] + 4); chunk <= chunks && sample < count; chunk++) {
            long offset = co64 ? b.getLong(co[1] + 8 + (chunk - 1) * 8) : b.getInt(co[1] + 8 + (chunk - 1) * 4) & 0xffffffffL;
            int perChunk = 0;
            for (int i = 0; i < stscCount && b.getInt(stsc + 8 + i * 12) <= chunk; i++) {
                perChunk = b.getInt(stsc + 12 + i * 12);
            }
            for (int s = 0; s < perChunk && sample < count; s++, sample++) {
                int size = sameSize != 0 ? sameSize : b.getInt(stsz + 12 + sample * 4);
                while (sttsLeft == 0) {
                    sttsLeft = b.getInt(stts + 8 + sttsIndex * 8);
                    duration = b.getInt(stts + 12 + sttsIndex * 8);
                    sttsIndex++;
                }
                sttsLeft--;
                media.addSampleReference(offset, size, duration, desc, 1, 0);
                offset += size;
            }
        }
    }

    /** The atoms inside atom {type, start of contents, end}, in the same form. */
    private static List<int[]> children(ByteBuffer b, int[] parent) {
        List<int[]> list = new ArrayList<int[]>();
        for (int p = parent[1]; p + 8 <= parent[2]; ) {
            int size = b.getInt(p);
            if (size == 0) {
                size = parent[2] - p;
            }
            if (size < 8 || size > parent[2] - p) {
                break;
            }
            list.add(new int[] {b.getInt(p + 4), p + 8, p + size});
            p += size;
        }
        return list;
    }

    private static int[] find(ByteBuffer b, int[] parent, String type) {
        for (int[] atom : children(b, parent)) {
            if (atom[0] == QTUtils.toOSType(type)) {
                return atom;
            }
        }
        return null;
    }

    private static int[] need(ByteBuffer b, int[] parent, String type) throws QTException {
        int[] atom = find(b, parent, type);
        if (atom == null) {
            throw new QTException("no '" + type + "' atom in the movie");
        }
        return atom;
    }

    /**
     * Starts a new movie file: a 'wide' atom (room for a 64-bit size) and the header of the
     * 'mdat' atom that the samples follow.
     */
    public static Movie createMovieFile(QTFile file, int creator, int flags) throws QTException {
        // The creator is ignored in this stub, unlike QuickTime, which gives the file that creator
        // type.
        if ((flags & StdQTConstants.createMovieFileDeleteCurFile) == 0 && file.exists()) {
            throw new QTException(file + " already exists");
        }
        try {
            RandomAccessFile out = new RandomAccessFile(file, "rw");
            out.setLength(0);
            out.write(ints(8, QTUtils.toOSType("wide"), 8, QTUtils.toOSType("mdat")));
            return new Movie(out);
        } catch (IOException e) {
            throw new QTException(e.toString());
        }
    }

    /** Appends data to the movie's file and returns where it went. */
    public synchronized long appendData(byte[] data, int offset, int size) throws QTException {
        try {
            long pos = _file.length();
            _file.seek(pos);
            _file.write(data, offset, size);
            return pos;
        } catch (IOException e) {
            throw new QTException(e.toString());
        }
    }

    public synchronized byte[] readData(long offset, int size) throws QTException {
        try {
            byte[] data = new byte[size];
            _file.seek(offset);
            _file.readFully(data);
            return data;
        } catch (IOException e) {
            throw new QTException(e.toString());
        }
    }

    /** The index-th track of the media type; flag 4 takes enabled tracks only. */
    public Track getIndTrackType(int index, int type, int flags) throws QTException {
        for (Track track : _tracks) {
            // Only flag 4 (enabled tracks only) is honoured here, and the type is always matched
            // as a media type; QuickTime's other flags, such as matching by media characteristic,
            // have no effect in this stub.
            if (track._type == type && (track._enabled || (flags & 4) == 0) && --index == 0) {
                return track;
            }
        }
        throw new StdQTException("no track of type '" + QTUtils.fromOSType(type) + "'");
    }

    /**
     * The volume is ignored here, unlike QuickTime, which gives the new track that sound volume;
     * width and height are rounded to whole pixels rather than kept as fixed-point values.
     */
    public Track newTrack(float width, float height, float volume) throws QTException {
        Track track = new Track(this, Math.round(width), Math.round(height));
        _tracks.add(track);
        return track;
    }

    public QDRect getBox() throws StdQTException {
        int width = 0, height = 0;
        for (Track track : _tracks) {
            width = Math.max(width, track._width);
            height = Math.max(height, track._height);
        }
        return new QDRect(width, height);
    }

    public QDRect getBounds() throws StdQTException {
        return getBox();
    }

    public int getTimeScale() throws StdQTException {
        return _timeScale;
    }

    /**
     * ARGB pixels, width x height, at the time: the first enabled video track's last sample that
     * begins before the time's unit ends.
     */
    public int[] getPixels(int time, int width, int height) throws QTException {
        Track track = getIndTrackType(1, VIDE, 5);
        Media media = track.getMedia();
        long end = (long)(time - track._offset + 1) * media.getTimeScale();
        int lo = 1, hi = media.getSampleCount();
        while (lo < hi) {
            int mid = (lo + hi + 1) >>> 1;
            if ((long)(media.sampleNumToMediaTime(mid).time - track._mediaStart) * _timeScale < end) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        return media.getPixels(lo, width, height);
    }

    /** Ends the 'mdat' atom at the end of the file and writes the movie atom after it. */
    public void addResource(OpenMovieFile file, int resID, String name) throws QTException {
        // The resID and name are ignored here; the movie atom is appended to the end of the data
        // file, whereas QuickTime stores the movie as a resource under that ID and name.
        try {
            RandomAccessFile out = file.getFile();
            long end = out.length();
            if (end - 8 <= 0xffffffffL) {
                out.seek(8);
                out.writeInt((int)(end - 8));
            } else {
                out.seek(0);
                out.write(ints(1, QTUtils.toOSType("mdat"), (int)(end >>> 32), (int)end));
            }
            out.seek(end);
            out.write(movieAtom());
        } catch (IOException e) {
            throw new QTException(e.toString());
        }
    }

    private byte[] movieAtom() throws QTException {
        ByteArrayOutputStream traks = new ByteArrayOutputStream();
        int duration = 0;
        for (int i = 0; i < _tracks.size(); i++) {
            Track track = _tracks.get(i);
            duration = Math.max(duration, track._duration);
            byte[] trak = trackAtom(track, i + 1);
            traks.write(trak, 0, trak.length);
        }
        return atom("moov",
                atom("mvhd", ints(0, 0, 0, _timeScale, duration, 0x10000, 0x01000000, 0, 0), ints(MATRIX),
                        ints(0, 0, 0, 0, 0, 0, _tracks.size() + 1)),
                traks.toByteArray());
    }

    private byte[] trackAtom(Track track, int id) throws QTException {
        Media media = track.getMedia();
        int count = media.getSampleCount();
        ImageDescription desc = media.getSampleDescription(1);

        // runs of equal durations; one sample per chunk
        int[] stts = new int[2 * count + 2];
        int runs = 0;
        for (int i = 1; i <= count; i++) {
            int d = media.sampleNumToMediaTime(i).duration;
            if (runs == 0 || stts[2 * runs + 1] != d) {
                runs++;
                stts[2 * runs + 1] = d;
            }
            stts[2 * runs]++;
        }
        stts[1] = runs;
        int[] stsz = new int[count + 3];
        int[] co = new int[2 * count + 2];
        boolean co64 = count > 0 && media.getSampleOffset(count) > 0xffffffffL;
        stsz[2] = co[1] = count;
        for (int i = 1; i <= count; i++) {
            stsz[2 + i] = media.getSampleSize(i);
            long offset = media.getSampleOffset(i);
            if (co64) {
                co[2 * i] = (int)(offset >>> 32);
                co[2 * i + 1] = (int)offset;
            } else {
                co[1 + i] = (int)offset;
            }
        }

        int[] elst = track._offset > 0
                ? new int[] {0, 2, track._offset, -1, 0x10000, track._duration - track._offset, track._mediaStart, 0x10000}
                : new int[] {0, 1, track._duration, track._mediaStart, 0x10000};
        int mode = media.getHandler().getGraphicsMode().getGraphicsMode();
        return atom("trak",
                atom("tkhd", ints(0xf, 0, 0, id, 0, track._duration, 0, 0, 0, 0), ints(MATRIX),
                        ints(track._width << 16, track._height << 16)),
                atom("edts", atom("elst", ints(elst))),
                atom("mdia",
                        atom("mdhd", ints(0, 0, 0, media.getTimeScale(), media.getDuration(), 0)),
                        atom("hdlr", ints(0, QTUtils.toOSType("mhlr"), VIDE, 0, 0, 0), new byte[1]),
                        atom("minf",
                                atom("vmhd", ints(1, (mode << 16) | 0x8000, 0x80008000)),
                                atom("hdlr", ints(0, QTUtils.toOSType("dhlr"), QTUtils.toOSType("alis"), 0, 0, 0), new byte[1]),
                                atom("dinf", atom("dref", ints(0, 1), atom("alis", ints(1)))),
                                atom("stbl",
                                        atom("stsd", ints(0, 1), desc.getBytes()),
                                        atom("stts", ints(Arrays.copyOf(stts, 2 * runs + 2))),
                                        atom("stsc", ints(0, 1, 1, 1, 1)),
                                        atom("stsz", ints(stsz)),
                                        atom(co64 ? "co64" : "stco", ints(Arrays.copyOf(co, co64 ? 2 * count + 2 : count + 2)))))));
    }

    private static byte[] atom(String type, byte[]... parts) {
        int size = 8;
        for (byte[] part : parts) {
            size += part.length;
        }
        ByteBuffer b = ByteBuffer.allocate(size).putInt(size).putInt(QTUtils.toOSType(type));
        for (byte[] part : parts) {
            b.put(part);
        }
        return b.array();
    }

    private static byte[] ints(int... values) {
        ByteBuffer b = ByteBuffer.allocate(values.length * 4);
        for (int v : values) {
            b.putInt(v);
        }
        return b.array();
    }

    public void disposeQTObject() throws QTException {
        try {
            _file.close();
        } catch (IOException e) {
            throw new QTException(e.toString());
        }
    }
}
