/*
 * Source-movie input that builds its movie with QTSourceMovie. A load failure is logged and shown
 * in an alert owned by the given window, and null is returned in place of a movie. After
 * deserialization the movie is reopened, and the default name gets a QT mark except on Mac OS X.
 */
package ch.welrorel.nukimas2.filters;

import ch.welrorel.nukimas2.Nukimas;
import ch.welrorel.nukimas2.view.Alert;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class QTSourceMovieInput extends AbstractSourceMovieInput
{
    private static final long serialVersionUID = 1082239251703101376L;

    private static final Logger _logger = Logger.getLogger( QTSourceMovieInput.class.getName() );

    public QTSourceMovieInput()
    {
    }

    public QTSourceMovieInput( final File file )
    {
        super( file );
    }

    private void readObject( final ObjectInputStream in ) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();

        // Only the exact class reopens the movie here. Java restores superclass fields before
        // subclass ones, so at this point a subclass's own fields are not yet set, and the
        // subclass has to trigger the reopening itself.
        if ( this.getClass() == QTSourceMovieInput.class ) {
            this.createSourceMovieInReadObject();
        }
    }

    @Override
    protected SourceMovie createSourceMovie( final File file, final Frame alertOwner )
    {
        try {
            return new QTSourceMovie( file );
        }
        catch ( final SourceMovieLoadingException e ) {
            final String message = String.format(
                    "動画の読み込みに失敗しました。"
                    + "%s は動画ファイルでないか、壊れているか、"
                    + "または非対応の形式であると思われます。",
                    file.getName() );

            _logger.log( Level.INFO, message, e );
            Alert.show( alertOwner, "動画の読み込みに失敗しました", message );

            return null;
        }
    }

    @Override
    protected String getDefaultName()
    {
        return Nukimas.MACOSX ? "動画ソース" : "動画ソース(QT)";
    }
}
