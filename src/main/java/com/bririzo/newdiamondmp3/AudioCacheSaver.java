package com.bririzo.newdiamondmp3;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Writes the AUDIO_CACHE map to FILENAME in the app's files directory and broadcasts SAVED,
 * CANCELLED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends Service {

    /**
     * Saves and loads run one at a time in the order asked, so a load asked while a save runs
     * waits for it.
     */
    static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    /** A request still waiting when the service is destroyed is cancelled. */
    private volatile boolean destroyed;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // A missing AUDIO_CACHE leaves map null, and the request ends in ERROR through the
        // NullPointerException from write.
        final AudioCacheMap map = (AudioCacheMap) intent.getParcelableExtra("com.bririzo.newdiamondmp3.extra.AUDIO_CACHE");
        final String fileName = intent.getStringExtra("com.bririzo.newdiamondmp3.extra.FILENAME");
        WORKER.execute(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    send("CANCELLED", fileName);
                    return;
                }
                try {
                    File file = new File(getFilesDir(), fileName);
                    // FileOutputStream truncates any earlier file of this name, so the whole map
                    // is written anew each time.
                    DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
                    try {
                        map.write(out);
                    } finally {
                        // Closing flushes the buffer; without the close, the end of the data could
                        // stay unwritten.
                        out.close();
                    }
                    send("SAVED", fileName);
                } catch (IOException | RuntimeException e) {
                    send("ERROR", fileName);
                }
                // Ends the service only if no later start is still queued.
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        destroyed = true;
    }

    private void send(String name, String fileName) {
        // The full action is this prefix plus SAVED, CANCELLED or ERROR.
        Intent intent = new Intent("com.bririzo.newdiamondmp3.AudioCacheSaver.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bririzo.newdiamondmp3.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }
}
