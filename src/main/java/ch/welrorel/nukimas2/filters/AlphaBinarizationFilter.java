/*
 * Makes each pixel either fully transparent or fully opaque, by the alpha threshold in _threshold.
 * In doFilter, pixels below the threshold lose their alpha. Partly transparent pixels at or above
 * it are blended with _blendColor and made opaque. Fully opaque pixels stay untouched. The editor
 * adds a spinner and slider pair for the threshold and a color chooser below the base track
 * controls. Every change marks the filter dirty and calls paramsChanged.
 */
package ch.welrorel.nukimas2.filters;

import ch.welrorel.nukimas2.core.AbstractSimpleFilter;
import ch.welrorel.nukimas2.core.FilterException;
import ch.welrorel.nukimas2.core.Frame;
import ch.welrorel.nukimas2.core.FrameSet;
import ch.welrorel.nukimas2.view.AbstractColorParamBox;
import ch.welrorel.nukimas2.view.UIUtils;

import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * アルファチャンネルを２値化するフィルタ。
 */
public class AlphaBinarizationFilter extends AbstractSimpleFilter {
    
	private static final long serialVersionUID = 1063201402569962048L;
	
	/**
	 * Range 0 to 255, enforced by the spinner and slider. With the default 1, only pixels with
	 * alpha 0 count as transparent. With 0, no pixel does.
	 */
	private int _threshold = 1;
    
    /**
     * Packed as 0xRRGGBB. The top byte is ignored.
     */
    private int _blendColor = 0x000000;

    public String getName() {
        return "アルファチャンネルを2値化";
    }

    protected void doFilter(Frame frame, FrameSet frameSet) throws FilterException {
        int blendR = (_blendColor >> 16) & 0xFF;
        int blendG = (_blendColor >> 8) & 0xFF;
        int blendB = _blendColor & 0xFF;
        
        int[] pixels = frame.getPixels();
        for (int p = 0; p < pixels.length; p++) {
            int pval = pixels[p];
            // Masking after the signed shift gives 0 to 255 even when the sign bit is set.
            int alpha = (pval >> 24) & 0xFF;
            if (alpha < _threshold) {
                // Only the alpha byte is cleared, so the color channels keep their values.
                pixels[p] &= 0x00FFFFFF;
            } else if (alpha < 255) {
                // Blends the pixel's color over the blend color by its own alpha. With alpha 128,
                // red 200 and blend red 0: (200*128 + 0) / 255 = 100.
                int pixelR = (pval >> 16) & 0xFF;
                int pixelG = (pval >> 8) & 0xFF;
                int pixelB = pval & 0xFF;
                int r = pixelR * alpha + blendR * (255 - alpha);
                int g = pixelG * alpha + blendG * (255 - alpha);
                int b = pixelB * alpha + blendB * (255 - alpha);
                pixels[p] = 0xFF000000 | ((r / 255) << 16) | ((g / 255) << 8) | (b / 255);
            }
        }
    }
    
    public JComponent createFilterEditorComponent() {
        JComponent trackBox = super.createFilterEditorComponent();
        
        JLabel thresholdLabel = new JLabel("閾値:");
        JLabel blendColorLabel = new JLabel("ブレンド色:");
        UIUtils.adjustLabelWidth(thresholdLabel, blendColorLabel);

        Box box = Box.createVerticalBox();
        box.add(trackBox);
        box.add(Box.createRigidArea(new Dimension(0, 5)));
        box.add(createThresholdBox(thresholdLabel));
        box.add(Box.createRigidArea(new Dimension(0, 5)));
        box.add(createBlendColorBox(blendColorLabel));
        return box;
    }
    
    private JComponent createThresholdBox(JLabel label) {
        // The spinner and the slider share the 0 to 255 range. Only the spinner's listener updates
        // the filter.
        final JSpinner spinner = new JSpinner(new SpinnerNumberModel(_threshold, 0, 255, 1));
        final JSlider slider = new JSlider(0, 255, _threshold);

        Box box = UIUtils.createSpinnerSliderBox(label, spinner, slider);
        UIUtils.setSpinnerSize(75, 24, spinner);
        UIUtils.setSliderWidth(100, slider);

        spinner.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                int value = (Integer)spinner.getValue();
                if (value != _threshold) {
                    _threshold = value;
                    _dirty = true;
                    // Keeps the slider in step when the spinner is edited directly. The slider
                    // then sets the same value back, and the equality check stops that echo.
                    slider.setValue(value);
                    paramsChanged();
                }
            }
        });
        slider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                int value = slider.getValue();
                // The slider only forwards its value to the spinner, so the update runs in one
                // place.
                spinner.setValue(value);
            }
        });
        
        return box;
    }

    private JComponent createBlendColorBox(JLabel label) {
        // The color box reads and writes _blendColor through these two hooks. Each write marks the
        // filter dirty and sends a change.
        AbstractColorParamBox colorParamBox = new AbstractColorParamBox("ブレンド色") {
            
            protected int getColor() {
                return _blendColor;
            }

            protected void setColor(int color) {
                _blendColor = color;
                _dirty = true;
                paramsChanged();
            }
        };
        
        Box hbox = Box.createHorizontalBox();
        hbox.add(label);
        hbox.add(Box.createRigidArea(new Dimension(5, 0)));
        hbox.add(colorParamBox);
        hbox.add(Box.createHorizontalGlue());
        return hbox;
    }
}
