/*
 * Shows the frames of a movie scaled into its parent container, as a Swing component that can sit
 * in a scroll pane. Frames arrive through newFrame, which may be called from any thread and passes
 * the work to the event dispatch thread. There, setMovieSize resets the image and newPixels feeds
 * pixel arrays into a MemoryImageSource. setZoom turns the movie size, the zoom and the parent
 * size into _imageBounds and the component's sizes. paintComponent then draws the chosen
 * background and the image into those bounds.
 */
package ch.welrorel.nukimas2.view;

import ch.welrorel.nukimas2.core.ArrayPool;
import ch.welrorel.nukimas2.core.Frame;
import ch.welrorel.nukimas2.core.Monitor;
import ch.welrorel.nukimas2.core.Preferences;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.HierarchyBoundsAdapter;
import java.awt.event.HierarchyEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.MemoryImageSource;

import javax.swing.JComponent;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class MonitorPane extends JComponent implements Scrollable, Monitor {

    private static final long serialVersionUID = 1667689312345049583L;

    /**
     * Null while no movie is shown; setZoom then collapses the component to 0 by 0, and newPixels
     * refuses pixels.
     */
    private Dimension _movieSize;
    
    /**
     * A positive value is a percentage of the movie size, and zero or below fits the movie into
     * the parent. It is kept so that resizes and new movies reuse it.
     */
    private int _savedZoom = 0;
    
    /**
     * Where the image is drawn inside the component. It is centred along any axis on which the
     * parent is larger than the scaled image.
     */
    private Rectangle _imageBounds;
    
    /**
     * Built by the first newPixels after each setMovieSize, so its width and height follow
     * _movieSize.
     */
    private MemoryImageSource _imageSource;
    private Image _image;
    
    private String _trackName;
    
    /**
     * The array currently backing _imageSource. It is held until the next frame replaces it, and
     * only then returned to ArrayPool.
     */
    private int[] _pixels; // toBeDisposed
    
    public MonitorPane() {
        addHierarchyBoundsListener(new HierarchyBoundsAdapter() {

            // Re-running setZoom on each ancestor resize keeps fit mode matched to the parent and
            // re-centres the image.
            public void ancestorResized(HierarchyEvent e) {
                setZoom(_savedZoom);
            }
            
        });
    }
    
    public void setMovieSize(Dimension movieSize) {
        _movieSize = movieSize;
        _imageBounds = null;
        _imageSource = null;
        _image = null;
        setZoom(_savedZoom);
    }

    public void setZoom(int zoom) {
        _savedZoom = zoom;
        if (_movieSize == null) {
            setSize(0, 0);
            setPreferredSize(new Dimension(0, 0));
            return;
        }
        
        Dimension size = (Dimension)_movieSize.clone();
        Container parent = getParent();
        // A parent is required once a movie size is set, because its size drives both fit mode and
        // centring.
        Dimension parentSize = parent.getSize();
        
        if (zoom > 0) {
            size.width = (int)(size.width*(zoom/100.0));
            size.height = (int)(size.height*(zoom/100.0));
        } else {
            double movieAspectRatio = ((double)size.width)/size.height;
            double parentAspectRatio = ((double)parentSize.width)/parentSize.height;
            
            // The relatively wider side fills the parent. A 640 by 480 movie (ratio 1.33) in an
            // 800 by 400 parent (ratio 2.0) takes the else branch: width 400*640/480 = 533, height
            // 400. At zoom 50 the same movie would instead be 320 by 240.
            if (movieAspectRatio > parentAspectRatio) {
                size.height = parentSize.width * size.height / size.width;
                size.width = parentSize.width;
            } else {
                size.width = parentSize.height * size.width / size.height;
                size.height = parentSize.height;
            }
        }
        
        Point offset = new Point();
        // The preferred size is the parent size, grown to the image size on any axis where the
        // image is larger; this is what lets an enclosing scroll pane scroll. In the fit example
        // the offset is ((800-533)/2, 0) = (133, 0) and the preferred size stays 800 by 400.
        Dimension preferredSize = (Dimension)parentSize.clone();
        if (parentSize.width > size.width)
            offset.x = (parentSize.width - size.width)/2;
        else
            preferredSize.width = size.width;
        
        if (parentSize.height > size.height)
            offset.y = (parentSize.height - size.height)/2;
        else
            preferredSize.height = size.height;
        
        _imageBounds = new Rectangle(offset.x, offset.y, size.width, size.height);

        setSize(Math.max(size.width, preferredSize.width), Math.max(size.height, preferredSize.height));
        setPreferredSize(preferredSize);
        repaint();

    }
    
    /**
     * Requires setMovieSize first. The first call after a reset builds an animated source over the
     * array, with the default ARGB colour model and one movie width per scanline, then calls
     * setZoom to compute _imageBounds. Later calls swap in the new array and repaint.
     */
    public void newPixels(int[] pixels) {
        if (_movieSize == null)
            throw new IllegalStateException("movie size is not set");
        
        if (_imageSource == null) {
            _imageSource = new MemoryImageSource(_movieSize.width, _movieSize.height,
                                                 ColorModel.getRGBdefault(), pixels, 0, _movieSize.width);
            _imageSource.setAnimated(true);
            _image = createImage(_imageSource);
            setZoom(_savedZoom);
        } else {
            _imageSource.newPixels(pixels, ColorModel.getRGBdefault(), 0, _movieSize.width);
            repaint();
        }
        
        // The old array is pooled only after the source has been switched to the new one, so the
        // source no longer reads it.
        if (_pixels != null)
            ArrayPool.put(_pixels);
        
        _pixels = pixels;
    }

    @Override
    public void newFrame(final Frame frame, final String trackName) {
        // All state changes run on the event dispatch thread, which orders them with painting. A
        // frame of unchanged size only pushes pixels, and a new size first resets the image. A
        // null frame clears both the movie and the track name.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                if (frame == null) {
                    setMovieSize(null);
                } else if (frame.getSize().equals(_movieSize)) {
                    newPixels(frame.getPixels());
                } else {
                    setMovieSize(frame.getSize());
                    newPixels(frame.getPixels());
                }
                
                if (frame != null)
                    _trackName = trackName;
                else
                    _trackName = null;
            }
        });
    }
    
    @Override
    public String getTrackName() {
        return _trackName;
    }
    
    public boolean isImageAvailable() {
        return (_image != null);
    }
    
    /**
     * Returns an unscaled copy at the movie's own size, or null when nothing has been shown.
     * Reading _image once into a local keeps the null check and the draw on the same object.
     */
    public BufferedImage getImage() {
        Image image = _image;
        if (image == null)
            return null;
        
        BufferedImage bi = new BufferedImage(_movieSize.width, _movieSize.height,
                BufferedImage.TYPE_INT_ARGB); 
        Graphics g = bi.getGraphics();
        g.drawImage(image, 0, 0, null);
        return bi;
    }
    
    private static Color CHECKERED_LIGHT = new Color(0x999999);
    private static Color CHECKERED_DARK  = new Color(0x666666);
    private static int   CHECKERED_SIZE  = 8;
    
    /**
     * Entry k is used for the PreviewBackground constant with ordinal k+1 (see paintComponent), so
     * this order has to follow that enum.
     */
    private static Color[] BG_COLORS = new Color[] {
        Color.WHITE, Color.BLACK,
        Color.RED, Color.GREEN, Color.BLUE, Color.CYAN, Color.MAGENTA, Color.YELLOW
    };

    protected void paintComponent(Graphics g) {
        if (_image != null) {
            // The area outside the image is grey when the chosen background is black, and black
            // otherwise, so the image area stands out.
            Preferences.PreviewBackground previewBg = Preferences.getPreviewBackground();
            
            // background
            g.setColor(previewBg == Preferences.PreviewBackground.Black ? Color.GRAY : Color.BLACK);
            g.fillRect(0, 0, getWidth(), getHeight());
            
            if (previewBg == Preferences.PreviewBackground.CheckerBoardPattern) {
                // checkered pattern
                g.setColor(CHECKERED_LIGHT);
                g.fillRect(_imageBounds.x, _imageBounds.y, _imageBounds.width, _imageBounds.height);
                
                // Clipping to the image area trims the last row and column of 8-pixel squares
                // where the bounds are not a multiple of 8.
                g.clipRect(_imageBounds.x, _imageBounds.y, _imageBounds.width, _imageBounds.height);
                g.setColor(CHECKERED_DARK);
                // Only squares whose column index plus row index is even are painted dark, so
                // square (0,0) is dark and (1,0) stays light.
                for (int y = 0, j = 0; y < _imageBounds.height; y += CHECKERED_SIZE, j++)
                    for (int x = 0, i = 0; x < _imageBounds.width; x += CHECKERED_SIZE, i++)
                        if ((i + j) % 2 == 0)
                            g.fillRect(_imageBounds.x + x, _imageBounds.y + y, CHECKERED_SIZE, CHECKERED_SIZE);
            } else {
                g.setColor(BG_COLORS[previewBg.ordinal()-1]);
                g.fillRect(_imageBounds.x, _imageBounds.y, _imageBounds.width, _imageBounds.height);
            }
            
            // The image is scaled into the bounds, and its transparent pixels let the background
            // show through.
            g.drawImage(_image, _imageBounds.x, _imageBounds.y, _imageBounds.width, _imageBounds.height, null);
        }
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        return (orientation == SwingConstants.HORIZONTAL) ? visibleRect.width : visibleRect.height;
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        return 16;
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
        // Not tracking the viewport lets the preferred size from setZoom exceed it, so scroll bars
        // appear when the image is larger.
        return false;
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
        return false;
    }
    
}
