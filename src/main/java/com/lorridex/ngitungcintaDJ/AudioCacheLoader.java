package com.lorridex.ngitungcintaDJ;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache index file into a map, hands the map over with AudioCacheService.putCacheMap and
 * tells the service with a local broadcast. A merge-and-delete request is echoed back, so the
 * service merges the map into its current one instead of replacing it.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.example.ngitungcintaDJ.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        // A bad or unreadable index reaches the service as ERROR. A missing file reaches it as
        // FILE_NOT_FOUND, so the service can tell "no index yet" apart from a failure.
        try {
            AudioCacheService.putCacheMap(fileName, AudioCacheMap.load(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // The result word ends the action, for example BROADCAST_PREFIX + "LOADED". Receivers
        // filter on the full action string.
        Intent reply = new Intent(BROADCAST_PREFIX + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        reply.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
