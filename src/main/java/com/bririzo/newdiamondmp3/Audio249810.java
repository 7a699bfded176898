package com.bririzo.newdiamondmp3;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own listener for the control buttons and for the adapter's track clicks and
 * context-menu creation, so AudioListAdapter calls back into onTrackClick and
 * onCreateTrackContextMenu with a list position.
 */
public class Audio249810 extends AndromoActivity
        implements android.view.View.OnClickListener, AudioListAdapter.OnTrackClickListener,
        AudioListAdapter.OnTrackContextMenuListener {

    /**
     * Name of this playlist's cache data file; cacheConnection compares it with the file the cache
     * service has loaded and then loads it, queues it or keeps the loaded one.
     */
    private static final String TRACK_CACHE_ID = "Audio249810_cache.dat";
    private static boolean firstLaunch = true;
    /**
     * -1 means not resolved yet; onCreate resolves it once with AppLabel.resolve, and both share
     * actions pass it to AppLabel.getText for their fallback text.
     */
    int appLabelRes = -1;
    private int toolbarColor;
    /**
     * Both start equal; applyThemeColors overwrites them from the theme or a palette color, and
     * the icons use activeColor for an enabled mode and inactiveColor for a disabled one.
     */
    private int activeColor = 0xdfffffff, inactiveColor = 0xdfffffff;
    private AudioService audioService;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private SeekBar progressBar;
    private TextView titleView, currentTimeView, totalTimeView;
    private ImageButton playButton, pauseButton;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrackAt binds only
     * while it is false.
     */
    private boolean serviceBound;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private PlaylistSyncTask syncTask;
    /**
     * -1 in either field means no ringtone request is pending; otherwise they hold the
     * context-menu group (1 ringtone, 2 notification sound, 3 alarm) and the list position across
     * a permission dialog or the system settings screen.
     */
    private int pendingRequestCode = -1, pendingTrackPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private android.widget.Toast toast = null;
    /**
     * Set as soon as bindService is issued for playbackConnection, so onStart does not bind a
     * second time and onStop still unbinds when the connection has not arrived yet.
     */
    private boolean bindRequested = false;
    /**
     * Flipped by each run of the blink runnable; true means the next run shows the elapsed time.
     */
    private boolean blinkOn = false;
    private AudioCacheService cacheService;
    private PlaylistLoader pendingLoader;
    private boolean cacheBound;
    private boolean ringtoneEnabled = true,
            notificationEnabled = true,
            alarmEnabled = true,
            shareEnabled = true,
            shareMenuEnabled = true;
    /**
     * Created when the activity is constructed, so it posts to the main thread; used to move
     * dialog work out of dialog and task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded in onCreate; stays -1 if no display is returned.
     */
    private int displayRotation = -1;
    /**
     * The runnable alternates the elapsed-time label between visible and invisible. The Paused
     * state starts it with postDelayed on blinkTask.handler and sets running, and Playing,
     * Preparing and Stopped remove it and force the label visible, so running must match whether a
     * post is outstanding or the runnable gets posted twice.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        public void run() {
            // The label may not have been looked up yet; setCurrentTime fills currentTimeView on
            // first use.
            if ((currentTimeView != null)) {
                if (blinkOn) {
                    currentTimeView.setVisibility(android.view.View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(android.view.View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * On connect, the playback service and this screen settle on one playlist and the controls are
     * refreshed; on disconnect only the flag is reset and audioService keeps its last value.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be a ServiceBinder whose service field yields the service
            // instance; any other binder type fails here with ClassCastException.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;
            // Runs before the playlist reconciliation below, so the seek bar first reflects
            // whatever the service was doing when the activity came up.
            updateSeekBar();
            // Connecting to an already paused service starts the blink at once; the running check
            // keeps a blink already scheduled by a broadcast from being posted twice.
            if (audioService.getState() == AudioService.PlaybackState.Paused && blinkTask != null) {
                if (!blinkTask.running) {
                    blinkTask.handler.postDelayed(blinkTask.blinkRunnable, blinkTask.intervalMillis);
                    blinkTask.running = true;
                }
            }

            // When the service already holds a non-empty playlist that is the same list as ours,
            // this screen adopts the service's object so both share current index and state; when
            // the service holds none or an empty one, ours is handed over; when it holds a
            // different non-empty playlist, neither side changes.
            if ((playlist != null) && (audioService != null)) {
                Playlist p = audioService.getPlaylist();

                if ((p != null) && (p.size() != 0)) {
                    if (playlist.isSamePlaylist(p)) {
                        playlist = p;
                        // Resets the service's pending start offset to 0 and turns auto-resume
                        // off, as the other places that hand a playlist to the service here do
                        // too.
                        audioService.pendingPosition = 0;
                        audioService.setAutoResume(false);
                        AudioListAdapter adapter =
                                (AudioListAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            // The adapter is repointed so the rows show the service's current
                            // track and states.
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.pendingPosition = 0;
                    audioService.setAutoResume(false);
                }
                // A pending start plays the first track once the service is available, and the
                // flag is cleared so this happens once.
                if (startProgressPending) {
                    playTrackAt(0);
                    startProgressPending = false;
                }
            }
            // The icons follow the stored preferences, not the service's own modes.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * On connect the cache service is told which cache file to use and the sync task gets its
     * chance to start; startSyncTask needs cacheService, so this is one of its two triggers along
     * with refreshList.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;
            AudioCacheService cache = cacheService;
            // Three cases follow: a different file is loaded (handled below); our file is already
            // loaded, so any queued name is cleared; nothing is loaded, so ours is loaded
            // directly.
            if (TRACK_CACHE_ID.length() > 0) {
                if ((cache.loadedFileName != null) && (cache.loadedFileName.length() != 0)) {
                    // Another cache file is open: close it and open ours afterwards.
                    if (!TRACK_CACHE_ID.equals(cache.loadedFileName)) {
                        cache.queuedLoadName = TRACK_CACHE_ID;
                        cache.saveCache(cache.loadedFileName);
                    } else {
                        cache.queuedLoadName = "";
                    }
                } else {
                    cache.loadCache(TRACK_CACHE_ID);
                }
            }
            // Runs after the cache file choice above, so the sync task meets a cache service
            // already pointed at this playlist's file.
            startSyncTask();
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingLoader = null;
        }
    };
    /**
     * Moves the seek bar and elapsed time from the service once a second; it reposts itself only
     * while the service is playing, so a pause or stop ends the chain and updateSeekBar starts a
     * new one.
     */
    private Runnable progressUpdater = new Runnable() {

        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // -1 from getCurrentPosition means no known position and the label falls back
                    // to 0:00; a position such as 65000 ms sets progress 65000 and its
                    // TimeFormatter text as the label.
                    if (pos != -1) {
                        progressBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        progressBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater,
                                1000);
                    }
                }
            }
        }
    };
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker =
            new AndromoActivity.ParentChecker();
    /**
     * Last text given to setTrackTitle; saved in onSaveInstanceState and compared with the
     * no_track string to decide whether a stop clears the title.
     */
    private String statusText;
    /**
     * Whether the playlist goes through the playlist manager; it decides the load path in
     * onCreate, the refresh action, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Cleared in onCreate; onServiceConnected and refreshList check it and clear it after starting
     * track 0.
     */
    private boolean startProgressPending;
    /**
     * Set when the activity hands over a non-configuration instance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, or when that item was removed; the
     * spinner methods fall back to startProgressWhenReady while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed so onCreateOptionsMenu can show it;
     * saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; it is set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible; both ways of closing it clear the
     * flag, and the value is saved so the dialog contents survive recreation.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track info text, saved while the dialog shows and restored by a posted
     * scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Item whose metadata is being fetched; the callbacks show results only while it is non-null,
     * so cancelling the progress dialog or destroying the activity drops late results.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The metadata fetch in flight, kept so the progress dialog's cancel and onDestroy can cancel
     * it.
     */
    MetadataTask metadataTask;

    /**
     * Builds the share text for one item: the title with any of artist, album and year in
     * parentheses, then the URI when the item reports a shareable URI; with no title the URI alone
     * is used. The result is formatted into the listening_to string.
     */
    private String listeningToText(AudioItem item) {
        String artistNowPlaying = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist =
                        (artist != null) && (artist.length() > 0);
                boolean hasAlbum =
                        (album != null) && (album.length() > 0);
                boolean hasYear =
                        (year != null) && (year.length() > 0);

                // Parentheses appear only when at least one of the three is present, with the
                // parts in the order artist, album, year joined by ", ". Example: title "Song", no
                // artist, album "Live", year "1999" gives "Song (Live, 1999)"; with all three
                // empty it stays "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }

                // The URI follows after one space, as in "Song (Live, 1999) " followed by the URI.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }

                artistNowPlaying = title;
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    artistNowPlaying = item.uri;
                }

            }
        }

        return getString(R.string.listening_to,
                artistNowPlaying);
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Background pass that brings the cache entries of the playlist items in line with files on
     * storage and with playback; owner must be set before execute, which startSyncTask does.
     * doInBackground reads the owner's fields from a worker thread and returns a Boolean saying
     * whether anything changed, and onPostExecute redraws the list on the main thread only in that
     * case.
     */
    final class PlaylistSyncTask extends AsyncTask {
        Audio249810 owner;

        protected final Object doInBackground(Object[] params) {
            boolean changedCache = false;

            if ((owner.playlist != null) && (owner.cacheService != null)) {
                // Storage counts as available when mounted read-write or read-only; when it is
                // neither, the file check is skipped and each entry marked cached is reset to not
                // downloaded.
                String state = Environment.getExternalStorageState();
                boolean externalStorage = Environment.MEDIA_MOUNTED.equals(state) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

                // This pass starts queued downloads only over Wi-Fi.
                boolean connectedToWiFi = NetworkUtil.isWifiConnected();

                // With the playback service the pass also syncs playing statuses; without it only
                // stale cache flags are cleared, in the branch below.
                if (owner.audioService != null) {
                    boolean syncingCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());

                    AudioItem nowPlayingItem;
                    // When the service plays another playlist, syncingCurrentPlaylist is false and
                    // the checks below treat no item as the current one.
                    if (syncingCurrentPlaylist) {
                        nowPlayingItem = owner.audioService.getCurrentItem();
                    } else {
                        nowPlayingItem = AudioItem.empty();
                    }

                    int n = owner.playlist.size();
                    // The loop stops early once the task is cancelled, which onStop does.
                    for (int i = 0; (i < n) && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if ((item != null)) {
                            String fromUri = item.uri;

                            // Items are matched to the current track by the file names
                            // AudioItem.getFileName returns for the two URIs, ignoring case,
                            // rather than by full URI.
                            boolean currentIsSameFile = (nowPlayingItem != null) &&
                                    (item.uri != null) &&
                                    (nowPlayingItem.uri != null) &&
                                    AudioItem.getFileName(item.uri)
                                            .equalsIgnoreCase(AudioItem.getFileName(nowPlayingItem.uri));
                            if (owner.cacheService.hasItem(fromUri)) {
                                CacheItem cache = owner.cacheService.getCacheItem(fromUri);
                                // A cached entry whose file is gone is marked as not cached.
                                if (cache.cached && !(externalStorage && owner.cacheFileExists(fromUri))) {
                                    owner.cacheService.setDownloaded(fromUri, false);
                                    changedCache = true;
                                }

                                CacheItem.CacheStatus status = cache.status;

                                // A QUEUED entry starts downloading only on Wi-Fi and only for a
                                // cacheable item that is not a live stream; the third argument
                                // false matches the no-autoplay download of context group 12.
                                if (connectedToWiFi && (status == CacheItem.CacheStatus.QUEUED)) {
                                    if ((item.isCacheable()) && (!item.type.isLiveStream())) {
                                        owner.cacheService.startDownload(item.uri, false,
                                                false);
                                    }
                                } else if (((status == CacheItem.CacheStatus.PLAYING) ||
                                        (status == CacheItem.CacheStatus.STREAMING)) &&
                                        ((!syncingCurrentPlaylist) || (!currentIsSameFile))) {
                                    owner.cacheService.setStatus(fromUri, CacheItem.CacheStatus.STOPPED);
                                    changedCache = true;
                                }
                            }

                            // The current file's entry is then set from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and left as is when
                            // stopped. This runs after the reset above, so the service's state
                            // wins.
                            if ((syncingCurrentPlaylist) && (currentIsSameFile)) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(fromUri, CacheItem.CacheStatus.STREAMING);

                                        changedCache = true;
                                    } else {
                                        owner.cacheService.setStatus(fromUri, CacheItem.CacheStatus.PLAYING);

                                        changedCache = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(fromUri, CacheItem.CacheStatus.PAUSED);
                                    changedCache = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service only missing files are handled: an entry marked
                    // cached whose file is absent, or whose storage is unavailable, is set to not
                    // downloaded.
                    int n = owner.playlist.size();
                    for (int i = 0; (i < n) && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (owner.cacheService.hasItem(fromUri)
                                    && owner.cacheService.getCacheItem(fromUri).cached
                                    && !(externalStorage && owner.cacheFileExists(fromUri))) {
                                owner.cacheService.setDownloaded(fromUri, false);
                                changedCache = true;
                            }
                        }
                    }
                }
            }
            return changedCache;
        }

        /**
         * Runs on the main thread; the cancel check and the change flag keep the list from being
         * redrawn needlessly.
         */
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if ((changed) && (owner.playlistView != null)) {
                    RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * False when the cache service is not bound or the URI is null or empty, so callers treat
     * those entries as missing; otherwise the path comes from cacheService.getFilePath.
     */
    private boolean cacheFileExists(String uri) {
        return (cacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible, including an empty list)
     * and, when a playlist exists, its player state name and current index, in this activity's
     * private preferences; refreshList reads listIndex back to restore scrolling. commit writes
     * synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                        
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Many actions talk to the service only when this is true, that is, when the service holds the
     * same playlist as this screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) &&
                (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The menu item id carries the list position and the group id the action (6 info, 1 ringtone,
     * 2 notification sound, 3 alarm, 4 share), which onContextItemSelected decodes. An invalid
     * position adds nothing, and the info entry needs a non-null item.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices hasPhoneService reports as having a
            // phone radio.
            if ((ringtoneEnabled) && (hasPhoneService())) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * One Toast is reused and only its text changes, so rapid messages replace each other instead
     * of queueing; null or empty messages show nothing.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }

        }
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio249810_activity_title);
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return Audio249810.parentChecker.isReachable(this, "material");
    }

    /**
     * The text is recorded in statusText even when the view is missing, so it is still saved and
     * restored; the view is looked up lazily because onStop and playTrackAt set titleView to null.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * When the refresh item is not available yet, the request is remembered in
     * startProgressWhenReady and onCreateOptionsMenu calls this again.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));

            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any deferred request, so a later menu creation shows no spinner.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Turns a RingtoneManager type into its display name for error toasts; any other type throws
     * IllegalArgumentException, so callers may pass only TYPE_ALARM, TYPE_RINGTONE or
     * TYPE_NOTIFICATION.
     */
    private String getRingtoneTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    private boolean hasPhoneService() {
        TelephonyManager telephony =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE means the device has no phone radio. If the telephony service is
        // unavailable, the device is treated as having a phone.
        return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Re-finds the seek bar on each call because onStop nulls it. The bar is disabled when no
     * service is bound or the service plays another playlist; otherwise, once the service is
     * prepared, its maximum is the duration and the position, labels and one-second updater are
     * set. Example: duration 215000 and position 30000 give max 215000, progress 30000 and the
     * TimeFormatter texts of both.
     */
    private void updateSeekBar() {
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null) {
            if ((audioService == null) || (!isPlayingCurrentPlaylist())) {
                progressBar.setEnabled(false);
            } else {
                progressBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    progressBar.setMax(audioService.getDuration());
                    // titleView is null after onStop or playTrackAt, and that is when the
                    // service's now-playing text is pulled into the title.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getCurrentPosition();

                    // -1 from the service means no position or duration is known, and the label
                    // shows 0:00.
                    if (pos != -1) {
                        progressBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        progressBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int total = audioService.getDuration();

                    if (total != -1) {
                        setTotalTime(TimeFormatter.format(total));
                    } else {
                        setTotalTime("0:00");
                    }

                    // The updater chain is started only while playing; progressUpdater stops
                    // reposting when playback stops.
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater,
                                1000);
                    }
                } else {
                    progressBar.setProgress(0);
                }
                // The listener is replaced on each call, so only one is attached.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        // Only user drags count; the updater's setProgress calls arrive with
                        // fromUser false and cause no seek. A drag while the service plays another
                        // playlist moves the label but not playback.
                        if ((fromUser) && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * When both buttons exist exactly one is visible: pause only when playing and the service
     * plays this playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = (playing) && (isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Marks listIndex current in our playlist and, when the adapter's playlist has an item there
     * and the service is bound, hands our playlist to the service and sends a play intent carrying
     * the index. playlistView must already exist, so this must run after onCreate. Without a
     * service only the index changes.
     */
    private void playTrackAt(int listIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(listIndex);
        }
        AudioListAdapter adapter =
                (AudioListAdapter) playlistView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.playlist != null ? adapter.playlist.getItem(listIndex) : null;
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.pendingPosition = 0;
                audioService.setAutoResume(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());

                playIntent.putExtra("com.bririzo.newdiamondmp3.extra.TRACK_INDEX",
                        listIndex);
                startService(playIntent);

                // Nulling titleView makes the next updateSeekBar pull the new now-playing text.
                titleView = null;
                // If the service is not bound yet, the same intent is used to bind and
                // onServiceConnected refreshes the controls; otherwise the controls are refreshed
                // now.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Applies the mode to our playlist and to the service's playlist, shuffling each when shuffle
     * is turned on, then updates the icon, stores the mode under PLAYLIST_MODE and shows the
     * message if there is one.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffled = false;
                if (playlist != null) {
                    // Reuse our shuffle order when it fits the service playlist.
                    if ((playlist.shuffleOrder != null) &&
                            ((p.items == null) ||
                                    (p.items.size() == 0) ||
                                    (playlist.shuffleOrder.size() == p.items.size()))) {
                        p.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        shuffled = true;
                    }
                }
                if (!shuffled) {
                    p.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        // Shuffle and repeat modes share one preferences file, which loadShuffleMode and
        // loadRepeatMode read back.
        SharedPreferences prefs = getSharedPreferences("com.bririzo.newdiamondmp3.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }

        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Keeps the icon matched to the given mode; SHUFFLE only recolors the current drawable with
     * activeColor, while the other modes reset the drawable and use inactiveColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable and the other modes restore the plain one, so
     * switching modes also switches icons; OFF and unknown modes use inactiveColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Sets the mode on the service and on our playlist, updates the icon and stores the mode under
     * REPEAT_MODE; a null or empty message shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getSharedPreferences("com.bririzo.newdiamondmp3.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }

        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. Play hands our playlist to the service and starts
     * at its current index (0 with no playlist); pause and stop only send service actions.
     */
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.pendingPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.bririzo.newdiamondmp3.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.bririzo.newdiamondmp3.extra.PLAYER_TYPE", 0);

                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only while it plays this playlist; otherwise
                // they move the selection in our playlist and redraw it without starting playback,
                // and with no playlist a toast is shown.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter =
                            playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter =
                            playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored mode, not the playlist's, so the preferences decide
                // the next mode.
                Playlist.ShuffleMode mode = loadShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds the controls, restores saved UI state and takes one of three playlist paths: the
     * manager is already busy, so only the spinner state is restored; the playlist is expandable,
     * so a load is requested and its result arrives as a broadcast; or the playlist is built from
     * resources at once.
     */
    public void onCreate(Bundle savedInstanceState) {
        boolean showInfo = false;
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio249810_activity_title);
        ViewStub stubPlayer = (ViewStub) findViewById(R.id.music_controls);
        if (stubPlayer != null) {
            stubPlayer.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated view keeps the id from its own layout.
            stubPlayer.setInflatedId(View.NO_ID);
            View playerView = stubPlayer.inflate();
            if (playerView == null) {
                stubPlayer.setVisibility(View.GONE);
            }

        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleModeButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleModeButton != null) {
            shuffleModeButton.setOnClickListener(this);
        }
        ImageButton repeatModeButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatModeButton != null) {
            repeatModeButton.setOnClickListener(this);
        }
        playlistView = (RecyclerView) findViewById(R.id.recycler);

        // Adapter changes do not change the RecyclerView's own size, which lets it skip relayouts
        // of itself.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (appLabelRes == -1) {
            appLabelRes = AppLabel.resolve(this);
        }

        // showInfo becomes true when the dialog was showing or a metadata fetch was pending, and
        // it forces a fresh playlist load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            showInfo = (showInfo) || (pendingTrackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }

        // No pending start survives recreation.
        startProgressPending = false;
        // When the manager is already loading or expanding, no new request is made; the receiver
        // registered in onStart gets that request's result.
        if (!Audio249810_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;

                long minAge;
                if ((showingTrackInfo) || (showInfo)) {
                    minAge = 0L;
                } else {
                    // A saved playlist younger than a day may be reused. While the track-info
                    // dialog is being restored, the age is 0, which forces a fresh load.
                    minAge = DateUtils.DAY_IN_MILLIS;
                }
                startPlaylistLoad(minAge);
            } else {
                // Builds the playlist from four parallel resource arrays; item i takes the url,
                // title, description and type at index i.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio249810/playlist_730815_686881_249810";
                builder.state = Playlist.PlaylistBuilder.State.PENDING;
                String[] track_urls;
                String[] track_titles;
                String[] track_descriptions;
                String[] track_types;
                Resources resources = getResources();
                track_urls = resources.getStringArray(R.array.Audio249810_track_files);
                track_titles = resources.getStringArray(R.array.Audio249810_track_titles);
                track_descriptions = resources.getStringArray(R.array.Audio249810_track_descriptions);
                track_types = resources.getStringArray(R.array
                        .Audio249810_track_types);

                builder.items = null;
                builder.state = Playlist.PlaylistBuilder.State.PENDING;
                loadItems:
                {
                    // Items are built only when all four arrays exist and have the same length; 3
                    // urls with 2 titles leave items null, yet the playlist is still stamped and
                    // marked LOADED. Each type string must be an AudioItem.Type constant name or
                    // valueOf throws IllegalArgumentException.
                    if ((track_urls != null) && (track_titles != null) &&
                            (track_descriptions != null) && (track_types != null) &&
                            (track_urls.length == track_titles.length) &&
                            (track_urls.length == track_descriptions.length) &&
                            (track_urls.length == track_types.length)) {
                        builder.items = new ArrayList<>(track_urls.length);
                        int n = track_urls.length;
                        for (int i = 0; i < n; i++) {
                            if (builder.state == Playlist.PlaylistBuilder.State.CANCELLED) {
                                break loadItems;
                            }
                            String url = track_urls[i];
                            AudioItem.Type type =
                                    AudioItem.Type.valueOf(track_types[i]);
                            AudioItem.Builder itemBuilder = new AudioItem.Builder();
                            itemBuilder.uri = url;
                            itemBuilder.title = track_titles[i];
                            itemBuilder.description = track_descriptions[i];
                            itemBuilder.type = type;
                            AudioItem item = itemBuilder.build();
                            builder.items.add(item);
                        }
                    }
                    builder.timestamp = System.currentTimeMillis();
                    builder.state = Playlist.PlaylistBuilder.State.LOADED;
                }

                // The stored modes are applied so a rebuilt playlist matches the icons.
                builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                // refreshList attaches the adapter and, if the cache service is already connected,
                // starts the sync.
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            if (Audio249810_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors for theme-derived colors; onToolbarSwatchReady later passes a
        // palette color.
        applyThemeColors(-1);
    }

    private void applyThemeColors(int colorFromPalette) {
        // -1 means use the toolbar theme: activeColor becomes the foreground color for its primary
        // color. Any other value is used as is; the int -1 is also opaque white 0xFFFFFFFF, so
        // that color takes the theme path. inactiveColor starts equal to activeColor, is derived
        // from primary and active when the theme attribute resolves, and stays equal when it does
        // not.
        if (colorFromPalette == -1) {
            int attrId = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                int colorPrimary = ThemeUtils.getPrimaryColor(this, attrId);
                activeColor = ThemeUtils.getForegroundColor(colorPrimary);
            }
        } else {
            activeColor = colorFromPalette;
        }
        inactiveColor = activeColor;
        int attrId = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
        if (attrId != 0) {
            int colorPrimary = ThemeUtils.getPrimaryColor(this, attrId);
            inactiveColor = ThemeUtils.getInactiveColor(colorPrimary, activeColor);
        }

        // Play, pause, previous, next and both time labels take activeColor, while shuffle and
        // repeat start with inactiveColor until updateShuffleIcon and updateRepeatIcon recolor
        // them.
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }
        titleText = (TextView) findViewById(R.id.time_current);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        titleText = (TextView) findViewById(R.id.time_total);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }
    }

    // Runs once the playlist and the cache service are both there (cleared by onStop).
    private void startSyncTask() {
        // syncTask stays set after the task finishes, so later calls in the same start cycle, such
        // as refreshList after a playlist load, run no further pass.
        if ((syncTask == null) && (playlist != null) && (cacheService != null)) {
            syncTask = new PlaylistSyncTask();
            syncTask.owner = this;
            syncTask.execute();
        }
    }

    /**
     * Attaches the adapter on first use or repoints it at the current playlist, scrolls to the row
     * saved by savePlaybackState and starts the sync if possible.
     */
    private void refreshList() {
        startSyncTask();
        if (playlistView != null) {
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter == null) {
                adapter = new AudioListAdapter(this, this, this, playlist);

                playlistView.setAdapter(adapter);
            } else {
                ((AudioListAdapter) adapter).setPlaylist(playlist);
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if ((startProgressPending) && (playlist != null) && (audioService != null)) {
                boolean currentTrackSelected = playlist.isSamePlaylist(audioService.getPlaylist());

                // Playback starts at track 0 when the service is stopped, or paused on another
                // playlist; a service playing or paused on this playlist is left alone.
                if ((audioService.isStopped()) || ((audioService.isPaused()) &&
                        (!currentTrackSelected))) {
                    playTrackAt(0);
                }

                startProgressPending = false;
            }
        }
    }

    /**
     * Uses the platform's managed dialogs: showDialog creates each id here once and calls
     * onPrepareDialog on every show, and removeDialog discards the instance so the next show
     * creates it again.
     */
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                                null);

                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder.setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so saved state does not
                                // reopen the dialog.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));

                progressDialog.setIndeterminate(true);
                // Cancelling drops the fetch: the task is cancelled and pendingTrackInfoItem
                // cleared so a late result is ignored, and the dialog is removed so the next fetch
                // builds a fresh one. Nothing happens when no task is set.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(Audio249810.DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Fills the dialog just before each show. Artist, album, year, live-stream status and
     * description each have a heading, a divider line and a text view, shown when the text is
     * non-empty and hidden otherwise; the title falls back to track_has_no_title.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                // After showTrackInfo, artist, album and year are empty strings, so these sections
                // stay hidden; values restored from a bundle can still show them.
                View heading = trackInfoView
                        .findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView
                        .findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView
                        .findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                line = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView
                        .findViewById(R.id.description_heading);
                line = trackInfoView
                        .findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after layout, when the content height
                            // is known; trackInfoScrollY is 0 after a fresh fetch.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }

                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Preparing the progress dialog starts the fetch for pendingTrackInfoItem, set by
            // onContextItemSelected or a restored bundle; with no item the dialog is removed right
            // after this call.
            final AudioItem item = pendingTrackInfoItem;

            if (item != null) {
                // A live stream is queried only when its URI differs from lastBadHtml; otherwise
                // the basic info shows at once with an empty result.
                if (item.type.isLiveStream()) {
                    if (hasChangedHtml(item.uri)) {

                        pendingTrackInfoItem = item;
                        Audio249810.MetadataShoutcastCallback callback =
                                new Audio249810.MetadataShoutcastCallback(item);

                        ShoutcastMetadataTask metadataShoutcastTask =
                                new ShoutcastMetadataTask(callback);

                        metadataTask = metadataShoutcastTask;
                        metadataShoutcastTask
                                .execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, LoadResult
                                .empty());
                    }
                } else {

                    pendingTrackInfoItem = item;
                    Audio249810.MetadataTaskCallback callback =
                            new Audio249810.MetadataTaskCallback(item);

                    // Asset items are opened through the asset manager with the playlist folder
                    // prefixed when set: folder "tracks" and uri "a.mp3" give "tracks/a.mp3".
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask =
                                new AssetMetadataTask(callback);

                        metadataTask = assetTask;
                        try {
                            String uri = item.uri;
                            String directory = playlist.folder;
                            if ((directory != null) && (!"".equals(directory))) {
                                uri = directory + "/" + uri;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(Audio249810.DIALOG_GETTING_TRACK_INFO);
                                        Audio249810.this.showTrackInfo(item, LoadResult
                                                .empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Other non-stream items are read by URI in a remote metadata task.
                        RemoteMetadataTask remoteTask =
                                new RemoteMetadataTask(callback);


                        metadataTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else {

                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(Audio249810.DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Share is pinned to the action bar with its icon, or removed; refresh is kept only when
     * needRefreshAction is set, and a spinner requested earlier is shown once the item exists.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The group id selects the action and the item id is the list position; an id of -1 or an
     * unknown group goes to the base class. Groups 1 to 3 need WRITE_SETTINGS first: when it is
     * already allowed the storage permission step follows, otherwise the user is sent to system
     * settings and onActivityResult resumes the flow.
     */
    public boolean onContextItemSelected(MenuItem item) {
        boolean retval = true;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(position);
                            if (shareItem != null) {
                                String listeningTo = listeningToText(shareItem);
                                // The share text comes from listeningToText and falls back to the
                                // app label inside listening_to when it is empty.
                                String shareText = listeningTo.length() == 0 ?
                                        getString(R.string.listening_to,
                                                AppLabel.getText(this, appLabelRes)) : listeningTo;

                                shareIntent = new Intent(Intent.ACTION_SEND);

                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Group 18 resets saved progress to 0 in the cache; when it is the current track
                // of the playing playlist the service also seeks to 0. The list is redrawn only
                // when something was reset.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean progressReset = false;
                        if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position))) {
                            audioService.pendingPosition = 0;
                            audioService.setAutoResume(false);

                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            progressReset = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);

                            progressReset = true;
                        }

                        if (progressReset) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both play the track at that position.
                case 14:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Groups 16 and 17 pause or stop only when the position is the current track of
                // the playlist the service is playing.
                case 16:
                    if ((audioService != null) && (playlist != null) &&
                            ((playlist.isSamePlaylist(audioService.getPlaylist()))) && (playlist.isCurrentIndex(position))) {
                        audioService.pendingPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass()));
                    }
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null) &&
                            ((playlist.isSamePlaylist(audioService.getPlaylist()))) && (playlist.isCurrentIndex(position))) {
                        audioService.pendingPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                    }
                    break;
                // Group 11 downloads with autoplay, group 12 without, and both need a cacheable
                // item that is not a live stream. When the cache service is not bound the request
                // goes as a DOWNLOAD intent whose AUTOPLAY extra carries the same flag as
                // startDownload's third argument.
                case 11:
                    if (playlist != null) {
                        AudioItem streamItem = playlist.getItem(position);
                        if ((streamItem != null) && (streamItem.isCacheable()) &&
                                (!streamItem.type.isLiveStream())) {
                            if (cacheService != null) {
                                cacheService.startDownload(streamItem.uri,
                                        false, true);
                            } else {
                                Intent intent = new Intent("com.bririzo.newdiamondmp3.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.bririzo.newdiamondmp3.extra.FROM_URI", streamItem.uri);

                                intent.putExtra("com.bririzo.newdiamondmp3.extra.AUTOPLAY", true);

                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem streamItem = playlist.getItem(position);
                        if ((streamItem != null) && (streamItem.isCacheable()) &&
                                (!streamItem.type.isLiveStream())) {
                            if (cacheService != null) {
                                cacheService.startDownload(streamItem.uri,
                                        false, false);
                            } else {
                                Intent intent = new Intent("com.bririzo.newdiamondmp3.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.bririzo.newdiamondmp3.extra.FROM_URI", streamItem.uri);

                                intent.putExtra("com.bririzo.newdiamondmp3.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem streamItem = playlist.getItem(position);
                        if (streamItem != null) {
                            AudioCacheService service = cacheService;
                            String uri = streamItem.uri;
                            if ((service.cache != null) && (uri != null) && (uri.length() > 0)) {
                                CacheItem.CacheStatus status = service.cache.getStatus(uri);
                                // Only a running download is cancelled.
                                if ((status != CacheItem.CacheStatus.QUEUED) &&
                                        (status == CacheItem.CacheStatus.DOWNLOADING)) {
                                    // The cancel request goes to FileDownloader for the item's
                                    // URI, through the cache service's context.
                                    Intent cancelIntent = new Intent("com.bririzo.newdiamondmp3.FileDownloader.action.CANCEL",
                                            null, service.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("com.bririzo.newdiamondmp3.extra.FROM_URI", uri);
                                    service.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    break;
                // Group 19 deletes the cached copy, directly or through a DELETE intent when the
                // cache service is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem streamItem = playlist.getItem(position);
                        if (streamItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(streamItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.bririzo.newdiamondmp3.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);

                                deleteIntent.putExtra("com.bririzo.newdiamondmp3.extra.FROM_URI", streamItem.uri);

                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem clickedItem = playlist.getItem(position);
                        if (clickedItem != null) {
                            clickedItem.type.isLiveStream();

                            // showDialog leads to onPrepareDialog, which starts the fetch for this
                            // item.
                            pendingTrackInfoItem = clickedItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                default:
                    retval = super.onContextItemSelected(item);
            }
        } else {
            retval = super.onContextItemSelected(item);
        }

        return retval;
    }

    /**
     * position is the list position of the track. It is stored so the flow can resume after the
     * permission dialog or the settings screen returns.
     */
    private void requestStoragePermission(int requestCode, final int position) {
        // The pending values are stored first because the rationale dialog and the permission
        // result arrive later. Request codes 1 to 3 equal the context-menu groups, and
        // onRequestPermissionsResult maps them back to ringtone types.
        pendingRequestCode = requestCode;
        pendingTrackPosition = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due the user confirms first: OK requests the permission, while
            // Cancel or dismissing clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio249810.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                        }
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener, new DialogInterface.OnCancelListener() {

                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Context-menu group codes map to ringtone types: 1 to TYPE_RINGTONE, 2 to
            // TYPE_NOTIFICATION, 3 to TYPE_ALARM. getRingtoneTypeName accepts only these three
            // types, so this mapping must stay in step with it.
            switch (requestCode) {
                case 1:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);

                    break;
                case 2:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);

                    break;
                case 3:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
            }

            // Reached only with the permission already granted, so the request is complete here.
            pendingRequestCode = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * One listener serves OK and Cancel and tells them apart by which.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Stores the pending request, then asks the user to allow writing system settings; OK opens
     * this package's page of the manage-write-settings screen, and the answer comes to
     * onActivityResult with REQUEST_CODE_MANAGE_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingTrackPosition = position;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        intent.setData(Uri.parse("package:com.bririzo.newdiamondmp3"));

                        startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                }
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                listener,
                new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        boolean retval = true;
        // Before API 23 (M) writing system settings needs no runtime grant, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retval = Settings.System.canWrite(this);
        }
        return retval;
    }

    protected void onPause() {
        super.onPause();
        // The list position is saved on each pause so refreshList can scroll back to it.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * position is a playlist position and ringtoneType is RingtoneManager's TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM. Any other type makes getRingtoneTypeName throw on the error
     * paths.
     */
    private void setAsRingtoneOrSound(int position, int ringtoneType) {
        // Requires read-write external storage, since read-only media do not count; live streams,
        // and ringtones on devices without a phone radio, are refused with a toast. Otherwise
        // SetRingtoneService gets the item, the playlist folder and the type, and answers with
        // RINGTONE_SET or ERROR broadcasts.
        boolean mediaMounted = Environment.MEDIA_MOUNTED
                .equals(Environment.getExternalStorageState());
        if (mediaMounted) {
            AudioItem currentAudioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    currentAudioItem = playlist.getItem(position);
                }
                if (currentAudioItem != null) {
                    boolean isStream = currentAudioItem.type.isLiveStream();
                    if (isStream) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                                .show();
                    } else if ((!hasPhoneService()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.bririzo.newdiamondmp3.SetRingtoneService.AUDIO_ITEM", currentAudioItem);
                        intent.putExtra("com.bririzo.newdiamondmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.bririzo.newdiamondmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are reconsidered: an EXPANDED status re-expands (and saves), a
        // SAVED status reloads a copy up to a day old, and other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio249810_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    protected void onResume() {
        super.onResume();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the activity is being kept across a configuration change; onPause resets
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the keys onCreate reads back; the scroll offset is stored only while the info
        // dialog is showing, so otherwise onCreate falls back to 0.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView
                    .findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady",
                startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    protected void onStart() {
        super.onStart();

        // The player type is re-read on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Playback binding happens once per start cycle, guarded by serviceBound and
        // bindRequested.
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent intent = new Intent("com.bririzo.newdiamondmp3.audio.action.START",
                        null, this, AudioService.class);

                intent.putExtra("com.bririzo.newdiamondmp3.extra.PLAYER_TYPE", 0);
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            }
        }
        // The cache service is bound on every start, matching the unconditional unbind in onStop.
        bindService(new Intent("com.bririzo.newdiamondmp3.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Each receiver is registered only while null. onStop unregisters it and nulls it, which
        // keeps registrations paired. They hear this app's broadcasts alone.
        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bririzo.newdiamondmp3.broadcast.STATE_CHANGED");
            filter.addAction("com.bririzo.newdiamondmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bririzo.newdiamondmp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.bririzo.newdiamondmp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.bririzo.newdiamondmp3.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                AudioCacheService.registerAppReceiver(this, serviceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bririzo.newdiamondmp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bririzo.newdiamondmp3.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                AudioCacheService.registerAppReceiver(this, ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bririzo.newdiamondmp3.Audio249810.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bririzo.newdiamondmp3.Audio249810.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bririzo.newdiamondmp3.Audio249810.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bririzo.newdiamondmp3.Audio249810.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bririzo.newdiamondmp3.Audio249810.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                AudioCacheService.registerAppReceiver(this, playlistReceiver, filter);
            }
        }

        // Refreshes the controls from whatever audioService holds now; onServiceConnected
        // refreshes them again once the binding completes.
        updateSeekBar();
    }

    protected void onStop() {
        super.onStop();
        // Reverses onStart. An expandable playlist is saved unless the manager is busy saving or
        // expanding; the sync task is cancelled and cleared so the next start runs a new pass.
        if ((playlistExpandable) &&
                (!Audio249810_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // A bind that was issued but has not connected is unbound too, since bindService registers
        // the connection right away.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;

        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so they are found again after the next start.
        titleView = null;
        progressBar = null;
        hideRefreshSpinner();
    }

    protected void onToolbarSwatchReady(int swatch, int accentColor) {
        // A swatch of -1 leaves the control background alone; the accent color goes to
        // applyThemeColors either way, where -1 means theme colors.
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout controlTop = (LinearLayout) findViewById(R.id.music_controls);
            if (controlTop != null) {
                controlTop.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    protected void onUserLeaveHint() {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from requestStoragePermission and use the stored position; the pending
        // request is cleared whatever the result, including codes handled by the base class.
        switch (requestCode) {
            case 1:
                // An empty result array means the request was interrupted and is treated as
                // denied.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the settings screen returns, a granted WRITE_SETTINGS continues with the storage
        // step using the stored group and position; otherwise the request is dropped.
        if (requestCode == REQUEST_CODE_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackPosition != -1)) {
                    requestStoragePermission(pendingRequestCode, pendingTrackPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void startPlaylistLoad(long playlistAgeThresholdMilliseconds) {
        // Asks the playlist manager to load the saved playlist file with the given age threshold
        // in milliseconds; the answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
        // makes the receiver expand the playlist instead.
        Intent intent = new Intent("com.bririzo.newdiamondmp3.Audio249810.PlaylistManager.action.LOAD", null, this, Audio249810_PlaylistManager.class);

        intent.putExtra("com.bririzo.newdiamondmp3.PlaylistManager.extra.FILENAME", "Audio249810_playlist.json");

        intent.putExtra("com.bririzo.newdiamondmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", playlistAgeThresholdMilliseconds);

        startService(intent);
    }

    private void savePlaylist() {
        Intent manageIntent = new Intent("com.bririzo.newdiamondmp3.Audio249810.PlaylistManager.action.SAVE", null, this, Audio249810_PlaylistManager.class);

        manageIntent.putExtra("com.bririzo.newdiamondmp3.PlaylistManager.extra.FILENAME", "Audio249810_playlist.json");

        // The playlist is handed over through the manager's static setter before the SAVE intent
        // is sent.
        Audio249810_PlaylistManager.setCurrentPlaylist(playlist);
        startService(manageIntent);
    }

    private void expandPlaylist() {
        // Requests a rebuild of the playlist from the four resource arrays: a builder with the
        // same path and stored modes but no items is placed with the manager, the resource ids and
        // file name go with the intent, and the manager is asked to save after expanding. The
        // spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
        Intent manageIntent = new Intent("com.bririzo.newdiamondmp3.Audio249810.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio249810_PlaylistManager.class);

        Playlist.PlaylistBuilder builder =
                new Playlist.PlaylistBuilder(this);
        builder.path = "Audio249810/playlist_730815_686881_249810";

        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;

        builder.shuffleMode = loadShuffleMode();

        builder.repeatMode = loadRepeatMode();

        builder.className = getClass().getName();
        Audio249810_PlaylistManager.setCurrentPlaylist(builder.build());
        manageIntent.putExtra("com.bririzo.newdiamondmp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio249810_track_files);


        manageIntent.putExtra("com.bririzo.newdiamondmp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio249810_track_titles);


        manageIntent.putExtra("com.bririzo.newdiamondmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio249810_track_descriptions);


        manageIntent.putExtra("com.bririzo.newdiamondmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio249810_track_types);


        manageIntent.putExtra("com.bririzo.newdiamondmp3.PlaylistManager.extra.FILENAME", "Audio249810_playlist.json");


        manageIntent.putExtra("com.bririzo.newdiamondmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(manageIntent);
        showRefreshSpinner();
    }

    private Playlist.RepeatMode loadRepeatMode() {
        // Reads REPEAT_MODE, with OFF when unset; stored text that is not a constant name makes
        // valueOf throw. valueOf never returns null, so the fallbacks below are used only when
        // prefs is null.
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.bririzo.newdiamondmp3.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        // Works as loadRepeatMode does, for PLAYLIST_MODE with SEQUENTIAL when unset.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.bririzo.newdiamondmp3.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    // Hands the given playlist to the service, keeping the service's current track selected when it changed.
    private void syncServicePlaylist(Playlist target) {
        // When our playlist and the service's differ field by field but isSamePlaylist says they
        // are the same list, the service's current item is searched in target, first by equals and
        // then by case-insensitive URI, and target's index moves there. Example: the service plays
        // "B.mp3" at index 1 of its old list and target holds it at index 3, so target's current
        // index becomes 3. A service playlist that is a different list returns early and the
        // service keeps it.
        if ((audioService != null) && (target != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                Playlist own = playlist;
                boolean equal;
                // The same object or equal fields need no remapping; only the player state is
                // copied.
                if (own == servicePlaylist) {
                    equal = true;
                } else if (own != null) {
                    equal = ((ObjectUtils.equal(servicePlaylist.className, own.className)) &&
                            (ObjectUtils.equal(servicePlaylist.path, own.path)) &&
                            (ObjectUtils.equal(servicePlaylist.updateMode, own.updateMode)) &&
                            (ObjectUtils.equal(servicePlaylist.folder, own.folder)) &&
                            (ObjectUtils.equal(servicePlaylist.shuffleMode, own.shuffleMode)) &&
                            (ObjectUtils.equal(servicePlaylist.timestamp, own.timestamp)) &&
                            (ObjectUtils.equal(servicePlaylist.repeatMode, own.repeatMode)) &&
                            (ObjectUtils.equal(servicePlaylist.state, own.state)) &&
                            (ObjectUtils.equal(servicePlaylist.items, own.items)) &&
                            (ObjectUtils.equal(servicePlaylist.shuffleOrder, own.shuffleOrder)));
                } else {
                    equal = false;
                }

                if (!equal) {
                    if (!servicePlaylist.isSamePlaylist(target)) {
                        return;
                    }
                    int current = servicePlaylist.getCurrentIndex();
                    found:
                    {
                        // The search runs only when the service has no index or the item at its
                        // index is no longer its current item.
                        if ((current == -1) ||
                                (!AudioItem.isSameItem(servicePlaylist.getItem(current), audioService.getCurrentItem()))) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                matched:
                                {
                                    if (target.items != null) {
                                        int size = target.items.size();
                                        for (current = 0; current < size; current++) {
                                            if (currentItem.equals(target.items.get(current))) {
                                                break matched;
                                            }
                                        }
                                    }
                                    // -1 marks "not found by equals" and moves on to the URI
                                    // search.
                                    current = -1;
                                }
                                if (current == -1) {
                                    String fileUri = currentItem.uri;
                                    if ((target.items != null) && (fileUri != null)) {
                                        int size = target.items.size();
                                        for (current = 0; current < size; current++) {
                                            if (fileUri.equalsIgnoreCase(target.items.get(current).uri)) {
                                                break found;
                                            }
                                        }
                                    }
                                    current = -1;
                                }
                            } else {
                                current = -1;
                            }
                        }
                    }
                    // An item not found leaves target's current index as it was.
                    if (target.isValidIndex(current)) {
                        target.setCurrentIndex(current);
                    }
                }
                // target takes the service's playback state before it replaces the service's
                // playlist.
                target.playerState = audioService.getState();
            }
            audioService.setPlaylist(target);
            audioService.pendingPosition = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        /**
         * Handles the manager's broadcasts: LOADED and EXPANDED adopt the manager's playlist,
         * NOT_LOADED triggers an expansion, ERROR with ERROR_EXPANDING stops the spinner, and
         * SAVED changes nothing.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bririzo.newdiamondmp3.Audio249810.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service with the
                // previous playlist; a service with no playlist also gets the new one.
                boolean updateCache = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // The stored modes override the loaded playlist's, keeping icons, preferences and
                // playlist in step.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist p = Audio249810_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(loadShuffleMode());

                    updateRepeatIcon(loadRepeatMode());

                    // The loaded playlist is saved straight back; the expanded branch skips this
                    // because the expand request already asked for a save.
                    savePlaylist();

                    if (updateCache) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingPosition = 0;
                    }

                    updateSeekBar();

                    // A paused service on this playlist starts the blink, as onServiceConnected
                    // does.
                    if (audioService != null) {
                        if ((isPlayingCurrentPlaylist()) && (audioService.getState() ==
                                AudioService.PlaybackState.Paused)) {
                            if (blinkTask != null) {
                                if (!blinkTask.running) {
                                    blinkTask.handler.postDelayed(blinkTask.blinkRunnable, blinkTask.intervalMillis);
                                    blinkTask.running = true;
                                }
                            }
                        }
                    }
                }
            } else if ("com.bririzo.newdiamondmp3.Audio249810.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A saved playlist could not be used, so it is rebuilt from resources.
                expandPlaylist();
            } else if ("com.bririzo.newdiamondmp3.Audio249810.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean updateCache = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist p = Audio249810_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(loadShuffleMode());

                    updateRepeatIcon(loadRepeatMode());

                    if (updateCache) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingPosition = 0;
                    }
                }
                hideRefreshSpinner();
            } else if (!"com.bririzo.newdiamondmp3.Audio249810.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.bririzo.newdiamondmp3.Audio249810.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStatus = intent.getStringExtra("com.bririzo.newdiamondmp3.PlaylistManager.extra.STATUS");

                if (errorStatus != null) {
                    // The status text must be a PlaylistStatus constant name or valueOf throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }

                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while no service is bound or the service plays another
            // playlist, so this screen shows no state of another playlist.
            if (isPlayingCurrentPlaylist()) {
                if ("com.bririzo.newdiamondmp3.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText =
                            intent.getStringExtra("com.bririzo.newdiamondmp3.extra.STATE");

                    intent.getIntExtra("com.bririzo.newdiamondmp3.extra.PLAYER_TYPE", 0);

                    // The STATE extra must be a PlaybackState constant name; null or any other
                    // text makes valueOf throw.
                    switch (AudioService.PlaybackState.valueOf(stateText)) {
                        case Playing:
                            // Playing refreshes the seek bar, which restarts the updater, and
                            // stops any blink with the label left visible.
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if ((blinkTask != null) && (currentTimeView != null)) {
                                blinkTask.handler.removeCallbacks(blinkTask.blinkRunnable);
                                blinkTask.running = false;
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Preparing:
                            // Preparing shows the pause button early and resets the time to 0:00
                            // before a duration is known.
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);

                            if ((blinkTask != null) && (currentTimeView != null)) {
                                blinkTask.handler.removeCallbacks(blinkTask.blinkRunnable);
                                blinkTask.running = false;
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (progressBar != null) {
                                progressBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            // Stopped resets the time and clears the title unless it already shows
                            // no_track.
                            if (progressBar == null) {
                                progressBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (progressBar != null) {
                                progressBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);

                            if ((blinkTask != null) && (currentTimeView != null)) {
                                blinkTask.handler.removeCallbacks(blinkTask.blinkRunnable);
                                blinkTask.running = false;
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                        case Paused:
                            // Paused starts the blink; the running flag keeps it from being posted
                            // twice.
                            updatePlayPauseButtons(false);
                            if (blinkTask != null) {
                                if (!blinkTask.running) {
                                    blinkTask.handler.postDelayed(blinkTask.blinkRunnable, blinkTask.intervalMillis);
                                    blinkTask.running = true;
                                }
                            }
                            break;
                        default:
                            break;
                    }

                    // Rows are redrawn after each state change so per-track states follow.
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.bririzo.newdiamondmp3.broadcast.POSITION_CHANGED".equals(action)) {
                    if (progressBar != null) {
                        int seekPos =
                                intent.getIntExtra("com.bririzo.newdiamondmp3.extra.SEEK_POSITION", 0);

                        progressBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    }
                } else if ("com.bririzo.newdiamondmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText =
                            intent.getStringExtra("com.bririzo.newdiamondmp3.extra.NOW_PLAYING_TEXT");

                    // An empty text shows no_track; a non-empty text arriving while the service is
                    // stopped blanks the title unless it already shows no_track.
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if ((audioService != null) &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) &&
                            (!statusText
                                    .equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.bririzo.newdiamondmp3.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.bririzo.newdiamondmp3.broadcast.ERROR".equals(action)) {
                    String errorMessage =
                            intent.getStringExtra("com.bririzo.newdiamondmp3.extra.ERROR_MESSAGE");

                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bririzo.newdiamondmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.bririzo.newdiamondmp3.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Managed dialog ids passed to showDialog and removeDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Result code for the system write-settings screen, distinct from the permission request codes
     * 1 to 3.
     */
    private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;

    private View trackInfoView;
    /**
     * The info dialog's texts: showTrackInfo fills them, onPrepareDialog displays them and
     * onSaveInstanceState keeps them.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * A live stream whose URI equals this value is not queried; it is kept across recreation under
     * the LastBad7Html key.
     */
    volatile String lastBadHtml;

    private class MetadataTaskCallback implements ResultCallback<LoadResult> {

        private AudioItem item;

        public MetadataTaskCallback(AudioItem item) {
            this.item = item;
        }

        public void onLoadComplete(LoadResult result) {
            // Results are shown only while a fetch is pending; cancelling or onDestroy clears
            // pendingTrackInfoItem.
            if (pendingTrackInfoItem != null) {
                showTrackInfo(item, result);
            }
        }
    }

    private class MetadataShoutcastCallback
            implements ResultCallback<LoadResult> {
        private AudioItem item;

        public MetadataShoutcastCallback(AudioItem item) {
            this.item = item;
        }

        public void onLoadComplete(LoadResult result) {
            if (pendingTrackInfoItem != null) {
                showTrackInfo(item, result);
            }
        }
    }

    private boolean hasChangedHtml(String text) {
        return (text != null) &&
                (!text.equals(lastBadHtml));
    }

    void showTrackInfo(final AudioItem item, final LoadResult result) {
        // Clears the pending fetch before posting, so cancelling the progress dialog now finds no
        // task. The dialog work is posted to the main thread because the callback may come from a
        // task. A null result or the instance LoadResult.empty() returns gives the plain title;
        // otherwise a non-empty song title is appended after a blank line, as in "Station", two
        // line separators, then the song.
        metadataTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(Audio249810.DIALOG_GETTING_TRACK_INFO);
                    if ((result == null) || (result == LoadResult.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");

                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = (item.title + newline + newline + result.getSongTitle());
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status shows as online. Only a live stream has a server status.
                        trackInfoShoutcast = !item.type.isLiveStream() ? "" : ((result.status != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) + newline + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline + getString(R.string.metadata_peak_listeners, result.peakListeners) + newline + getString(R.string.metadata_max_listeners, result.maxListeners) + newline + getString(R.string.metadata_bitrate, result.bitrate));
                    }


                    // Artist, album and year are cleared, and the description comes from the item
                    // rather than from the fetched result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasChangedHtml(item.uri);
                }
            });
        }
    }

    // Clears the last track info shown, so nothing of the previous track stays in the dialog.
    void clearTrackInfo() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
        trackInfoScrollY = 0;
    }

    // The dialog's text from the trackInfo fields: a field left null shows as empty.
    void prepareTrackInfoText() {
        // trackInfoShoutcast is not touched here, so it can stay null.
        if (trackInfoTitle == null) {
            trackInfoTitle = "";
        }
        if (trackInfoArtist == null) {
            trackInfoArtist = "";
        }
        if (trackInfoAlbum == null) {
            trackInfoAlbum = "";
        }
        if (trackInfoYear == null) {
            trackInfoYear = "";
        }
        if (trackInfoDescription == null) {
            trackInfoDescription = "";
        }
    }

    // The player controls take no taps while the track info dialog is up.
    void disableMainActivityButtons() {
        int[] ids = {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle,
                R.id.indicator_repeat};
        for (int id : ids) {
            View button = findViewById(id);
            if (button != null) {
                button.setEnabled(false);
            }
        }
    }

    protected void onDestroy() {
        // Cancels a running fetch and clears the pending item so a late callback shows nothing;
        // audioService is dropped with the activity.
        super.onDestroy();
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;
        // Refresh saves the list position and rebuilds the playlist from resources; stop goes to
        // the service.
        switch (item.getItemId()) {
            case R.id.refresh:
                savePlaybackState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                break;
            case R.id.share:
                // Share prefers the service's now-playing text when the service is prepared and
                // the text is not no_track, then adds a shareable URI; without a prepared service
                // our current item is described, and an empty result falls back to the app label.
                String nowPlaying = "";
                if ((audioService != null) && (audioService.isPrepared())) {
                    String songNowPlaying =
                            audioService.getNowPlayingText();
                    if ((songNowPlaying != null) &&
                            (songNowPlaying.length() > 0) && (
                            !songNowPlaying.equals(getString(R.string.no_track)))) {
                        nowPlaying =
                                getString(R.string.listening_to,
                                        songNowPlaying);
                    }

                    AudioItem currentItem =
                            audioService.getCurrentItem();

                    if ((currentItem != null) && (currentItem.hasShareableUri())) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlaying = listeningToText(playlist.getCurrentItem());
                }

                String shareText = nowPlaying.length() == 0 ?
                        getString(R.string.listening_to,
                                AppLabel.getText(this, appLabelRes)) : nowPlaying;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(shareIntent);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    retval = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    retval = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    retval = super.onOptionsItemSelected(item);
                }
                break;
            // The shuffle items also pass to the base class, whose result is returned.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                retval = super.onOptionsItemSelected(item);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                retval = super.onOptionsItemSelected(item);
                break;
            case R.id.goto_current_track:
                // Scrolls to the current track when it is a valid index; otherwise a toast says
                // there is none.
                if ((playlist != null) && playlist.isValidIndex(playlist.getCurrentIndex())
                        && (layoutManager != null)) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }
                break;
            default:
                retval = super.onOptionsItemSelected(item);
        }

        return retval;
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries matching the stored shuffle and repeat modes each time the
        // menu opens; an unknown repeat mode checks Off.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = loadShuffleMode();
                int checkId;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkId = R.id.shuffle_mode_off;
                } else {
                    checkId = R.id.shuffle_mode_on;
                }

                MenuItem checkable = submenu.findItem(checkId);
                if (checkable != null) {
                    checkable.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = loadRepeatMode();
                int checkId;
                switch (mode) {
                    case OFF:
                        checkId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkId = R.id.repeat_mode_off;
                }
                MenuItem checkable = submenu.findItem(checkId);
                if (checkable != null) {
                    checkable.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
}
