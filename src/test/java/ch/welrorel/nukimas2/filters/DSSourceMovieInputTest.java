/*
 * Gives DSSourceMovieInput a file that starts with RIFF but holds no movie, and checks that
 * loading shows the alert titled 動画の読み込みに失敗しました instead of throwing. It also checks that the input
 * is left with no frames and no tool tip. The constructor runs on its own thread, so this thread
 * can find and close the alert while the constructor waits on it. The alert is disposed on the
 * event thread before the loader is joined.
 */
package ch.welrorel.nukimas2.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class DSSourceMovieInputTest {

	/** AVI でないファイルは「動画の読み込みに失敗しました」を出して読み込まない */
	@Test(timeout = 20000)
	public void fileThatIsNoAviShowsTheAlert() throws Exception {
		final File file = File.createTempFile("notavi", ".avi");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		out.write("RIFF not a movie".getBytes("UTF-8"));
		out.close();

		final DSSourceMovieInput[] input = new DSSourceMovieInput[1];
		final Throwable[] thrown = new Throwable[1];
		Thread loader = new Thread() {
			@Override public void run() {
				try {
					input[0] = new DSSourceMovieInput(file);
				} catch (Throwable t) {
					thrown[0] = t;
				}
			}
		};
		loader.start();

		JDialog alert = null;
		// Polling also stops when the loader finishes, so a loader that returns or throws without
		// showing an alert ends in the assertNotNull failure instead of looping.
		while (alert == null && loader.isAlive()) {
			Thread.sleep(100);
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && "動画の読み込みに失敗しました".equals(((JDialog) w).getTitle()))
					alert = (JDialog) w;
		}
		assertNotNull("no alert, thrown: " + thrown[0], alert);
		final JDialog toClose = alert;
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override public void run() { toClose.dispose(); }
		});
		loader.join();
		assertEquals(null, thrown[0]);
		assertEquals(0, input[0].getFrameCount());
		assertEquals(null, input[0].getToolTipText());
	}
}
