/*
 * Flips a frame top to bottom in place by swapping each row in the top half with its mirror row,
 * using a one-row buffer.
 */
package ch.welrorel.nukimas2.filters;

import ch.welrorel.nukimas2.core.AbstractSimpleFilter;
import ch.welrorel.nukimas2.core.FilterException;
import ch.welrorel.nukimas2.core.Frame;
import ch.welrorel.nukimas2.core.FrameSet;

/**
 * イメージを上下反転するフィルタです。
 * 
 */
public class FlipVerticalFilter extends AbstractSimpleFilter {

    private static final long serialVersionUID = -15828938999009549L;

    @Override
    public String getName() {
        return "上下反転";
    }

    @SuppressWarnings("boxing")
    @Override
    protected void doFilter(Frame frame, FrameSet frameSet)
            throws FilterException {
        int width = frame.getSize().width;
        int height = frame.getSize().height;
        int[] pixels = frame.getPixels();

        // 本フィルタは、上下反転なので、for の中で2ライン
        // (0 <--> height - 1 番目 of lines)をswapするイメージです。
        // 次のような画像の場合、
        //     01234
        // ---------
        // 0|RRBBG
        // 1|GGBRR
        // 結果は、最終的に以下のようになります。
        //     01234
        // ---------
        // 0|GGBRR
        // 1|RRBBG

        int h = height / 2;
        int pos1, pos2;
        // row(横1行分)を一時的に格納するためのバッファ
        int[] lineBuffer = new int[width];
        for (int y = 0; y < h; ++y) {
            pos1 = y * width;
            // Equals (height - 1 - y) * width: with height 4, width 5 and y 1, pos1 is 5 and pos2
            // is 10, the start of row 2.
            pos2 = (height - 1) * width - pos1;
            // Swap 2 rows.
            System.arraycopy(pixels, pos1, lineBuffer, 0, width);
            System.arraycopy(pixels, pos2, pixels, pos1, width);
            System.arraycopy(lineBuffer, 0, pixels, pos2, width);
        }
    }
}
