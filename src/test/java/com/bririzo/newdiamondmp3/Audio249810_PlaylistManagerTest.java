/*
 * Robolectric tests of Audio249810_PlaylistManager that build the service and call onHandleIntent
 * directly, then check the last broadcast's action and STATUS extra, the status getStatus reports
 * and the static current playlist. One test expands the bundled track arrays, saves them and loads
 * them back; one covers loads of a stale, a missing and an unnamed file; one shows that a CANCEL
 * makes later work end as cancelled.
 */
package com.bririzo.newdiamondmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Audio249810_PlaylistManagerTest {
	/**
	 * These prefixes must match the manager's strings exactly; the extra prefix has no Audio249810
	 * part, unlike the action and broadcast ones.
	 */
	private static final String ACTION = "com.bririzo.newdiamondmp3.Audio249810.PlaylistManager.action.";
	private static final String BROADCAST = "com.bririzo.newdiamondmp3.Audio249810.PlaylistManager.broadcast.";
	private static final String EXTRA = "com.bririzo.newdiamondmp3.PlaylistManager.extra.";
	private static final String FILE = "Audio249810_playlist.json";

	private Application app;

	@Before public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The current playlist is static, so it is cleared to keep one test's playlist out of the
		// next.
		Audio249810_PlaylistManager.setCurrentPlaylist(null);
	}

	/** Handles one intent on a new manager, as its worker thread does, and returns the last broadcast. */
	private Intent run(Intent intent) {
		Audio249810_PlaylistManager manager =
			Robolectric.buildService(Audio249810_PlaylistManager.class, intent).create().get();
		manager.onHandleIntent(intent);
		// The list holds every broadcast of the test so far, so the last entry belongs to this
		// intent only if it sent one; null only when none was ever sent.
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.isEmpty() ? null : sent.get(sent.size() - 1);
	}

	private Intent action(String name, String filename) {
		Intent intent = new Intent(ACTION + name, null, app, Audio249810_PlaylistManager.class);
		// A null name leaves the FILENAME extra out entirely, while "" is still put and leads to
		// the ERROR case.
		if (filename != null)
			intent.putExtra(EXTRA + "FILENAME", filename);
		return intent;
	}

	/** As Audio249810.expandPlaylist sends it. */
	private Intent expand() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.path = "Audio249810/playlist_730815_686881_249810";
		// Expanding works on the current playlist; the test later expects its folder to be
		// "Audio249810", the start of this path.
		Audio249810_PlaylistManager.setCurrentPlaylist(builder.build());
		return action("EXPAND", FILE)
			.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio249810_track_files)
			.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio249810_track_titles)
			.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio249810_track_descriptions)
			.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio249810_track_types)
			.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	private PlaylistStatus status() {
		return Audio249810_PlaylistManager.getStatus(app);
	}

	@Test public void expandSavesAndAFreshLoadReadsTheSameTracks() {
		assertEquals(BROADCAST + "PLAYLIST_SAVED", run(expand()).getAction());
		assertEquals(PlaylistStatus.SAVED, status());
		Playlist expanded = Audio249810_PlaylistManager.getCurrentPlaylist();
		String[] files = app.getResources().getStringArray(R.array.Audio249810_track_files);
		// One item per entry of the files array, the first URI equal to the first file name.
		assertEquals(files.length, expanded.size());
		assertEquals(files[0], expanded.getUri(0));
		assertEquals("Audio249810", expanded.folder);

		// Cleared so LOAD has to read the saved file rather than reuse the expanded playlist.
		Audio249810_PlaylistManager.setCurrentPlaylist(null);
		Intent loaded = run(action("LOAD", FILE));
		assertEquals(BROADCAST + "PLAYLIST_LOADED", loaded.getAction());
		assertEquals(FILE, loaded.getStringExtra(EXTRA + "FILENAME"));
		assertEquals(PlaylistStatus.FRESH, status());
		Playlist read = Audio249810_PlaylistManager.getCurrentPlaylist();
		// Items, folder and timestamp survive the round trip, and a file saved moments ago loads
		// as FRESH.
		assertEquals(expanded.items, read.items);
		assertEquals(expanded.folder, read.folder);
		assertEquals(expanded.timestamp, read.timestamp);
	}

	@Test public void staleMissingAndUnnamedFilesAreNotLoaded() {
		Playlist.PlaylistBuilder old = new Playlist.PlaylistBuilder("Audio249810/p", "p");
		// Two days old (2 × 86400000 ms), which the manager reports as STALE while a just-saved
		// file is FRESH.
		old.timestamp = System.currentTimeMillis() - 2 * 86400000L;
		Audio249810_PlaylistManager.setCurrentPlaylist(old.build());
		run(action("SAVE", FILE));

		Intent stale = run(action("LOAD", FILE));
		assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", stale.getAction());
		assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.STALE, status());

		// A missing file gives PLAYLIST_NOT_LOADED with NOT_FOUND, unlike the empty name below,
		// which gives ERROR with ERROR_LOADING.
		Intent missing = run(action("LOAD", "none.json"));
		assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", missing.getAction());
		assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

		Intent unnamed = run(action("LOAD", ""));
		assertEquals(BROADCAST + "ERROR", unnamed.getAction());
		assertEquals("ERROR_LOADING", unnamed.getStringExtra(EXTRA + "STATUS"));
	}

	@Test public void cancelEndsTheRunAsCancelled() {
		Audio249810_PlaylistManager manager =
			Robolectric.buildService(Audio249810_PlaylistManager.class).create().get();
		// CANCEL goes through onStartCommand, and on this same manager it still applies to both
		// intents handled afterwards.
		manager.onStartCommand(action("CANCEL", null), 0, 1);

		manager.onHandleIntent(action("LOAD", FILE));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(BROADCAST + "ERROR", sent.get(0).getAction());
		assertEquals("CANCELLED_LOADING", sent.get(0).getStringExtra(EXTRA + "STATUS"));

		Intent expand = expand();
		Playlist pending = Audio249810_PlaylistManager.getCurrentPlaylist();
		manager.onHandleIntent(expand);
		sent = shadowOf(app).getBroadcastIntents();
		assertEquals(BROADCAST + "ERROR", sent.get(1).getAction());
		assertEquals("CANCELLED_EXPANDING", sent.get(1).getStringExtra(EXTRA + "STATUS"));
		for (Intent i : sent)
			assertNotEquals(BROADCAST + "PLAYLIST_EXPANDED", i.getAction());
		// A cancelled expansion leaves the very same playlist object current.
		assertSame(pending, Audio249810_PlaylistManager.getCurrentPlaylist());
	}
}
