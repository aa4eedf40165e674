/*
 * Starts the program in a child Java VM with a chosen OS name and a fresh temporary home and
 * preferences root, and checks that it opens its untitled project window and ends with status 0.
 * The child runs Probe, which calls Main, looks among all frames for the project window, prints a
 * line once it shows, and posts the host's quit action on the event thread. Probe ends the VM with
 * 3 if it is still running 20 seconds after quitting, and with 1 if the window never shows. So
 * status 0 means the program's own quit ended the VM first. start drains the child's stdout and
 * stderr on two threads and returns both texts.
 */
package ch.welrorel.nukimas2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.welrorel.nukimas2.view.NukimasFrame;

import java.awt.EventQueue;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Starts the program in its own Java VM, as the start script does, on each host.
 */
public class MainTest {

    /**
     * Runs Main, reports the first project window once it shows, and quits as the user does: the
     * application menu's Quit (Cmd-Q) on Mac, File > 終了 elsewhere. The program exits by itself.
     */
    public static class Probe {
        public static void main(String[] args) throws Exception {
            Main.main(args);
            // 300 polls, 100 ms apart, give the window about 30 seconds to appear.
            for (int i = 0; i < 300; i++) {
                for (final java.awt.Frame f : java.awt.Frame.getFrames())
                    if (f.isShowing() && "untitled - nukIM@S-2".equals(f.getTitle())) {
                        System.out.println("shown: " + f.getTitle());
                        EventQueue.invokeLater(new Runnable() {
                            public void run() {
                                // On Mac the Cmd-Q key press is dispatched to the frame itself;
                                // elsewhere the frame's quit command is run directly.
                                if (Nukimas.MACOSX)
                                    f.dispatchEvent(new KeyEvent(f, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
                                            InputEvent.META_DOWN_MASK, KeyEvent.VK_Q, 'q'));
                                else
                                    ((NukimasFrame) f).processCommand("quit");
                            }
                        });
                        Thread.sleep(20000);
                        System.exit(3);
                    }
                Thread.sleep(100);
            }
            System.exit(1);
        }
    }

    /**
     * The child reuses this VM's java binary, class path and native library path. user.home and
     * the preferences root both point at the new temp directory, so nothing of the real user's is
     * read or written.
     */
    private static String[] start(String osName) throws Exception {
        File home = Files.createTempDirectory("nukimas2-main").toFile();
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dnukimas2.os.name=" + osName,
                "-Duser.home=" + home, "-Djava.util.prefs.userRoot=" + home,
                "-Dfile.encoding=UTF-8",
                "-Djava.library.path=" + System.getProperty("java.library.path"),
                "-cp", System.getProperty("java.class.path"),
                Probe.class.getName()));
        Process process = new ProcessBuilder(command).start();
        // With stdin closed at once, the child reads end-of-file if it ever asks for input.
        process.getOutputStream().close();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // Both streams are drained while waiting, because a child blocked on a full pipe would
        // never exit.
        Thread errReader = copy(process.getErrorStream(), err);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Thread outReader = copy(process.getInputStream(), out);
        // The 60 second limit is longer than Probe's own 30 plus 20 seconds, so Probe's exit codes
        // are normally what the test sees.
        assertTrue("exited", process.waitFor(60, TimeUnit.SECONDS));
        // The readers are joined after the exit, so all output written before it has been copied.
        errReader.join();
        outReader.join();
        String stderr = err.toString("UTF-8");
        assertEquals(stderr, 0, process.exitValue());
        return new String[] { out.toString("UTF-8"), stderr };
    }

    private static Thread copy(final InputStream in, final ByteArrayOutputStream to) {
        Thread t = new Thread() {
            public void run() {
                try {
                    byte[] buffer = new byte[4096];
                    // Copies until read returns -1 at end of stream.
                    for (int n; (n = in.read(buffer)) != -1;)
                        to.write(buffer, 0, n);
                } catch (Exception e) {
                    // the process ended
                }
            }
        };
        t.start();
        return t;
    }

    @Test
    public void startsOnTheMacHostAndQuitsFromTheApplicationMenu() throws Exception {
        assertTrue(start("Mac OS X")[0].contains("shown: untitled - nukIM@S-2"));
    }

    @Test
    public void windowsHostWithoutQuickTimePrintsTheInstructionsOpensAProjectAndQuits() throws Exception {
        String[] output = start("Windows XP");
        assertTrue(output[0].contains("shown: untitled - nukIM@S-2"));
        // The Windows case without QuickTime still opens the window, but prints instructions on
        // stderr naming QuickTime 7.4 and the JRE's lib\ext folder.
        assertTrue(output[1], output[1].contains("QuickTime 7.4 "));
        assertTrue(output[1], output[1].contains(System.getProperty("java.home") + "\\lib\\ext"));
    }
}
