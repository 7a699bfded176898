package com.bririzo.newdiamondmp3;

import android.media.MediaPlayer;

/**
 * Holds the MediaPlayer of the track AudioService plays and tells which commands it takes now.
 */
public class PlaybackController {

    public enum SeekCommand {
        SEEK_TO
    }

    final MediaPlayer mediaPlayer;

    private final boolean liveStream;

    /**
     * Set only by the prepared callback; it is never cleared again.
     */
    private boolean prepared;

    PlaybackController(MediaPlayer mediaPlayer, boolean liveStream,
                       final MediaPlayer.OnPreparedListener listener) {
        this.mediaPlayer = mediaPlayer;
        this.liveStream = liveStream;
        // Wraps the caller's listener so prepared is set before it runs; a later
        // setOnPreparedListener on the player would bypass this.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                listener.onPrepared(mp);
            }
        });
    }

    /**
     * A track can be sought once it is prepared; a live stream never.
     */
    public boolean supports(SeekCommand command) {
        return (command == SeekCommand.SEEK_TO) && prepared && !liveStream;
    }

    public void seekTo(int msec) {
        mediaPlayer.seekTo(msec);
    }
}
