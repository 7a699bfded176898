/*
 * IntentService that loads, expands and saves a playlist on its worker thread, one intent at a
 * time. Each step records a PlaylistStatus both in a field and in private shared preferences under
 * STATUS, so the static query methods can read progress without a service reference. Outcomes go
 * out as broadcast intents that carry the status and a filename or playlist id. A loaded or
 * expanded playlist becomes the static current playlist. A CANCEL intent is caught in
 * onStartCommand on the main thread, and the worker checks the cancelled flag, file and builder
 * after its load or build step.
 */
package com.bririzo.newdiamondmp3;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.bririzo.newdiamondmp3.Playlist.PlaylistBuilder;
import com.bririzo.newdiamondmp3.Playlist.PlaylistFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio249810_PlaylistManager
	extends IntentService
{
	/**
	 * Static, so the playlist outlives each IntentService instance; it is shared by every caller
	 * of getCurrentPlaylist and setCurrentPlaylist. Volatile because the worker thread sets it
	 * while the main thread reads it.
	 */
	private static volatile Playlist currentPlaylist;
	/**
	 * Only ever set to true, from onStartCommand, and read by onHandleIntent on the worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the file being read or written so onStartCommand and onDestroy can mark it cancelled
	 * from another thread.
	 */
	private volatile PlaylistFile playlistFile;
	private volatile PlaylistBuilder playlistBuilder;
	/**
	 * Mirrors the last value written to preferences and fills the STATUS extra of broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the read finishes, is not cancelled and the file's age is
	 * within maxAge. A maxAge of 0 or less turns off the age check. With a one-day limit, a
	 * timestamp two days old gives STALE and null, and a future timestamp (negative age) is also
	 * STALE.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeInMilliseconds) {
		Playlist playlist = null;

		playlistFile = new PlaylistFile();
		if (playlistFile != null) {
			try {
				final long now = System.currentTimeMillis();

				// If the read is cancelled, no status is set, so it stays LOADING for
				// onHandleIntent to resolve; one that fails without an exception is ERROR_LOADING.
				playlistFile.read(this, filename);
				if (!playlistFile.isCancelled() &&
					playlistFile.state != PlaylistFile.State.FAILED) {
					// now is taken before the read, so the age counts from when loading began.
					final long age = now - playlistFile.timestamp;

					if (maxAgeInMilliseconds <= 0L || (age >= 0L && age <= maxAgeInMilliseconds)) {
						playlist = new Playlist(playlistFile, this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
				else if (playlistFile.state == PlaylistFile.State.FAILED)
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status persisted by setStatus and gives UNKNOWN when none is stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.bririzo.newdiamondmp3.Audio249810.PlaylistManager", MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * These helpers use the persisted status, so any context can ask about progress.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	/**
	 * Adds filename and playlist id only when they are non-null, so a receiver must tolerate
	 * either extra being absent.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();

		intent.setAction("com.bririzo.newdiamondmp3.Audio249810.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bririzo.newdiamondmp3.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.bririzo.newdiamondmp3.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.bririzo.newdiamondmp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}

	/**
	 * Null input or an empty filename, as well as any IOException from opening, writing, flushing
	 * or closing, ends in ERROR_SAVING and an error broadcast. Only a full write reaches SAVED.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new PlaylistFile(playlist);
			try {
				if (playlistFile != null) {
					final PlaylistFile file = playlistFile;
					DataOutputStream stream = null;

					file.state = PlaylistFile.State.RUNNING;
					try {
						stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
						file.write(stream);
						file.state = PlaylistFile.State.FINISHED;
					}
					catch (IOException ex) {
						file.state = PlaylistFile.State.FAILED;
						throw ex;
					}
					finally {
						// Nested finally so the stream closes even if flush throws; an exception
						// here reaches the outer catch as a save error.
						if (stream != null) {
							try {
								stream.flush();
							}
							finally {
								stream.close();
							}
						}
					}
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();

					intent.setAction("com.bririzo.newdiamondmp3.Audio249810.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.bririzo.newdiamondmp3.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
				}
				// Skips the error path below after a successful save.
				return;
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus value) {
		status = value;
		SharedPreferences prefs = getSharedPreferences("com.bririzo.newdiamondmp3.Audio249810.PlaylistManager", MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();

			if (edit != null) {
				edit.putString("STATUS", value.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows.
				edit.commit();
			}
		}
	}

	@Override public void onCreate() {
		super.onCreate();
	}

	@Override public void onDestroy() {
		// A file being saved is left alone, so shutting down does not mark a write in progress as
		// cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null &&
			(playlistFile.state == PlaylistFile.State.PENDING ||
			playlistFile.state == PlaylistFile.State.RUNNING)) {
			playlistFile.state = PlaylistFile.State.CANCELLED;
		}
		if (playlistBuilder != null &&
			(playlistBuilder.state == PlaylistBuilder.State.PENDING ||
			playlistBuilder.state == PlaylistBuilder.State.RUNNING)) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.bririzo.newdiamondmp3.Audio249810.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.bririzo.newdiamondmp3.PlaylistManager.extra.FILENAME");
				// The default maximum age is a day.
				final long maxAgeInMilliseconds = intent.getLongExtra("com.bririzo.newdiamondmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist newPlaylist = loadPlaylist(filename, maxAgeInMilliseconds);

					// Cancellation outranks a loaded playlist, which is then dropped with
					// CANCELLED_LOADING.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
						(playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (newPlaylist != null) {
						if (newPlaylist != null) {
							Intent loadedIntent = new Intent();

							loadedIntent.setAction("com.bririzo.newdiamondmp3.Audio249810.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers already see the new current
							// playlist.
							currentPlaylist = newPlaylist;
							loadedIntent.putExtra("com.bririzo.newdiamondmp3.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(loadedIntent);
						}
					}
					else {
						// Status is taken from loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING), so
						// receivers can tell apart why nothing was loaded.
						intent = new Intent();
						intent.setAction("com.bririzo.newdiamondmp3.Audio249810.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra("com.bririzo.newdiamondmp3.PlaylistManager.extra.STATUS", status.name());
						intent.putExtra("com.bririzo.newdiamondmp3.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(intent);
					}
				}
			}
			else if ("com.bririzo.newdiamondmp3.Audio249810.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist = null;
				// Rebuilds the current playlist under the same id and name, keeping its
				// description, title, URL base and what's-new text. It adds tracks from four
				// string-array resources whose ids come as extras.
				final Playlist oldPlaylist = currentPlaylist;

				if (oldPlaylist != null) {
					final String playlistId = oldPlaylist.id;
					final int filesResId = intent.getIntExtra("com.bririzo.newdiamondmp3.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.bririzo.newdiamondmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.bririzo.newdiamondmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.bririzo.newdiamondmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.bririzo.newdiamondmp3.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;

					// An empty filename turns off saving after expanding.
					if (!"".equals(filename))
						saveAfterExpanding = intent.getBooleanExtra("com.bririzo.newdiamondmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
					}
					else if (oldPlaylist != null) {
						final Resources resources = getResources();

						if (resources != null) {
							playlistBuilder = new PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
							if (playlistBuilder != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								final PlaylistBuilder builder = playlistBuilder;

								builder.description = oldPlaylist.description;
								builder.title = oldPlaylist.title;
								builder.urlBase = oldPlaylist.urlBase;
								builder.whatsNew = oldPlaylist.whatsNew;
								newPlaylist = builder
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
							}
						}
					}
					// The builder's cancellation is checked after building and takes precedence
					// over a built playlist.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							intent = new Intent();
							intent.setAction("com.bririzo.newdiamondmp3.Audio249810.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							intent.putExtra("com.bririzo.newdiamondmp3.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							sendBroadcast(intent);
						}
						// Saving runs next on the same worker thread, and its SAVING and SAVED or
						// ERROR_SAVING statuses replace EXPANDED.
						if (saveAfterExpanding)
							savePlaylist(newPlaylist, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// With no current playlist there is nothing to expand, so the error carries no
					// id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.bririzo.newdiamondmp3.Audio249810.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever playlist is current at the moment this intent is handled.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.bririzo.newdiamondmp3.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.bririzo.newdiamondmp3.Audio249810.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so CANCEL reaches work
	 * already running on the worker. The intent is still passed on, and onHandleIntent ignores it.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "com.bririzo.newdiamondmp3.Audio249810.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = PlaylistFile.State.CANCELLED;
			}
			if (playlistBuilder != null) {
				playlistBuilder.cancel();
			}
			// Asks the service to stop, and onDestroy then cancels a file or builder still pending
			// or running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	public Audio249810_PlaylistManager() {
		// The name given here names the worker thread.
		super("Audio249810_PlaylistManager");
	}
}
