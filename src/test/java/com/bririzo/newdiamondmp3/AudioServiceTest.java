/*
 * Drives AudioService and SoundboardService directly under Robolectric. Each test binds a service
 * and gives it a playlist whose media the ShadowMediaPlayer knows. It then sends action intents
 * through onStartCommand, advances the main looper's clock, and compares the broadcasts sent with
 * an expected list. A receiver registered before every test collects each broadcast into one
 * shared list. broadcasts() drains that list, so each check sees only what happened since the
 * previous check. Durations and scheduled errors are registered on the shadow before the service
 * opens that media.
 */
package com.bririzo.newdiamondmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Each watched action is this prefix plus a suffix such as STATE_CHANGED; broadcasts() strips
     * the prefix so expectations use the short names.
     */
    private static final String BROADCAST = "com.bririzo.newdiamondmp3.broadcast.";
    /**
     * Extra keys are this prefix plus a name, e.g. EXTRA + "STATE" or EXTRA + "TRACK_INDEX".
     */
    private static final String EXTRA = "com.bririzo.newdiamondmp3.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper by the receiver from listen() and emptied by broadcasts(), so it
     * holds only the intents since the last check.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void listen() {
        // The filter Audio249810.onStart registers for its AudioServiceReceiver.
        IntentFilter filter = new IntentFilter(BROADCAST + "STATE_CHANGED");
        // Together with STATE_CHANGED, the filter covers five actions.
        for (String name : new String[]{"NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        // An intent filter matches only if it lists every category the intent carries, so
        // broadcasts sent with the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Delivery happens on the main looper, so intents land in received only when the looper is
        // idled, as send() and broadcasts() do.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /**
     * Sets the builder's fields directly, then builds one item from them.
     */
    private static AudioItem item(String title, String uri, AudioItem.Type type) {
        AudioItem.Builder item = new AudioItem.Builder();
        item.title = title;
        item.uri = uri;
        item.type = type;
        return item.build();
    }

    /** A playlist whose asset tracks are in assets/Audio249810, as the app's are. */
    private static Playlist playlist(AudioItem... items) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio249810/list", "list");
        // Copied into an ArrayList so the builder holds a list that can grow or shrink, which the
        // fixed-size Arrays.asList view cannot.
        builder.items = new ArrayList<>(Arrays.asList(items));
        return builder.build();
    }

    private static AudioItem remote(String title, String name, int duration) {
        String uri = "http://127.0.0.1/" + name;
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new MediaInfo(duration, 0));
        return item(title, uri, AudioItem.Type.REMOTE);
    }

    /** Binds the service as Audio249810.onStart does and takes it from the binder. */
    private <T extends AudioService> T bind(Class<T> serviceClass) {
        Intent start = new Intent("com.bririzo.newdiamondmp3.audio.action.START", null, app,
                serviceClass);
        start.putExtra(EXTRA + "PLAYER_TYPE", 0);
        // create() runs onCreate only; the service is not started until send() calls
        // onStartCommand.
        Service created = Robolectric.buildService(serviceClass, start).create().get();
        // The cast fails fast if the binder's service is not of the requested class.
        return serviceClass.cast(((ServiceBinder) created.onBind(start)).service.get());
    }

    /**
     * A negative trackIndex leaves TRACK_INDEX out, for actions such as pause or next that take no
     * track.
     */
    private static void send(AudioService service, String action, int trackIndex) {
        Intent intent = new Intent(action, null, service, service.getClass());
        if (trackIndex >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        }
        // Start flags 0 and start id 1; the service runs the command synchronously here.
        service.onStartCommand(intent, 0, 1);
        // Runs whatever the command posted to the main looper, so state and broadcasts are settled
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the looper clock forward by millis and runs everything due in that span, which is what
     * advances the shadow player's position and brings tracks to their end.
     */
    private static void elapse(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The broadcasts received since the last call, as "ACTION" or "ACTION=value". */
    private List<String> broadcasts() {
        // Idled first so broadcasts still queued for delivery reach received before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> list = new ArrayList<>();
        for (Intent intent : received) {
            String name = intent.getAction().substring(BROADCAST.length());
            // Only the first extra found, checked in this order, is appended; an intent with none
            // of them, such as TRACK_CHANGED, stays a bare name.
            if (intent.hasExtra(EXTRA + "STATE")) {
                name += "=" + intent.getStringExtra(EXTRA + "STATE");
            } else if (intent.hasExtra(EXTRA + "NOW_PLAYING_TEXT")) {
                name += "=" + intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT");
            } else if (intent.hasExtra(EXTRA + "SEEK_POSITION")) {
                // The -1 default only shows if the extra is present but not an int.
                name += "=" + intent.getIntExtra(EXTRA + "SEEK_POSITION", -1);
            } else if (intent.hasExtra(EXTRA + "ERROR_MESSAGE")) {
                name += "=" + intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
            }
            list.add(name);
        }
        // Cleared so the next call reports only what came after this one.
        received.clear();
        return list;
    }

    private static String foregroundText(Service service) {
        // Reads the title from the last notification the service passed to startForeground.
        Notification n = shadowOf(service).getLastForegroundNotification();
        return n.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void playsPausesResumesGoesNextSeeksAndStopsThroughTheIntents() {
        AudioService service = bind(AudioService.class);
        // The app's own asset, opened through its file descriptor (any descriptor is this media).
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // A fresh descriptor at offset 0 and length 0 maps through the transform to the same
        // source; it is 60000 ms long, which getDuration reports once Tone A is prepared.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new FileDescriptor(), 0, 0),
                new MediaInfo(60000, 0));
        service.setPlaylist(playlist(item("Tone A", "tone_a.wav", AudioItem.Type.ASSET),
                remote("Two", "two.mp3", 60000)));
        service.pendingPosition = 0;
        service.setAutoResume(false);
        // Before any track is prepared, both position and duration read -1.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(-1, service.getDuration());

        // A zero preparation delay lets Preparing and Playing both arrive within the one idle in
        // send().
        send(service, service.getPlayAction(), 0);
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED=Tone A",
                "STATE_CHANGED=Preparing", "STATE_CHANGED=Playing"), broadcasts());
        assertTrue(service.isPlaying() && !service.isStreaming());
        assertEquals(60000, service.getDuration());
        assertEquals("Tone A", foregroundText(service));

        // Two seconds of playback before the pause, which is where the position must stay.
        elapse(2000);
        send(service, service.getPauseAction(), -1);
        assertEquals(Arrays.asList("STATE_CHANGED=Paused"), broadcasts());
        assertTrue(service.isPaused());
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaylist().playerState);
        // Pausing leaves the foreground state.
        assertTrue(shadowOf(service).isForegroundStopped());
        // Time passing while paused must not move the position past 2000.
        elapse(5000);
        assertEquals(2000, service.getCurrentPosition());

        // PLAY on the paused track resumes it where it was, without preparing it again.
        send(service, service.getPlayAction(), 0);
        assertEquals(Arrays.asList("STATE_CHANGED=Playing"), broadcasts());
        assertEquals(2000, service.getCurrentPosition());

        // Called directly rather than by intent, it still broadcasts the new position.
        service.seekTo(30000);
        assertEquals(Arrays.asList("POSITION_CHANGED=30000"), broadcasts());
        assertEquals(30000, service.getCurrentPosition());
        // Rewind seeks to 0 and reports only the position, not a state change.
        send(service, service.getRewindAction(), -1);
        assertEquals(Arrays.asList("POSITION_CHANGED=0"), broadcasts());

        // Next moves from index 0 to 1, the remote track, which counts as streaming.
        send(service, service.getNextAction(), -1);
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED=Two",
                "STATE_CHANGED=Preparing", "STATE_CHANGED=Playing"), broadcasts());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying() && service.isStreaming());

        // Stop resets the position to -1, sets the no_track text and leaves the foreground.
        send(service, service.getStopAction(), -1);
        assertEquals(Arrays.asList("STATE_CHANGED=Stopped"), broadcasts());
        assertTrue(service.isStopped());
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aFinishedTrackIsFollowedAsTheRepeatModeSays() {
        AudioService service = bind(AudioService.class);
        // Two one-second tracks, so 1500 ms is past the end of whichever track is playing.
        service.setPlaylist(playlist(remote("One", "short1.mp3", 1000),
                remote("Two", "short2.mp3", 1000)));
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service, service.getPlayAction(), 0);
        // Discards the broadcasts of the start so only the automatic advance is checked next.
        broadcasts();

        // One ends at 1000 ms and the service moves on to Two by itself, with the same four
        // broadcasts as a manual play.
        elapse(1500);
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED=Two",
                "STATE_CHANGED=Preparing", "STATE_CHANGED=Playing"), broadcasts());

        // The last track ends: with repeat off, playback stops.
        elapse(1500);
        assertEquals(Arrays.asList("STATE_CHANGED=Stopped"), broadcasts());

        // With ONE_TRACK, Two ending at 1000 ms brings Two back, with a fresh track change and
        // preparation.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service, service.getPlayAction(), 1);
        broadcasts();
        elapse(1500);
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED=Two",
                "STATE_CHANGED=Preparing", "STATE_CHANGED=Playing"), broadcasts());
    }

    @Test
    public void aPlayerErrorIsBroadcastAndStopsTheService() {
        AudioService service = bind(AudioService.class);
        String broken = "http://127.0.0.1/broken.mp3";
        MediaInfo info = new MediaInfo(60000, 0);
        // The shadow raises MEDIA_ERROR_SERVER_DIED, extra 0, 500 ms into playback.
        info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(broken), info);
        // Only the broken URI is registered with the shadow; the asset is opened through the app's
        // assets.
        service.setPlaylist(playlist(item("Broken", broken, AudioItem.Type.REMOTE),
                item("Missing", "missing.wav", AudioItem.Type.ASSET)));

        send(service, service.getPlayAction(), 0);
        broadcasts();
        // 1000 ms passes the 500 ms error; the service stops, then broadcasts the formatted error
        // naming the track.
        elapse(1000);
        assertEquals(Arrays.asList("STATE_CHANGED=Stopped",
                "ERROR=" + app.getString(R.string.audio_error, "Broken")), broadcasts());
        assertTrue(service.isStopped());

        // An asset that is not there ends the same way.
        send(service, service.getPlayAction(), 1);
        // Only the last broadcast is pinned, since the order of those before it on this path is
        // not what the test checks.
        List<String> list = broadcasts();
        assertEquals("ERROR=" + app.getString(R.string.audio_error, "Missing"),
                list.get(list.size() - 1));
        assertTrue(service.isStopped());
    }

    @Test
    public void soundboardRestartsAPlayingSoundAndPausesOrPlaysOnlyWhenItSays() {
        SoundboardService service = bind(SoundboardService.class);
        service.setPlaylist(playlist(remote("Bell", "bell.mp3", 60000)));

        // Soundboard actions are constants on SoundboardService, not getters as on AudioService.
        send(service, SoundboardService.PLAY_ACTION, 0);
        assertTrue(service.isPlaying());
        // The notification title is the track title with the playing string in parentheses.
        assertEquals("Bell (" + app.getString(R.string.audio_notification_playing) + ")",
                foregroundText(service));
        // The audio focus is asked for on the music stream.
        assertEquals(AudioManager.STREAM_MUSIC,
                shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                        .getLastAudioFocusRequest().streamType);
        // Playback runs with the clock: 3000 ms elapsed gives position 3000.
        elapse(3000);
        assertEquals(3000, service.getCurrentPosition());
        broadcasts();

        // PLAY while playing starts the sound again from 0, without preparing it again.
        send(service, SoundboardService.PLAY_ACTION, 0);
        assertEquals(0, service.getCurrentPosition());
        assertTrue(service.isPlaying());
        // A restart on the same sound sends no broadcasts at all.
        assertEquals(Arrays.asList(), broadcasts());

        elapse(1000);
        // The first pause takes effect; the second finds the sound paused and does nothing, so
        // only one Paused broadcast is seen.
        send(service, SoundboardService.PAUSE_IF_PLAYING_ACTION, -1);
        assertTrue(service.isPaused());
        send(service, SoundboardService.PAUSE_IF_PLAYING_ACTION, -1);
        assertEquals(Arrays.asList("STATE_CHANGED=Paused"), broadcasts());

        // Resumes where the pause left it, at 1000 ms.
        send(service, SoundboardService.PLAY_IF_PAUSED_ACTION, -1);
        assertTrue(service.isPlaying());
        assertEquals(1000, service.getCurrentPosition());
        // Playing already: PLAY_IF_PAUSED neither restarts nor reloads the sound.
        elapse(1000);
        // One more second gives 2000 and no new broadcast, so the list holds only the resume's
        // single Playing.
        send(service, SoundboardService.PLAY_IF_PAUSED_ACTION, -1);
        assertEquals(2000, service.getCurrentPosition());
        assertEquals(Arrays.asList("STATE_CHANGED=Playing"), broadcasts());
        assertFalse(service.isStopped());
    }
}
