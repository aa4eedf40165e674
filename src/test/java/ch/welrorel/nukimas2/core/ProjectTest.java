/*
 * Tests saving and loading project files. A saved project keeps its filters and UI properties and
 * is no longer dirty, and a save that cannot put its file in place throws and leaves the project
 * dirty. Load rejects a non-project file, a wrong magic string and a higher version number. write
 * builds a file in the layout that load reads: a UTF magic string, an int version, then the
 * serialized project.
 */
package ch.welrorel.nukimas2.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.welrorel.nukimas2.filters.FlipVerticalFilter;

import java.awt.Dimension;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProjectTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    @Test
    public void saveAsAndLoadKeepFiltersAndUIProperties() throws Exception {
        Project project = new Project("untitled");
        project.setFilters(Collections.singletonList(new FlipVerticalFilter()));
        project.getUIProperties().put("windowSize", new Dimension(640, 400));
        // Setting the filters marks a new project dirty.
        assertTrue(project.isDirty());

        File file = new File(_tmp.getRoot(), "a.nk2p");
        project.saveAs(file);
        assertFalse(project.isDirty());
        // After saveAs the project takes the file's name.
        assertEquals("a.nk2p", project.getName());

        Project loaded = Project.load(file);
        assertEquals(file, loaded.getFile());
        assertFalse(loaded.isDirty());
        assertEquals(1, loaded.getFilters().size());
        // The loaded filter is recognised by the name its getName returns.
        assertEquals("上下反転", loaded.getFilters().get(0).getName());
        assertEquals(new Dimension(640, 400), loaded.getUIProperties().get("windowSize"));
    }

    /** P3: a save that cannot put its file in place fails, and the project stays unsaved. */
    @Test
    public void saveThatCannotReplaceTheFileFails() throws Exception {
        // A non-empty folder stands at the target path, so the save cannot replace it.
        File file = _tmp.newFolder("a.nk2p");
        new File(file, "in the way").createNewFile();
        Project project = new Project("untitled");
        project.setFilters(Collections.singletonList(new FlipVerticalFilter()));
        try {
            project.saveAs(file);
            fail("saved");
        } catch (IOException expected) {
        }
        assertTrue(project.isDirty());
    }

    @Test
    public void loadRefusesOtherFilesWrongMagicAndNewerVersion() throws Exception {
        File text = _tmp.newFile("a.txt");
        FileOutputStream out = new FileOutputStream(text);
        out.write("not a project\n".getBytes("UTF-8"));
        out.close();
        assertLoadFails(text);
        // b differs from c only in its magic; c has the project magic with version 1, above what
        // load accepts.
        assertLoadFails(write("b.nk2p", "nk2x", 0));
        assertLoadFails(write("c.nk2p", "nk2p", 1));
    }

    private File write(String name, String magic, int version) throws Exception {
        File file = new File(_tmp.getRoot(), name);
        ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file));
        oos.writeUTF(magic);
        oos.writeInt(version);
        oos.writeObject(new Project("x"));
        oos.close();
        return file;
    }

    /**
     * Any exception counts as a failed load.
     */
    private static void assertLoadFails(File file) {
        try {
            Project.load(file);
            fail(file.getName() + " loaded");
        } catch (Exception expected) {
            // Starter.openProject shows the load-failure alert for any exception
        }
    }
}
