/*
 * Builds a MovieOutputOptionDialog for a project whose only filter reads a 30-frame QuickTime
 * movie. The project's saved output options ask for frames 40 to 50. The test finds the dialog's
 * spinners on the event thread: the first is the start frame and the second is the end frame. It
 * checks that both open clamped to 30, and that typing an end below the start is refused when
 * committed. The owner frame is disposed in finally, so the dialog does not outlive the test.
 */
package ch.welrorel.nukimas2.view;

import static ch.welrorel.nukimas2.view.WindowTestSupport.edt;
import static ch.welrorel.nukimas2.view.WindowTestSupport.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import ch.welrorel.nukimas2.core.Filter;
import ch.welrorel.nukimas2.core.MovieOutputOptions;
import ch.welrorel.nukimas2.core.Project;
import ch.welrorel.nukimas2.core.QTMovieOutputTest;
import ch.welrorel.nukimas2.filters.QTSourceMovieInput;

import java.io.File;
import java.text.ParseException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JFrame;
import javax.swing.JSpinner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MovieOutputOptionDialogTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    /**
     * P6: the options stored for a longer source open clamped to the project's 30 frames, and the
     * end frame cannot be typed below the start frame.
     */
    @Test
    public void framesKeepToTheProjectAndEndKeepsToStart() throws Exception {
        File movie = _tmp.newFile("clip.mov");
        QTMovieOutputTest.writeMovie(movie, false, 4, 2, 30, 1);
        final Project project = new Project("p");
        project.setFilters(Collections.<Filter>singletonList(new QTSourceMovieInput(movie)));
        // Start 40 and end 50 both lie past the project's last frame, 30.
        project.setOutputOptions(new MovieOutputOptions(null, 40, 50, 1,
                MovieOutputOptions.OutputType.AVIWithAlpha, null, null, null));
        final JFrame owner = new JFrame();
        try {
            List<JSpinner> spinners = edt(new Callable<List<JSpinner>>() {
                public List<JSpinner> call() {
                    return find(new MovieOutputOptionDialog(owner, project), JSpinner.class);
                }
            });
            // Both values are clamped to 30: start from 40 and end from 50.
            assertEquals(30, spinners.get(0).getValue());
            assertEquals(30, spinners.get(1).getValue());
            final JSpinner.DefaultEditor end = (JSpinner.DefaultEditor) spinners.get(1).getEditor();
            edt(new Callable<Void>() {
                public Void call() {
                    // Commit happens after setting the text, and a ParseException is the expected
                    // outcome. If the value were accepted, the test fails.
                    end.getTextField().setText("5");
                    try {
                        end.getTextField().commitEdit();
                        fail("end frame 5 taken before start frame 30");
                    } catch (ParseException expected) {
                    }
                    return null;
                }
            });
        } finally {
            owner.dispose();
        }
    }
}
