/*
 * A started service that copies an HTTP resource to a local file on one worker thread, so requests
 * run one after another in the order they arrive. onStartCommand records each uri in active and
 * queues download; a CANCEL request only marks a uri in cancelled, which download checks before
 * connecting and after every buffer read. download reports each outcome by broadcast intents built
 * by broadcast, each carrying FROM_URI. After each job a main-thread handler stops the service
 * with the newest start id once active is empty.
 */
package com.bririzo.newdiamondmp3;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one download at a time in the order asked, and
 * broadcasts DOWNLOADING, DOWNLOADED, CANCELLED or ERROR for it. The CANCEL action with FROM_URI
 * stops a download that is queued or under way.
 */
public class FileDownloader extends Service {

    /**
     * A single worker thread, so downloads never overlap and run in submission order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Bound to the looper of the thread that constructs the service; the stop check after a job is
     * posted here instead of running on the worker.
     */
    private final Handler handler = new Handler();

    /** Uris queued or downloading, and those of them asked to stop. */
    private final Set<String> active = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Both sets are synchronized because the main thread adds to them while the worker reads and
     * removes.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    /**
     * stopSelf(int) stops only when its id is the most recent start, so using the newest id leaves
     * the service alive for any later command.
     */
    private int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; clients use it only through start intents and the broadcasts it sends.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        final String fromUri = intent.getStringExtra("com.bririzo.newdiamondmp3.extra.FROM_URI");
        if ("com.bririzo.newdiamondmp3.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // A cancel only takes hold while the uri is queued or downloading; download polls the
            // mark.
            if (active.contains(fromUri)) {
                cancelled.add(fromUri);
            } else {
                stopSelf(startId);
            }
            // START_NOT_STICKY: the system does not restart the service after killing it, so no
            // null intent reaches this method.
            return START_NOT_STICKY;
        }
        final String toPath = intent.getStringExtra("com.bririzo.newdiamondmp3.extra.TO_PATH");
        final String accept = intent.getStringExtra("com.bririzo.newdiamondmp3.extra.ACCEPT_HEADER");
        final boolean autoplay = intent.getBooleanExtra("com.bririzo.newdiamondmp3.extra.AUTOPLAY", false);
        final boolean overwrite = intent.getBooleanExtra("com.bririzo.newdiamondmp3.extra.OVERWRITE", false);
        final ArrayList<String> unacceptable =
                intent.getStringArrayListExtra("com.bririzo.newdiamondmp3.extra.UNACCEPTABLE_MIME_TYPES");
        // Added before queuing, so a CANCEL that arrives while the job still waits in the executor
        // is accepted.
        active.add(fromUri);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                download(fromUri, toPath, accept, autoplay, overwrite, unacceptable);
                active.remove(fromUri);
                // Cleared after the job, so a later request for the same uri starts without the
                // old cancel mark.
                cancelled.remove(fromUri);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Stops only when no later request came in
                        if (active.isEmpty()) {
                            stopSelf(lastStartId);
                        }
                    }
                });
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Queued downloads still run, but no new job is taken.
        executor.shutdown();
    }

    private void download(String fromUri, String toPath, String accept, boolean autoplay,
                          boolean overwrite, ArrayList<String> unacceptable) {
        File file = new File(toPath);
        // Without overwrite, a file already there is kept and counts as downloaded.
        if (!overwrite && file.exists()) {
            sendDownloaded(fromUri, toPath, autoplay);
            return;
        }
        // A cancel that came while the job was queued ends it here, before any connection is
        // opened.
        if (cancelled.contains(fromUri)) {
            sendBroadcast(broadcast("CANCELLED", fromUri));
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if (null != accept) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any status other than 200 ends as ERROR with the status line, such as "HTTP 404 Not
            // Found".
            int code = connection.getResponseCode();
            if (HttpURLConnection.HTTP_OK != code) {
                sendError(fromUri, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            if (null != type && null != unacceptable) {
                // Drops parameters and case: "Audio/MPEG; charset=x" becomes "audio/mpeg" before
                // the lookup.
                type = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(type)) {
                    sendError(fromUri, "Unacceptable content type: " + type);
                    return;
                }
            }
            // DOWNLOADING goes out only once status and type have passed, just before the body is
            // read.
            Intent downloading = broadcast("DOWNLOADING", fromUri);
            downloading.putExtra("com.bririzo.newdiamondmp3.extra.TO_PATH", toPath);
            sendBroadcast(downloading);

            boolean stopped = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // The cancel check follows each read, so a stop lands within one buffer of up to
                // 8192 bytes; the chunk just read is not written.
                while (-1 != (n = in.read(buffer))) {
                    if (cancelled.contains(fromUri)) {
                        stopped = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            if (stopped) {
                // The partial file is removed before CANCELLED is sent.
                file.delete();
                sendBroadcast(broadcast("CANCELLED", fromUri));
            } else {
                sendDownloaded(fromUri, toPath, autoplay);
            }
        } catch (IOException e) {
            // No partial file is left behind
            file.delete();
            sendError(fromUri, e.toString());
        } finally {
            if (null != connection) {
                // Runs on every path, including the early returns for bad status or type.
                connection.disconnect();
            }
        }
    }

    private Intent broadcast(String name, String fromUri) {
        // broadcast("ERROR", uri) yields the action
        // "com.bririzo.newdiamondmp3.FileDownloader.broadcast.ERROR".
        Intent intent = new Intent("com.bririzo.newdiamondmp3.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bririzo.newdiamondmp3.extra.FROM_URI", fromUri);
        return intent;
    }

    /**
     * Also sent without a request when an existing file is kept; the request's AUTOPLAY flag is
     * echoed back.
     */
    private void sendDownloaded(String fromUri, String toPath, boolean autoplay) {
        Intent intent = broadcast("DOWNLOADED", fromUri);
        intent.putExtra("com.bririzo.newdiamondmp3.extra.TO_PATH", toPath);
        intent.putExtra("com.bririzo.newdiamondmp3.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    private void sendError(String fromUri, String message) {
        Intent intent = broadcast("ERROR", fromUri);
        // The message is the HTTP status line, the rejected content type, or the IOException's
        // toString.
        intent.putExtra("com.bririzo.newdiamondmp3.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }
}
