/*
 * Keeps an in-memory index of downloaded audio files, an AudioCacheMap held in `cache`, for the
 * cache file named by currentFileName. It starts helper services that download files, save the
 * index, load it and record downloads into other cache files, then turns their local broadcasts
 * into its own status broadcasts. Requests arrive as start-command intents or as direct calls
 * through the binder. download() marks a URI pending, raises a foreground notification and starts
 * FileDownloader, whose replies reach FileDownloaderReceiver and update item states. When
 * activeDownloadCount falls back to zero, the index is saved if it changed and the notification is
 * removed. Saves and loads are tracked by pendingSaveName and pendingLoadName, and the static
 * cacheMaps table hands maps to and from the saver and loader by file name.
 */
package com.lorridex.ngitungcintaDJ;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheServiceApi, so bound clients reach the same item, download and delete methods
 * that start-command intents reach through onStartCommand.
 */
public class AudioCacheService extends Service implements CacheServiceApi {
    /**
     * onStartCommand returns at once for this action, so sending it only starts the service, which
     * runs onCreate on a first start.
     */
    private final static String ACTION_START = "com.example.ngitungcintaDJ.AudioCache.action.START";
    public final static String ACTION_SAVE_CACHE = "com.example.ngitungcintaDJ.AudioCache.action.SAVE_CACHE";
    public final static String ACTION_LOAD_CACHE = "com.example.ngitungcintaDJ.AudioCache.action.LOAD_CACHE";
    public final static String ACTION_SET_ITEM = "com.example.ngitungcintaDJ.AudioCache.action.SET_ITEM";
    public final static String ACTION_DOWNLOAD = "com.example.ngitungcintaDJ.AudioCache.action.DOWNLOAD";
    public final static String ACTION_DELETE = "com.example.ngitungcintaDJ.AudioCache.action.DELETE";

    /**
     * Status broadcasts sent through localBroadcastManager, each with CATEGORY_DEFAULT, so only
     * receivers registered in this process with that category get them.
     */
    public final static String BROADCAST_DOWNLOADING = "com.example.ngitungcintaDJ.AudioCache.broadcast.DOWNLOADING";
    public final static String BROADCAST_DOWNLOADED = "com.example.ngitungcintaDJ.AudioCache.broadcast.DOWNLOADED";
    public final static String BROADCAST_ALREADY_IN_CACHE = "com.example.ngitungcintaDJ.AudioCache.broadcast.ALREADY_IN_CACHE";
    public final static String BROADCAST_DELETED = "com.example.ngitungcintaDJ.AudioCache.broadcast.DELETED";
    public final static String BROADCAST_CANCELLED = "com.example.ngitungcintaDJ.AudioCache.broadcast.CANCELLED";
    public final static String BROADCAST_SAVED = "com.example.ngitungcintaDJ.AudioCache.broadcast.SAVED";
    public final static String BROADCAST_LOADED = "com.example.ngitungcintaDJ.AudioCache.broadcast.LOADED";
    public final static String BROADCAST_ERROR = "com.example.ngitungcintaDJ.AudioCache.broadcast.ERROR";
    public final static String BROADCAST_STATUS_CHANGE = "com.example.ngitungcintaDJ.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Extra keys shared with the helper services and with clients. EXTRA_FILE carries an item key
     * in status and error broadcasts, and EXTRA_FROM_URI carries it in download broadcasts.
     */
    public final static String EXTRA_FILENAME = "com.example.ngitungcintaDJ.extra.FILENAME";
    public final static String EXTRA_FROM_URI = "com.example.ngitungcintaDJ.extra.FROM_URI";
    public final static String EXTRA_TO_PATH = "com.example.ngitungcintaDJ.extra.TO_PATH";
    public final static String EXTRA_STATUS = "com.example.ngitungcintaDJ.extra.STATUS";
    public final static String EXTRA_ERROR_MESSAGE = "com.example.ngitungcintaDJ.extra.ERROR_MESSAGE";
    public final static String EXTRA_FILE = "com.example.ngitungcintaDJ.extra.FILE";
    public final static String EXTRA_AUTOPLAY = "com.example.ngitungcintaDJ.extra.AUTOPLAY";
    public final static String EXTRA_AUTOPLAY_INTENT = "com.example.ngitungcintaDJ.extra.AUTOPLAY_INTENT";
    /**
     * Read only for ACTION_SAVE_CACHE: when true, the save is skipped unless hasChanged() reports
     * a change since the last completed save.
     */
    public final static String EXTRA_ONLY_IF_CHANGED = "com.example.ngitungcintaDJ.extra.ONLY_IF_CHANGED";
    public final static String EXTRA_OVERWRITE = "com.example.ngitungcintaDJ.extra.OVERWRITE";
    /**
     * The cache file a download was started for; FileDownloader replies carry it back so
     * FileDownloaderReceiver can compare it with currentFileName.
     */
    public final static String EXTRA_AUDIO_CACHE_FILENAME = "com.example.ngitungcintaDJ.extra.AUDIO_CACHE_FILENAME";
    /**
     * Set on loader replies for a load whose map is merged into the current one; its source file
     * is then deleted and marked not found.
     */
    public static final String EXTRA_MERGE_AND_DELETE = "com.example.ngitungcintaDJ.extra.MERGE_AND_DELETE";

    /**
     * SharedPreferences boolean keys are this prefix followed by the cache file name, so each file
     * has its own not-found flag.
     */
    private static final String FILE_NOT_FOUND_PREFIX = "notfound_";

    /**
     * Capacity passed to every AudioCacheMap this service creates: the field initializer, onCreate
     * and setCurrentFile.
     */
    private static final int MAX_CACHE_SIZE = 1024;
    /**
     * Name of the cache file whose index `cache` holds; empty until setCurrentFile runs.
     * download() stamps it into each FileDownloader intent.
     */
    String currentFileName = "";

    /**
     * Name of the save in flight, set by startSaver and cleared by the saver's SAVED, CANCELLED or
     * ERROR reply for that name; onCreate and onDestroy reset it to empty.
     */
    private String pendingSaveName;
    private String pendingLoadName;
    /**
     * Clock values in milliseconds. hasChanged() compares lastChangeTime with lastSaveTime.
     * Example: a change at 1000, a save started at 1500, another change at 1700, then SAVED gives
     * lastSaveTime 1500, which is below 1700, so the index still counts as changed.
     */
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * Moved by cacheStatusListener on every item state change and by the loader receiver after a
     * load or merge.
     */
    private long lastChangeTime;

    /**
     * URIs that download() started, or that FileDownloader reported as downloading, and that have
     * not yet finished. The set is set back to null once emptied, and isPending() treats null as
     * empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of startForegroundNotification calls not yet matched by a finish, cancel or error
     * reply for a pending or current-file download. Every decrement clamps it at zero.
     */
    private int activeDownloadCount;

    /**
     * Turns the map's file-deletion reports into a DELETED broadcast, or an ERROR broadcast
     * carrying the localized message with the path. It is attached to every map that becomes
     * `cache`.
     */
    private AudioCacheMap.CacheMapListener cacheMapListener = new AudioCacheMap.CacheMapListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * The field initializer creates the first map without a status listener; onCreate attaches
     * cacheStatusListener, or replaces the map if it is null or AudioCacheMap.EMPTY.
     */
    AudioCacheMap cache = new AudioCacheMap(MAX_CACHE_SIZE, cacheMapListener);

    /**
     * Optional client listener. When it is null, a state change still goes out as a STATUS_CHANGE
     * broadcast.
     */
    private CacheServiceApi.StatusListener statusListener;
    /**
     * Attached as the status listener of every map that becomes `cache`, so each item state change
     * passes through here.
     */
    private CacheServiceApi.StatusListener cacheStatusListener = new CacheServiceApi.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState status) {
            // Moving lastChangeTime makes hasChanged() true; without this, saveCurrentCache would
            // skip saving after downloads.
            lastChangeTime = System.currentTimeMillis();

            // Broadcast status.
            Intent intent = new Intent();
            // The state travels as its enum name, so receivers rebuild it with CacheState.valueOf.
            // The item key goes under EXTRA_FILE.
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, key);
            localBroadcastManager.sendBroadcast(intent);

            // Pass status change to client, if listening
            if (AudioCacheService.this.statusListener != null) {
                // The client hears about the change after the broadcast has been sent.
                AudioCacheService.this.statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Package-level access to the capacity that every map here is created with.
     */
    static int getMaxCacheSize() {
        return MAX_CACHE_SIZE;
    }

    /**
     * Channel created in onCreate on Android O and later with low importance, no lights, vibration
     * or badge, and hidden on the lock screen.
     */
    private static final String CHANNEL_ID = "audio_cache";
    /**
     * Built once and reused, so progress updates change the same notification instead of building
     * a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;


    /**
     * Every call posts under the same notification id, so repeated calls replace the one
     * foreground notification rather than adding more.
     */
    private void startForegroundNotification(Notification notification) {
        // Each call adds one to activeDownloadCount, once for each download that is started. Only
        // replies for pending URIs bring the count down again, so the foreground notification
        // stays up until the count reaches zero.
        this.activeDownloadCount += 1;
        startForeground(R.id.audio_download_notification, notification);
    }


    /**
     * Static table from cache file name to map, shared by every instance and by the saver and
     * loader, which look maps up by name. It is a ConcurrentHashMap created on the first put and
     * null before that.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Ignores a null or empty name. A non-null map is stored under the name and replaces any
     * earlier one, and a null map removes the entry; for example, putCacheMap("a", null) forgets
     * file "a".
     */
    public static void putCacheMap(String fileName, AudioCacheMap audioCacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (audioCacheMap != null) {
                    cacheMaps.put(fileName, audioCacheMap);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any put, or when no map is registered under
     * the name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(fileName);
        }
        return null;
    }

    /**
     * Reads the not-found flag from the preferences file named after this class's simple name. It
     * returns false for an empty name or a name never marked; the name must be non-null because
     * its length is read first.
     */
    static boolean isNotFound(Context context, String fileName) {
        boolean result = false;
        if (fileName.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (sp != null) {
                result = sp.getBoolean(FILE_NOT_FOUND_PREFIX + fileName, false);
            }
        }
        return result;
    }

    /**
     * Sets the flag to true with apply(), which writes in the background. Nothing in this class
     * ever sets it back to false.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor edit = sp.edit();
                if (edit != null) {
                    edit.putBoolean(FILE_NOT_FOUND_PREFIX + fileName, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Set in onCreate. Every broadcast helper sends through it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * The four receivers below are registered in onCreate and unregistered in onDestroy, so helper
     * replies are handled only while the service exists.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Runs when the active download count reaches zero and from onDestroy. A clean index is never
     * resaved here.
     */
    private void saveCurrentCache() {
        if (hasChanged()) {
            // lastSaveTime is only updated when the saver's SAVED reply arrives, to the time that
            // save started, so a change made while it runs stays unsaved.
            startSaver(currentFileName, cache);
        }
    }

    /**
     * True when an item changed after the moment the last completed save started.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Ignores a null or empty name or a null map. It drops a request for the name already being
     * saved. A request for a different name replaces pendingSaveName, so only the newest save's
     * reply is acted on.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (cache != null) {
                if (!fileName.equals(pendingSaveName)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    // The map is registered under the name before the saver starts, so the saver
                    // can find it in cacheMaps.
                    AudioCacheService.putCacheMap(fileName, cache);
                    intent.putExtra(EXTRA_FILENAME, fileName);
                    pendingSaveName = fileName;
                    // Taken before the saver starts; AudioCacheSaverReceiver copies it into
                    // lastSaveTime on SAVED.
                    saveStartTime = System.currentTimeMillis();
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }


    /**
     * Built once with the download title, the system download icon, ongoing and alert-once flags,
     * so progress updates do not alert again. Each caller sets its own content text and progress.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }


    /**
     * ArraySet ignores duplicates, so a URI added by download() and again by the DOWNLOADING reply
     * stays a single entry.
     */
    private void addPendingDownload(String fileName) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fileName);
    }

    /**
     * Tells clients that the pending load or save for this cache file name was cancelled.
     */
    void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a plain load replaces the current index, and after a merge-and-delete load.
     */
    void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error tied to one item key, carried under EXTRA_FILE along with the message text.
     */
    void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error with an empty EXTRA_FILE and no message, used when no single item or message applies.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the source URI and the local path the file was written to.
     */
    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by download() when the item is cached and its file still exists, instead of starting a
     * download.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a cached file has been removed, by deleteItem's callback or by cacheMapListener.
     */
    void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A load waiting for the pending save to end. Each saver reply for the pending save starts it
     * and clears it, and startLoader clears it when it starts the same name.
     */
    private String queuedLoadName = "";

    /**
     * Ignores a null or empty name and any name already being loaded. It starts AudioCacheLoader
     * as a plain service, and the reply comes back to AudioCacheLoaderReceiver.
     */
    void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(pendingLoadName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, fileName);
                pendingLoadName = fileName;
                startService(intent);
                if (fileName.equals(queuedLoadName)) {
                    queuedLoadName = "";
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * that belong to another cache file. SAVED fires any autoplay and broadcasts DOWNLOADED; each
     * of SAVED, CANCELLED and ERROR releases the active count only for a pending key.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.ngitungcintaDJ.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.ngitungcintaDJ.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.example.ngitungcintaDJ.extra.PATH");
                    // The autoplay flag and pending intent arrive as extras on the updater's
                    // reply. A cancelled pending intent is skipped.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // Ignore the exception. Nothing we can do about it.
                            }
                        }
                    }

                    // Only a pending key counts against activeDownloadCount; a key that is not
                    // pending still gets a DOWNLOADED broadcast but leaves the count alone.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);

                        // Example: two downloads started give a count of 2. The first reply brings
                        // it to 1 and the notification stays; the second brings it to 0, which
                        // saves the index if it changed and removes the notification.
                        activeDownloadCount -= 1;
                        // Clamped at zero so that extra replies cannot drive the count negative
                        // and delay the next stop.
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }

                    } else {
                        broadcastDownloaded(key, path);
                    }
                }

            } else if ("com.example.ngitungcintaDJ.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancel for a pending key releases it and the active count without any
                // broadcast; a key that is not pending is ignored.
                String key = intent.getStringExtra("com.example.ngitungcintaDJ.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloadCount -= 1;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }

            } else if ("com.example.ngitungcintaDJ.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Handled like a cancel: no error broadcast is sent here, and only a pending key
                // releases the count.
                String key = intent.getStringExtra("com.example.ngitungcintaDJ.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloadCount -= 1;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies. A plain load swaps in the loaded map for the current file,
     * and a merge-and-delete load folds another file's map into the current one. Failures clear
     * pendingLoadName and report an error only for a plain load that is still pending.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Acts only on the pending load; clearing pendingLoadName lets a later request for the
            // same name start again.
            if ("com.example.ngitungcintaDJ.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null) {
                    if (fileName.equals(pendingLoadName)) {
                        broadcastCancelled(fileName);
                        pendingLoadName = "";
                    }
                }

            } else if ("com.example.ngitungcintaDJ.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.length() > 0) {
                    // A plain load replaces the current map only if the file is still the current
                    // file. A load for a file that is no longer current is ignored, and only its
                    // pending mark is cleared.
                    if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        if (fileName.equals(currentFileName)) {
                            // setCurrentFile takes the map registered under fileName, merging the
                            // present in-memory map into it. If none is registered, it creates an
                            // empty map and starts another load.
                            setCurrentFile(fileName, true);
                            if (fileName.equals(queuedLoadName)) {
                                queuedLoadName = "";
                            }
                            // Marks the index changed so the next saveCurrentCache writes the
                            // merged result.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            pendingLoadName = "";
                        } else if (fileName.equals(pendingLoadName)) {
                            pendingLoadName = "";
                        }
                    } else {
                        // ok turns true only when a map for a non-current file was found, adopted
                        // and its source cleaned up; otherwise no LOADED broadcast is sent.
                        boolean ok = false;

                        if (fileName != null && fileName.length() > 0) {
                            if (!fileName.equals(currentFileName)) {
                                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                                if (map != null) {
                                    if (map != null){
                                        map.listener = cacheMapListener;
                                        map.statusListener = cacheStatusListener;
                                        // Folds the old current map into the loaded one unless
                                        // they are the same object, which would merge a map into
                                        // itself.
                                        if (map != cache && cache != null) {
                                            map.mergeFrom(cache);
                                        }
                                        cache = map;
                                        // Stored under currentFileName, not under the source name,
                                        // so later saves and getCacheMap(currentFileName) see the
                                        // merged map.
                                        AudioCacheService.putCacheMap(currentFileName, cache);
                                    }

                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory.
                                    File file = getFileStreamPath(fileName);
                                    final String path = file.getAbsolutePath();
                                    if (file.exists()) {
                                        // The source file is deleted in the background, and the
                                        // callback ignores the result.
                                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public final void onDeleteFinished(boolean success) {
                                            }
                                        }).execute(path);
                                    }
                                    // After the merge, isNotFound reports true for the source file
                                    // name.
                                    markNotFound(AudioCacheService.this, fileName);
                                    if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                                        // Drops the source file's entry, so the static table no
                                        // longer keeps the adopted map under its old name.
                                        cacheMaps.remove(fileName);
                                    }
                                    ok = true;
                                }
                            }
                        }
                        if (ok) {
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(fileName);
                        }
                    }
                }

            } else if ("com.example.ngitungcintaDJ.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // For a merge request, a missing file is only recorded as not found. For a plain
                // load, a generic error goes out when the name is the pending load.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(pendingLoadName)) {
                        broadcastError();
                        pendingLoadName = "";
                    }
                }

            } else if ("com.example.ngitungcintaDJ.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Errors from merge-and-delete loads are ignored; a plain load that is pending
                // gets a generic error and has its pending mark cleared.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if (fileName != null && fileName.equals(pendingLoadName)) {
                        broadcastError();
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies for the pending save only. Each reply clears pendingSaveName
     * and starts any queued load, but only SAVED moves lastSaveTime forward.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.ngitungcintaDJ.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(pendingSaveName)) {
                    // Uses the save's start time, not the reply time, so changes made while the
                    // save ran still count as unsaved.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(fileName);
                    pendingSaveName = "";

                    // startLoader may skip a name that is already loading without clearing the
                    // queue, so the queue is cleared here as well.
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        startLoader(queuedLoadName);
                        queuedLoadName = "";
                    }
                }

            } else if ("com.example.ngitungcintaDJ.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(pendingSaveName)) {
                    broadcastCancelled(fileName);
                    pendingSaveName = "";

                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        startLoader(queuedLoadName);
                        queuedLoadName = "";
                    }
                }

            } else if ("com.example.ngitungcintaDJ.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(pendingSaveName)) {
                    broadcastError();
                    pendingSaveName = "";

                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        startLoader(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            }
        }

        /**
         * Tells clients the index was written for this cache file name.
         */
        private void broadcastSaved(String fileName) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, fileName);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Handles FileDownloader replies. A reply updates `cache` when it was started for the current
     * file or when its URI is already in the map. DOWNLOADED replies for another file are also
     * forwarded to AudioCacheUpdater to be recorded in that file's index.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // False when the reply carries no cache file name, so such replies are applied only
            // when the URI is already in the map.
            boolean isCurrentFile = fileName != null && fileName.equals(currentFileName);
            if ("com.example.ngitungcintaDJ.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cache.contains(fromUri)) {

                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // DOWNLOADING only sets the state and marks the URI pending; it does not
                        // change the active count.
                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        addPendingDownload(fromUri);

                        broadcastDownloading(fromUri, toPath);
                    }
                }

            } else if ("com.example.ngitungcintaDJ.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cache.contains(fromUri)) {
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // Marks the item kept and DOWNLOADED. The state change fires
                        // cacheStatusListener, so a STATUS_CHANGE broadcast goes out and
                        // lastChangeTime moves.
                        cache.setKeep(fromUri, true);
                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // Ignore the exception. Nothing we can do about it.
                                }
                            }
                        }

                        // Computed before the URI leaves pendingDownloads, because removing it
                        // would make isPending false.
                        boolean requireSave = isCurrentFile || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);

                        // Releases one active download for current-file or pending URIs; reaching
                        // zero saves the index if it changed and removes the notification.
                        if (requireSave) {
                            activeDownloadCount -= 1;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs whether or not the URI was in `cache`. A download for another cache
                    // file is recorded by AudioCacheUpdater, and its replies come back to
                    // AudioCacheUpdaterReceiver.
                    if (!isCurrentFile) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (fileName != null && fileName.length() > 0
                                && fromUri != null && fromUri.length() > 0
                                && toPath != null && toPath.length() > 0) {
                            Intent saveIntent = new Intent("com.example.ngitungcintaDJ.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every extra of the reply, such as the autoplay flag and
                                // intent, and then sets the file name, key and path the updater
                                // reads.
                                saveIntent.putExtras(intent.getExtras());
                            }

                            saveIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, fileName);
                            saveIntent.putExtra("com.example.ngitungcintaDJ.extra.KEY", fromUri);
                            saveIntent.putExtra("com.example.ngitungcintaDJ.extra.PATH", toPath);
                            // Record the download in the index of the cache file that requested it
                            ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
                        }
                    }
                }

            } else if ("com.example.ngitungcintaDJ.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cache.contains(fromUri)) {
                        // Byte counts default to 0 when the extras are missing. They are cast to
                        // int for the notification's progress bar.
                        long progressBytes = intent.getLongExtra("com.example.ngitungcintaDJ.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.example.ngitungcintaDJ.extra.TOTAL_BYTES", 0);
                        // Shows only the last path segment. For example "/cache/song.mp3" gives
                        // "song.mp3", "dir\\a.mp3" gives "a.mp3", and a path with no separator is
                        // shown whole.
                        String displayName = "";
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (toPath != null) {
                            displayName = toPath;
                            int index = displayName.lastIndexOf('/');
                            if (index < 0) {
                                index = displayName.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                displayName = displayName.substring(index + 1);
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build();
                        // Posts under the id used by startForeground, so the foreground
                        // notification updates in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }

            } else if ("com.example.ngitungcintaDJ.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cache.contains(fromUri)) {
                        // A cancelled item gets no broadcast of its own; the STATUS_CHANGE from
                        // setState is the only signal.
                        cache.setState(fromUri, CacheItem.CacheState.CANCELLED);

                        // As with DOWNLOADED, only current-file or pending URIs release the active
                        // count.
                        boolean requireSave = isCurrentFile || isPending(fromUri);
                        if (requireSave) {

                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloadCount -= 1;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }

            } else if ("com.example.ngitungcintaDJ.FileDownloader.broadcast.ERROR".equals(action)) {

                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cache.contains(fromUri)) {
                        // The error goes out with the URI and message when one is given, and as a
                        // generic error otherwise.
                        cache.setState(fromUri, CacheItem.CacheState.ERROR);

                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastError(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }

                        boolean requireSave = isCurrentFile || isPending(fromUri);
                        if (requireSave) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloadCount -= 1;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Same shape as the service's broadcastError(); inside this receiver it hides that one.
         */
        void broadcastError() {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_ERROR);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILE, "");
            localBroadcastManager.sendBroadcast(intent);
        }

        /**
         * Carries the item under EXTRA_FROM_URI, whereas the service's broadcastErrorMessage uses
         * EXTRA_FILE.
         */
        void broadcastError(String fromUri, String message) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_ERROR);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_ERROR_MESSAGE, message);
            localBroadcastManager.sendBroadcast(intent);
        }

        /**
         * Carries the source URI and the target path, as received from FileDownloader.
         */
        void broadcastDownloading(String fromUri, String toPath) {
            Intent intent = new Intent();

            intent.setAction(BROADCAST_DOWNLOADING);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_TO_PATH, toPath);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Gets the broadcast manager first, since the receivers and every broadcast depend on it. It
     * then registers the four receivers, each guarded so it is registered once, and resets the
     * pending save and load names.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on; older versions post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), importance);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a missing or EMPTY map, then attaches cacheStatusListener, which the field
        // initializer's map lacks.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(MAX_CACHE_SIZE, cacheMapListener);
        }
        cache.statusListener = cacheStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.ngitungcintaDJ.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.ngitungcintaDJ.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.ngitungcintaDJ.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.ngitungcintaDJ.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.ngitungcintaDJ.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.ngitungcintaDJ.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.ngitungcintaDJ.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.ngitungcintaDJ.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                pendingSaveName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.ngitungcintaDJ.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.ngitungcintaDJ.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.ngitungcintaDJ.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.ngitungcintaDJ.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                pendingLoadName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.ngitungcintaDJ.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.ngitungcintaDJ.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.ngitungcintaDJ.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Every bind returns a new ServiceBinder wrapping this service, so clients call
     * CacheServiceApi methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks Android to call onRebind when clients bind again after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Unregisters the receivers, saves the index if it changed, and detaches both listeners so a
     * map still held in cacheMaps no longer calls into this service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrentCache();
        if (cache != null) {
            cache.statusListener = null;
            cache.listener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches on the intent's action, which must be non-null since equals is called on it.
     * START_NOT_STICKY means Android does not restart the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) return START_NOT_STICKY;
        // A missing or empty name falls back to currentFileName. With EXTRA_ONLY_IF_CHANGED set
        // and nothing changed, the save is skipped.
        if (action.equals(ACTION_SAVE_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }

            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasChanged()) {
                saveCache(fileName);
            }

        } else if (action.equals(ACTION_LOAD_CACHE)) {
            // Same name fallback as for saving; startLoader then ignores a name that is still
            // empty or already loading.
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            startLoader(fileName);

        } else if (action.equals(ACTION_SET_ITEM)) {
            // Nothing to do for this action.

        } else if (action.equals(ACTION_DOWNLOAD)) {
            // Reads the download options; a missing autoplay intent is passed on as null.
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            download(fromUri, overwrite, autoplay, autoplayIntent);

        } else if (action.equals(ACTION_DELETE)) {
            // Deletes the cached file for this URI; see deleteItem.
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteItem(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Unlike saveCurrentCache, saves without checking hasChanged().
     */
    void saveCache(String fileName) {
        startSaver(fileName, cache);
    }

    /**
     * These setters do nothing while cache is null, as it is after onDestroy.
     */
    public final void setItemPosition(String key, int position) {
        if (cache != null) {
            cache.setPosition(key, position);
        }
    }

    public final void setItemPositionState(String key, int position, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setPositionState(key, position, state);
        }
    }

    public final void setItemState(String key, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setState(key, state);
        }
    }

    /**
     * Switches to the map registered under fileName, or to a new empty one that a load will fill.
     * applyMerge folds the outgoing map into a registered one.
     */
    final void setCurrentFile(String fileName, boolean applyMerge) {
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        if (map == null) {
            // Registers the empty map under the name, so a second call for the same name takes the
            // other branch instead of starting another load.
            cache = new AudioCacheMap(MAX_CACHE_SIZE, cacheMapListener);
            cache.statusListener = cacheStatusListener;
            AudioCacheService.putCacheMap(fileName, cache);
            startLoader(fileName);
        } else {
            map.listener = cacheMapListener;
            map.statusListener = cacheStatusListener;
            // Skips the merge when the map is already current, which would merge it into itself.
            if (applyMerge && cache != null && map != cache) {
                map.mergeFrom(cache);
            }
            cache = map;
        }
        // Set last, after `cache` already points at the new file's map.
        currentFileName = fileName;
    }

    /**
     * False for a null URI or when no download is pending.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Shorthand with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean download(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, when its cached file still exists, or when a
     * download was started. It returns false for a null cache, an empty URI, or no network with no
     * usable cached file.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        boolean result = false;

        if (isPending(fromUri)) {
            result = true;

        } else {
            if (cache != null && fromUri != null && fromUri.length() > 0) {
                boolean doDownload = true;
                // With overwrite set, the cache check is skipped. A cached entry whose file is
                // gone falls through to a new download.
                if (!overwrite && cache.isCached(fromUri)) {
                    String toPath = cache.getPath(fromUri);
                    File f = new File(toPath);
                    if (f != null && f.exists()) {
                        doDownload = false;

                        cache.setState(fromUri, CacheItem.CacheState.READY);

                        broadcastAlreadyInCache(fromUri, toPath);
                        result = true;
                    }
                }
                if (doDownload && NetworkChecker.isConnected()) {
                    // Show the foreground download notification and count this download as active
                    startForegroundNotification(getNotificationBuilder().setContentText("").build());
                    cache.setState(fromUri, CacheItem.CacheState.QUEUED);

                    File cacheDir = new File(cache.getDirectory());
                    // Creates the map's directory before a path inside it is created.
                    cacheDir.mkdirs();
                    // The new path is stored on the item, and the intent reads it back with
                    // getPath.
                    String toPath = cache.createPath(fromUri);
                    cache.setFilePath(fromUri, toPath);

                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra(EXTRA_FROM_URI, fromUri);
                    intent.putExtra(EXTRA_TO_PATH, cache.getPath(fromUri));
                    intent.putExtra("com.example.ngitungcintaDJ.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                    // FileDownloaderReceiver compares this name with currentFileName when the
                    // replies arrive.
                    intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                    intent.putExtra("com.example.ngitungcintaDJ.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                    }
                    // The downloader always gets overwrite false; the caller's flag only decides
                    // whether the cache check above runs.
                    intent.putExtra(EXTRA_OVERWRITE, false);
                    ArrayList<String> list = new ArrayList<>();
                    list.add("text/html");
                    intent.putStringArrayListExtra("com.example.ngitungcintaDJ.extra.UNACCEPTABLE_MIME_TYPES", list);
                    startService(intent);

                    // Pending only after the service has been started; a second download() call
                    // for the URI then returns true without starting another download.
                    addPendingDownload(fromUri);
                    result = true;

                }
            }
        }
        return result;
    }

    /**
     * Returns an empty string while cache is null.
     */
    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        } else return "";
    }

    /**
     * Returns true for any cached item, even when the deletion runs later or fails. An existing
     * file is deleted in the background, and the callback resets the item or broadcasts an error.
     * If the file is already gone, the item is reset at once with no broadcast.
     */
    public final boolean deleteItem(final String fromUri) {
        boolean result = false;
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (cache.isCached(fromUri)) {
                final String path = cache.getPath(fromUri);
                if (path != null && path.length() > 0) {
                    File f = new File(path);
                    if (f != null && f.exists()) {
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onDeleteFinished(boolean success) {
                                if (success) {
                                    // Clears keep and sets READY only after the file is gone, so
                                    // the item no longer counts as downloaded.
                                    cache.setKeep(fromUri, false);
                                    cache.setState(fromUri, CacheItem.CacheState.READY);
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }
                        ).execute(path);

                    } else {
                        cache.setKeep(fromUri, false);
                        cache.setState(fromUri, CacheItem.CacheState.READY);
                    }
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns CacheItem.empty() while cache is null; otherwise it returns whatever the map holds
     * for the key.
     */
    public final CacheItem getItem(String key) {
        CacheItem item = null;
        if (cache != null) {
            item = cache.getItem(key);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }

    /**
     * These lookups return false or an empty string while cache is null.
     */
    public final boolean isItemPresent(String key) {
        boolean result = false;
        if (cache != null) {
            result = cache.contains(key);
        }
        return result;
    }

    public final boolean isItemCached(String key) {
        boolean result = false;
        if (cache != null) {
            result = cache.isCached(key);
        }
        return result;
    }

    public final String getItemPath(String key) {
        String result = "";
        if (cache != null) {
            result = cache.getPath(key);
        }
        return result;
    }

    public final String getItemFileName(String key) {
        String result = "";
        if (cache != null) {
            result = cache.getFileName(key);
        }
        return result;
    }

    /**
     * Keep is also set to true by DOWNLOADED replies and to false by deleteItem.
     */
    public final void setItemKeep(String key, boolean keep) {
        if (cache != null) {
            cache.setKeep(key, keep);
        }
    }
}
