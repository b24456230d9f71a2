package jp.co.velralio.tamago.clicker.view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * Custom MediaPlayer view
 *
 */
public class MediaPlayerView extends VideoView{
    /**
     * Listener to handle events.
     */
    private MediaPlayerViewListener playListener;

    public MediaPlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MediaPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MediaPlayerView(Context context) {
        super(context);
    }

    /** {@inheritDoc} */
    @Override
    public boolean canPause() {
        // Always true, whatever the source, so attached controllers always show pause and seek.
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public boolean canSeekBackward() {
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public boolean canSeekForward() {
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public void seekTo(int msec) {
        // Notifies interface that seek was requested.
        if (playListener != null) {
            // The listener runs before the seek is passed on to VideoView.
            playListener.onSeekRequested();
        }

        super.seekTo(msec);
    }

    /** {@inheritDoc} */
    @Override
    public void start() {
        // Notifies interface that playing was started.
        if (playListener != null) {
            // The listener runs before playback is actually started.
            playListener.onPlayStarted();
        }

        super.start();
    }

    /**
     * Register a callback to be invoked on playing.
     *
     * @param listener The callback that will run
     */
    public void setOnPlayListener(final MediaPlayerViewListener listener) {
        // Only one listener is held; a new one replaces the old, and null stops notifications.
        playListener = listener;
    }

    /**
     * Interface definition for a callback to be invoked on playing.
     */
    public interface MediaPlayerViewListener {
        void onSeekRequested();

        void onPlayStarted();
    }
}
