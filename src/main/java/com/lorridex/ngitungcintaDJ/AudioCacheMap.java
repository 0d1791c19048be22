package com.lorridex.ngitungcintaDJ;

// SKELETON: owned by the audio cache issue
public class AudioCacheMap {
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface CacheMapListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    CacheMapListener listener;
    CacheServiceApi.StatusListener statusListener;

    public AudioCacheMap(int maxSize, CacheMapListener listener) {
        this.listener = listener;
    }

    public void mergeFrom(AudioCacheMap other) {
    }

    public void setState(String key, CacheItem.CacheState state) {
    }

    public CacheItem.CacheState getState(String key) {
        return CacheItem.CacheState.NONE;
    }

    public void setKeep(String key, boolean keep) {
    }

    public boolean contains(String key) {
        return false;
    }

    public boolean isCached(String key) {
        return false;
    }

    public String getPath(String key) {
        return "";
    }

    public String getDirectory() {
        return "";
    }

    public String createPath(String key) {
        return "";
    }

    public void setFilePath(String key, String path) {
    }

    public void setPosition(String key, int position) {
    }

    public void setPositionState(String key, int position, CacheItem.CacheState state) {
    }

    public CacheItem getItem(String key) {
        return CacheItem.empty();
    }

    public String getFileName(String key) {
        return "";
    }
}
