/*
 * Labels connected foreground pixels with a union-find scheme as pixels arrive one at a time, then
 * reports the blobs and rewrites pixel colors per blob. addPixel must be fed pixels in row-major
 * order, top row first and left to right, because it only looks at the already-labeled upper and
 * left neighbors. _blobPixels holds a label per pixel, _blobSizes holds either a root's size or
 * the negated parent of a merged label, and _blobBounds holds each root's bounding box. Call
 * flatten before forEachPixel, erase or fill so that pixels of merged labels carry their root
 * label.
 */
package ch.welrorel.nukimas2.filters;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

public class BlobDetection {
    private final static Logger _logger = Logger.getLogger(BlobDetection.class.getName());
    
    private final int[] _blobPixels;
    private final int _width;
    /**
     * Highest label handed out so far; labels run from 1 to _blobCount.
     */
    private int _blobCount;
    /**
     * Largest root size seen since the last reset; it never decreases in between.
     */
    private int _maxBlobSize;
    /**
     * Indexed by label; label 0 is background and is never allocated, so index 0 stays 0. A
     * positive entry is a root's pixel count, and a negative entry -p points to parent label p.
     * addPixel doubles it when full.
     */
    private int[] _blobSizes = new int[4096];
    /**
     * Bounding box per root label; set to null once that label is merged into another.
     */
    private Rectangle[] _blobBounds = new Rectangle[4096];
    
    public BlobDetection(final int[] blobPixels, final int width, final int height) {
        _blobPixels = blobPixels;
        _width = width;
        reset();
    }

    public void reset() {
        _blobCount = 0;
        _maxBlobSize = 0;
        // Clears the shared label array too, because addPixel reads neighbor labels from it and 0
        // must mean unlabeled.
        Arrays.fill(_blobPixels, 0);
        Arrays.fill(_blobSizes, 0);
        Arrays.fill(_blobBounds, null);
    }

    
    public void addPixel(final int x, final int y) {
        final int pxIndex = y * _width + x;
        
        // Neighbors outside the image count as background (0).
        int upper = y == 0 ? 0 : _blobPixels[pxIndex - _width];
        int left = x == 0 ? 0 : _blobPixels[pxIndex - 1];

        int label = 0;
        // When both neighbors are labeled but differ, follow parent links to each root and, if the
        // roots differ, make upper's root absorb left's. Example: root 2 of size 5 and root 3 of
        // size 4 give size[2] = 9 and size[3] = -2.
        if (upper > 0 && left > 0 && upper != left) {
            // 上と左を連結
            while (_blobSizes[upper] < 0) {
                upper = -_blobSizes[upper];
            }
            while (_blobSizes[left] < 0) {
                left = -_blobSizes[left];
            }                   
            if (left != upper) {
                _blobSizes[upper] += _blobSizes[left]; 
                _blobSizes[left] = -upper;
                _blobBounds[upper] = _blobBounds[upper].union(_blobBounds[left]);
                _blobBounds[left] = null;
                _maxBlobSize = Math.max(_maxBlobSize, _blobSizes[upper]);
            }
            label = upper;
        } else if (upper > 0) {
            label = upper;
        } else if (left > 0) {
            label = left;
        }

        // The label may belong to a merged child, so walk to its root before counting the pixel
        // there.
        if (label > 0) {
            // 上か左のブロックに加える
            while (_blobSizes[label] < 0) {
                label = -_blobSizes[label];
            }
            _blobSizes[label]++;
            _blobPixels[pxIndex] = label;
            _maxBlobSize = Math.max(_maxBlobSize, _blobSizes[label]);

            // Grows the box to include (x, y). Example: x = 3 with width 2 covers columns 3..4;
            // pixel x = 6 sets width to 4 (3..6), while pixel x = 1 gives x = 1, width 4 (1..4).
            Rectangle bounds = _blobBounds[label];
            if (x < bounds.x) {
                bounds.width += bounds.x - x;
                bounds.x = x;
            } else if (bounds.x + bounds.width <= x) {
                bounds.width = x - bounds.x + 1;
            }
            if (y < bounds.y) {
                bounds.height += bounds.y - y;
                bounds.y = y;
            } else if (bounds.y + bounds.height <= y) {
                bounds.height = y - bounds.y + 1;
            }
        } else {
            // 新規作成
            
            // 動的拡張
            if (_blobSizes.length - 1 == _blobCount) {
                _logger.info("blob count: " + _blobSizes.length);
                int[] tmp = new int[_blobSizes.length * 2];
                System.arraycopy(_blobSizes, 0, tmp, 0, _blobSizes.length);
                _blobSizes = tmp;
                
                Rectangle[] tmp2 = new Rectangle[_blobBounds.length * 2];
                System.arraycopy(_blobBounds, 0, tmp2, 0, _blobBounds.length);
                _blobBounds = tmp2;
            }
            
            ++_blobCount;
            _blobSizes[_blobCount] = 1;
            _blobPixels[pxIndex] = _blobCount;
            _blobBounds[_blobCount] = new Rectangle(x, y, 1, 1);
            _maxBlobSize = Math.max(_maxBlobSize, 1);
        }
    }
    
    /**
     * Replaces every stored label with its root label; background 0 stays 0 because _blobSizes[0]
     * is 0, which ends the loop at once.
     */
    public void flatten() {
        for (int p = 0; p < _blobPixels.length; p++) {
            int label = _blobPixels[p];
            while (_blobSizes[label] < 0) {
                label = -_blobSizes[label];
            }            
            _blobPixels[p] = label;
        }        
    }
    
    public int getMaxBlobSize() {
        return _maxBlobSize;
    }

    public interface PixelIterator {
        int iterate(int x, int y, int value);
    }
    
    
    public static class Blob {
        public final int label;
        public final int size;
        public final Rectangle bounds;
        
        private Blob(int label, int size, Rectangle bounds) {
            this.label = label;
            this.size = size;
            this.bounds = bounds;
        }
    }
    
    /**
     * Returns one Blob per root label in ascending label order, skipping merged labels, whose
     * sizes are negative. Each Blob holds the Rectangle instance stored here.
     */
    public List<Blob> getBlobs() {
        List<Blob> blobs = new ArrayList<Blob>();
        for (int i = 1; i <= _blobCount; i++) {
            if (_blobSizes[i] > 0) {
                blobs.add(new Blob(i, _blobSizes[i], _blobBounds[i]));
            }
        }
        return blobs;        
    }

    /**
     * Calls pi for each pixel inside the label's bounds whose stored label equals label, and
     * stores the returned value at the same index in pixels. The pixels array must use the same
     * width as the label array, and label must be a root, because merged labels have null bounds.
     */
    public void forEachPixel(final int[] pixels, final int label, PixelIterator pi) {
        final Rectangle bounds = _blobBounds[label];
        final int left = bounds.x;
        final int top = bounds.y;
        final int right = bounds.x + bounds.width;
        final int bottom = bounds.y + bounds.height;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                final int p = y * _width + x;
                if (_blobPixels[p] == label) {
                    pixels[p] = pi.iterate(x, y, pixels[p]);
                }
            }
        }        
    }

    /**
     * Keeps the low 24 color bits and clears the top alpha byte.
     */
    public static final PixelIterator eraseIterator = new PixelIterator() {
        @Override
        public int iterate(int x, int y, int value) {
            return value & 0xffffff;
        }
    };
    /**
     * Sets the top alpha byte to 0xff and keeps the color bits.
     */
    public static final PixelIterator fillIterator = new PixelIterator() {
        @Override
        public int iterate(int x, int y, int value) {
            return value | 0xff000000;
        }
    };
    
    public void erase(final int[] pixels, final int label) {
        forEachPixel(pixels, label, eraseIterator);
    }
    
    public void fill(final int[] pixels, final int label) {
        forEachPixel(pixels, label, fillIterator);
    }
}
