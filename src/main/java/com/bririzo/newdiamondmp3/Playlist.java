package com.bririzo.newdiamondmp3;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with the current track, the shuffle and repeat modes, and where it came from
 * (path, className). Built by PlaylistBuilder, saved and read by PlaylistFile.
 */
public class Playlist {
	public enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum UpdateMode {
		AUTOMATIC
	}

	/** Who moves on: the user (MANUAL) or the end of a track (AUTOMATIC). */
	public enum AdvanceMode {
		MANUAL,
		AUTOMATIC
	}

	public String id;
	public String name;
	public String title;
	public String description;
	public String urlBase;
	public String whatsNew;
	/** The first segment of path: the assets folder the asset tracks live in. */
	public String folder;
	public String path;
	public String className;
	public UpdateMode updateMode;
	public ShuffleMode shuffleMode;
	public RepeatMode repeatMode;
	public long timestamp;
	public PlaylistBuilder.State state;
	public List<AudioItem> items;
	/** The order of item indices that next and previous walk when shuffling. */
	public List<Integer> shuffleOrder;
	/** The playback state of the current track, as the list shows it. */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	/**
	 * -1 means no current track; setCurrentIndex takes any value, and getCurrentItem then gives
	 * null for one outside the list.
	 */
	private int currentIndex = -1;

	Playlist(PlaylistBuilder b) {
		// A playlist without an id of its own is known by its path.
		id = b.id != null ? b.id : b.path;
		name = b.name;
		title = b.title;
		description = b.description;
		urlBase = b.urlBase;
		whatsNew = b.whatsNew;
		path = b.path;
		className = b.className;
		updateMode = b.updateMode;
		shuffleMode = b.shuffleMode;
		repeatMode = b.repeatMode;
		timestamp = b.timestamp;
		state = b.state;
		items = b.items;
		// A path without a slash is its own folder: "music" gives folder "music", and "music/rock"
		// gives "music".
		if (path != null) {
			int slash = path.indexOf('/');
			folder = slash >= 0 ? path.substring(0, slash) : path;
		}
		// A shuffled playlist gets its order at once, so next and previous have one to walk.
		if (shuffleMode == ShuffleMode.SHUFFLE)
			shuffle();
	}

	/** A playlist from a file that was read; the context is not needed for that. */
	public Playlist(PlaylistFile file, Context context) {
		// The file must have been read successfully first; until then contents is null.
		this(file.contents);
	}

	/** Decides from the app's resource whether the playlist is loaded and expanded by the manager. */
	public static boolean isExpandable(Context context) {
		return context.getResources().getBoolean(R.bool.Audio249810_playlist_expandable);
	}

	/** Called before playlists are compared; a playlist holds no shared state, so it checks nothing. */
	public static void validate() {
	}

	public int size() {
		return items != null ? items.size() : 0;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < size();
	}

	/** The item at index, or null for an index outside the list. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return currentIndex == index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** Same className and path: the same playlist, whatever its tracks and modes. */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && ObjectUtils.equal(className, other.className) &&
			ObjectUtils.equal(path, other.path);
	}

	/** Makes a new random shuffleOrder over all items. */
	public void shuffle() {
		int n = size();
		List<Integer> order = new ArrayList<>(n);

		for (int i = 0; i < n; i++)
			order.add(i);
		Collections.shuffle(order);
		shuffleOrder = order;
	}

	// The rule: the list is walked in item order, or in shuffleOrder when shuffling. After a track
	// ends (AUTOMATIC), ONE_TRACK stays on the same index; at either end ALL_TRACKS wraps round
	// and OFF stops. A user's step (MANUAL, and every previous) treats ONE_TRACK as OFF. With no
	// current track, next starts at the first and previous at the last. Returns false when there
	// is no track to go to; the current index is then unchanged.

	public boolean next(AdvanceMode mode) {
		if (size() == 0)
			return false;
		// After a track ends with ONE_TRACK the index stays; with no valid current track this
		// falls through to a normal step.
		if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK &&
			isValidIndex(currentIndex))
			return true;
		return step(1);
	}

	public boolean previous() {
		if (size() == 0)
			return false;
		return step(-1);
	}

	private boolean step(int direction) {
		final int n = size();
		final boolean shuffling = shuffleMode == ShuffleMode.SHUFFLE;

		// An order that is missing or of another length than the list is rebuilt, so the walk
		// continues from the current track's place in the new order.
		if (shuffling && (shuffleOrder == null || shuffleOrder.size() != n))
			shuffle();
		int position = -1;
		if (isValidIndex(currentIndex))
			position = shuffling ? shuffleOrder.indexOf(currentIndex) : currentIndex;
		if (position == -1)
			position = direction > 0 ? 0 : n - 1;
		else {
			position += direction;
			if (position < 0 || position >= n) {
				if (repeatMode != RepeatMode.ALL_TRACKS)
					return false;
				// Wraps round: with n = 5, stepping forward from 4 gives 0 and stepping back from
				// 0 gives 4.
				position = (position + n) % n;
			}
		}
		currentIndex = shuffling ? shuffleOrder.get(position) : position;
		return true;
	}

	/**
	 * Collects a playlist's fields, then builds it. The manager's expansion may be cancelled from
	 * another thread, hence the volatile state.
	 */
	public static class PlaylistBuilder {
		public enum State {
			PENDING,
			RUNNING,
			LOADED,
			CANCELLED
		}

		public String id;
		public String name;
		public String title;
		public String description;
		public String urlBase;
		public String whatsNew;
		/** "folder/name": the folder is where the playlist's asset tracks live. */
		public String path;
		public String className;
		public UpdateMode updateMode = UpdateMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public long timestamp;
		public volatile State state = State.PENDING;
		public List<AudioItem> items;

		/** A builder for a playlist the given component (an activity) shows. */
		public PlaylistBuilder(Context context) {
			// Records the component's class name, which isSamePlaylist compares together with
			// path.
			className = context.getClass().getName();
		}

		/**
		 * A builder for a new version of the playlist with this id. A playlist's id is its path
		 * (see Playlist), so the new version keeps the path and with it the assets folder.
		 */
		public PlaylistBuilder(String id, String name) {
			this.id = id;
			this.name = name;
			this.path = id;
		}

		/**
		 * Adds a track for each entry of the arrays, which describe the same track at the same
		 * index, the way Audio249810.onCreate does; arrays of different lengths add none. Stamps
		 * the time and marks the builder LOADED, unless it was cancelled.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
				String[] trackTypes) {
			// Marked RUNNING even when the arrays are rejected; items is then left as it was.
			state = State.RUNNING;
			if (files != null && titles != null && descriptions != null && trackTypes != null &&
				files.length == titles.length && files.length == descriptions.length &&
				files.length == trackTypes.length) {
				items = new ArrayList<>(files.length);
				for (int i = 0; i < files.length; i++) {
					// A cancel between entries stops here, keeping the tracks added so far, the
					// state CANCELLED and no new timestamp.
					if (isCancelled())
						return this;
					AudioItem.Builder itemBuilder = new AudioItem.Builder();

					itemBuilder.uri = files[i];
					itemBuilder.title = titles[i];
					itemBuilder.description = descriptions[i];
					// valueOf throws IllegalArgumentException for a name that is not an
					// AudioItem.Type constant, case included.
					itemBuilder.type = AudioItem.Type.valueOf(trackTypes[i]);
					items.add(itemBuilder.build());
				}
			}
			timestamp = System.currentTimeMillis();
			// A cancel that arrives after the loop keeps its state rather than becoming LOADED.
			if (!isCancelled())
				state = State.LOADED;
			return this;
		}

		public Playlist build() {
			return new Playlist(this);
		}

		public void cancel() {
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}
	}

	/**
	 * A playlist saved as JSON: written from a Playlist, read back into the fields a Playlist is
	 * made from. timestamp is the playlist's own, so a file's age is the age of its tracks.
	 */
	public static class PlaylistFile {
		public enum State {
			PENDING,
			RUNNING,
			FINISHED,
			FAILED,
			CANCELLED
		}

		public volatile State state = State.PENDING;
		public long timestamp;
		private Playlist playlist;
		/** What read found. */
		PlaylistBuilder contents;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
			this.timestamp = playlist.timestamp;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/**
		 * Reads the app's private file. A missing file throws FileNotFoundException; a file that
		 * is not a playlist fails with an IOException and state FAILED. A cancel stops the read.
		 */
		public void read(Context context, String filename) throws IOException {
			if (isCancelled())
				return;
			state = State.RUNNING;
			InputStream in = context.openFileInput(filename);
			String text;
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int count;

				while ((count = in.read(buffer)) != -1) {
					if (isCancelled())
						return;
					bytes.write(buffer, 0, count);
				}
				text = new String(bytes.toByteArray(), "UTF-8");
			}
			finally {
				in.close();
			}
			try {
				JSONObject json = new JSONObject(text);
				// This constructor sets path to the id; the saved path overrides it below.
				PlaylistBuilder b = new PlaylistBuilder(json.optString("id", null), json.optString("name", null));

				b.title = json.optString("title", null);
				b.description = json.optString("description", null);
				b.urlBase = json.optString("urlBase", null);
				b.whatsNew = json.optString("whatsNew", null);
				b.path = json.optString("path", null);
				b.className = json.optString("className", null);
				// An absent mode stays null instead of taking the builder's default; an unknown
				// name throws and fails the read.
				b.updateMode = json.has("updateMode") ? UpdateMode.valueOf(json.getString("updateMode")) : null;
				b.shuffleMode = json.has("shuffleMode") ? ShuffleMode.valueOf(json.getString("shuffleMode")) : null;
				b.repeatMode = json.has("repeatMode") ? RepeatMode.valueOf(json.getString("repeatMode")) : null;
				// timestamp is required: a file without it fails as not a playlist.
				b.timestamp = json.getLong("timestamp");
				JSONArray array = json.optJSONArray("items");
				if (array != null) {
					b.items = new ArrayList<>(array.length());
					for (int i = 0; i < array.length(); i++) {
						if (isCancelled())
							return;
						JSONObject o = array.getJSONObject(i);
						AudioItem.Builder item = new AudioItem.Builder();

						item.uri = o.optString("uri", null);
						item.title = o.optString("title", null);
						item.description = o.optString("description", null);
						item.artist = o.optString("artist", null);
						item.album = o.optString("album", null);
						item.year = o.optString("year", null);
						item.type = o.has("type") ? AudioItem.Type.valueOf(o.getString("type")) : null;
						b.items.add(item.build());
					}
				}
				b.state = PlaylistBuilder.State.LOADED;
				contents = b;
				// The file's timestamp follows what it holds, matching write, which saves the
				// playlist's own.
				timestamp = b.timestamp;
			}
			catch (JSONException | IllegalArgumentException ex) {
				state = State.FAILED;
				throw new IOException("Not a playlist file: " + filename, ex);
			}
			// A cancel after parsing keeps state CANCELLED, though contents is already set.
			if (!isCancelled())
				state = State.FINISHED;
		}

		/** Writes the playlist given to the constructor as one JSON object. */
		public void write(DataOutputStream out) throws IOException {
			// Requires the constructor that takes a playlist; with the empty one, playlist is
			// null.
			try {
				JSONObject json = new JSONObject();

				json.put("id", playlist.id);
				json.put("name", playlist.name);
				json.put("title", playlist.title);
				json.put("description", playlist.description);
				json.put("urlBase", playlist.urlBase);
				json.put("whatsNew", playlist.whatsNew);
				json.put("path", playlist.path);
				json.put("className", playlist.className);
				// Null fields are put as null, which makes JSONObject remove the key, so read sees
				// them as absent.
				json.put("updateMode", nameOf(playlist.updateMode));
				json.put("shuffleMode", nameOf(playlist.shuffleMode));
				json.put("repeatMode", nameOf(playlist.repeatMode));
				json.put("timestamp", timestamp);
				if (playlist.items != null) {
					JSONArray array = new JSONArray();

					for (AudioItem item : playlist.items) {
						JSONObject o = new JSONObject();

						o.put("uri", item.uri);
						o.put("title", item.title);
						o.put("description", item.description);
						o.put("artist", item.artist);
						o.put("album", item.album);
						o.put("year", item.year);
						o.put("type", nameOf(item.type));
						array.put(o);
					}
					json.put("items", array);
				}
				// Written as raw UTF-8 bytes with no length prefix, matching read, which takes the
				// whole file.
				out.write(json.toString().getBytes("UTF-8"));
			}
			catch (JSONException ex) {
				throw new IOException(ex);
			}
		}

		private static String nameOf(Enum<?> value) {
			return value != null ? value.name() : null;
		}
	}
}
