// Stand-in for QuickTime for Java's quicktime.app.view.QTImageProducer (host API not available on this machine).
package quicktime.app.view;

import java.awt.Dimension;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;

import quicktime.QTException;
import quicktime.qd.QDRect;

public class QTImageProducer implements ImageProducer {
    public QTImageProducer(MoviePlayer player, Dimension size) throws QTException {
        throw new UnsupportedOperationException();
    }

    public void redraw(QDRect invalidRect) throws QTException {
        throw new UnsupportedOperationException();
    }

    public void addConsumer(ImageConsumer ic) {
        throw new UnsupportedOperationException();
    }

    public boolean isConsumer(ImageConsumer ic) {
        throw new UnsupportedOperationException();
    }

    public void removeConsumer(ImageConsumer ic) {
        throw new UnsupportedOperationException();
    }

    public void startProduction(ImageConsumer ic) {
        throw new UnsupportedOperationException();
    }

    public void requestTopDownLeftRightResend(ImageConsumer ic) {
        throw new UnsupportedOperationException();
    }
}
