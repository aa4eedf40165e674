package ch.welrorel.nukimas2.filters;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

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
        final int at = new String( bytes, "ISO-8859-1" ).lastIndexOf( "24BG" );
        System.arraycopy( "avc1".getBytes( "US-ASCII" ), 0, bytes, at, 4 );
        Files.write( compressed.toPath(), bytes );

        for ( final File file : new File[] { text, compressed } ) {
            try {
                new QTSourceMovie( file ).dispose();
                fail( file.getName() + " was read" );
            }
            catch ( final SourceMovieLoadingException e ) {
                assertTrue( e.getCause() instanceof QTException );
            }
        }
    }
}
