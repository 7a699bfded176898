/*
 * Keeps a record of cached audio files by handing every CacheStore call to the held map, and runs
 * downloads, deletes, saves and loads of that map through other services and a background task.
 * FileDownloader, AudioCacheSaver and AudioCacheLoader report back by broadcast to the three inner
 * receivers. Those receivers update the map and send matching AudioCache broadcasts to the rest of
 * the app. The receivers and the map's status listener are set up in onCreate, so commands depend
 * on it having run. A load requested during a save waits until the save reports back. onDestroy
 * saves the map under the last loaded name and then drops it, after which the getters return empty
 * defaults and the setters do nothing.
 */
package com.bririzo.newdiamondmp3;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * This service manages, downloads, removals, and file IO of audio files
 * that are saved on the device. i.e. "Cache"
 *
*/
public class AudioCacheService extends Service implements CacheStore {

    /**
     * Backing store for every CacheStore call here. It is replaced by a new object when a load
     * completes and set to null in onDestroy, so each delegating method checks for null first.
     */
    CacheStore cache;

    /**
     * Listener supplied by a client. The map's own status listener calls it after sending the
     * STATUS_CHANGE broadcast.
     */
    private CacheStore.StatusListener listener;

    private final Handler handler;

    /**
     * Created and registered in onCreate and unregistered in onDestroy; the null check there keeps
     * it from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * True from the start of saveCache until a SAVED, CANCELLED or ERROR reply carries
     * pendingSaveName; loadCache queues its request while this is set.
     */
    private boolean saving;
    /**
     * Name of the save in flight, "" when none. Replies with any other name are ignored, and a
     * second saveCache with the same name is dropped while this one is pending.
     */
    private String pendingSaveName;
    /**
     * Set only when a load succeeds, and onDestroy saves to this name. While it is still "", the
     * destroy-time save is skipped by the length check in saveCache.
     */
    String loadedFileName;
    /**
     * A single-slot queue: when two loads arrive during one save, the second name overwrites the
     * first, and only that one runs when the save ends. "" means nothing is queued.
     */
    String queuedLoadName;
    private AudioCacheLoaderReceiver loaderReceiver;
    private boolean loading;
    /**
     * Name of the load in flight, "" when none. Loader replies must carry this name, and a repeat
     * loadCache of the same name is dropped while it is pending.
     */
    private String pendingLoadName;

    @Override
    public final CacheItem getCacheItem(String fromUri) {
        // Returns CacheItem.empty() once onDestroy has nulled the map, so callers never get null
        // here.
        return (null != cache) ? cache.getCacheItem(fromUri) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirPath() {
        // Falls back to "" once the map is gone. startDownload never reaches this path because it
        // returns early on a null map.
        return (null != cache) ? cache.getCacheDirPath() : "";
    }

    @Override
    public final void setListener(CacheStore.StatusListener l) {
        listener = l;
    }

    @Override
    public final void setProgress(String fromUri, int value) {
        // Like the other setters here, this does nothing when the map is null rather than
        // throwing.
        if (null != cache) {
            cache.setProgress(fromUri, value);
        }
    }

    @Override
    public final void setItemState(String fromUri, int progress, CacheItem.CacheStatus status) {
        if (null != cache) {
            cache.setItemState(fromUri, progress, status);
        }
    }

    @Override
    public final void setStatus(String fromUri, CacheItem.CacheStatus value) {
        if (null != cache) {
            cache.setStatus(fromUri, value);
        }
    }

    @Override
    public final void setPath(String fromUri, String path) {
        if (null != cache) {
            cache.setPath(fromUri, path);
        }
    }

    @Override
    public final void setDownloaded(String fromUri, boolean value) {
        if (null != cache) {
            cache.setDownloaded(fromUri, value);
        }
    }

    /**
     * Request to download a file from the Internet.
     *
     * @param fromUri the source path of the file to be downloaded
     * @param autoplay true if playback should start immediately after
     * download completes
     * @return true if the file is already cached or the download request was
     * passed to the downloader
     */
    public final boolean startDownload(String fromUri, final boolean overwrite, final boolean autoplay) {
        // If the file is already downloaded, simply reply with an
        // already-in-cache broadcast
        if (null == cache || null == fromUri || 0 >= fromUri.length()) {
            // A null map or a null or empty URI is rejected before any status or path changes, so
            // nothing is left half-queued.
            return false;
        }
        // A new download happens in two cases: overwrite is set or the record does not mark the
        // URI as cached, or the record says cached but the file is missing (the else branch
        // further down).
        if (overwrite || !cache.isCached(fromUri)) {
            // With no network the method returns false without changing the status, so the item
            // keeps whatever state it had.
            if (NetworkUtil.isAvailable()) {
                // The status becomes QUEUED before the downloader is started, so its DOWNLOADING
                // reply finds an item that hasHitem accepts.
                cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);

                // Create destination directory
                new File(cache.getCacheDirPath()).mkdirs();

                // Generate the path for the cache
                final String toPath = cache.generatePath(fromUri);
                cache.setPath(fromUri, toPath);
                // Signal to start the download service
                Intent intent = new Intent(this, FileDownloader.class);

                intent.putExtra("com.bririzo.newdiamondmp3.extra.FROM_URI", fromUri);
                intent.putExtra("com.bririzo.newdiamondmp3.extra.TO_PATH", cache.getFilePath(fromUri));
                intent.putExtra("com.bririzo.newdiamondmp3.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.bririzo.newdiamondmp3.extra.AUTOPLAY", autoplay);
                // The downloader always receives OVERWRITE false. The overwrite argument only
                // decides whether this branch runs.
                intent.putExtra("com.bririzo.newdiamondmp3.extra.OVERWRITE", false);

                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.bririzo.newdiamondmp3.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // Returns at once. Progress and the result arrive later as FileDownloader
                // broadcasts, handled by FileDownloaderReceiver.
                startService(intent);
            } else {
                return false;
            }
        } else {
            // File is already cached, check if the file is actually there.
            final String fromPath = cache.getFilePath(fromUri);
            final File f = new File(fromPath);
            // The record alone is not trusted: the file must exist on disk before the
            // ALREADY_IN_CACHE reply is sent, and it carries autoplay so a listener can start
            // playback.
            if (f.exists()) {
                cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.bririzo.newdiamondmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.bririzo.newdiamondmp3.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.bririzo.newdiamondmp3.extra.TO_PATH", fromPath);
                broadcastIntent.putExtra("com.bririzo.newdiamondmp3.extra.AUTOPLAY", autoplay);
                sendBroadcast(broadcastIntent);
            } else {
                // The record says cached but the file is gone, so the item is downloaded again
                // exactly as in the first branch.
                if (NetworkUtil.isAvailable()) {
                    // Queue the file
                    cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);

                    // Create destination directory
                    new File(cache.getCacheDirPath()).mkdirs();

                    // Generate the path for the cache
                    final String toPath = cache.generatePath(fromUri);
                    cache.setPath(fromUri, toPath);
                    // Signal to start the download service
                    Intent intent = new Intent(this, FileDownloader.class);

                    intent.putExtra("com.bririzo.newdiamondmp3.extra.FROM_URI", fromUri);
                    intent.putExtra("com.bririzo.newdiamondmp3.extra.TO_PATH", cache.getFilePath(fromUri));
                    intent.putExtra("com.bririzo.newdiamondmp3.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.bririzo.newdiamondmp3.extra.AUTOPLAY", autoplay);
                    intent.putExtra("com.bririzo.newdiamondmp3.extra.OVERWRITE", false);

                    ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.bririzo.newdiamondmp3.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                    startService(intent);
                } else {
                    return false;
                }
            }
        }
        // True means the request was handed to FileDownloader or the file was found on disk, not
        // that a download finished.
        return true;
    }

    /**
     * The variant with no arguments is used when no URI or message is at hand: FILE is empty and
     * no ERROR_MESSAGE is sent. Save and load failures, and downloader errors without text, go
     * this way.
     */
    final void sendErrorBroadcast() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.bririzo.newdiamondmp3.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.bririzo.newdiamondmp3.extra.FILE", "");
        sendBroadcast(broadcastIntent);
    }

    final void sendStatusBroadcast(String fromUri, CacheItem.CacheStatus status) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.bririzo.newdiamondmp3.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum name(), so a receiver can turn it back with
        // CacheStatus.valueOf.
        broadcastIntent.putExtra("com.bririzo.newdiamondmp3.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.bririzo.newdiamondmp3.extra.FILE", fromUri);
        sendBroadcast(broadcastIntent);
    }

    @Override
    public final boolean hasItem(String fromUri) {
        // False when the map is gone, so the receivers' hasItem checks also reject URIs after a
        // map swap that dropped them.
        return (null != cache) && cache.hasItem(fromUri);
    }

    @Override
    public final boolean isCached(String fromUri) {
        return (null != cache) && cache.isCached(fromUri);
    }

    @Override
    public final CacheItem.CacheStatus getStatus(String fromUri) {
        // NONE stands in for the status once the map is gone.
        return (null != cache) ? cache.getStatus(fromUri) : CacheItem.CacheStatus.NONE;
    }

    @Override
    public final String getFilePath(String fromUri) {
        return (null != cache) ? cache.getFilePath(fromUri) : "";
    }

    @Override
    public final String getFileName(String fromUri) {
        return (null != cache) ? cache.getFileName(fromUri) : "";
    }

    @Override
    public final String generatePath(String fromUri) {
        return (null != cache) ? cache.generatePath(fromUri) : "";
    }

    final void saveCache(String fileName) {
        // The save is skipped for an empty name, a null map, or a name equal to the save already
        // pending. For example, saveCache("a") twice before SAVED starts one save; saveCache("b")
        // meanwhile starts another and replaces pendingSaveName, so a later SAVED for "a" no
        // longer matches.
        if (null != fileName && 0 < fileName.length() && null != cache && !fileName.equals(pendingSaveName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The cast requires the held map to be an AudioCacheMap, the same type the loader
            // receiver casts the loaded extra to.
            intent.putExtra("com.bririzo.newdiamondmp3.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            intent.putExtra("com.bririzo.newdiamondmp3.extra.FILENAME", fileName);
            // The flag is set before startService so that any loadCache arriving before the reply
            // is queued instead of racing the save.
            saving = true;
            pendingSaveName = fileName;
            startService(intent);
        }
    }

    final void loadCache(String fileName) {
        // The same guards as saveCache apply, with pendingLoadName used to drop a repeat request
        // for the file already loading.
        if (null != fileName && 0 < fileName.length() && null != cache && !fileName.equals(pendingLoadName)) {
            // While a save is under way the load waits in the queue, so a half-written file is
            // not read; the saver receiver starts it once the save ends.
            if (saving) {
                // The method returns without starting anything. AudioCacheSaverReceiver calls
                // loadCache again with this name once the save reports back.
                queuedLoadName = fileName;
                return;
            }
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.bririzo.newdiamondmp3.extra.FILENAME", fileName);
            loading = true;
            pendingLoadName = fileName;
            startService(intent);
            // When this call came from the queue, the slot is cleared so the same name does not
            // start a second time.
            if (fileName.equals(queuedLoadName)) {
                // De-queue this one
                queuedLoadName = "";
            }
        }
    }

    /**
     * Deletes the cached file.
     *
     * @param fromUri the source path of the cached file to be removed.
     * @return true if the removal was started, false when there was a
     * problem or the file is not in the cache to begin with.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        // Guards match startDownload: a null map or a null or empty URI returns false before
        // anything else.
        if (null == cache || null == fromUri || 0 >= fromUri.length()) {
            return false;
        }
        // Only items the record marks as cached can be deleted; others return false.
        if (cache.isCached(fromUri)) {
            final String path = cache.getFilePath(fromUri);
            // With a null or empty path nothing is deleted and nothing changes, yet the method
            // still reaches return true.
            if (null != path && 0 < path.length()) {
                final File f = new File(path);
                if (f.exists()) {
                    // Delete the file in the background
                    DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean status) {
                            // This callback runs after DeleteFileTask finishes, perhaps after the
                            // service was destroyed: the service's own setters, which skip a null
                            // cache, update the record.
                            if (status) {
                                // Notify the file has been removed through broadcast
                                setDownloaded(fromUri, false);
                                // After a successful delete the item is marked not downloaded with
                                // status READY, the same state the missing-file branch below sets
                                // directly.
                                setStatus(fromUri, CacheItem.CacheStatus.READY);
                                sendDeletedBroadcast(fromUri, path);
                            } else {
                                // Notify error message
                                String error = getString(R.string.unable_to_delete_file, path);
                                // The message is built from a string resource with the path filled
                                // in, then sent with the URI through the two-argument error
                                // broadcast.
                                sendErrorBroadcast(fromUri, error);
                            }
                        }
                    });
                    // DeleteFileTask receives the path, and its result comes back through
                    // onDeleted above. True is returned before the delete has finished.
                    task.execute(path);

                } else {
                    // The file is already gone, so the record is corrected at once without
                    // starting a task and without a DELETED broadcast.
                    cache.setDownloaded(fromUri, false);
                    cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                }
            }
        } else {
            return false;
        }
        return true;
    }

    final void sendDeletedBroadcast(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        // DELETED carries both the URI and the removed file's path, built from the values captured
        // when the delete began.
        broadcastIntent.setAction("com.bririzo.newdiamondmp3.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.bririzo.newdiamondmp3.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.bririzo.newdiamondmp3.extra.TO_PATH", toPath);
        sendBroadcast(broadcastIntent);
    }

    final void sendErrorBroadcast(String fromUri, String errorMsg) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.bririzo.newdiamondmp3.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the variant with no arguments, this one carries both the message text and the
        // URI.
        broadcastIntent.putExtra("com.bririzo.newdiamondmp3.extra.ERROR_MESSAGE", errorMsg);
        broadcastIntent.putExtra("com.bririzo.newdiamondmp3.extra.FILE", fromUri);
        sendBroadcast(broadcastIntent);
    }

    final void sendCancelledBroadcast(String fileName) {
        Intent broadcastIntent = new Intent();
        // Used for both save and load cancellations; FILENAME holds the cache file's name, not an
        // audio URI.
        broadcastIntent.setAction("com.bririzo.newdiamondmp3.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.bririzo.newdiamondmp3.extra.FILENAME", fileName);
        sendBroadcast(broadcastIntent);
    }

    /**
     * The map exists from construction on, so onCreate replaces it only if it is null or
     * AudioCacheMap.EMPTY. Both name fields start as "" so the equals and length checks never see
     * null.
     */
    public AudioCacheService() {
        handler = new Handler();
        cache = new AudioCacheMap();
        loadedFileName = "";
        queuedLoadName = "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder that holds this service instance.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        // NetworkUtil's callers pass no Context: it keeps the application's from here
        NetworkUtil.init(this);
        // Initialize the cache map
        if (null == cache || cache == AudioCacheMap.EMPTY) {
            // A fresh map is used when the field holds null or the shared EMPTY instance, so the
            // listener below is never attached to EMPTY.
            cache = new AudioCacheMap();
        }
        // The bridge from map status changes to broadcasts and the client listener. The loader
        // receiver installs the same bridge on each newly loaded map, since a new map starts
        // without it.
        cache.setListener(new CacheStore.StatusListener() {
            @Override
            public void onStatusChanged(String fromUri, CacheItem.CacheStatus status) {
                // Send the broadcast to be heard by others
                sendStatusBroadcast(fromUri, status);
                // Internal listener
                if (null != listener) {
                    listener.onStatusChanged(fromUri, status);
                }
            }
        });
        // Start listening for FileDownloader broadcasts
        if (null == downloaderReceiver) {
            IntentFilter filter = new IntentFilter("com.bririzo.newdiamondmp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.bririzo.newdiamondmp3.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.bririzo.newdiamondmp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.bririzo.newdiamondmp3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (null != downloaderReceiver) {
                // Registered through registerAppReceiver so the API 33+ flag is applied.
                registerAppReceiver(this, downloaderReceiver, filter);
            }
        }
        // Start listening for AudioCacheSaver broadcasts
        if (null == saverReceiver) {
            IntentFilter filter = new IntentFilter("com.bririzo.newdiamondmp3.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.bririzo.newdiamondmp3.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.bririzo.newdiamondmp3.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (null != saverReceiver) {
                registerAppReceiver(this, saverReceiver, filter);
                // The save state is reset only when the receiver is newly registered, giving each
                // service instance a clean start.
                saving = false;
                pendingSaveName = "";
            }
        }
        // Start listening for audio cache loader messages
        if (null == loaderReceiver) {
            IntentFilter filter = new IntentFilter("com.bririzo.newdiamondmp3.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.bririzo.newdiamondmp3.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.bririzo.newdiamondmp3.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (null != loaderReceiver) {
                registerAppReceiver(this, loaderReceiver, filter);
                loading = false;
                // As with saving, the load state starts clean together with a new receiver.
                pendingLoadName = "";
            }
        }
    }

    static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // The flag argument exists from TIRAMISU (API 33) on. RECEIVER_NOT_EXPORTED keeps
        // broadcasts from other apps away from these receivers, and older versions use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Stop listening for broadcasts
        if (null != downloaderReceiver) {
            // Receivers are removed first, so replies arriving after destroy are not handled.
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (null != saverReceiver) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            pendingSaveName = "";
        }
        if (null != loaderReceiver) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            pendingLoadName = "";
        }
        // Save the current cache
        saveCache(loadedFileName);
        if (null != cache) {
            // The listener is detached before the map is dropped, so a map still held elsewhere no
            // longer calls back into this destroyed service.
            cache.setListener(null);
        }
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.bririzo.newdiamondmp3.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.bririzo.newdiamondmp3.AudioCache.action.SAVE_CACHE")) {
            String cacheFile = intent.getStringExtra("com.bririzo.newdiamondmp3.extra.FILENAME");
            if (null == cacheFile || 0 == cacheFile.length()) {
                // A missing or empty FILENAME falls back to the default cache file name, and
                // LOAD_CACHE below uses the same default, so a save and a load with no name refer
                // to the same file.
                cacheFile = "com.bririzo.newdiamondmp3_cache.dat";
            }
            saveCache(cacheFile);

        } else if (action.equals("com.bririzo.newdiamondmp3.AudioCache.action.LOAD_CACHE")) {
            String cacheFile = intent.getStringExtra("com.bririzo.newdiamondmp3.extra.FILENAME");
            if (null == cacheFile || 0 == cacheFile.length()) {
                cacheFile = "com.bririzo.newdiamondmp3_cache.dat";
            }
            loadCache(cacheFile);
        } else if (action.equals("com.bririzo.newdiamondmp3.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.bririzo.newdiamondmp3.AudioCache.action.DOWNLOAD")) {
            // Initiate download
            startDownload(
                    intent.getStringExtra("com.bririzo.newdiamondmp3.extra.FROM_URI"),
                    intent.getBooleanExtra("com.bririzo.newdiamondmp3.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.bririzo.newdiamondmp3.extra.AUTOPLAY", false));

        } else if (action.equals("com.bririzo.newdiamondmp3.AudioCache.action.DELETE")) {
            // Attempt to delete the cached file
            deleteCachedFile(
                    intent.getStringExtra("com.bririzo.newdiamondmp3.extra.FROM_URI"));
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated until another
        // start request arrives.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes a later bind call onRebind instead of onBind.
        return true;
    }

    /**
     * Translates FileDownloader broadcasts into changes to the map and AudioCache broadcasts. Each
     * branch ignores URIs that are empty or absent from the current map, such as requests made
     * before a load replaced it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.bririzo.newdiamondmp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Check if the request is valid
                String fromUri = intent.getStringExtra("com.bririzo.newdiamondmp3.extra.FROM_URI");
                if (null != fromUri && 0 < fromUri.length()) {
                    if (cache.hasItem(fromUri)) {
                        final String toPath = intent.getStringExtra("com.bririzo.newdiamondmp3.extra.TO_PATH");
                        // DOWNLOADING moves the item out of QUEUED, and the re-broadcast passes
                        // the downloader's TO_PATH on unchanged.
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.bririzo.newdiamondmp3.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.bririzo.newdiamondmp3.extra.FROM_URI", fromUri);
                        broadcastIntent.putExtra("com.bririzo.newdiamondmp3.extra.TO_PATH", toPath);
                        sendBroadcast(broadcastIntent);
                    }
                }
            }
            // This starts a new if chain after the DOWNLOADING test. An intent carries one action,
            // so at most one branch runs.
            if ("com.bririzo.newdiamondmp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Check if the callback is valid
                String fromUri = intent.getStringExtra("com.bririzo.newdiamondmp3.extra.FROM_URI");
                if (null != fromUri && 0 < fromUri.length()) {
                    if (cache.hasItem(fromUri)) {
                        final String toPath = intent.getStringExtra("com.bririzo.newdiamondmp3.extra.TO_PATH");
                        // The downloaded flag is set before the status, so code reacting to the
                        // DOWNLOADED status already finds the flag true.
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        // Autoplay comes back from the downloader as it was sent from
                        // startDownload, so the flag survives the trip through the other service.
                        boolean autoplay = intent.getBooleanExtra("com.bririzo.newdiamondmp3.extra.AUTOPLAY", false);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.bririzo.newdiamondmp3.AudioCache.broadcast.DOWNLOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.bririzo.newdiamondmp3.extra.FROM_URI", fromUri);
                        broadcastIntent.putExtra("com.bririzo.newdiamondmp3.extra.TO_PATH", toPath);
                        broadcastIntent.putExtra("com.bririzo.newdiamondmp3.extra.AUTOPLAY", autoplay);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if ("com.bririzo.newdiamondmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Check if the cancelled callback is valid
                String fromUri = intent.getStringExtra("com.bririzo.newdiamondmp3.extra.FROM_URI");
                if (null != fromUri && 0 < fromUri.length()) {
                    if (cache.hasItem(fromUri)) {
                        // Only the status changes; the file path stays as it was, and no
                        // AudioCache broadcast is sent here.
                        cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    }
                }

            } else if ("com.bririzo.newdiamondmp3.FileDownloader.broadcast.ERROR".equals(action)) {
                // Check if the error callback is valid
                String fromUri = intent.getStringExtra("com.bririzo.newdiamondmp3.extra.FROM_URI");
                if (null != fromUri && 0 < fromUri.length()) {
                    if (cache.hasItem(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        // Forward the error message
                        String errorMessage = intent.getStringExtra("com.bririzo.newdiamondmp3.extra.ERROR_MESSAGE");
                        // A non-empty message from the downloader is forwarded with the URI;
                        // otherwise the generic error with an empty FILE is sent.
                        if (null != errorMessage && 0 < errorMessage.length()) {
                            sendErrorBroadcast(fromUri, errorMessage);
                        } else {
                            sendErrorBroadcast();
                        }
                    }
                }
            }
        }
    }

    /**
     * Matches saver replies against pendingSaveName. SAVED, CANCELLED and ERROR all clear the save
     * state and then start any queued load, so a failed save never blocks a waiting load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.bririzo.newdiamondmp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // Check the filename to confirm who sent the broadcaster
                String fileName = intent.getStringExtra("com.bririzo.newdiamondmp3.extra.FILENAME");
                // process the request if the filename matches
                if (null != fileName && fileName.equals(pendingSaveName)) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.bririzo.newdiamondmp3.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.bririzo.newdiamondmp3.extra.FILENAME", fileName);
                    sendBroadcast(broadcastIntent);

                    // Save completed, get ready for the next task
                    saving = false;
                    // The save state must be cleared before the queued load starts below, or
                    // loadCache would see saving still true and queue the name again.
                    pendingSaveName = "";

                    if (null != queuedLoadName && queuedLoadName.length() > 0) {
                        // For example, with a save of "a" in flight, loadCache("b") queued "b";
                        // SAVED for "a" clears saving, and this call starts the loader with
                        // pendingLoadName "b".
                        loadCache(queuedLoadName);
                        queuedLoadName = "";
                    }
                }

            } else if ("com.bririzo.newdiamondmp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Check the filename to confirm who sent the broadcaster
                String fileName = intent.getStringExtra("com.bririzo.newdiamondmp3.extra.FILENAME");
                // process the request if the filename matches
                if (null != fileName && fileName.equals(pendingSaveName)) {
                    sendCancelledBroadcast(fileName);
                    // Reset the flag to allow further loading in queue
                    saving = false;
                    pendingSaveName = "";

                    if (null != queuedLoadName && queuedLoadName.length() > 0) {
                        // Same hand-off as after SAVED, after the cancellation has been forwarded
                        // as an AudioCache CANCELLED broadcast.
                        loadCache(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            } else if ("com.bririzo.newdiamondmp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Check the filename to confirm who sent the broadcaster
                String fileName = intent.getStringExtra("com.bririzo.newdiamondmp3.extra.FILENAME");
                // process the request if the filename matches
                if (null != fileName && fileName.equals(pendingSaveName)) {
                    sendErrorBroadcast();
                    // Reset the flag to allow further loading in queue
                    saving = false;
                    pendingSaveName = "";

                    if (null != queuedLoadName && queuedLoadName.length() > 0) {
                        // Same hand-off again after a failed save, which is reported only through
                        // the generic error broadcast.
                        loadCache(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Matches loader replies against pendingLoadName. On LOADED it swaps in the map carried by the
     * broadcast, and on CANCELLED or ERROR it only forwards the outcome and clears the load state.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.bririzo.newdiamondmp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // Check the filename to confirm who sent the broadcaster
                String fileName = intent.getStringExtra("com.bririzo.newdiamondmp3.extra.FILENAME");
                // process the request if the filename matches
                if (null != fileName && fileName.equals(pendingLoadName)) {
                    // Update the loaded filename
                    loadedFileName = fileName;
                    // Take the deserialized cache from the broadcast
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.bririzo.newdiamondmp3.extra.AUDIO_CACHE");
                    if (fileName.equals(queuedLoadName)) {
                        // De-queue this one
                        queuedLoadName = "";
                    }
                    // Start listening for cache status changes and update service accordingly
                    cache.setListener(new CacheStore.StatusListener() {
                        @Override
                        public void onStatusChanged(String fromUri, CacheItem.CacheStatus status) {
                            // Send status broadcast
                            sendStatusBroadcast(fromUri, status);
                            // Internal listener
                            if (null != listener) {
                                listener.onStatusChanged(fromUri, status);
                            }
                        }
                    });
                    // Send a broadcast for who's interested
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.bririzo.newdiamondmp3.AudioCache.broadcast.LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.bririzo.newdiamondmp3.extra.FILENAME", fileName);
                    // LOADED goes out only after the new map and its listener are in place, so
                    // listeners reacting to it query the loaded data.
                    sendBroadcast(broadcastIntent);
                    // Reset the flag to allow further tasks in queue
                    loading = false;
                    // Clearing the pending name lets the same file be loaded again later.
                    pendingLoadName = "";
                }
            } else if ("com.bririzo.newdiamondmp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Check the filename to confirm who sent the broadcaster
                String fileName = intent.getStringExtra("com.bririzo.newdiamondmp3.extra.FILENAME");
                // process the request if the filename matches
                if (null != fileName && fileName.equals(pendingLoadName)) {
                    // Re-route the cancellation broadcaster
                    sendCancelledBroadcast(fileName);
                    // Reset the flag to allow further tasks in queue
                    loading = false;
                    // A cancelled load leaves loadedFileName and the current map untouched.
                    pendingLoadName = "";
                }
            } else if ("com.bririzo.newdiamondmp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Check the filename to confirm who sent the broadcaster
                String fileName = intent.getStringExtra("com.bririzo.newdiamondmp3.extra.FILENAME");
                // process the request if the filename matches
                if (null != fileName && fileName.equals(pendingLoadName)) {
                    // Like a cancel, a failed load keeps the previous map and reports only through
                    // the generic error broadcast.
                    sendErrorBroadcast();
                    // Reset the flag to allow further tasks in queue
                    loading = false;
                    pendingLoadName = "";
                }
            }
        }
    }
}
