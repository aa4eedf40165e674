// Stand-in for QuickTime for Java's quicktime.app.view.QTImageProducer (host API not available on this machine).
package quicktime.app.view;

import java.awt.Dimension;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.MemoryImageSource;

import quicktime.QTException;
import quicktime.qd.QDRect;

/** Produces the player's movie at the player's time, as drawn by the last redraw. */
public class QTImageProducer implements ImageProducer {
    private final MoviePlayer _player;
    private final Dimension _size;
    private MemoryImageSource _image;

    public QTImageProducer(MoviePlayer player, Dimension size) throws QTException {
        _player = player;
        _size = new Dimension(size);
        redraw(null);
    }

    /** Draws the whole frame again; the stand-in does not limit it to the rectangle. */
    public synchronized void redraw(QDRect invalidRect) throws QTException {
        int[] pixels = _player.getMovie().getPixels(_player.getTime(), _size.width, _size.height);
        _image = new MemoryImageSource(_size.width, _size.height, pixels, 0, _size.width);
    }

    private synchronized MemoryImageSource image() {
        return _image;
    }

    public void addConsumer(ImageConsumer ic) {
        image().addConsumer(ic);
    }

    public boolean isConsumer(ImageConsumer ic) {
        return image().isConsumer(ic);
    }

    public void removeConsumer(ImageConsumer ic) {
        image().removeConsumer(ic);
    }

    public void startProduction(ImageConsumer ic) {
        image().startProduction(ic);
    }

    public void requestTopDownLeftRightResend(ImageConsumer ic) {
        image().requestTopDownLeftRightResend(ic);
    }
}
