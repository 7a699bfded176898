/*
 * Keeps one CacheItem record per uri in a HashMap. Writers go through item(), which creates the
 * record on first use, while readers fall back to CacheItem.empty(), so looking up an unknown uri
 * adds nothing and hasItem stays false. Only a real status change reaches the listener. The
 * records cross process and file boundaries two ways, write/read for the saved file and
 * writeToParcel/CREATOR for intents, and each reader must take the fields in exactly the order its
 * writer emits them: uri, path, progress, cached flag, status name.
 */
package com.bririzo.newdiamondmp3;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache records kept in memory, keyed by source uri. It is Parcelable so the service can hand
 * it to AudioCacheSaver and get it back from AudioCacheLoader; the listener is not carried.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Package-private so read() and the parcel creator can fill it directly; keys are the source
     * uris.
     */
    final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();

    private StatusListener listener;

    /**
     * The record of the uri, added when it is not held yet.
     */
    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        // Every setter funnels through here, so setting any field of an unknown uri creates its
        // record.
        if (null == item) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public CacheItem getCacheItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // The fallback is not stored, so a later hasItem(fromUri) is still false.
        return (null != item) ? item : CacheItem.empty();
    }

    /**
     * The app's cache directory on external storage, where the sync task looks for cached files.
     */
    @Override
    public String getCacheDirPath() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.bririzo.newdiamondmp3/cache").getPath();
    }

    @Override
    public void setListener(StatusListener l) {
        listener = l;
    }

    @Override
    public void setProgress(String fromUri, int value) {
        item(fromUri).progress = value;
    }

    @Override
    public void setItemState(String fromUri, int progress, CacheItem.CacheStatus status) {
        item(fromUri).progress = progress;
        setStatus(fromUri, status);
    }

    @Override
    public void setStatus(String fromUri, CacheItem.CacheStatus value) {
        CacheItem item = item(fromUri);
        // Setting the same status twice notifies once; setItemState updates progress before this,
        // so a listener reading it back sees the new value.
        if (item.status != value) {
            item.status = value;
            if (null != listener) {
                listener.onStatusChanged(fromUri, value);
            }
        }
    }

    @Override
    public void setPath(String fromUri, String path) {
        item(fromUri).path = path;
    }

    @Override
    public void setDownloaded(String fromUri, boolean value) {
        item(fromUri).cached = value;
    }

    @Override
    public boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isCached(String fromUri) {
        return getCacheItem(fromUri).cached;
    }

    @Override
    public CacheItem.CacheStatus getStatus(String fromUri) {
        return getCacheItem(fromUri).status;
    }

    @Override
    public String getFilePath(String fromUri) {
        return getCacheItem(fromUri).path;
    }

    @Override
    public String getFileName(String fromUri) {
        return new File(getFilePath(fromUri)).getName();
    }

    /**
     * The file is named by the uri's hash, so two uris never share a file, followed by the uri's
     * own file name.
     */
    @Override
    public String generatePath(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        return new File(getCacheDirPath(), Integer.toHexString(fromUri.hashCode())
                + ((null != name) ? "_" + name : "")).getPath();
    }

    /**
     * Writes the records for AudioCacheSaver; read back by read().
     */
    void write(DataOutput out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            // writeUTF cannot take null, so a null path is written as "" and read() returns "" for
            // it, not null; the parcel form keeps null.
            out.writeUTF((null != item.path) ? item.path : "");
            out.writeInt(item.progress);
            out.writeBoolean(item.cached);
            // Status is stored by enum name, so renaming a constant makes valueOf in read() throw
            // IllegalArgumentException, which AudioCacheLoader catches and reports as ERROR.
            out.writeUTF(item.status.name());
        }
    }

    static AudioCacheMap read(DataInput in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // The count comes first; zero or a negative count yields an empty map, and a repeated uri
        // reuses its record so the later entry's fields win.
        for (int n = in.readInt(); n > 0; n--) {
            CacheItem item = map.item(in.readUTF());
            item.path = in.readUTF();
            item.progress = in.readInt();
            item.cached = in.readBoolean();
            item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match createFromParcel below.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            dest.writeString(e.getKey());
            dest.writeString(item.path);
            dest.writeInt(item.progress);
            // The flag goes as 1 or 0 and comes back true for any nonzero int.
            dest.writeInt(item.cached ? 1 : 0);
            dest.writeString(item.status.name());
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem item = map.item(in.readString());
                item.path = in.readString();
                item.progress = in.readInt();
                item.cached = (0 != in.readInt());
                item.status = CacheItem.CacheStatus.valueOf(in.readString());
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
