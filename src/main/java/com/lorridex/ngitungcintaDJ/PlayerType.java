package com.lorridex.ngitungcintaDJ;

/**
 * How the player plays a track.
 */
public enum PlayerType {
    /**
     * The only value, so every track is played as a stream.
     */
    STREAM
}
