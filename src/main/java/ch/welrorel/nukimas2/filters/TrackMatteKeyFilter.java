/*
 * Two-source filter that keys the first frame through the second, used as a matte, judged by the
 * matte's alpha or its luminance and optionally inverted. doFilter wraps both frames' int pixel
 * arrays as ARGB images and draws the matte over the first frame with a composite that
 * getComposite builds lazily from the two settings. The editor's combo box and check box change
 * those settings and clear the cached composite under the object's lock, so the next doFilter
 * builds a fresh one.
 */
package ch.welrorel.nukimas2.filters;

import ch.welrorel.nukimas2.Nukimas;
import ch.welrorel.nukimas2.core.AbstractMultiSourceFilter;
import ch.welrorel.nukimas2.core.FilterException;
import ch.welrorel.nukimas2.core.Frame;
import ch.welrorel.nukimas2.core.FrameSet;
import ch.welrorel.nukimas2.view.UIUtils;

import com.jhlabs.composite.MiscComposite;

import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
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
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class TrackMatteKeyFilter extends AbstractMultiSourceFilter {

    private static final long serialVersionUID = -6539015204719181726L;

    private static final Logger _logger = Logger
        .getLogger(TrackMatteKeyFilter.class.getName());

    private static enum MatteType {
        Alpha("アルファマット"), Luma("ルミナンスマット");

        private final String _name;

        MatteType(String name) {
            _name = name;
        }

        @Override
        public String toString() {
            return _name;
        }
    }

    /**
     * Both settings are volatile because the editor's listeners write them while doFilter may read
     * them through getComposite.
     */
    private volatile MatteType _matteType = MatteType.Alpha;
    private volatile boolean _reverse = false;

    /**
     * Transient, so after deserialization it starts as null and getComposite rebuilds it from the
     * restored settings.
     */
    private transient volatile Composite _composite;

    public TrackMatteKeyFilter() {
        super(2);
    }

    @Override
    public String getName() {
        return "トラックマットキー";
    }

    /**
     * The field is read once into a local, so a concurrent reset to null between the check and the
     * return cannot make this method return null. Synchronized with the editor's changes, so a
     * composite built from the old settings is not cached after they change.
     */
    private synchronized Composite getComposite() {
        Composite composite = _composite;
        if (composite == null) {
            _composite = composite = _matteType == MatteType.Alpha ? MiscComposite
                .getInstance(
                    _reverse ? MiscComposite.SILHOUETTE
                        : MiscComposite.STENCIL, 1.0f)
                : _reverse ? new CompositeFilter.SilhouetteLumaComposite(1.0f)
                    : new CompositeFilter.StencilLumaComposite(1.0f);
        }
        return composite;
    }

    /**
     * DataBufferInt uses the given array as its storage, so anything drawn into the returned image
     * writes straight into pixels; the masks read each int as ARGB, and the stride equal to width
     * means the array needs at least width*height entries with no row padding.
     */
    private BufferedImage createImage(int[] pixels, int width, int height) {
        final WritableRaster raster = Raster.createPackedRaster(
            new DataBufferInt(pixels, pixels.length), width, height, width,
            new int[] { 0x00ff0000, 0x0000ff00, 0x000000ff, 0xff000000 },
            new Point(0, 0));
        return new BufferedImage(ColorModel.getRGBdefault(), raster, false,
            null);
    }

    @Override
    protected void doFilter(Frame[] frames, FrameSet frameSet)
        throws FilterException {

        // If either source has no frame, nothing is drawn.
        if (frames[0] == null || frames[1] == null) {
            return;
        }

        // The two images share width and height, so frames of different sizes are skipped with a
        // warning.
        if (!frames[0].getSize().equals(frames[1].getSize())) {
            _logger.log(Level.WARNING, "フレームサイズが一致しません。");
            return;
        }

        final int width = frames[0].getSize().width;
        final int height = frames[0].getSize().height;

        final BufferedImage image0 = createImage(frames[0].getPixels(), width,
            height);
        final BufferedImage image1 = createImage(frames[1].getPixels(), width,
            height);

        // The result lands in the int array frames[0].getPixels() returned, since image0 wraps it;
        // image1 is only read.
        final Graphics2D g = image0.createGraphics();
        g.setComposite(getComposite());
        g.drawImage(image1, 0, 0, null);
        g.dispose();

    }

    @Override
    public JComponent createFilterEditorComponent() {

        final Box vbox = createSourceTrackComboBoxes("トラック:", "マット:");

        // A 1-pixel gap on Mac OS X, otherwise 5 pixels.
        vbox.add(Box.createRigidArea(new Dimension(0, Nukimas.MACOSX ? 1 : 5)));

        final JLabel matteTypeLabel = new JLabel("マットの種類:");
        final JComboBox matteTypeCombo = new JComboBox(MatteType.values());
        final Box matteTypeBox = UIUtils.createComboBoxBox(matteTypeLabel,
            matteTypeCombo);
        // With the row count equal to the item count, both matte types show without a scroll bar.
        matteTypeCombo.setMaximumRowCount(matteTypeCombo.getItemCount());
        matteTypeCombo.setSelectedItem(_matteType);

        final JCheckBox reverseCheckBox = new JCheckBox("反転", _reverse);
        final Box reverseBox = UIUtils.createCheckBoxBox(reverseCheckBox);

        vbox.add(matteTypeBox);
        vbox.add(reverseBox);

        matteTypeCombo.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // Changing the selection also fires a DESELECTED event for the old item; only
                // SELECTED is handled, so each change is applied once.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    // The setting and the cache reset happen together under the lock getComposite
                    // holds, so it cannot cache a composite built from the old type.
                    synchronized (TrackMatteKeyFilter.this) {
                        _matteType = (MatteType) matteTypeCombo.getSelectedItem();
                        _composite = null;
                    }
                    _dirty = true;
                    paramsChanged();
                }
            }
        });

        reverseCheckBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                boolean mode = e.getStateChange() == ItemEvent.SELECTED;
                // The comparison skips events that would not change the value, such as one
                // repeating the current state.
                if (mode != _reverse) {
                    synchronized (TrackMatteKeyFilter.this) {
                        _reverse = mode;
                        _composite = null;
                    }
                    _dirty = true;
                    paramsChanged();
                }
            }
        });

        updateSourceTrackComboBoxes();

        return vbox;
    }

}
