/*
 * Builds a soft black drop shadow from a frame's alpha channel. doFilter keeps only the alpha of
 * each pixel. It then shears and vertically scales that silhouette about one row, draws it with
 * bilinear filtering into a pooled array, and blurs the alpha inside the transformed bounding box
 * with a two-pass Gaussian. The angle, length and blur settings live in three volatile fields. The
 * editor's spinners write those fields, and doFilter reads them on the filtering thread; each
 * slider passes its value to its spinner so that every change takes one path.
 */
package ch.welrorel.nukimas2.filters;

import ch.welrorel.nukimas2.core.AbstractSimpleFilter;
import ch.welrorel.nukimas2.core.ArrayPool;
import ch.welrorel.nukimas2.core.ConcurrentFilter;
import ch.welrorel.nukimas2.core.FilterException;
import ch.welrorel.nukimas2.core.Frame;
import ch.welrorel.nukimas2.core.FrameSet;
import ch.welrorel.nukimas2.view.UIUtils;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.Arrays;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PseudoShadowFilter extends AbstractSimpleFilter implements ConcurrentFilter
{
    private static final long serialVersionUID = -7141974777359506476L;

    /**
     * Shadow parameters, bounded by the spinner models: _degree is -180..180, _scale is a
     * percentage 0..300 and _blur is a radius 0..30. Spinner listeners write them and doFilter
     * reads them, so volatile makes each write visible to the filtering thread.
     */
    private volatile int    _degree = 0;
    private volatile int    _scale  = 100;
    private volatile int    _blur   = 0;

    @Override
    public String getName()
    {
        return "疑似シャドウ";
    }

    @Override
    protected void doFilter( Frame frame, FrameSet inputFrames ) throws FilterException
    {
        final int[] srcPixels = frame.getPixels();

        final int width = frame.getSize().width;
        final int height = frame.getSize().height;

        // Read once, so the guard and the transform below see the same values.
        final int degree = _degree;
        final int scale = _scale;

        // At ±90 degrees and at scale 0 the vertical scale is zero, because cos(±90°) is 0. That
        // makes the transform non-invertible, which AffineTransformOp rejects, so the frame is
        // cleared to fully transparent instead.
        if ( Math.abs(degree) == 90 || scale == 0 ) {
            // 90度ではtanが発散するので、↓の処理ができない

            Arrays.fill( srcPixels, 0 );
            return;
        }


        // The angle is negated before tan and cos. For degree 45 and scale 100, shx = tan(-45°) =
        // -1 and sy = cos(-45°) ≈ 0.707. At degree 180, sy = -1 and the shadow is flipped
        // vertically.
        final double rad = Math.toRadians( -degree );
        final double shx = Math.tan( rad );
        final double sy = Math.cos( rad ) * scale / 100;

        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int srcOriginIndex = -1;

        // ぼかし計算をできる限り高速にするため、
        // 有効なピクセルが存在する範囲を調べておく
        for ( int p = 0; p < srcPixels.length; ++p ) {
            // Clearing the color bits keeps only alpha, so the shadow is black. This writes into
            // the array from getPixels before the early return below.
            srcPixels[p] &= ~0xFFFFFF;
            final int alpha = srcPixels[p] >> 24 & 0xFF;
            if ( alpha == 0 ) continue;

            final int x = p % width;
            final int y = p / width;

            minX = Math.min( minX, x );
            minY = Math.min( minY, y );
            maxX = Math.max( maxX, x );
            maxY = Math.max( maxY, y );

            // アルファが127を超える最後のピクセルを
            // シャドー作成時の原点とする
            if ( alpha > 127 ) srcOriginIndex = p;
        }

        // This branch is also taken when some pixels are partly transparent but none exceeds alpha
        // 127; the frame is then left without new pixels.
        if ( srcOriginIndex == -1 ) return; // フレーム全体が透明

        final int oy = srcOriginIndex / width;

        // Applied right to left, these steps map (x, y) to (x + shx·sy·(y − oy), oy + sy·(y −
        // oy)). Row oy stays in place, and every other row is pulled toward it and slid sideways.
        // With shx = -1 and sy = 0.707, a pixel 10 rows above oy lands 7.07 rows above it and 7.07
        // pixels to the right.
        final AffineTransform at = new AffineTransform();
        at.shear( shx, 0 );
        at.translate( -shx * oy, oy );
        at.scale( 1, sy );
        at.translate( 0, -oy );

        // This array receives the drawn shadow and becomes the frame's pixels at the end. The
        // image wrappers below share both arrays, so drawing writes straight into dstPixels.
        final int[] dstPixels = ArrayPool.get( srcPixels.length );

        final BufferedImage srcImage = createImage( srcPixels, width, height );
        final BufferedImage dstImage = createImage( dstPixels, width, height );

        final Graphics2D g = (Graphics2D)dstImage.getGraphics();
        final AffineTransformOp op = new AffineTransformOp( at, AffineTransformOp.TYPE_BILINEAR );
        g.drawImage( srcImage, op, 0, 0 );
        g.dispose();


        // The corners of the source bounding box go through the same transform to find where the
        // shadow can lie, so the blur can skip the rest of the frame. Point stores each result
        // rounded to a whole pixel.
        final Point[] ptSrc = {
                new Point( minX, minY ),
                new Point( maxX, maxY ),
                new Point( minX, maxY ),
                new Point( maxX, minY )
        };

        final Point[] ptDst =  {
                new Point(), new Point(),
                new Point(), new Point()
        };

        at.transform( ptSrc, 0, ptDst, 0, 4 );

        // x' grows with x, so the leftmost result comes from a minX corner and the rightmost from
        // a maxX corner. y' does not depend on x, and taking min and max over one minY and one
        // maxY corner keeps the box correct when sy is negative.
        minX = Math.min( ptDst[0].x, ptDst[2].x );
        minY = Math.min( ptDst[0].y, ptDst[2].y );
        maxX = Math.max( ptDst[1].x, ptDst[3].x );
        maxY = Math.max( ptDst[1].y, ptDst[3].y );

        final Rectangle blurRect = new Rectangle( minX, minY, maxX - minX + 1, maxY - minY + 1);

        this.gaussianBlur( dstPixels, width, height, blurRect, _blur );

        frame.setPixels( dstPixels );
    }

    /**
     * Wraps the int array as a packed ARGB image with the default non-premultiplied RGB color
     * model, so drawing through the image writes into the array itself.
     */
    private BufferedImage createImage( int[] pixels, int width, int height )
    {
        final WritableRaster raster = Raster.createPackedRaster(
                new DataBufferInt( pixels, pixels.length ),
                width, height, width,
                new int[]{ 0xFF0000, 0x00FF00, 0x0000FF, 0xFF000000 },
                new Point( 0, 0 ) );

        return new BufferedImage( ColorModel.getRGBdefault(), raster, false, null );
    }

    /**
     * Blurs only the alpha channel, in two one-dimensional passes over clipRect grown by range on
     * every side, and leaves RGB at zero. A range of 0 leaves pixels untouched. Weights are
     * integers scaled by 10000 with standard deviation range / 1.5: for range 3 the table is
     * 10000, 8824, 6065, 3246.
     */
    protected void gaussianBlur( final int[] pixels, final int width, final int height, final Rectangle clipRect, final int range )
    {
        if ( range == 0 ) return;

        final double stdDevi = (double)range / 1.5;
        final double variance = stdDevi * stdDevi;

        final int[] gaussTable = new int[range + 1];
        for ( int i = 0; i <= range; ++i ) {
            gaussTable[i] = (int)(10000.0 * Math.exp( -(i*i) / (2*variance) ));
        }

        // Holds the transposed result of the first pass and goes back to the pool once the second
        // pass has written into pixels.
        final int[] buffer = ArrayPool.get( pixels.length );

        Rectangle rect = (Rectangle)clipRect.clone();
        rect.grow( range, range );
        this.gaussianPass( gaussTable, false, pixels, buffer, width, height, rect );

        // The buffer holds the image transposed, so the rectangle's axes and the width and height
        // are swapped. The second pass thus blurs the original columns and transposes the result
        // back into pixels.
        rect = new Rectangle( rect.y, rect.x, rect.height, rect.width );
        this.gaussianPass( gaussTable, true, buffer, pixels, height, width, rect );

        ArrayPool.put( buffer );
    }

    /**
     * Blurs each row of src horizontally inside rect, clipped to the image, and writes the result
     * transposed into dst: src is width × height and dst becomes height × width. Taps past a row's
     * ends are dropped, and dividing by the weights actually used renormalizes the sum.
     */
    private void gaussianPass( final int[] gaussTable, boolean secondPass, final int[] src, final int[] dst, final int width, final int height, Rectangle rect )
    {
        final int gaussRange = gaussTable.length - 1;

        final int left = Math.max( 0, rect.x );
        final int top = Math.max( 0, rect.y );
        final int right = Math.min( width, rect.x + rect.width );
        final int bottom = Math.min( height, rect.y + rect.height );

        Arrays.fill( dst, 0 ); // 計算範囲外は0

        for ( int y = top; y < bottom; ++y ) {
            for ( int x = left; x < right; ++x ) {
                final int srcOffset = y * width;
                int weightSum = 0;
                int alphaSum = 0;

                final int gaussRangeLeft = Math.max( x - gaussRange, 0 ) - x;
                final int gaussRangeRight = Math.min( x + gaussRange, width - 1 ) - x;
                // The tap at i = 0 is always in range, so weightSum is at least 10000 and never
                // zero. At the largest radius, 30, alphaSum stays below 255 × 10000 × 61 =
                // 155,550,000, well inside int range.
                for ( int i = gaussRangeLeft; i <= gaussRangeRight; ++i ) {
                    final int pixel = src[srcOffset + x + i];
                    final int gauss = gaussTable[Math.abs( i )] ;
                    alphaSum += ((pixel >> 24) & 0xFF) * gauss;
                    weightSum += gauss;
                }

                // 転置して書き込む
                dst[x * height + y] = Math.min( alphaSum / weightSum, 255 ) << 24;
            }
        }
    }

    @Override
    public JComponent createFilterEditorComponent()
    {
        // The base editor sits at the top, above the angle, length and blur rows.
        final JComponent trackBox = super.createFilterEditorComponent();

        final Box vbox = Box.createVerticalBox();
        vbox.add( trackBox );

        final JLabel degreeLabel = new JLabel( "角度:" );
        final JSpinner degreeSpinner = new JSpinner( new SpinnerNumberModel( _degree, -180, 180, 1 ) );
        final JSlider degreeSlider = new JSlider( -180, 180, _degree );
        final Box degreeBox = UIUtils.createSpinnerSliderBox( degreeLabel, degreeSpinner, degreeSlider );

        final JLabel scaleLabel = new JLabel( "長さ:" );
        final JSpinner scaleSpinner = new JSpinner( new SpinnerNumberModel( _scale, 0, 300, 1 ) );
        final JSlider scaleSlider = new JSlider( 0, 300, _scale );
        final Box scaleBox = UIUtils.createSpinnerSliderBox( scaleLabel, scaleSpinner, scaleSlider );

        final JLabel blurLabel = new JLabel( "ぼかし:" );
        final JSpinner blurSpinner = new JSpinner( new SpinnerNumberModel( _blur, 0, 30, 1 ) );
        final JSlider blurSlider = new JSlider( 0, 30, _blur );
        final Box blurBox = UIUtils.createSpinnerSliderBox( blurLabel, blurSpinner, blurSlider );

        UIUtils.adjustLabelWidth( degreeLabel, scaleLabel, blurLabel );
        UIUtils.setSpinnerSize( 75, 24, new JSpinner[]{ degreeSpinner, scaleSpinner, blurSpinner } );
        UIUtils.setSliderWidth( 100, degreeSlider, scaleSlider, blurSlider );

        vbox.add( degreeBox );
        vbox.add( scaleBox );
        vbox.add( blurBox );

        // Each spinner listener is the one place its field changes: it stores the value, marks the
        // filter dirty, mirrors the value to the slider and reports the change. The inequality
        // test turns the echo from the mirrored slider into a no-op.
        degreeSpinner.addChangeListener( new ChangeListener()
        {
            @Override
            public void stateChanged( ChangeEvent e )
            {
                final int value = (Integer)degreeSpinner.getValue();
                if ( value != _degree ) {
                    _degree = value;
                    _dirty = true;
                    degreeSlider.setValue( value );
                    paramsChanged();
                }
            }
        } );

        // Each slider only forwards to its spinner, so a drag takes the same path as typing a
        // value.
        degreeSlider.addChangeListener( new ChangeListener()
        {
            @Override
            public void stateChanged( ChangeEvent e )
            {
                final int value = degreeSlider.getValue();
                degreeSpinner.setValue( value );
            }
        } );


        scaleSpinner.addChangeListener( new ChangeListener()
        {
            @Override
            public void stateChanged( ChangeEvent e )
            {
                final int value = (Integer)scaleSpinner.getValue();
                if ( value != _scale ) {
                    _scale = value;
                    _dirty = true;
                    scaleSlider.setValue( value );
                    paramsChanged();
                }
            }
        } );

        scaleSlider.addChangeListener( new ChangeListener()
        {
            @Override
            public void stateChanged( ChangeEvent e )
            {
                final int value = scaleSlider.getValue();
                scaleSpinner.setValue( value );
            }
        } );


        blurSpinner.addChangeListener( new ChangeListener()
        {
            @Override
            public void stateChanged( ChangeEvent e )
            {
                final int value = (Integer)blurSpinner.getValue();
                if ( value != _blur ) {
                    _blur = value;
                    _dirty = true;
                    blurSlider.setValue( value );
                    paramsChanged();
                }
            }
        } );

        blurSlider.addChangeListener( new ChangeListener()
        {
            @Override
            public void stateChanged( ChangeEvent e )
            {
                final int value = blurSlider.getValue();
                blurSpinner.setValue( value );
            }
        } );

        return vbox;
    }
}
