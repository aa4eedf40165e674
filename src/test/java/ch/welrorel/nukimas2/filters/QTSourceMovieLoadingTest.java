/*
 * Checks that QTSourceMovie refuses both a text file and a movie whose video is marked as
 * compressed, each with a SourceMovieLoadingException caused by a QTException. It also checks that
 * the offset spinner in QTSourceMovieInput's editor accepts only offsets from 0 to the last frame.
 * The movies are written by QTMovieOutputTest.writeMovie into a JUnit temporary folder that is
 * removed after each test.
 */
package ch.welrorel.nukimas2.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.text.ParseException;

import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import quicktime.QTException;

public class QTSourceMovieLoadingTest
{
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    /**
     * A file that is no movie, and a movie whose video is compressed, fail with QTException as
     * cause, which QTSourceMovieInput turns into its alert.
     */
    @Test
    public void refusesFilesItCannotRead() throws Exception
    {
        final File text = _tmp.newFile( "text.mov" );
        Files.write( text.toPath(), "not a movie".getBytes( "US-ASCII" ) );

        final File compressed = _tmp.newFile( "compressed.mov" );
        ch.welrorel.nukimas2.core.QTMovieOutputTest.writeMovie( compressed, false, 4, 2, 1, 1 );
        final byte[] bytes = Files.readAllBytes( compressed.toPath() );
        // ISO-8859-1 maps each byte to one char, so the string index is a byte offset; the last
        // 24BG is overwritten in place with avc1, keeping the file length, and if the code were
        // absent at would be -1 and arraycopy would throw.
        final int at = new String( bytes, "ISO-8859-1" ).lastIndexOf( "24BG" );
        System.arraycopy( "avc1".getBytes( "US-ASCII" ), 0, bytes, at, 4 );
        Files.write( compressed.toPath(), bytes );

        for ( final File file : new File[] { text, compressed } ) {
            try {
                // dispose is reached only if loading succeeds, and fail then names the file that
                // was read.
                new QTSourceMovie( file ).dispose();
                fail( file.getName() + " was read" );
            }
            catch ( final SourceMovieLoadingException e ) {
                assertTrue( e.getCause() instanceof QTException );
            }
        }
    }

    /**
     * Searches depth-first and returns the first spinner in component order, or null if there is
     * none.
     */
    private static JSpinner findSpinner( final Container container )
    {
        for ( final Component c : container.getComponents() ) {
            final JSpinner found = c instanceof JSpinner ? (JSpinner)c
                    : c instanceof Container ? findSpinner( (Container)c ) : null;
            if ( found != null ) {
                return found;
            }
        }
        return null;
    }

    /** F1: the offset typed in the editor keeps to the source, from 0 to its last frame. */
    @Test
    public void offsetKeepsToTheSource() throws Exception
    {
        final File file = _tmp.newFile( "clip.mov" );
        // Four 4x2 frames with step 1, so the offsets 0 to 3 exist.
        ch.welrorel.nukimas2.core.QTMovieOutputTest.writeMovie( file, false, 4, 2, 4, 1 );
        final QTSourceMovieInput input = new QTSourceMovieInput( file );
        final String[] taken = new String[1];
        SwingUtilities.invokeAndWait( new Runnable() {
            public void run()
            {
                final JSpinner spinner = findSpinner( input.createFilterEditorComponent() );
                // -1 and 4 fall outside 0 to 3, so commitEdit throws ParseException for them and
                // only 3 is recorded in taken.
                for ( final String typed : new String[] { "-1", "4", "3" } ) {
                    final JSpinner.DefaultEditor editor = (JSpinner.DefaultEditor)spinner.getEditor();
                    editor.getTextField().setText( typed );
                    try {
                        editor.getTextField().commitEdit();
                        taken[0] = taken[0] == null ? typed : taken[0] + " " + typed;
                    }
                    catch ( final ParseException refused ) {
                    }
                }
            }
        } );
        try {
            assertEquals( "3", taken[0] );
            // An offset of 3 into four frames leaves one frame.
            assertEquals( 1, input.getFrameCount() );
        }
        finally {
            input.dispose();
        }
    }
}
