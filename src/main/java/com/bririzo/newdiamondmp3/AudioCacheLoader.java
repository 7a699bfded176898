package com.bririzo.newdiamondmp3;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the map saved under FILENAME in the app's files directory and broadcasts LOADED with it
 * in AUDIO_CACHE, or CANCELLED or ERROR, each with FILENAME. A file not there yet loads as an
 * empty map.
 */
public class AudioCacheLoader extends Service {

    /** A request still waiting when the service is destroyed is cancelled. */
    private volatile boolean destroyed;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // With no FILENAME extra, new File below throws and the request ends in ERROR.
        final String fileName = intent.getStringExtra("com.bririzo.newdiamondmp3.extra.FILENAME");
        // Shares the saver's worker, so it runs after any save asked before it
        AudioCacheSaver.WORKER.execute(new Runnable() {
            @Override
            public void run() {
                // The service is already destroyed, so stopSelf is not called here.
                if (destroyed) {
                    send("CANCELLED", fileName, null);
                    return;
                }
                try {
                    AudioCacheMap map;
                    File file = new File(getFilesDir(), fileName);
                    if (file.exists()) {
                        // A file cut short fails with EOFException, and an unknown status name
                        // fails in valueOf; both end in ERROR.
                        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
                        try {
                            map = AudioCacheMap.read(in);
                        } finally {
                            in.close();
                        }
                    } else {
                        map = new AudioCacheMap();
                    }
                    send("LOADED", fileName, map);
                } catch (IOException | RuntimeException e) {
                    send("ERROR", fileName, null);
                }
                // stopSelf(startId) ends the service only once the latest start has been handled,
                // so earlier queued requests still run.
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        destroyed = true;
    }

    private void send(String name, String fileName, AudioCacheMap map) {
        // The full action is this prefix plus LOADED, CANCELLED or ERROR; receivers filter on it.
        Intent intent = new Intent("com.bririzo.newdiamondmp3.AudioCacheLoader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bririzo.newdiamondmp3.extra.FILENAME", fileName);
        // Only LOADED carries the map.
        if (null != map) {
            intent.putExtra("com.bririzo.newdiamondmp3.extra.AUDIO_CACHE", map);
        }
        sendBroadcast(intent);
    }
}
