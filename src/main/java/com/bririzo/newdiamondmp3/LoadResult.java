package com.bririzo.newdiamondmp3;

/**
 * The metadata a MetadataTask found: a song title and, for a Shoutcast stream, the server's
 * status numbers.
 */
public class LoadResult
{
	/** Shared by every load that found nothing; callers compare it by reference. */
	private static final LoadResult EMPTY = new LoadResult("");

	final int status;
	final int currentListeners;
	final int uniqueListeners;
	final int peakListeners;
	final int maxListeners;
	final int bitrate;
	private final String songTitle;

	/**
	 * A result with a title only; the status, listener counts and bitrate are all 0.
	 */
	LoadResult(String songTitle) {
		this(0, 0, 0, 0, 0, 0, songTitle);
	}

	/**
	 * The six numbers are stored as given, with no range check.
	 */
	LoadResult(int status, int currentListeners, int uniqueListeners, int peakListeners,
			int maxListeners, int bitrate, String songTitle) {
		this.status = status;
		this.currentListeners = currentListeners;
		this.uniqueListeners = uniqueListeners;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle != null ? songTitle : "";
	}

	static LoadResult empty() {
		return EMPTY;
	}

	/** Never null; empty when there is no title. */
	String getSongTitle() {
		return songTitle;
	}
}
