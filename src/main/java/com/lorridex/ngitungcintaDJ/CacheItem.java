package com.lorridex.ngitungcintaDJ;

// SKELETON: owned by the audio cache issue
public class CacheItem {
    public enum CacheState {NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR}

    public boolean keep;
    public String fileName;
    public CacheState state = CacheState.NONE;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
