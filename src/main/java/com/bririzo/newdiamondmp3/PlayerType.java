/*
 * Kinds of player; STREAM is the only one.
 */
package com.bririzo.newdiamondmp3;

enum PlayerType {
    STREAM
}
