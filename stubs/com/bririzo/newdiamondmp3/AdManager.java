package com.bririzo.newdiamondmp3;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this project: it shows no ads. Audio249810
 * calls it where the real service would fill the content-ad area and refresh its ads.
 */
public final class AdManager {
    private AdManager() {
    }

    /**
     * Leaves contentAdLayout empty.
     */
    public static void loadContentAd(Activity activity, LinearLayout contentAdLayout) {
    }

    /**
     * Does nothing.
     */
    public static void refresh() {
    }
}
