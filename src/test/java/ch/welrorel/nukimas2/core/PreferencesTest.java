/*
 * Checks that preferences flushed by one copy of the Preferences class are read by a fresh copy
 * loaded in its own class loader, as a next start would read them. Afterwards it writes the
 * opposite values back.
 */
package ch.welrorel.nukimas2.core;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import org.junit.Test;

public class PreferencesTest {

    static {
        // the preferences go to a temporary place, not the user's own
        try {
            File root = Files.createTempDirectory("nukimas2-prefs").toFile();
            System.setProperty("java.util.prefs.userRoot", root.getPath());
            System.setProperty("user.home", root.getPath());
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Test
    public void flushedSettingsAreReadByTheNextRun() throws Exception {
        Preferences.setCPULoadHigh(false);
        Preferences.setGPGPU(false);
        Preferences.setPreviewBackground(Preferences.PreviewBackground.Magenta);
        Preferences.flush();

        // a second copy of the class reads the stored values when it loads, as the next run does
        URL classes = Preferences.class.getProtectionDomain().getCodeSource().getLocation();
        // A null parent means the loader does not delegate to the application class loader, so
        // Preferences and its static state are loaded anew from the same class location.
        ClassLoader loader = new URLClassLoader(new URL[] { classes }, null);
        Class<?> next = Class.forName(Preferences.class.getName(), true, loader);
        // The fresh class is a different Class object, so its getters can only be reached by
        // reflection.
        assertEquals(false, next.getMethod("getCPULoadHigh").invoke(null));
        assertEquals(false, next.getMethod("getGPGPU").invoke(null));
        assertEquals("Magenta", next.getMethod("getPreviewBackground").invoke(null).toString());

        // Stores the other value of each setting, so each setter and the flush also run with these
        // values.
        Preferences.setCPULoadHigh(true);
        Preferences.setGPGPU(true);
        Preferences.setPreviewBackground(Preferences.PreviewBackground.CheckerBoardPattern);
        Preferences.flush();
    }
}
