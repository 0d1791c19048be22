package com.lorridex.ngitungcintaDJ;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the index of a cache file other than the service's current one,
 * and tells the service with a local broadcast that carries the request's extras back (key, path
 * and the autoplay extras).
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.example.ngitungcintaDJ.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA_KEY = "com.example.ngitungcintaDJ.extra.KEY";
    private static final String EXTRA_PATH = "com.example.ngitungcintaDJ.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This is called before the action check, so an intent with any other action still goes
        // foreground and is then stopped at the end.
        startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.notification(this));
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            String fileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
            String key = intent.getStringExtra(EXTRA_KEY);
            String result;
            try {
                // A map that is open in memory is updated in place, else the file is read first;
                // a file that is not there yet starts an empty index.
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                if (map == null) {
                    try {
                        map = AudioCacheMap.load(this, fileName);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                    }
                }
                map.setFilePath(key, intent.getStringExtra(EXTRA_PATH));
                map.setKeep(key, true);
                // The state is set last, so a status listener that hears DOWNLOADED finds the path
                // and the keep flag already in place.
                map.setState(key, CacheItem.CacheState.DOWNLOADED);
                map.save(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
            Intent reply = new Intent("com.example.ngitungcintaDJ.AudioCacheUpdater.broadcast." + result);
            reply.addCategory(Intent.CATEGORY_DEFAULT);
            // Copies every extra of the request, so the service gets back the key, the path and
            // whatever autoplay extras it sent.
            reply.putExtras(intent);
            LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        }
        stopForeground(true);
    }
}
