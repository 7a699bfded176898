/*
 * Tests the track-metadata tasks and the set-ringtone service against a local HTTP server,
 * Robolectric's shadowed metadata retriever and a content provider that stands in for the media
 * store. Each task test executes a task, blocks on its future in finish, then idles the main
 * looper so the result callback runs on the main thread, and checks what the Callback recorded.
 * The server answers /7.html with whatever statusPage holds when the request arrives, so a test
 * sets statusPage before it starts a task. The ringtone test runs the service's onHandleIntent
 * directly and captures the single broadcast it sends back.
 */
package com.bririzo.newdiamondmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoAndRingtoneTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private String host;
	/**
	 * Volatile because the server's handler thread reads it while the test thread writes it.
	 */
	private volatile String statusPage;

	/** Records what a task hands back, the way the activity's callbacks receive it. */
	private static class Callback implements ResultCallback<LoadResult> {
		/**
		 * Results in delivery order; the tests read element 0.
		 */
		final List<LoadResult> results = new ArrayList<>();

		public void onLoadComplete(LoadResult result) {
			results.add(result);
		}
	}

	@Before
	public void startServer() throws Exception {
		// Port 0 asks the system for a free port, and the real port is read back into host once
		// the server starts.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only /7.html has a handler, so a task that gets a result must have turned the stream URL
		// it was given into this status page URL.
		server.createContext("/7.html", exchange -> {
			// The page is read per request, so one test can change it between tasks.
			byte[] body = statusPage.getBytes("UTF-8");
			// The length is the byte count of the UTF-8 body, not the character count.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		host = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** Waits for an executed task and lets its result reach the main thread. */
	private static List<LoadResult> finish(AsyncTask<?, ?, ?> task, Callback callback) throws Exception {
		// Fails with a TimeoutException if the background work takes over 20 seconds. The idle
		// then runs the result delivery, which the main looper is still holding; without it the
		// list would stay empty.
		task.get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		return callback.results;
	}

	@Test
	public void shoutcastTaskReadsTheStatusPageAtTheStreamsHost() throws Exception {
		// Seven comma-separated fields: current listeners, status, peak, max, unique, bitrate and
		// title. Everything after the sixth comma is the title, so "Band &amp; Co - Song, Live"
		// keeps its comma and becomes "Band & Co - Song, Live".
		statusPage = "<html><body>12,1,40,100,9,128,Band &amp; Co - Song, Live</body></html>";
		Callback callback = new Callback();
		LoadResult result = finish(new ShoutcastMetadataTask(callback).execute(host + "/;stream.mp3"), callback).get(0);

		assertEquals(12, result.currentListeners);
		assertEquals(1, result.status);
		assertEquals(40, result.peakListeners);
		assertEquals(100, result.maxListeners);
		assertEquals(9, result.uniqueListeners);
		assertEquals(128, result.bitrate);
		assertEquals("Band & Co - Song, Live", result.getSongTitle());
	}

	@Test
	public void shoutcastTaskGivesEmptyForAMalformedPageOrAnUnreachableServer() throws Exception {
		// A non-numeric field ("forty"), a page with no fields, and a stopped server each give the
		// shared empty instance; assertSame checks identity, not equality.
		statusPage = "<html><body>12,1,forty,100,9,128,Song</body></html>";
		Callback callback = new Callback();
		assertSame(LoadResult.empty(), finish(new ShoutcastMetadataTask(callback).execute(host + "/"), callback).get(0));

		statusPage = "Server is down";
		callback = new Callback();
		assertSame(LoadResult.empty(), finish(new ShoutcastMetadataTask(callback).execute(host + "/"), callback).get(0));

		server.stop(0);
		callback = new Callback();
		assertSame(LoadResult.empty(), finish(new ShoutcastMetadataTask(callback).execute(host + "/"), callback).get(0));
	}

	@Test
	public void cancelledTaskCallsNothingBack() throws Exception {
		statusPage = "1,1,1,1,1,1,Song";
		Callback callback = new Callback();
		ShoutcastMetadataTask task = new ShoutcastMetadataTask(callback);
		task.execute(host + "/");
		// The background work is done, but its result is still queued on the main looper.
		// Cancelling now makes AsyncTask deliver onCancelled instead of onPostExecute.
		task.get(20, TimeUnit.SECONDS);
		// As the activity does when the progress dialog is cancelled before the result arrives.
		task.cancel(true);
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(callback.results.isEmpty());
	}

	@Test
	public void assetAndRemoteTasksReadTheTitleFromTheFilesMetadata() throws Exception {
		// The shadow retriever returns metadata only for a data source equal to the registered
		// one, so this uses the asset's own descriptor, offset and length.
		AssetFileDescriptor afd = app.getAssets().openFd("Audio249810/tone_a.wav");
		ShadowMediaMetadataRetriever.addMetadata(
				DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
				MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone A");
		Callback callback = new Callback();
		assertEquals("Tone A", finish(new AssetMetadataTask(callback).execute(afd), callback).get(0).getSongTitle());

		String tagged = host + "/tagged.mp3";
		// Registered under the URL with an empty header map. The unregistered plain.mp3 below has
		// no title.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(tagged, new HashMap<String, String>()),
				MediaMetadataRetriever.METADATA_KEY_TITLE, "Remote Song");
		callback = new Callback();
		assertEquals("Remote Song", finish(new RemoteMetadataTask(callback).execute(tagged), callback).get(0).getSongTitle());

		// A file with no title tag gives the shared empty result.
		callback = new Callback();
		assertSame(LoadResult.empty(), finish(new RemoteMetadataTask(callback).execute(host + "/plain.mp3"), callback).get(0));
	}

	/** Stands in for the device's media store: keeps the rows inserted, answers their MIME type. */
	public static class MediaStoreStandIn extends ContentProvider {
		/**
		 * The row at index i has id i + 1.
		 */
		final List<ContentValues> rows = new ArrayList<>();

		public boolean onCreate() { return true; }
		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			// Ids start at 1, so the first insert returns the URI with /1 appended, which the
			// alarm test expects.
			return ContentUris.withAppendedId(uri, rows.size());
		}
		public String getType(Uri uri) {
			// Maps the id back to its list index. An id that was never inserted throws an
			// IndexOutOfBoundsException.
			return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
		}
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
	}

	/**
	 * Runs the service synchronously with the given item and type and returns the one action it
	 * broadcast. The receiver is registered before the call and removed after the looper has
	 * delivered the broadcast.
	 */
	private String setAs(AudioItem item, int type) {
		final List<String> actions = new ArrayList<>();
		IntentFilter filter = new IntentFilter("com.bririzo.newdiamondmp3.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.bririzo.newdiamondmp3.SetRingtoneService.ERROR");
		// Every category an intent carries must be in the filter, so this lets a broadcast that
		// carries the default category match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		BroadcastReceiver receiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				actions.add(intent.getAction());
			}
		};
		app.registerReceiver(receiver, filter);

		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra("com.bririzo.newdiamondmp3.SetRingtoneService.AUDIO_ITEM", item);
		// The asset folder: the alarm test checks the copy against the asset
		// Audio249810/tone_a.wav.
		intent.putExtra("com.bririzo.newdiamondmp3.SetRingtoneService.AUDIO_FOLDER", "Audio249810");
		intent.putExtra("com.bririzo.newdiamondmp3.SetRingtoneService.RINGTONE_TYPE", type);
		// Calling onHandleIntent directly does the work on the test thread, not on the service's
		// worker thread.
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
		app.unregisterReceiver(receiver);
		// Exactly one outcome is expected: either RINGTONE_SET or ERROR.
		assertEquals(1, actions.size());
		return actions.get(0);
	}

	private static AudioItem asset(String uri) {
		AudioItem.Builder builder = new AudioItem.Builder();
		builder.uri = uri;
		builder.title = "Tone";
		builder.type = AudioItem.Type.ASSET;
		return builder.build();
	}

	@Test
	public void setRingtoneServiceMakesAnAssetTheDefaultAlarmAndReportsAMissingOne() throws Exception {
		MediaStoreStandIn mediaStore = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
		// 4 is RingtoneManager.TYPE_ALARM.
		assertEquals("com.bririzo.newdiamondmp3.SetRingtoneService.RINGTONE_SET", setAs(asset("tone_a.wav"), 4));

		assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
				RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
		ContentValues row = mediaStore.rows.get(0);
		assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
		assertFalse(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
		File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
		// The copy goes to the public Alarms directory under the asset's file name.
		assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "tone_a.wav"), copy);
		// Equal lengths show the whole asset was copied.
		assertEquals(app.getAssets().openFd("Audio249810/tone_a.wav").getLength(), copy.length());

		// The folder has no missing.wav, so the service reports ERROR.
		assertEquals("com.bririzo.newdiamondmp3.SetRingtoneService.ERROR", setAs(asset("missing.wav"), 4));
	}
}
