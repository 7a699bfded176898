package com.bririzo.newdiamondmp3;

/**
 * The cache record of one audio file.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    /** Path of the cached file, "" when none was set. */
    public String path = "";
    /** Playback position. */
    public int progress;
    /** True when the file has been downloaded. */
    public boolean cached;
    public CacheStatus status = CacheStatus.NONE;

    /**
     * Returns a new record on each call, not a shared one, so callers may change it freely.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
