/*
 * Drives the launched screen end to end through ScreenHost. Views are tapped and menu items
 * picked, then the intents the screen started are delivered to the bound services. The screen's
 * text from ScreenHost.describe is compared with shown(), built for the three asset tracks. Every
 * asset opens as the same one-minute media, so times read out of 1:00. Each tap and pick delivers
 * up to nine intents before returning, so the service has acted and the screen has heard back
 * before any assertion.
 */
package com.bririzo.newdiamondmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * Controls while a track plays: pause shown instead of play and the seek bar enabled; paused
     * or stopped screens swap pause for play.
     */
    private static final String PLAYING = "indicator_shuffle prev pause next indicator_repeat seekbar";
    private final ScreenHost host = new ScreenHost();
    private Audio249810 screen;

    @Before
    public void launch() throws Exception {
        // The app's asset tracks, one minute each, are the media the MediaPlayer shadow knows.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // One registration covers every asset, since the transform maps each descriptor to the
        // same source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new FileDescriptor(), 0, 0),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        screen = host.launch();
    }

    /** The screen's text with that now-playing line, current row (-1: none) and controls. */
    private static String shown(String nowPlaying, int current, String controls) {
        String rows = "";
        for (int i = 0; i < 3; i++) {
            rows += (i == current ? "> " : "  ") + "Tone " + "ACE".charAt(i) + "\n";
        }
        // The expected title line is always "Music".
        return "Title: Music\nNow playing: " + nowPlaying + "\n" + rows + "Controls: " + controls + "\n";
    }

    private void tap(View view) throws Exception {
        view.performClick();
        // Nine is an upper bound; delivery stops early once no started intent is left.
        host.deliver(9);
    }

    private void tap(int id) throws Exception {
        tap(screen.findViewById(id));
    }

    private void tapRow(int row) throws Exception {
        tap(((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row));
    }

    private void elapse(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The options menu as the activity creates and prepares it. */
    private Menu menu() {
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void pick(int itemId) throws Exception {
        // The menu is rebuilt and prepared on every pick, so its checked items reflect the state
        // at that moment.
        screen.onOptionsItemSelected(menu().findItem(itemId));
        host.deliver(9);
    }

    @Test
    public void opensWithTheTracksAndTheControls() {
        // Before any track: an empty title, 0:00 / 0:00, play shown and the seek bar disabled.
        assertEquals(shown("  0:00 / 0:00", -1, "indicator_shuffle prev play next indicator_repeat seekbar(disabled)"),
                ScreenHost.describe(screen));
        assertEquals(0, ((ViewGroup) screen.findViewById(R.id.contentAdLayout)).getChildCount());
        // Its receivers hear this app's broadcasts alone
        int receivers = 0;
        for (ShadowApplication.Wrapper receiver : shadowOf(host.app).getRegisteredReceivers()) {
            // Only receivers declared inside Audio249810 are counted; each must be registered not
            // exported, and there must be exactly three.
            if (receiver.broadcastReceiver.getClass().getEnclosingClass() == Audio249810.class) {
                assertEquals(Context.RECEIVER_NOT_EXPORTED, receiver.flags);
                receivers++;
            }
        }
        assertEquals(3, receivers);
    }

    @Test
    public void aTappedTrackPlaysAndTheElapsedTimeBlinksWhilePaused() throws Exception {
        // Row 1 is Tone C; 2100 ms later the elapsed time reads 0:02.
        tapRow(1);
        elapse(2100);
        assertEquals(shown("Tone C  0:02 / 1:00", 1, PLAYING), ScreenHost.describe(screen));

        tap(R.id.pause);
        View elapsed = screen.findViewById(R.id.time_current);
        // Half a second after the pause, the elapsed time is hidden.
        elapse(500);
        assertEquals(View.INVISIBLE, elapsed.getVisibility());
        elapse(500);
        // The text is unchanged by the pause: still 0:02, with play shown instead of pause.
        assertEquals(shown("Tone C  0:02 / 1:00", 1, PLAYING.replace("pause", "play")), ScreenHost.describe(screen));

        tap(R.id.play);
        elapse(500);
        // Half a second after playing resumes, the elapsed time is visible and stays so while
        // playing.
        assertTrue(host.audio.isPlaying() && elapsed.getVisibility() == View.VISIBLE);
    }

    @Test
    public void nextPrevAndStopGoThroughTheService() throws Exception {
        tapRow(0);
        // Next from Tone A plays row 1, Tone C, from 0:00.
        tap(R.id.next);
        assertEquals(shown("Tone C  0:00 / 1:00", 1, PLAYING), ScreenHost.describe(screen));
        tap(R.id.prev);
        pick(R.id.stop);
        assertTrue(host.audio.isStopped());
        // After prev and stop, row 0 is still marked current and the total time of 1:00 remains.
        assertEquals(shown("  0:00 / 1:00", 0, PLAYING.replace("pause", "play")), ScreenHost.describe(screen));
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        tapRow(2);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The middle of the track area between the paddings, so the drag lands near half of the
        // 60000 ms track.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // The down, move and up events are all at the same point, with zero times and no meta
            // state.
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, bar.getHeight() / 2f, 0));
        }
        ScreenHost.idle();
        // Allows 1000 ms either way around 30000 for rounding from pixels to progress.
        assertEquals(30000, bar.getProgress(), 1000);
        assertEquals(bar.getProgress(), host.audio.getCurrentPosition());
        // The elapsed text shows the same position, formatted by TimeFormatter.
        assertEquals(TimeFormatter.format(bar.getProgress()),
                ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenu() throws Exception {
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getPlaylist().shuffleMode);
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        pick(R.id.shuffle_mode_off);
        assertTrue(menu().findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.getPlaylist().shuffleMode);

        String[] toasts = {"Repeating current song", "Repeating all songs", "Repeat is off"};
        int[] checked = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        // Each tap moves to the next repeat mode, checked in the order single, all, off, with the
        // matching toast and menu check.
        for (int i = 0; i < 3; i++) {
            tap(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertTrue(menu().findItem(checked[i]).isChecked());
        }
        // The menu sets the mode directly, without cycling through the others.
        pick(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
    }

    @Test
    public void sharesWhatIsPlayingAndATrack() throws Exception {
        tapRow(0);
        pick(R.id.share);
        // Share starts an ACTION_SEND whose text names the playing track.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Tone A", sent.getStringExtra(Intent.EXTRA_TEXT));

        // A row's context menu shares that row's track, here row 2, Tone E, though Tone A is
        // playing.
        ScreenHost.longPressAndPick(screen, 2, "Share");
        assertEquals("Listening to Tone E", shadowOf(screen).getNextStartedActivity()
                .getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackBringsItsRowIntoView() throws Exception {
        pick(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        tapRow(2);
        // The list one row high, scrolled to the top: the current row is out of view.
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Width -1 is MATCH_PARENT; the height fits one row, so only one row is in view.
        list.setLayoutParams(new LinearLayout.LayoutParams(-1, list.getChildAt(0).getHeight()));
        list.scrollToPosition(0);
        assertEquals("  Tone A", ScreenHost.describe(screen).split("\n")[2]);
        pick(R.id.goto_current_track);
        assertEquals("> Tone E", ScreenHost.describe(screen).split("\n")[2]);
    }

    @Test
    public void theCacheIsBoundOnStartSyncedWithThePlaylistAndUnboundOnStop() throws Exception {
        String fileName = "com.bririzo.newdiamondmp3.extra.FILENAME";
        // The intent that started the cache service carried the cache's file name as an extra.
        assertEquals("Audio249810_cache.dat", shadowOf(host.app).getAllStartedServices().stream()
                .filter(i -> i.hasExtra(fileName)).findFirst().get().getStringExtra(fileName));

        // An entry left PLAYING though nothing plays: the sync on the next start stops it.
        host.cache.setStatus("tone_a.wav", CacheItem.CacheStatus.PLAYING);
        host.controller.pause().stop();
        // Stopping the screen unbinds both the audio and the cache services.
        assertEquals(2, shadowOf(host.app).getUnboundServiceConnections().size());
        host.controller.restart().resume();
        // Polls up to 200 times at 20 ms, about four seconds, sleeping and idling so work on other
        // threads can finish and post back.
        for (int i = 0; (i < 200) && (host.cache.getStatus("tone_a.wav") != CacheItem.CacheStatus.STOPPED); i++) {
            Thread.sleep(20);
            ScreenHost.idle();
        }
        assertEquals(CacheItem.CacheStatus.STOPPED, host.cache.getStatus("tone_a.wav"));
    }
}
