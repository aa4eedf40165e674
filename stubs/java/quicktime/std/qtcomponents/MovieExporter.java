// Stand-in for QuickTime for Java's quicktime.std.qtcomponents.MovieExporter (host API not available on this machine).
package quicktime.std.qtcomponents;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import quicktime.QTException;
import quicktime.io.QTFile;
import quicktime.qd.QDRect;
import quicktime.std.StdQTException;
import quicktime.std.comp.ComponentIdentifier;
import quicktime.std.movies.Atom;
import quicktime.std.movies.AtomContainer;
import quicktime.std.movies.AtomData;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieProgress;
import quicktime.std.movies.Track;
import quicktime.std.movies.media.Media;
import quicktime.util.QTUtils;

/**
 * The AVI movie exporter: the movie's video as uncompressed 24 or 32 bit frames at the frame rate
 * of the settings.
 */
public class MovieExporter {
    private static final int VIDE = QTUtils.toOSType("vide"), SPTL = QTUtils.toOSType("sptl"),
            TPRL = QTUtils.toOSType("tprl"), RAW = QTUtils.toOSType("raw ");

    private int _depth = 24;
    /** 16.16 fixed; 0 takes the movie's own rate. */
    private int _frameRate;
    private MovieProgress _progress;

    /**
     * The component identifier is ignored; this stub always acts as the AVI exporter, where
     * QuickTime opens the exporter component that is given.
     */
    public MovieExporter(ComponentIdentifier exporter) throws QTException {
    }

    /** 'vide' holding 'sptl' (as SpatialSettings) and 'tprl' (as TemporalSettings), big-endian. */
    public AtomContainer getExportSettingsFromAtomContainer() throws StdQTException {
        AtomContainer settings = new AtomContainer();
        Atom vide = settings.insertChild(Atom.kParentIsContainer, VIDE, 1, null);
        settings.insertChild(vide, SPTL, 1, new AtomData(
                ByteBuffer.allocate(14).putInt(RAW).putInt(0).putShort((short)_depth).putInt(0x400).array()));
        settings.insertChild(vide, TPRL, 1, new AtomData(
                ByteBuffer.allocate(12).putInt(0).putInt(_frameRate).putInt(0).array()));
        return settings;
    }

    /** Takes depth and frame rate from the settings that are there. */
    public void setExportSettingsFromAtomContainer(AtomContainer settings) throws StdQTException {
        Atom vide = settings.findChildByID_Atom(Atom.kParentIsContainer, VIDE, 1);
        Atom sptl = vide != null ? settings.findChildByID_Atom(vide, SPTL, 1) : null;
        Atom tprl = vide != null ? settings.findChildByID_Atom(vide, TPRL, 1) : null;
        if (sptl != null) {
            ByteBuffer b = ByteBuffer.wrap(settings.getAtomData(sptl).getBytes());
            if (b.getInt(0) != RAW || (b.getShort(8) != 24 && b.getShort(8) != 32)) {
                throw new StdQTException(String.format("cannot export '%s' at %d bit",
                        QTUtils.fromOSType(b.getInt(0)), b.getShort(8)));
            }
            _depth = b.getShort(8);
        }
        if (tprl != null) {
            _frameRate = ByteBuffer.wrap(settings.getAtomData(tprl).getBytes()).getInt(4);
        }
    }

    public void setProgressProc(MovieProgress progress) throws StdQTException {
        _progress = progress;
    }

    /**
     * Writes the movie from startTime for duration (movie time scale) as an AVI file, and tells
     * the progress proc the part done (message 1) after each frame.
     */
    public void toFile(QTFile file, Movie movie, Track onlyThisTrack, int startTime, int duration) throws QTException {
        // onlyThisTrack is ignored here, unlike QuickTime, which exports only that track when one
        // is given.
        QDRect bounds = movie.getBounds();
        int width = bounds.getWidth(), height = bounds.getHeight(), scale = movie.getTimeScale();
        int rate = _frameRate;
        if (rate == 0) {
            Media media = movie.getIndTrackType(1, VIDE, 5).getMedia();
            rate = QTUtils.X2Fix((float)media.getSampleCount() / media.getDuration() * media.getTimeScale());
        }
        double fps = rate / 65536.0;
        int frames = (int)Math.round(duration * fps / scale);
        int bytes = _depth / 8, stride = (width * bytes + 3) & ~3, frameSize = stride * height;
        long moviSize = 4 + (long)frames * (8 + frameSize);
        if (4 + 200 + 8 + moviSize + 8 + 16L * frames > 0xffffffffL) {
            throw new StdQTException("the AVI file would be over 4 GB: " + frames + " frames");
        }
        int g = gcd(rate, 65536);

        ByteBuffer h = ByteBuffer.allocate(224).order(ByteOrder.LITTLE_ENDIAN);
        fourCC(h, "RIFF").putInt((int)(4 + 200 + 8 + moviSize + 8 + 16L * frames));
        fourCC(h, "AVI ");
        fourCC(fourCC(h, "LIST").putInt(192), "hdrl");
        fourCC(h, "avih").putInt(56).putInt((int)Math.round(1e6 / fps)).putInt((int)Math.ceil(frameSize * fps))
                .putInt(0).putInt(0x10).putInt(frames).putInt(0).putInt(1).putInt(frameSize + 8)
                .putInt(width).putInt(height).putInt(0).putInt(0).putInt(0).putInt(0);
        fourCC(fourCC(h, "LIST").putInt(116), "strl");
        fourCC(fourCC(fourCC(h, "strh").putInt(56), "vids"), "DIB ").putInt(0).putInt(0).putInt(0)
                .putInt(65536 / g).putInt(rate / g).putInt(0).putInt(frames).putInt(frameSize).putInt(-1).putInt(0)
                .putShort((short)0).putShort((short)0).putShort((short)width).putShort((short)height);
        fourCC(h, "strf").putInt(40).putInt(40).putInt(width).putInt(height).putShort((short)1)
                .putShort((short)_depth).putInt(0).putInt(frameSize).putInt(0).putInt(0).putInt(0).putInt(0);
        fourCC(fourCC(h, "LIST").putInt((int)moviSize), "movi");

        try {
            OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
            try {
                out.write(h.array());
                ByteBuffer f = ByteBuffer.allocate(8 + frameSize).order(ByteOrder.LITTLE_ENDIAN);
                for (int i = 0; i < frames; i++) {
                    // the middle of the frame, so that a rate a little off picks no neighbour
                    int time = startTime + (int)Math.floor((i + 0.5) * scale / fps);
                    int[] pixels = movie.getPixels(time, width, height);
                    fourCC(f, "00db").putInt(frameSize);
                    // rows bottom-up, each pixel B, G, R (, A)
                    for (int y = height - 1; y >= 0; y--) {
                        int p = f.position();
                        for (int x = 0; x < width; x++) {
                            int argb = pixels[y * width + x];
                            f.put((byte)argb).put((byte)(argb >> 8)).put((byte)(argb >> 16));
                            if (bytes == 4) {
                                f.put((byte)(argb >>> 24));
                            }
                        }
                        f.position(p + stride);
                    }
                    out.write(f.array());
                    f.clear();
                    // Only update messages are sent, with operation 0, and the proc's result is
                    // ignored; QuickTime also sends open and close messages and cancels the export
                    // when the proc returns nonzero.
                    if (_progress != null) {
                        _progress.execute(movie, 1, 0, (float)(i + 1) / frames);
                    }
                }
                ByteBuffer index = ByteBuffer.allocate(8 + 16 * frames).order(ByteOrder.LITTLE_ENDIAN);
                fourCC(index, "idx1").putInt(16 * frames);
                for (int i = 0; i < frames; i++) {
                    fourCC(index, "00db").putInt(0x10).putInt(4 + i * (8 + frameSize)).putInt(frameSize);
                }
                out.write(index.array());
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new QTException(e.toString());
        }
    }

    private static ByteBuffer fourCC(ByteBuffer b, String code) {
        for (int i = 0; i < 4; i++) {
            b.put((byte)code.charAt(i));
        }
        return b;
    }

    private static int gcd(int a, int b) {
        return b == 0 ? Math.abs(a) : gcd(b, a % b);
    }
}
