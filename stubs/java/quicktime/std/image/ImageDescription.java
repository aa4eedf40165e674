// Stand-in for QuickTime for Java's quicktime.std.image.ImageDescription (host API not available on this machine).
package quicktime.std.image;

import quicktime.QTException;

public class ImageDescription {
    public static ImageDescription getJavaDefaultPixelDescription(int width, int height) throws QTException {
        throw new UnsupportedOperationException();
    }

    public ImageDescription(int cType) throws QTException {
        throw new UnsupportedOperationException();
    }

    public int getSize() { throw new UnsupportedOperationException(); }
    public void setSize(int size) { throw new UnsupportedOperationException(); }
    public void setCType(int cType) { throw new UnsupportedOperationException(); }
    public void setTemporalQuality(int quality) { throw new UnsupportedOperationException(); }
    public void setSpatialQuality(int quality) { throw new UnsupportedOperationException(); }
    public void setWidth(int width) { throw new UnsupportedOperationException(); }
    public void setHeight(int height) { throw new UnsupportedOperationException(); }
    public void setHRes(float res) { throw new UnsupportedOperationException(); }
    public void setVRes(float res) { throw new UnsupportedOperationException(); }
    public void setFrameCount(int count) { throw new UnsupportedOperationException(); }
    public void setDepth(int depth) { throw new UnsupportedOperationException(); }
    public void setClutID(int id) { throw new UnsupportedOperationException(); }
}
