package com.bririzo.newdiamondmp3;

import android.content.Context;

/**
 * Static helpers only; the private constructor stops instances from being made.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The app has one player type: tracks are streamed (or played from assets) by AudioService.
     */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
