/*
 * Adapts a MediaPlayer that may be missing to the control interface that MediaController drives.
 * Every control call checks for a player first: with none, it reports 0 or false, or does nothing.
 * The buffering callback stores the last reported percentage for getBufferPercentage.
 * setMediaPlayer registers that callback on the new player and tells an optional listener about
 * the change.
 */
package at.gallavel.emerec.feed.feed.playback;

import android.media.MediaPlayer;
import android.widget.MediaController;

public class MediaPlayerWrapper  implements MediaController.MediaPlayerControl,
        MediaPlayer.OnBufferingUpdateListener {
    private MediaPlayer mediaPlayer;
    /**
     * Last percentage from onBufferingUpdate; it is not reset when setMediaPlayer swaps players,
     * so it keeps the old value until the new player reports.
     */
    private int bufferPercent;
    private PlayerChangeListener listener;

    public interface PlayerChangeListener {
        void onPlayerChanged(MediaPlayer player);
    }


    /**
     * Passing null detaches the wrapper, and the listener, if set, is told in that case too.
     */
    public void setMediaPlayer(MediaPlayer player) {
        mediaPlayer = player;
        if (mediaPlayer != null) {
            mediaPlayer.setOnBufferingUpdateListener(this);
        }
        if (listener != null){
            listener.onPlayerChanged(mediaPlayer);
        }
    }

    @Override
    public boolean canPause( ) {
        // Pause and seeking in both directions are offered whenever a player is attached, whatever
        // its state.
        return mediaPlayer != null;
    }

    @Override
    public boolean canSeekBackward( ) {
        return mediaPlayer != null;
    }

    @Override
    public boolean canSeekForward( ) {
        return mediaPlayer != null;
    }

    @Override
    public int getBufferPercentage( ) {
        if (mediaPlayer == null) {
            return 0;
        }
        return bufferPercent;
    }

    @Override
    public int getCurrentPosition( ) {
        if (mediaPlayer == null) {
            return 0;
        }
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public int getDuration( ) {
        if (mediaPlayer == null) {
            return 0;
        }
        return mediaPlayer.getDuration();
    }

    @Override
    public boolean isPlaying( ) {
        if (mediaPlayer == null) {
            return false;
        }
        return mediaPlayer.isPlaying();
    }

    @Override
    public void onBufferingUpdate(final MediaPlayer mp, final int percent) {
        bufferPercent = percent;
    }

    @Override
    public void pause( ) {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    @Override
    public void seekTo(final int i) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(i);
        }
    }

    @Override
    public void start( ) {
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    @Override
    public int getAudioSessionId( ) {
        // Always reports 0 as the session id.
        return 0;
    }
}
