package com.bririzo.newdiamondmp3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks the system's connectivity service about the network. Its callers have no Context at hand,
 * so the application context is kept here once AudioCacheService is created (every caller runs
 * with that service created).
 */
public final class NetworkUtil {

    private static Context context;

    private NetworkUtil() {
    }

    static void init(Context c) {
        // The application context is kept, not c itself, so no activity or service is held after
        // it ends.
        context = c.getApplicationContext();
    }

    private static NetworkInfo activeNetwork() {
        // Throws NullPointerException if init has not run yet.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    public static boolean isAvailable() {
        NetworkInfo info = activeNetwork();
        return (null != info) && info.isConnected();
    }

    public static boolean isWifiConnected() {
        NetworkInfo info = activeNetwork();
        return (null != info) && info.isConnected() && (ConnectivityManager.TYPE_WIFI == info.getType());
    }
}
