/*
 * Blends the pixels of a second source frame onto the first with a user-chosen blend mode and
 * opacity, and builds the Swing editor that sets both. doFilter wraps each frame's int pixel array
 * in an ARGB BufferedImage and draws the source over the target through a Composite, so the result
 * lands in the array returned by the target frame's getPixels. The Composite is cached in
 * _composite, and getComposite rebuilds it after the editor listeners null it on a mode or opacity
 * change. Besides the library MiscComposite rules, four RGBComposite subclasses here implement
 * grain extract, grain merge and two luminance-based alpha masks.
 */
package ch.welrorel.nukimas2.filters;

import ch.welrorel.nukimas2.Nukimas;
import ch.welrorel.nukimas2.core.AbstractMultiSourceFilter;
import ch.welrorel.nukimas2.core.FilterException;
import ch.welrorel.nukimas2.core.Frame;
import ch.welrorel.nukimas2.core.FrameSet;
import ch.welrorel.nukimas2.view.JFractionalSpinner;
import ch.welrorel.nukimas2.view.UIUtils;

import com.jhlabs.composite.MiscComposite;
import com.jhlabs.composite.RGBComposite;

import java.awt.Composite;
import java.awt.CompositeContext;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class CompositeFilter extends AbstractMultiSourceFilter {
    private static final long serialVersionUID = -3409686355198788642L;
    private final static Logger _logger = Logger.getLogger(CompositeFilter.class.getName());
    
    /**
     * Written by the editor's combo box listener and read in getComposite; volatile makes a write
     * visible to other threads.
     */
    private volatile BlendMode _blendMode = BlendMode.Blend;
    /**
     * Opacity in thousandths: 1000 is fully opaque, and 500 gives a composite alpha of 0.5.
     */
    private volatile int _alpha = 1000;
    /**
     * Cached composite for the current mode and opacity; null means it is rebuilt on next use. It
     * is transient, so after deserialization it starts as null and is rebuilt lazily.
     */
    private transient volatile Composite _composite;

    public CompositeFilter() {
        super(2);
    }

    @Override
    public String getName() {
        return "合成";
    }

    private Composite getComposite() {
        // Reads the volatile field once into a local, so a listener nulling it in between cannot
        // make this method return null.
        Composite composite = _composite;
        if (composite == null) {
            _composite = composite = _blendMode.createInstance(_alpha / 1000f);
        }
        return composite;
    }
    
    private BufferedImage createImage(final int[] pixels, final int width, final int height) {
        // The DataBufferInt wraps the given array rather than copying it, so drawing into the
        // image writes straight into pixels. The masks put alpha in the top byte and red, green
        // and blue below it, matching the non-premultiplied default RGB color model.
        WritableRaster raster =
                Raster.createPackedRaster(new DataBufferInt(pixels, pixels.length),
                        width, height, width, new int[]{0xff0000, 0xff00, 0xff, 0xff000000},
                        new Point(0, 0));
        return new BufferedImage(ColorModel.getRGBdefault(), raster, false, null);        
    }
    
    @Override
    protected void doFilter(final Frame[] frames, final FrameSet frameSet) throws FilterException {
        // Nothing to do unless both sources are present.
        if (frames[0] == null || frames[1] == null) {
            return;
        }
        // Pixels are paired by position, so the sizes must match; otherwise the target frame is
        // left unchanged and a warning is logged.
        if (!frames[0].getSize().equals(frames[1].getSize())) {
            _logger.log(Level.WARNING, "フレームサイズが一致しません。");
            return;
        }
        final int width = frames[0].getSize().width;
        final int height = frames[0].getSize().height;
        BufferedImage image0 = createImage(frames[0].getPixels(), width, height);
        BufferedImage image1= createImage(frames[1].getPixels(), width, height);

        // Drawing image1 into image0 blends frame 1 over frame 0 in place; no new frame is
        // produced.
        Graphics2D g =  image0.createGraphics();
        g.setComposite(getComposite());
        g.drawImage(image1, 0, 0, null);
        g.dispose();
    }

    @Override
    public JComponent createFilterEditorComponent() {
        Box vbox = createSourceTrackComboBoxes("合成先トラック:", "ソーストラック:");
        
        vbox.add(Box.createRigidArea(new Dimension(0, Nukimas.MACOSX ? 1 : 5)));

        final JLabel blendModeLabel = new JLabel("合成モード:");
        final JComboBox blendModeCombo = new JComboBox(BlendMode.values());
        final Box blendModeBox = UIUtils.createComboBoxBox(blendModeLabel, blendModeCombo);
        // Shows every blend mode without a scrollbar.
        blendModeCombo.setMaximumRowCount(blendModeCombo.getItemCount());
        blendModeCombo.setSelectedItem(_blendMode);

        final JLabel alphaLabel = new JLabel("不透明度:");
        // The spinner shows opacity in percent (0 to 100, step 1), and the slider holds the same
        // value in thousandths, so 45.5 percent is slider 455.
        final JSpinner alphaSpinner = new JFractionalSpinner(new SpinnerNumberModel(_alpha / 10.0, 0.0, 100.0, 1.0));
        final JSlider alphaSlider = new JSlider(0, 1000, _alpha);
        final Box alphaBox = UIUtils.createSpinnerSliderBox(alphaLabel, alphaSpinner, alphaSlider);
        
        UIUtils.adjustLabelWidth(blendModeLabel, alphaLabel);

        UIUtils.setSpinnerSize(75, 24, alphaSpinner);
        UIUtils.setSliderWidth(100, alphaSlider);
        
        vbox.add(blendModeBox);
        vbox.add(alphaBox);
        
        blendModeCombo.addItemListener(new ItemListener() {
            
            @Override
            public void itemStateChanged(ItemEvent e) {
                // JComboBox also fires DESELECTED for the previously selected item; handling only
                // SELECTED applies each change once.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    _blendMode = (BlendMode) blendModeCombo.getSelectedItem();
                    // Nulling the cache makes getComposite build a composite for the new mode.
                    _composite = null;
                    _dirty = true;
                    paramsChanged();
                }
            }
        });
        
        
        alphaSpinner.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                // Rounds the typed percent to the slider's resolution and writes it back: 45.67
                // becomes slider 457, and the spinner then shows 45.7. The slider listener updates
                // the filter.
                double d = (Double) alphaSpinner.getValue();
                alphaSlider.setValue((int) Math.round(d * 10));
                alphaSpinner.setValue(alphaSlider.getValue() / 10.0);
            }
        });
 
        alphaSlider.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                int value = alphaSlider.getValue();
                // Skipping unchanged values ends the spinner-slider feedback loop, because setting
                // the spinner here fires its listener, which sets the slider again.
                if (value != _alpha) {
                    _alpha = value; 
                    _composite = null;
                    _dirty = true;
                    alphaSpinner.setValue(value / 10.0);
                    paramsChanged();
                }
            }
        });
        updateSourceTrackComboBoxes();        
        return vbox;
    }
    
    /**
     * Blend modes offered in the combo box, with toString supplying the displayed label. Modes
     * with rule -1 override createInstance with a composite defined in this file; the others pass
     * their rule to MiscComposite.getInstance.
     */
    private enum BlendMode {
        Blend(MiscComposite.BLEND, "通常"), Multiply(MiscComposite.MULTIPLY, "乗算"),
        Screen(MiscComposite.SCREEN, "スクリーン"), ColorDodge(MiscComposite.COLOR_DODGE, "覆い焼きカラー"),
        ColorBurn(MiscComposite.COLOR_BURN, "焼き込みカラー"),
        SoftLight(MiscComposite.SOFT_LIGHT, "ソフトライト"),HardLight(MiscComposite.HARD_LIGHT, "ハードライト"), 
        GrainExtract(-1, "微粒取り出し") { 
            @Override
            public Composite createInstance(float alpha) {
                return new GrainExtractComposite(alpha);
            }
        }, GrainMerge(-1, "微粒結合") {
            @Override
            public Composite createInstance(float alpha) {
                return new GrainMergeComposite(alpha);
            }
        }, Add(MiscComposite.ADD, "加算"),
        Subtract(MiscComposite.SUBTRACT, "減算"), Difference(MiscComposite.DIFFERENCE, "差の絶対値"),
        Darken(MiscComposite.DARKEN, "比較（暗）"), Lighten(MiscComposite.LIGHTEN, "比較（明）"),
        Hue(MiscComposite.HUE, "色相"), Saturation(MiscComposite.SATURATION, "彩度"),
        Value(MiscComposite.VALUE, "輝度"), Color(MiscComposite.COLOR, "カラー"),
        Exclusion(MiscComposite.EXCLUSION, "除外"), Negation(MiscComposite.NEGATION, "否定"),
        Average(MiscComposite.AVERAGE, "平均"),
        Stencil(MiscComposite.STENCIL, "ステンシルアルファ"),
        Silhouette(MiscComposite.SILHOUETTE, "シルエットアルファ"), 
        StencilLuma(-1, "ステンシルルミナンス") {
            @Override
            public Composite createInstance(float alpha) {
                return new StencilLumaComposite(alpha);
            }
        }, SilhouetteLuma(-1, "シルエットルミナンス") {
            @Override
            public Composite createInstance(float alpha) {
                return new SilhouetteLumaComposite(alpha);
            }
        };

        // MiscComposite rule id, or -1 for modes with their own composite
        private final int _rule;
        private final String _name;
        
        BlendMode(int rule, String name) {
            _rule = rule;
            _name = name;
        }
        @Override
        public String toString() {
            return _name;
        }
        
        public Composite createInstance(float alpha) {
            return MiscComposite.getInstance(_rule, alpha);
        }
    }

    
    /**
     * Grain-extract blend per channel, mixed into the destination according to opacity and source
     * alpha.
     */
    private static class GrainExtractComposite extends RGBComposite {
        
        public GrainExtractComposite(float alpha) {
            super(alpha);
        }

        @Override
        public CompositeContext createContext(ColorModel srcColorModel,
                                              ColorModel dstColorModel, RenderingHints hints) {
            // extraAlpha is the opacity passed to the constructor.
            return new Context(extraAlpha, srcColorModel, dstColorModel);
        }
        
        static class Context extends RGBCompositeContext {
            public Context(float alpha, ColorModel srcColorModel,
                           ColorModel dstColorModel) {
                super(alpha, srcColorModel, dstColorModel);
            }
            
            @Override
            public void composeRGB(int[] src, int[] dst, float alpha) {
                // src and dst hold four ints per pixel, read as red, green, blue and alpha, so the
                // loop steps by 4.
                final int w = src.length;
                for (int i = 0; i < w; i += 4) {
                    final int sr = src[i];
                    final int dir = dst[i];
                    final int sg = src[i + 1];
                    final int dig = dst[i + 1];
                    final int sb = src[i + 2];
                    final int dib = dst[i + 2];
                    final int sa = src[i + 3];
                    final int dia = dst[i + 3];

                    // Grain extract is dst - src + 128, clamped to 0..255: dst 200 and src 100
                    // give 228, while dst 50 and src 200 clamp to 0.
                    final int dor = Math.min(Math.max(dir - sr + 128, 0), 255);
                    final int dog = Math.min(Math.max(dig - sg + 128, 0), 255);
                    final int dob = Math.min(Math.max(dib - sb + 128, 0), 255);

                    // The mix weight is opacity times source alpha. With opacity 1 and source
                    // alpha 255 the result is the blended color; with source alpha 0 the
                    // destination color is kept.
                    final float a = (alpha * sa / 255f);
                    final float ac = (1f - a);
                    dst[i] = (int) (a * dor + ac * dir);
                    dst[i + 1] = (int) (a * dog + ac * dig);
                    dst[i + 2] = (int) (a * dob + ac * dib);
                    // Output alpha is the source alpha scaled by opacity plus the destination
                    // alpha scaled by 1 - a.
                    dst[i + 3] = (int) (sa * alpha + dia * ac);
                }
            }
        }
    }
    
    /**
     * Same mixing and alpha handling as GrainExtractComposite, but with dst + src - 128 as the
     * blended color.
     */
    private static class GrainMergeComposite extends RGBComposite {
        
        public GrainMergeComposite(float alpha) {
            super(alpha);
        }

        @Override
        public CompositeContext createContext(ColorModel srcColorModel,
                                              ColorModel dstColorModel, RenderingHints hints) {
            return new Context(extraAlpha, srcColorModel, dstColorModel);
        }
        
        static class Context extends RGBCompositeContext {
            public Context(float alpha, ColorModel srcColorModel,
                           ColorModel dstColorModel) {
                super(alpha, srcColorModel, dstColorModel);
            }
            
            @Override
            public void composeRGB(int[] src, int[] dst, float alpha) {
                final int w = src.length;
                for (int i = 0; i < w; i += 4) {
                    final int sr = src[i];
                    final int dir = dst[i];
                    final int sg = src[i + 1];
                    final int dig = dst[i + 1];
                    final int sb = src[i + 2];
                    final int dib = dst[i + 2];
                    final int sa = src[i + 3];
                    final int dia = dst[i + 3];

                    // dst 200 and src 100 give 172; dst 200 and src 200 clamp to 255.
                    final int dor = Math.min(Math.max(dir + sr - 128, 0), 255);
                    final int dog = Math.min(Math.max(dig + sg - 128, 0), 255);
                    final int dob = Math.min(Math.max(dib + sb - 128, 0), 255);

                    final float a = (alpha * sa / 255f);
                    final float ac = (1f - a);
                    dst[i] = (int) (a * dor + ac * dir);
                    dst[i + 1] = (int) (a * dog + ac * dig);
                    dst[i + 2] = (int) (a * dob + ac * dib);
                    dst[i + 3] = (int) (sa * alpha + dia * ac);
                }
            }
        }
    }
    
    /**
     * Masks the destination by the source: only the destination alpha changes, scaled by source
     * alpha, source luminance and opacity, and the color entries in dst are left as they are.
     */
    public static class StencilLumaComposite extends RGBComposite {
        
        public StencilLumaComposite(float alpha) {
            super(alpha);
        }

        @Override
        public CompositeContext createContext(ColorModel srcColorModel,
                                              ColorModel dstColorModel, RenderingHints hints) {
            return new Context(extraAlpha, srcColorModel, dstColorModel);
        }
        
        static class Context extends RGBCompositeContext {
            public Context(float alpha, ColorModel srcColorModel,
                           ColorModel dstColorModel) {
                super(alpha, srcColorModel, dstColorModel);
            }
            
            @Override
            public void composeRGB(int[] src, int[] dst, float alpha) {
                final int w = src.length;
                for (int i = 0; i < w; i += 4) {
                    final int sr = src[i];
                    final int sg = src[i + 1];
                    final int sb = src[i + 2];
                    final int sa = src[i + 3];
                    final int dia = dst[i + 3];

                    // Integer luma with weights 77, 151 and 28, which sum to 256, so >> 8 keeps it
                    // in 0..255; white gives 255.
                    final int luma = (sr * 77 + sg * 151 + sb * 28) >> 8;
                    // Dividing by 65025 (255 * 255) normalizes the two 0..255 factors: destination
                    // alpha 255, source alpha 255, luma 128 and opacity 1 give 128.
                    dst[i + 3] = (int) ((dia * sa * luma * alpha) / 65025f);
                }
            }
        }
    }    

    /**
     * Inverse of StencilLumaComposite: destination alpha falls where the source is bright and
     * opaque, and color entries in dst are left as they are.
     */
    public static class SilhouetteLumaComposite extends RGBComposite {
        
        public SilhouetteLumaComposite(float alpha) {
            super(alpha);
        }

        @Override
        public CompositeContext createContext(ColorModel srcColorModel,
                                              ColorModel dstColorModel, RenderingHints hints) {
            return new Context(extraAlpha, srcColorModel, dstColorModel);
        }
        
        static class Context extends RGBCompositeContext {
            public Context(float alpha, ColorModel srcColorModel,
                           ColorModel dstColorModel) {
                super(alpha, srcColorModel, dstColorModel);
            }
            
            @Override
            public void composeRGB(int[] src, int[] dst, float alpha) {
                final int w = src.length;
                for (int i = 0; i < w; i += 4) {
                    final int sr = src[i];
                    final int sg = src[i + 1];
                    final int sb = src[i + 2];
                    final int sa = src[i + 3];
                    final int dia = dst[i + 3];

                    final int luma = (sr * 77 + sg * 151 + sb * 28) >> 8;
                    // Destination alpha 255 with source alpha 255 and opacity 1 becomes 0 for luma
                    // 255 and stays 255 for luma 0.
                    dst[i + 3] = (int) (dia * (1 - (sa * luma * alpha) / 65025f));
                }
            }
        }
    }    
    
}
