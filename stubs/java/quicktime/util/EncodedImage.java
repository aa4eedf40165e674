// Stand-in for QuickTime for Java's quicktime.util.EncodedImage (host API not available on this machine).
package quicktime.util;

public interface EncodedImage {
    /** Size of the image data in bytes. */
    int getSize();

    /** The image data as it lies in native memory. */
    byte[] getBytes();
}
