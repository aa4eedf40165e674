package ch.welrorel.nukimas2.view;

import static ch.welrorel.nukimas2.view.WindowTestSupport.click;
import static ch.welrorel.nukimas2.view.WindowTestSupport.edt;
import static ch.welrorel.nukimas2.view.WindowTestSupport.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.welrorel.nukimas2.core.Project;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StarterTest {

    static {
        WindowTestSupport.init();
    }

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    @After
    public void closeWindows() throws Exception {
        WindowTestSupport.closeAll();
    }

    private File projectFile(String name) throws Exception {
        File file = new File(_tmp.getRoot(), name);
        new Project("x").saveAs(file);
        return file;
    }

    @Test
    public void startWindowComesBackAfterTheLastProjectAndOpensProjects() throws Exception {
        final Starter starter = Starter.getStarter();
        final File file = projectFile("s2.nk2p");
        starter.addRecentProjectFile(file);
        edt(new Callable<Void>() {
            public Void call() {
                starter.newProject();
                return null;
            }
        });
        assertFalse(starter.isVisible());

        // closing the last project window brings up the start window with the recent projects
        closeProjects();
        assertTrue(starter.isVisible());
        List<String> links = new ArrayList<String>();
        for (JLinkButton b : find(starter.getContentPane(), JLinkButton.class))
            links.add(b.getText());
        assertEquals("[新規, 開く..., 終了, s2.nk2p]", links.subList(0, 4).toString());

        click(starter.getContentPane(), "s2.nk2p");
        assertTrue(NukimasFrame.getNukimasFrameOf(file).isShowing());
        assertFalse(starter.isVisible());

        closeProjects();
        click(starter.getContentPane(), "新規");
        assertEquals(1, NukimasFrame.getNukimasFrameCount());
        assertFalse(starter.isVisible());
    }

    private static void closeProjects() throws Exception {
        edt(new Callable<Boolean>() {
            public Boolean call() {
                return NukimasFrame.closeAll(false);
            }
        });
        edt(new Callable<Void>() {
            public Void call() {
                return null;
            }
        });
    }

    @Test
    public void recentListPutsTheLatestFirstKeepsTenAndDropsMissingFiles() throws Exception {
        Starter starter = Starter.getStarter();
        List<File> files = new ArrayList<File>();
        for (int i = 0; i < 12; i++) {
            files.add(projectFile("r" + i + ".nk2p"));
            starter.addRecentProjectFile(files.get(i));
        }
        List<File> recent = starter.getRecentProjectFiles();
        assertEquals(10, recent.size());
        assertEquals(files.get(11), recent.get(0));
        assertFalse(recent.contains(files.get(1)));

        starter.addRecentProjectFile(files.get(5));
        assertEquals(files.get(5), recent.get(0));
        assertEquals(10, recent.size());

        assertTrue(files.get(11).delete());
        assertFalse(starter.getRecentProjectFiles().contains(files.get(11)));
    }
}
