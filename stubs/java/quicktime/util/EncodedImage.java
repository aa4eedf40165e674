// Stand-in for QuickTime for Java's quicktime.util.EncodedImage (host API not available on this machine).
package quicktime.util;

public interface EncodedImage {
    int getSize();
}
