/*
 * Opens a movie through QuickTime for Java and serves its first video track as numbered frames.
 * The constructor reads the sample count, box size, time scales and durations once. grabPixels
 * then seeks a MoviePlayer to a frame's start and copies the QTImageProducer's picture into a
 * pooled int array with PixelGrabber. Frame numbers start at 1, and frameToMediaTime maps them to
 * a start and length in media time. A weak map keeps each producer reachable as long as its Movie
 * is, and dispose removes that entry before disposing the movie.
 */
package ch.welrorel.nukimas2.filters;

import ch.welrorel.nukimas2.Nukimas;
import ch.welrorel.nukimas2.UnhandledException;
import ch.welrorel.nukimas2.WindowsUtils;
import ch.welrorel.nukimas2.core.ArrayPool;

import java.awt.Dimension;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import quicktime.QTException;
import quicktime.app.view.MoviePlayer;
import quicktime.app.view.QTImageProducer;
import quicktime.qd.QDRect;
import quicktime.std.StdQTException;
import quicktime.std.movies.Movie;
import quicktime.std.movies.Track;
import quicktime.std.movies.media.DataRef;
import quicktime.std.movies.media.Media;
import quicktime.util.QTUtils;

public class QTSourceMovie implements SourceMovie
{
    private static final Logger _logger = Logger.getLogger( QTSourceMovie.class.getName() );

    // Movieが生きている間、対応するImageProducerを保持しておく
    private static final Map<Movie, QTImageProducer> _safeDisposer = Collections.synchronizedMap( new WeakHashMap<Movie, QTImageProducer>() );

    /**
     * Lets floor turn a time that should be whole but lands just below it, such as 1000.9999999,
     * into the intended integer.
     */
    private static final double EPSILON = 1.0E-8;

    private final Movie              _movie;
    private final Track              _track;
    private final Media              _media;
    private final int                _frameCount;
    private final Dimension          _frameSize;
    private final int                _movieTimeScale;
    private final int                _mediaTimeScale;
    private final int                _trackDuration;
    private final int                _mediaDuration;
    private final MoviePlayer        _moviePlayer;
    private final QTImageProducer _imageProducer;


    public QTSourceMovie( File file ) throws SourceMovieLoadingException
    {
        // A local copy lets the catch block dispose the movie, because the final field _movie
        // cannot be read there while it may still be unassigned.
        Movie movie = null;
        try {
            // On Windows the File returned by WindowsUtils.createReferenceMovieToCommonDocDir is
            // opened in place of the given one, and any load failure names that file.
            if ( Nukimas.WINDOWS ) {
                file = WindowsUtils.createReferenceMovieToCommonDocDir( file );
            }

            final DataRef dataRef = new DataRef( "file://" + file.getAbsolutePath() );

            _movie = movie = Movie.fromDataRef( dataRef, 1 );

            // 1986618469 = 'vide'、5 = トラックのメディアタイプで検索し、有効なトラックのみ
            _track = _movie.getIndTrackType( 1, 1986618469, 5 );
            _media = _track.getMedia();
            _frameCount = _media.getSampleCount();
            final QDRect rect = _movie.getBox();
            _frameSize = new Dimension( rect.getWidth(), rect.getHeight() );

            _movieTimeScale = _movie.getTimeScale();
            _mediaTimeScale = _media.getTimeScale();

            _trackDuration = _track.getDuration();
            // This must come after the frame-count, time-scale and track-duration assignments,
            // because the fallback in getMediaDuration reads those fields.
            _mediaDuration = this.getMediaDuration( _media );

            _moviePlayer = new MoviePlayer( _movie );
            _imageProducer = new QTImageProducer( _moviePlayer, _frameSize );
            _safeDisposer.put( _movie, _imageProducer );

            // Frame times are computed from movie time 0 without adding the track offset, so a
            // nonzero offset is only logged.
            if ( _track.getOffset() != 0 ) {
                _logger.log( Level.WARNING, "track offset is not 0: " + _track.getOffset() );
            }
        }
        catch ( final QTException e ) {
            _logger.log( Level.INFO, e.toString(), e );
            // A movie that opened but cannot be used is closed again.
            if ( movie != null ) {
                try {
                    movie.disposeQTObject();
                }
                catch ( final QTException e1 ) {
                    _logger.log( Level.SEVERE, e1.getMessage(), e1 );
                }
            }
            throw new SourceMovieLoadingException( file, e );
        }
        catch ( final IOException e ) {
            _logger.log( Level.INFO, e.toString(), e );
            throw new SourceMovieLoadingException( file, e );
        }
    }

    /**
     * When the media cannot report its duration, the track duration is converted into media units
     * and snapped to 29.97 or 59.94 fps if the implied rate is within 0.01 of either. Example:
     * movie scale 600, media scale 30000, track duration 6005 and 300 frames give 300250 units, or
     * 29.975 fps, which snaps to 300 / 29.97 × 30000 ≈ 300300.
     */
    private int getMediaDuration( final Media media )
    {
        try {
            return media.getDuration();
        }
        catch ( final StdQTException e ) {
            // 取得できない場合はトラックの長さから推定する
            _logger.log( Level.INFO, e.toString() );
            double mediaDuration = (double)_mediaTimeScale / _movieTimeScale * _trackDuration;
            final double fps = (double)_frameCount / mediaDuration * _mediaTimeScale;

            if ( Math.abs( fps - 29.97 ) < 0.01 ) {
                mediaDuration = _frameCount / 29.97 * _mediaTimeScale;
            }

            else if ( Math.abs( fps - 59.94 ) < 0.01 ) {
                mediaDuration = _frameCount / 59.94 * _mediaTimeScale;
            }

            return (int)Math.round( mediaDuration );
        }
    }

    @Override
    public void dispose()
    {
        try {
            // The producer's entry is dropped before the movie is disposed; a failure is logged,
            // not thrown.
            _safeDisposer.remove( _movie );
            _movie.disposeQTObject();
        }
        catch ( final QTException e ) {
            _logger.log( Level.SEVERE, e.getMessage(), e );
        }
    }

    @Override
    public int getFrameCount()
    {
        return _frameCount;
    }

    @Override
    public Dimension getFrameSize()
    {
        return _frameSize;
    }

    @Override
    public int getMediaTimeScale()
    {
        return _mediaTimeScale;
    }

    @Override
    public long getMediaDuration()
    {
        return _mediaDuration;
    }

    @Override
    public int[] grabPixels( int frame )
    {
        final int[] pixels = ArrayPool.get( _frameSize.width * _frameSize.height );

        // Frames before the first come back opaque black, and numbers past the end are clamped to
        // the last frame.
        if ( frame < 1 ) {
            Arrays.fill( pixels, 0xFF000000 );
            return pixels;
        }

        if ( frame > _frameCount ) {
            frame = _frameCount;
        }

        QTUtils.reclaimMemory();

        try {
            // Frame n starts at track time (n − 1) × trackDuration / frameCount; with a duration
            // of 6006 and 300 frames, frame 51 starts at 1001. The redraw renders that time into
            // the producer before its pixels are read.
            _moviePlayer.setTime( this.floor( this.frameToMovieTime( frame ) ) );
            _imageProducer.redraw( null );
        }
        catch ( final QTException e ) {
            _logger.log( Level.SEVERE, e.toString(), e );
            throw new UnhandledException( e );
        }


        // Copies the whole frame into the pooled array with a scan line of one width. grabPixels
        // blocks until the copy is done, and the caller receives the array.
        final PixelGrabber pg = new PixelGrabber(
                _imageProducer, 0, 0, _frameSize.width, _frameSize.height,
                pixels, 0, _frameSize.width );

        try {
            pg.grabPixels();
        }
        catch ( final InterruptedException e ) {
            _logger.log( Level.SEVERE, e.getMessage(), e );
            throw new UnhandledException( e );
        }

        return pixels;
    }

    private int floor( final double d )
    {
        return (int)Math.floor( d + EPSILON );
    }

    private double frameToMovieTime( final int frame )
    {
        return (double)_trackDuration / _frameCount * (frame - 1);
    }

    @Override
    public TimeInfo frameToMediaTime( final int frame )
    {
        // The start and the per-frame length are both floored: 300300 media units over 300 frames
        // gives 1001 per frame, so frame 3 starts at 2002.
        final double duration = (double)_mediaDuration / _frameCount;
        final double time = duration * (frame - 1);

        return new TimeInfo( floor( time ), floor( duration ) );
    }
}
