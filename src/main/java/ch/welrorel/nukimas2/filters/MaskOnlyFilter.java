/*
 * Replaces each pixel with an opaque gray whose level is the pixel's alpha, or 255 minus the alpha
 * when reverse is on. A check box in the editor toggles reverse, marks the filter dirty and
 * notifies it of the change.
 */
package ch.welrorel.nukimas2.filters;

import ch.welrorel.nukimas2.Nukimas;
import ch.welrorel.nukimas2.core.AbstractSimpleFilter;
import ch.welrorel.nukimas2.core.FilterException;
import ch.welrorel.nukimas2.core.Frame;
import ch.welrorel.nukimas2.core.FrameSet;
import ch.welrorel.nukimas2.view.UIUtils;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComponent;

/**
 * 「マスクのみ」フィルタです。
 * 
 */
public class MaskOnlyFilter extends AbstractSimpleFilter {

    private static final long serialVersionUID = 3417170176743066213L;
    /**
     * Volatile because the check box listener writes it and doFilter reads it.
     */
    private volatile boolean _reverse = false;

    @Override
    public String getName() {
        return "マスクのみ";
    }

    @SuppressWarnings("boxing")
    @Override
    protected void doFilter(Frame frame, FrameSet frameSet)
            throws FilterException {
        // Alpha 0x80 gives 0xFF808080, or 0xFF7F7F7F when reversed.
        int[] pixels = frame.getPixels();
        int luma;
        if (_reverse) {
            for (int p = 0; p < pixels.length; p++) {
                // The signed shift copies the sign bit into the high bits, so the 255 mask is
                // needed to keep only the alpha byte.
                luma = 255 - (pixels[p] >> 24 & 255);
                pixels[p] = 0xFF000000 | (luma << 16) | (luma << 8) | luma;
            }
        } else {
            for (int p = 0; p < pixels.length; p++) {
                luma = pixels[p] >> 24 & 255;
                pixels[p] = 0xFF000000 | (luma << 16) | (luma << 8) | luma;
            }
        }
    }

    @SuppressWarnings("null")
    @Override
    public JComponent createFilterEditorComponent() {
        // The inherited editor is wrapped in a new vertical box, with a 1-pixel gap on macOS and 5
        // pixels elsewhere before the check box.
        JComponent trackBox = super.createFilterEditorComponent();
        JCheckBox reverseCheckBox = new JCheckBox("反転", _reverse);
        Box reverseBox = UIUtils.createCheckBoxBox(reverseCheckBox);
        Box vbox = Box.createVerticalBox();
        vbox.add(trackBox);
        vbox.add(Box.createRigidArea(new Dimension(0, Nukimas.MACOSX ? 1 : 5)));
        vbox.add(reverseBox);
        
        // イベントハンドラを設定する
        reverseCheckBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                boolean mode = e.getStateChange() == ItemEvent.SELECTED;
                // Only an actual change marks the filter dirty and calls paramsChanged.
                if (mode != _reverse) {
                    _reverse = mode;
                    _dirty = true;
                    paramsChanged();
                }
            }
        });
        
        return vbox;
    }
}
