/*
 * Drives the Audio249810 screen through ScreenHost: it long-presses rows, picks context-menu
 * items, answers dialogs and permission requests, and reads what the screen shows or starts. Setup
 * starts a local server whose /7.html handler holds its reply until the answer latch opens and
 * counts down served once the reply is written. This lets a test cancel the wait dialog before the
 * reply arrives. Setup also registers shadow metadata for assets and for the remote song, then
 * installs a three-track playlist and broadcasts PLAYLIST_LOADED so the screen shows its rows.
 */
package com.bririzo.newdiamondmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.google.common.util.concurrent.Uninterruptibles;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Track info and set-as-sound from a row's context menu, on an asset, a remote and a live track. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoScreenTest {
    private final ScreenHost host = new ScreenHost();
    private HttpServer server;
    /**
     * answer releases the server's reply; served signals that the reply has been written.
     */
    private final CountDownLatch answer = new CountDownLatch(1), served = new CountDownLatch(1);
    private Audio249810 screen;

    @Before
    public void launch() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // Stops waiting after 10 seconds and replies anyway if the latch never opens.
            Uninterruptibles.awaitUninterruptibly(answer, 10, TimeUnit.SECONDS);
            byte[] body = "<html><body>12,1,40,100,9,128,Band - Song</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
            served.countDown();
        });
        server.start();
        String http = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Every file descriptor maps to the same key, "asset", so the title registered for a blank
        // descriptor matches any asset the screen opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(new FileDescriptor(), 0, 0),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "A440");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(http + "song.mp3",
                new HashMap<String, String>()), MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Song");

        screen = host.launch();
        // The playlist the manager hands over: an asset, a remote file and a live stream.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio249810/list", "list");
        builder.className = screen.getClass().getName();
        // Parallel arrays, where index i gives track i's URI, title, description and type name.
        // Row 0 is a relative asset, row 1 a remote file and row 2 a live stream at the server's
        // root.
        builder.addTracks(new String[]{"tone_a.wav", http + "song.mp3", http},
                new String[]{"Tone A", "Song", "Radio"}, new String[]{"One second of A", "", ""},
                new String[]{"ASSET", "REMOTE", "LIVE_STREAM"});
        Audio249810_PlaylistManager.setCurrentPlaylist(builder.build());
        host.app.sendBroadcast(new Intent("com.bririzo.newdiamondmp3.Audio249810.PlaylistManager.broadcast.PLAYLIST_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        ScreenHost.describe(screen); // lays the new rows out
    }

    @After
    public void stop() {
        // Opens the latch so a handler that is still waiting can return before the server stops.
        answer.countDown();
        server.stop(0);
    }

    /** Picks Track info on a row and returns the info dialog's text, once it shows. */
    private String info(int row) throws Exception {
        ScreenHost.longPressAndPick(screen, row, "Track info");
        // Polls for up to 250 × 20 ms = 5 seconds, idling each round so the task's result posted
        // to the main thread is handled.
        for (int i = 0; (i < 250) && !screen.showingTrackInfo; i++) {
            Thread.sleep(20);
            ScreenHost.idle();
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String text = ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText() + ": ";
        // Only visible views add their text, each followed by "|"; with the server down, the live
        // stream gives just "Radio|".
        for (int id : new int[]{R.id.title_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView view = (TextView) dialog.findViewById(id);
            text += view.getVisibility() == View.VISIBLE ? view.getText() + "|" : "";
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ScreenHost.idle();
        // Robolectric's showDialog prepares a dialog only when it creates it, Android on every show.
        screen.removeDialog(2);
        // Line breaks become "/", so a title text of "Tone A", a blank line and "A440" reads "Tone
        // A//A440".
        return text.replace(System.getProperty("line.separator"), "/");
    }

    @Test
    public void trackInfoForAnAssetARemoteFileAndALiveStream() throws Exception {
        // Opens the latch first so the live stream's fetch is answered at once.
        answer.countDown();
        assertEquals("Track info: Tone A//A440|One second of A|", info(0));
        assertEquals("Track info: Song//Tagged Song|", info(1));
        assertEquals("Track info: Radio//Band - Song|Server is online/Listeners: 12 (9 unique)/Peak listeners: 40/"
                + "Max listeners: 100/Bitrate: 128 kbps|", info(2));

        // The server is gone: the fetch fails and the basic info shows.
        server.stop(0);
        // The fetch fails and gives the empty result, so only the title view is visible.
        assertEquals("Track info: Radio|", info(2));
    }

    @Test
    public void cancellingTheWaitDropsALateResult() throws Exception {
        // Cancels the wait dialog before the server answers, then lets the reply through. After
        // the reply is served, the sleep and idle give a late result time to arrive. The info
        // dialog must not appear, and the wait dialog must still be the latest dialog.
        ScreenHost.longPressAndPick(screen, 2, "Track info");
        ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
        wait.cancel();
        answer.countDown();
        served.await(10, TimeUnit.SECONDS);
        Thread.sleep(200);
        ScreenHost.idle();
        assertFalse(screen.showingTrackInfo);
        assertSame(wait, ShadowDialog.getLatestDialog());
    }

    private void writeSettings(int mode) {
        // Sets the write-settings app op for this app, which decides whether the screen must first
        // ask to be allowed to change system settings.
        shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), mode);
    }

    /** Answers OK in the confirmation dialog; returns its message. */
    private static String ok() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ScreenHost.idle();
        return message;
    }

    /** Answers the storage permission request the screen made, as the system's dialog does. */
    private void answerStorage(boolean granted) {
        // The screen's permission request shows up as an activity started for a result, carrying
        // the names it asked for.
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, names[0]);
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{
                        granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
    }

    /** What the screen sent SetRingtoneService: "title folder type", or null. */
    private String ringtoneService() {
        // Takes started services off the queue until the first SetRingtoneService intent. Skipped
        // and returned intents are consumed, so each call sees only newer ones. It gives null when
        // there is no such intent.
        for (Intent intent; (intent = shadowOf(host.app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().endsWith(".SetRingtoneService")) {
                String extra = "com.bririzo.newdiamondmp3.SetRingtoneService.";
                // For example "Tone A Audio249810 2": title, folder and ringtone type.
                return ((AudioItem) intent.getParcelableExtra(extra + "AUDIO_ITEM")).title + " "
                        + intent.getStringExtra(extra + "AUDIO_FOLDER") + " "
                        + intent.getIntExtra(extra + "RINGTONE_TYPE", -1);
            }
        }
        return null;
    }

    @Test
    public void setAsRingtoneNotificationOrAlarmThroughThePermissions() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With write settings refused, the screen first shows a confirmation. OK then opens the
        // system settings screen for this package.
        writeSettings(AppOpsManager.MODE_ERRORED);
        ScreenHost.longPressAndPick(screen, 0, "Set as ringtone");
        assertEquals(screen.getString(R.string.write_settings_permission_request), ok());
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("package:com.bririzo.newdiamondmp3", settings.getDataString());
        // The user allows it in the system's screen, then denies the storage permission.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Returning from settings with the op allowed makes the screen ask for storage; a denial
        // then starts no service.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        answerStorage(false);
        assertNull(ringtoneService());

        // Both permissions can now be asked for directly, with no confirmation dialog; 2 is
        // RingtoneManager.TYPE_NOTIFICATION.
        ScreenHost.longPressAndPick(screen, 0, "Set as notification sound");
        answerStorage(true);
        assertEquals("Tone A Audio249810 2", ringtoneService());

        // Once the storage rationale is due, a confirmation with the file-save message comes
        // before the request; 4 is the alarm type.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        ScreenHost.longPressAndPick(screen, 0, "Set as alarm sound");
        assertEquals(screen.getString(R.string.file_save_permission_request), ok());
        answerStorage(true);
        assertEquals("Tone A Audio249810 4", ringtoneService());

        // The live-stream row still passes through both permission steps, but the screen then
        // refuses with a toast and starts no service.
        ScreenHost.longPressAndPick(screen, 2, "Set as ringtone");
        ok();
        answerStorage(true);
        assertNull(ringtoneService());
        assertEquals("A live stream can't be set as ringtone.", ShadowToast.getTextOfLatestToast());
    }
}
