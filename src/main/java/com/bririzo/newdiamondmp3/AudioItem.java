package com.bririzo.newdiamondmp3;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Parcelable, as it goes into intents and the saved instance state.
 */
public class AudioItem implements Parcelable {
	/** The names the Audio249810_track_types resource array holds. */
	public enum Type {
		/** A file under assets/, in the playlist's folder. */
		ASSET,
		/** A remote file, by URL. */
		REMOTE,
		/** A Shoutcast live stream, by URL. */
		LIVE_STREAM;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	public static class Builder {
		public String uri;
		public String title;
		public String description;
		public String artist;
		public String album;
		public String year;
		public Type type;

		public AudioItem build() {
			return new AudioItem(uri, title, description, artist, album, year, type);
		}
	}

	public final String uri;
	public final String title;
	public final String description;
	public final String artist;
	public final String album;
	public final String year;
	public final Type type;

	AudioItem(String uri, String title, String description, String artist, String album,
			String year, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.artist = artist;
		this.album = album;
		this.year = year;
		this.type = type;
	}

	/** An item with no uri and no type, which matches no track. */
	public static AudioItem empty() {
		return new AudioItem(null, null, null, null, null, null, null);
	}

	/** The last path segment of a uri ("c.mp3" for "http://a/b/c.mp3"). */
	public static String getFileName(String uri) {
		// With no '/' lastIndexOf is -1, so the whole string is returned. A trailing '/' gives "".
		return uri.substring(uri.lastIndexOf('/') + 1);
	}

	/** Whether both are the same track, by uri; null-safe. */
	public static boolean isSameItem(AudioItem a, AudioItem b) {
		// Only the uri counts here, so the same track with other tags still matches; equals
		// compares every field.
		return a == b || (a != null && b != null && ObjectUtils.equal(a.uri, b.uri));
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	/** Remote files can be downloaded into the cache; assets and live streams cannot. */
	public boolean isCacheable() {
		return type == Type.REMOTE;
	}

	/** An asset's uri means nothing outside the app; other uris can be shared. */
	public boolean hasShareableUri() {
		// Requires a non-empty uri, so an empty() item is never shareable.
		return !isAsset() && uri != null && uri.length() > 0;
	}

	@Override public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof AudioItem))
			return false;
		AudioItem other = (AudioItem) o;
		return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title) &&
			ObjectUtils.equal(description, other.description) &&
			ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(album, other.album) &&
			ObjectUtils.equal(year, other.year) && type == other.type;
	}

	@Override public int hashCode() {
		// Built from the same fields as equals, so equal items hash alike.
		return java.util.Arrays.hashCode(new Object[] { uri, title, description, artist, album, year, type });
	}

	@Override public int describeContents() {
		return 0;
	}

	@Override public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		// The type travels as its name and may be null, as in empty(); createFromParcel reads the
		// fields in this order.
		dest.writeString(type != null ? type.name() : null);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override public AudioItem createFromParcel(Parcel in) {
			String uri = in.readString();
			String title = in.readString();
			String description = in.readString();
			String artist = in.readString();
			String album = in.readString();
			String year = in.readString();
			String type = in.readString();
			return new AudioItem(uri, title, description, artist, album, year,
				type != null ? Type.valueOf(type) : null);
		}

		@Override public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
