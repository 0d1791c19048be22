package com.lorridex.ngitungcintaDJ;

/**
 * One entry of the audio cache index: whether its download is kept, the name of its file in the
 * cache folder, its state and the position playback got to.
 */
public class CacheItem {
    public enum CacheState {NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR}

    public boolean keep;
    /**
     * Starts as an empty name rather than null.
     */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    public int position;

    /**
     * A new item that is not kept, with no file name, state NONE and position 0.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
