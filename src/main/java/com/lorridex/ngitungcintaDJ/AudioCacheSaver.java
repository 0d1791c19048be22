package com.lorridex.ngitungcintaDJ;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under a file name (getCacheMap) to the app's
 * private file of that name, and tells the service with a local broadcast.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * The updater uses the same id, so the two services share one notification rather than showing
     * two.
     */
    static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The saver and the updater are started with startForegroundService, so each shows this
     * notification, on the channel of AudioCacheService, while it writes an index file.
     */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This comes first, because a service started with startForegroundService must call
        // startForeground soon after it starts.
        startForeground(NOTIFICATION_ID, notification(this));
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "ERROR";
        // A file name with no registered map is reported as ERROR, and nothing is written.
        if (map != null) {
            try {
                map.save(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                // The service is told with ERROR.
            }
        }
        // The notification is removed before the reply, so the service does not stay in the
        // foreground while the receivers run.
        stopForeground(true);
        Intent reply = new Intent("com.example.ngitungcintaDJ.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
