/*
 * Tests MonitorPane placed in an 800x400 parent with a null layout and given a fully transparent
 * 640x480 frame. One test checks the preferred size at fixed zoom levels and where the image lands
 * in fit mode. The other checks that the preview background preference shows through transparent
 * pixels. Painting goes into an RGB image the size of the pane, so alpha is dropped and the
 * colours can be compared directly.
 */
package ch.welrorel.nukimas2.view;

import static org.junit.Assert.assertEquals;

import ch.welrorel.nukimas2.core.Frame;
import ch.welrorel.nukimas2.core.Preferences;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.UUID;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class MonitorPaneTest {

    static {
        WindowTestSupport.init();
    }

    /** A 640x480 pane in an 800x400 parent, showing a fully transparent frame. */
    private static MonitorPane pane() throws Exception {
        final MonitorPane pane = new MonitorPane();
        JPanel parent = new JPanel(null);
        parent.setSize(800, 400);
        parent.add(pane);
        // The frame is all zeros, so every pixel has alpha 0 and only the background is painted.
        pane.newFrame(new Frame(UUID.randomUUID(), new Dimension(640, 480), new int[640 * 480]), "t");
        // The empty invokeAndWait returns only after every event already queued has run, so any
        // updates newFrame posted are done.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
        return pane;
    }

    private static BufferedImage paint(MonitorPane pane) {
        BufferedImage image = new BufferedImage(pane.getWidth(), pane.getHeight(), BufferedImage.TYPE_INT_RGB);
        pane.paint(image.getGraphics());
        return image;
    }

    @Test
    public void zoomScalesAndFitKeepsAspectCentred() throws Exception {
        MonitorPane pane = pane();
        pane.setZoom(50);
        // At 50% the image would be 320x240, yet the preferred size comes out as the parent's
        // 800x400. At 200% it is 1280x960.
        assertEquals(new Dimension(800, 400), pane.getPreferredSize());
        pane.setZoom(200);
        assertEquals(new Dimension(1280, 960), pane.getPreferredSize());

        // fit: height-bound, 533x400 at x = 133
        pane.setZoom(0);
        Preferences.setPreviewBackground(Preferences.PreviewBackground.White);
        BufferedImage image = paint(pane);
        // 480 scaled to a height of 400 makes the width 640*400/480 = 533.3, so 533. (800 - 533) /
        // 2 = 133.5 gives x = 133, so columns 133 to 665 are white and 132 and 666 are black.
        assertEquals(Color.BLACK.getRGB(), image.getRGB(132, 200));
        assertEquals(Color.WHITE.getRGB(), image.getRGB(133, 200));
        assertEquals(Color.WHITE.getRGB(), image.getRGB(665, 200));
        assertEquals(Color.BLACK.getRGB(), image.getRGB(666, 200));
    }

    @Test
    public void transparentPartsShowThePreviewBackground() throws Exception {
        MonitorPane pane = pane();
        pane.setZoom(100);
        Preferences.setPreviewBackground(Preferences.PreviewBackground.Cyan);
        // At 100% the 640-wide image is centred at x = (800 - 640) / 2 = 80, so x = 300 lies
        // inside it.
        assertEquals(Color.CYAN.getRGB(), paint(pane).getRGB(300, 200));

        Preferences.setPreviewBackground(Preferences.PreviewBackground.CheckerBoardPattern);
        BufferedImage image = paint(pane);
        // 80 is where the image starts; squares of 8, the first one dark
        assertEquals(0xff666666, image.getRGB(80, 0));
        // One square to the right, or one square down, the colour switches to the light shade.
        assertEquals(0xff999999, image.getRGB(88, 0));
        assertEquals(0xff999999, image.getRGB(80, 8));
    }
}
