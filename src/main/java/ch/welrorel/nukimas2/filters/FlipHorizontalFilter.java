/*
 * Mirrors a frame left to right in place by swapping each pixel in the left half of a row with its
 * mirror pixel in the right half.
 */
package ch.welrorel.nukimas2.filters;

import ch.welrorel.nukimas2.core.AbstractSimpleFilter;
import ch.welrorel.nukimas2.core.FilterException;
import ch.welrorel.nukimas2.core.Frame;
import ch.welrorel.nukimas2.core.FrameSet;

/**
 * イメージを左右反転するフィルタです。
 * 
 */
public class FlipHorizontalFilter extends AbstractSimpleFilter {

    private static final long serialVersionUID = 2147420704735728655L;

    @Override
    public String getName() {
        return "左右反転";
    }

    @SuppressWarnings("boxing")
    @Override
    protected void doFilter(Frame frame, FrameSet frameSet)
            throws FilterException {
        int width = frame.getSize().width;
        int height = frame.getSize().height;
        int[] pixels = frame.getPixels();
        
        // 本フィルタは、左右反転なので、y ループの中で2ピクセル
        // (0 <--> width - 1 番目)をswapするイメージです。
        // 次のような画像の場合、
        //     01234
        // ---------
        // 0|RRBBG
        // 1|GGBRR
        // 結果は、最終的に以下のようになります。
        //     01234
        // ---------
        // 0|GBBRR
        // 1|RRBGG
        
        int w = width / 2;
        int p1, p2, v1;
        
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < w; ++x) {
                p1 = y * width + x;
                // The last index of row y minus x: with width 5, y 1 and x 0, p1 is 5 and p2 is 9.
                p2 = (y + 1) * width - 1 - x;
                // Swap 2-pixels.
                v1 = pixels[p1];
                pixels[p1] = pixels[p2];
                pixels[p2] = v1;
            }
        }
    }
}
