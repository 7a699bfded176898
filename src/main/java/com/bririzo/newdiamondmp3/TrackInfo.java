/*
 * Holds a track's artist, album and year, delivered through TrackInfoListener.
 */
package com.bririzo.newdiamondmp3;

final class TrackInfo {
    String artist;
    String album;
    String year;
}
