// Stand-in for QuickTime for Java's quicktime.std.image.ImageDescription (host API not available on this machine).
package quicktime.std.image;

import java.nio.ByteBuffer;

import quicktime.QTException;
import quicktime.util.QTUtils;

/**
 * Held as the 86-byte video sample description of a movie file (big-endian); the size set here is
 * the size of one frame's data.
 */
public class ImageDescription {
    private final ByteBuffer _b;

    private ImageDescription(ByteBuffer b) {
        _b = b;
    }

    public ImageDescription(int cType) throws QTException {
        this(ByteBuffer.allocate(86));
        _b.putInt(0, 86);
        _b.putShort(14, (short)1); // data reference index
        setCType(cType);
        setFrameCount(1);
    }

    /** Java's ARGB pixels: 32 bit 'raw '. */
    public static ImageDescription getJavaDefaultPixelDescription(int width, int height) throws QTException {
        ImageDescription d = new ImageDescription(QTUtils.toOSType("raw "));
        d.setWidth(width);
        d.setHeight(height);
        d.setHRes(72);
        d.setVRes(72);
        d.setSize(width * height * 4);
        d.setDepth(32);
        d.setClutID(-1);
        return d;
    }

    /** A sample description as read from a movie file. */
    public static ImageDescription fromBytes(byte[] bytes) throws QTException {
        if (bytes.length < 86) {
            throw new QTException("image description too short: " + bytes.length);
        }
        return new ImageDescription(ByteBuffer.wrap(bytes));
    }

    public byte[] getBytes() {
        return _b.array();
    }

    public int getCType() { return _b.getInt(4); }
    public int getWidth() { return _b.getShort(32) & 0xffff; }
    public int getHeight() { return _b.getShort(34) & 0xffff; }
    public int getSize() { return _b.getInt(44); }
    public int getDepth() { return _b.getShort(82); }

    public void setCType(int cType) { _b.putInt(4, cType); }
    public void setTemporalQuality(int quality) { _b.putInt(24, quality); }
    public void setSpatialQuality(int quality) { _b.putInt(28, quality); }
    public void setWidth(int width) { _b.putShort(32, (short)width); }
    public void setHeight(int height) { _b.putShort(34, (short)height); }
    public void setHRes(float res) { _b.putInt(36, QTUtils.X2Fix(res)); }
    public void setVRes(float res) { _b.putInt(40, QTUtils.X2Fix(res)); }
    public void setSize(int size) { _b.putInt(44, size); }
    public void setFrameCount(int count) { _b.putShort(48, (short)count); }
    public void setDepth(int depth) { _b.putShort(82, (short)depth); }
    public void setClutID(int id) { _b.putShort(84, (short)id); }
}
