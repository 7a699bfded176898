package com.bririzo.newdiamondmp3;

/**
 * The type of Audio249810.pendingLoader; nothing creates one.
 */
final class PlaylistLoader {
}
