/*
 * Callback that receives a TrackInfo on each onTrackInfo call.
 */
package com.bririzo.newdiamondmp3;

interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
