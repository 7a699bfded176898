package com.bririzo.newdiamondmp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Plays the tracks of a playlist with MediaPlayer. It is driven by the actions its get...Action
 * methods name and broadcasts every change the way Audio249810.AudioServiceReceiver reads it.
 * SoundboardService extends it and hooks into it through the on... methods.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    /**
     * Whether the service holds the audio focus.
     */
    enum ServiceMode {
        RELEASED,
        ACQUIRED
    }

    private static final String EXTRA_TRACK_INDEX = "com.bririzo.newdiamondmp3.extra.TRACK_INDEX";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Position in milliseconds at which the next start begins; 0 starts where the player is.
     */
    public int pendingPosition;

    PlaybackState playbackState = PlaybackState.Stopped;
    ServiceMode serviceMode = ServiceMode.RELEASED;
    AudioFocus audioFocus;
    /**
     * The player of the current track; null while stopped.
     */
    PlaybackController player;

    private Playlist playlist;
    private AudioItem currentItem;
    private boolean streaming;
    private boolean autoResume;
    private boolean foreground;
    private String notificationText = "";

    private final MediaPlayer.OnCompletionListener completionListener =
            new MediaPlayer.OnCompletionListener() {

                public void onCompletion(MediaPlayer mp) {
                    // The playlist's repeat mode says what follows: the same track, the next one,
                    // or nothing.
                    if (playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
                        playCurrentItem();
                    } else {
                        stop();
                    }
                }
            };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {

        public boolean onError(MediaPlayer mp, int what, int extra) {
            fail();
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        audioFocus = new AudioFocus((AudioManager) getSystemService(AUDIO_SERVICE));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts the service; nothing is done then.
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                playIntent(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getPreviousAction().equals(action)) {
                // Previous and next do nothing without a playlist or when the playlist cannot
                // move.
                if (playlist != null && playlist.previous()) {
                    playCurrentItem();
                }
            } else if (getNextAction().equals(action)) {
                if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL)) {
                    playCurrentItem();
                }
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        audioFocus.abandon();
        super.onDestroy();
    }

    public String getPlayAction() {
        return "com.bririzo.newdiamondmp3.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.bririzo.newdiamondmp3.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.bririzo.newdiamondmp3.audio.action.STOP";
    }

    public String getPreviousAction() {
        return "com.bririzo.newdiamondmp3.audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return "com.bririzo.newdiamondmp3.audio.action.NEXT";
    }

    public String getSkipAction() {
        return "com.bririzo.newdiamondmp3.audio.action.SKIP";
    }

    public String getRewindAction() {
        return "com.bririzo.newdiamondmp3.audio.action.REWIND";
    }

    /**
     * Plays the playlist's item at the intent's TRACK_INDEX (the current item without one, the
     * first for an index outside the list). The track already loaded is not reloaded: if paused,
     * it resumes.
     */
    void playIntent(Intent intent) {
        if (playlist == null) {
            return;
        }
        // Without a TRACK_INDEX extra the current index is used; an index outside the list falls
        // back to 0, for example 7 in a list of 5.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // Preparing also counts as loaded, so a second play of a track still preparing does
        // nothing.
        if ((playbackState != PlaybackState.Stopped) && AudioItem.isSameItem(item, currentItem)) {
            if (playbackState == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        playlist.setCurrentIndex(index);
        playCurrentItem();
    }

    /**
     * Plays the intent's data uri, as a playlist of its own.
     */
    void playUrl(Intent intent) {
        String url = intent.getDataString();
        if (url == null) {
            return;
        }
        AudioItem.Builder item = new AudioItem.Builder();
        item.uri = url;
        item.title = AudioItem.getFileName(url);
        item.type = AudioItem.Type.REMOTE;
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.items = new ArrayList<>();
        builder.items.add(item.build());
        setPlaylist(builder.build());
        playlist.setCurrentIndex(0);
        playCurrentItem();
    }

    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            playIntent(intent);
        }
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            pause(true);
        }
    }

    /**
     * Pauses a playing track. Only a pause the user did not ask for (a short loss of the audio
     * focus) resumes by itself, and the service stays in the foreground for that.
     */
    void pause(boolean byUser) {
        if (playbackState == PlaybackState.Playing) {
            // player is set whenever the state is Playing, since playCurrentItem creates it before
            // preparing.
            player.mediaPlayer.pause();
            autoResume = !byUser;
            if (byUser) {
                // A user pause leaves the foreground and removes the notification; a focus pause
                // keeps both so playback can resume.
                leaveForeground();
            }
            setPlaybackState(PlaybackState.Paused);
            onPlaybackPaused();
        }
    }

    /**
     * Skips the loaded track for the next one of the playlist.
     */
    void skip() {
        // Nothing happens while stopped, even when the playlist has a next item.
        if ((playbackState != PlaybackState.Stopped) && playlist.next(Playlist.AdvanceMode.MANUAL)) {
            onPlaybackSkipped();
            playCurrentItem();
        }
    }

    /**
     * Back to the start of the track.
     */
    void rewind() {
        seekTo(0);
    }

    void stop() {
        // Releasing first calls onPlaybackReset before onPlaybackStopped.
        releasePlayer();
        currentItem = null;
        streaming = false;
        autoResume = false;
        audioFocus.abandon();
        serviceMode = ServiceMode.RELEASED;
        leaveForeground();
        setPlaybackState(PlaybackState.Stopped);
        onPlaybackStopped();
        // Ends the service. It also runs on every failure and whenever the playlist runs out.
        stopSelf();
    }

    /**
     * Opens the playlist's current item in a new player; onPrepared starts it. An asset is read
     * from the app's assets under the playlist's folder, anything else streams from its uri.
     */
    private void playCurrentItem() {
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            return;
        }
        // Focus is asked for before the old player is released. Playback goes on even when both
        // requests are refused.
        requestAudioFocus();
        releasePlayer();
        currentItem = item;
        streaming = !item.isAsset();
        MediaPlayer mp = new MediaPlayer();
        player = new PlaybackController(mp, item.type.isLiveStream(), this);
        mp.setOnCompletionListener(completionListener);
        mp.setOnErrorListener(errorListener);

        // Screens hear of the new track before preparing starts, and the state becomes Preparing
        // before any data source is set. A failure below therefore still ends in Stopped.
        sendBroadcast(newBroadcast("TRACK_CHANGED"));
        Intent text = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
        text.putExtra("com.bririzo.newdiamondmp3.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        sendBroadcast(text);
        onTrackChanged(getTrackTitle());
        setPlaybackState(PlaybackState.Preparing);
        try {
            if (streaming) {
                mp.setDataSource(item.uri);
            } else {
                String path = item.uri;
                if ((playlist.folder != null) && (playlist.folder.length() > 0)) {
                    path = playlist.folder + "/" + path;
                }
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // MediaPlayer lets the descriptor be closed as soon as setDataSource returns.
                    afd.close();
                }
            }
            mp.prepareAsync();
        } catch (IOException | IllegalArgumentException ex) {
            fail();
        }
    }

    /**
     * Resumes the paused track.
     */
    private void resume() {
        requestAudioFocus();
        setPlaybackState(PlaybackState.Playing);
        startPlaying();
    }

    /**
     * Stops, then tells the error, so the message is what the screen shows last.
     */
    private void fail() {
        // Read before stop(), which clears currentItem and would leave the title empty.
        String title = getTrackTitle();
        stop();
        Intent intent = newBroadcast("ERROR");
        intent.putExtra("com.bririzo.newdiamondmp3.extra.ERROR_MESSAGE",
                getString(R.string.audio_error, title));
        sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.mediaPlayer.release();
            player = null;
            // Called only when a player existed, so two stops in a row report the reset once.
            onPlaybackReset();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setPlaybackState(PlaybackState.Playing);
        setNotificationText(getNowPlayingText());
        startPlaying();
    }

    /**
     * Starts the prepared player, at pendingPosition if one is set, in the foreground.
     */
    void startPlaying() {
        // The pending position is dropped even when the player cannot seek; it never carries over
        // to the next start.
        if ((pendingPosition > 0) && player.supports(PlaybackController.SeekCommand.SEEK_TO)) {
            player.seekTo(pendingPosition);
        }
        pendingPosition = 0;
        autoResume = false;
        player.mediaPlayer.start();
        // Called on every start and resume. It shows the notification again after a user pause
        // removed it.
        startForeground(NOTIFICATION_ID, buildNotification());
        foreground = true;
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        // The playlist carries the state too, for the screen that shows and saves it.
        if (playlist != null) {
            playlist.playerState = state;
        }
        Intent intent = newBroadcast("STATE_CHANGED");
        intent.putExtra("com.bririzo.newdiamondmp3.extra.STATE", state.name());
        sendBroadcast(intent);
    }

    void setNotificationText(String text) {
        notificationText = text;
        // Outside the foreground there is no notification to update; the stored text is used at
        // the next startPlaying.
        if (foreground) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .notify(NOTIFICATION_ID, buildNotification());
        }
    }

    private Notification buildNotification() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists adds no second channel. IMPORTANCE_LOW
            // posts the notification without sound.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_channel_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(notificationText)
                .setOngoing(true)
                .build();
    }

    private void leaveForeground() {
        if (foreground) {
            // true also removes the notification.
            stopForeground(true);
            foreground = false;
        }
    }

    private Intent newBroadcast(String name) {
        Intent intent = new Intent("com.bririzo.newdiamondmp3.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Asks for the audio focus on the music stream before a track plays.
     */
    void requestAudioFocus() {
        if (audioFocus.request(AudioManager.STREAM_MUSIC)) {
            // A refusal leaves serviceMode unchanged.
            serviceMode = ServiceMode.ACQUIRED;
        }
    }

    /**
     * The audio focus duration hint asked for first.
     */
    int getFocusGain() {
        // Package-private, so subclasses in the package can change it.
        return AudioManager.AUDIOFOCUS_GAIN;
    }

    /**
     * The audio focus duration hint asked for when the first is refused.
     */
    int getFallbackFocusGain() {
        return AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Whether a track paused by a short loss of the audio focus resumes when the focus is back.
     */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public int getCurrentPosition() {
        // -1 while stopped or preparing, when MediaPlayer cannot yet report a position.
        return isPrepared() ? player.mediaPlayer.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.mediaPlayer.getDuration() : -1;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        // Preparing does not count: the player exists but cannot yet report a position or
        // duration.
        return (player != null) &&
                ((playbackState == PlaybackState.Playing) || (playbackState == PlaybackState.Paused));
    }

    /**
     * Whether the current track comes from a uri rather than from the app's assets.
     */
    public boolean isStreaming() {
        return streaming;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    String getTrackTitle() {
        return ((currentItem != null) && (currentItem.title != null)) ? currentItem.title : "";
    }

    public String getNowPlayingText() {
        String title = getTrackTitle();
        return (title.length() > 0) ? title : getString(R.string.no_track);
    }

    public void seekTo(int position) {
        // Seeks, and the broadcast and onProgressUpdate with it, happen only when the player
        // supports SEEK_TO.
        if ((player != null) && player.supports(PlaybackController.SeekCommand.SEEK_TO)) {
            player.seekTo(position);
            Intent intent = newBroadcast("POSITION_CHANGED");
            intent.putExtra("com.bririzo.newdiamondmp3.extra.SEEK_POSITION", position);
            sendBroadcast(intent);
            onProgressUpdate(getTrackTitle(), position);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the modes read as OFF and SEQUENTIAL.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    // Hooks for subclasses, each called where its name says.

    protected void onPlaybackStopped() {
    }

    /**
     * The player of a track was released, before another track or on stop.
     */
    protected void onPlaybackReset() {
    }

    protected void onTrackChanged(String trackName) {
    }

    protected void onPlaybackPaused() {
    }

    /**
     * The position of the track (value, in milliseconds) was moved.
     */
    protected void onProgressUpdate(String name, long value) {
    }

    protected void onPlaybackSkipped() {
    }

    /**
     * The audio focus, which the service asks for before it plays.
     */
    final class AudioFocus implements AudioManager.OnAudioFocusChangeListener {

        private final AudioManager audioManager;

        AudioFocus(AudioManager audioManager) {
            this.audioManager = audioManager;
        }

        /**
         * Asks for the focus on the given stream with getFocusGain's duration hint, and with
         * getFallbackFocusGain's if that is refused.
         */
        boolean request(int streamType) {
            // The fallback is requested only when the first request is refused.
            return (audioManager.requestAudioFocus(this, streamType, getFocusGain())
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                    || (audioManager.requestAudioFocus(this, streamType, getFallbackFocusGain())
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        }

        void abandon() {
            audioManager.abandonAudioFocus(this);
        }

        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                // Resumes only after a pause that was not the user's and only while still paused.
                if (autoResume && (playbackState == PlaybackState.Paused)) {
                    resume();
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                // A lasting loss pauses as if the user had asked, so the track never resumes by
                // itself and the notification goes away.
                serviceMode = ServiceMode.RELEASED;
                pause(true);
            } else {
                // Every other change, including the transient losses and the loss that allows
                // ducking, pauses with autoResume set. pause() does nothing unless the track is
                // playing.
                pause(false);
            }
        }
    }
}
