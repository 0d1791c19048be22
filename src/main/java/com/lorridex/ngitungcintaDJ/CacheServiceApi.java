package com.lorridex.ngitungcintaDJ;

/**
 * What a client of the audio cache service is told about.
 */
public interface CacheServiceApi {
    interface StatusListener {
        /**
         * Told the key of one cache entry and the state it moved to.
         */
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
