package com.bririzo.newdiamondmp3;

/**
 * A store of cache records, one per source uri.
 */
public interface CacheStore {

    /**
     * Told of every status change of a record.
     */
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
    }

    CacheItem getCacheItem(String fromUri);

    /**
     * The directory the cached files are written to.
     */
    String getCacheDirPath();

    void setListener(StatusListener l);

    void setProgress(String fromUri, int value);

    /**
     * Sets a record's position and status in one call, where setProgress and setStatus take one
     * each.
     */
    void setItemState(String fromUri, int progress, CacheItem.CacheStatus status);

    void setStatus(String fromUri, CacheItem.CacheStatus value);

    void setPath(String fromUri, String path);

    void setDownloaded(String fromUri, boolean value);

    boolean hasItem(String fromUri);

    boolean isCached(String fromUri);

    CacheItem.CacheStatus getStatus(String fromUri);

    String getFilePath(String fromUri);

    String getFileName(String fromUri);

    /**
     * A path under the cache directory for the file of this uri.
     */
    String generatePath(String fromUri);
}
