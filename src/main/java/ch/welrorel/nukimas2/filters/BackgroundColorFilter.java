/*
 * Flattens every pixel onto the solid color in _color, leaving each frame fully opaque. doFilter
 * blends each pixel's color with the background by the pixel's own alpha. The editor adds a color
 * chooser below the base track controls, and each pick marks the filter dirty and calls
 * paramsChanged.
 */
package ch.welrorel.nukimas2.filters;

import ch.welrorel.nukimas2.core.AbstractSimpleFilter;
import ch.welrorel.nukimas2.core.FilterException;
import ch.welrorel.nukimas2.core.Frame;
import ch.welrorel.nukimas2.core.FrameSet;
import ch.welrorel.nukimas2.view.AbstractColorParamBox;

import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * フレームの背景色を指定するフィルタ。
 *
 */
public class BackgroundColorFilter extends AbstractSimpleFilter {
    
	private static final long serialVersionUID = 7523764287523625866L;

	/**
	 * Packed as 0xRRGGBB.
	 */
	private int _color = 0x0000FF;

    public String getName() {
        return "背景色";
    }

    protected void doFilter(Frame frame, FrameSet frameSet) throws FilterException {
        int bgR = (_color & 0xFF0000) >> 16;
        int bgG = (_color & 0x00FF00) >> 8;
        int bgB = _color & 0x0000FF;
        
        int[] pixels = frame.getPixels();
        for (int p = 0; p < pixels.length; p++) {
            int pval = pixels[p];
            // The unsigned shift is required because the masked value is negative whenever alpha
            // is 128 or more. A signed shift would give a negative alpha.
            int alpha = (pval & 0xFF000000) >>> 24;
            int fgR = (pval & 0x00FF0000) >> 16;
            int fgG = (pval & 0x0000FF00) >> 8;
            int fgB = pval & 0x000000FF;
            // Weighted mix over a 0 to 255 scale: alpha 0 yields the background exactly, and alpha
            // 255 yields the pixel's own color.
            int r = alpha * fgR + (255 - alpha) * bgR;
            int g = alpha * fgG + (255 - alpha) * bgG;
            int b = alpha * fgB + (255 - alpha) * bgB;
            // Integer division by 255 brings each sum back to 0 to 255, and the alpha byte is
            // forced to fully opaque.
            pixels[p] = 0xFF000000 | ((r / 255) << 16) | ((g / 255) << 8) | (b / 255);
        }
    }

    public JComponent createFilterEditorComponent() {
        JComponent trackBox = super.createFilterEditorComponent();

        Box box = Box.createVerticalBox();
        box.add(trackBox);
        box.add(Box.createRigidArea(new Dimension(0, 5)));
        box.add(createColorParamBox());
        return box;
    }

    private JComponent createColorParamBox() {
        AbstractColorParamBox colorParamBox = new AbstractColorParamBox("背景色") {
            
            protected int getColor() {
                return _color;
            }

            protected void setColor(int color) {
                _color = color;
                _dirty = true;
                paramsChanged();
            }
        };
        
        Box hbox = Box.createHorizontalBox();
        hbox.add(new JLabel("背景色:"));
        hbox.add(Box.createRigidArea(new Dimension(5, 0)));
        hbox.add(colorParamBox);
        hbox.add(Box.createHorizontalGlue());
        
        return hbox;
    }
}
