package com.lorridex.ngitungcintaDJ;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track into the shared Ringtones, Notifications or Alarms folder, registers the copy
 * with the MediaStore as that kind of sound and makes it the default for its RingtoneManager
 * type. Requests run one at a time on the IntentService worker thread; the outcome is told to the
 * screen with a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
    private static final String EXTRA_AUDIO_ITEM = "com.lorridex.ngitungcintaDJ.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.lorridex.ngitungcintaDJ.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.lorridex.ngitungcintaDJ.SetRingtoneService.RINGTONE_TYPE";
    private static final String ACTION_RINGTONE_SET = "com.lorridex.ngitungcintaDJ.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_ERROR = "com.lorridex.ngitungcintaDJ.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // -1 when the extra is missing; getTypeDirectory rejects it, so such a request ends in
        // ERROR.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
        // Stays ERROR unless both the copy and the settings write succeed.
        String action = ACTION_ERROR;
        try {
            // saveTrack runs first, so the default is only ever set to a row whose file has been
            // written.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, saveTrack(item, folder, type));
            action = ACTION_RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            // A failed copy, a refused MediaStore row or a refused settings write all end in ERROR
            e.printStackTrace();
        }
        Intent result = new Intent(action);
        // A receiver's filter must list CATEGORY_DEFAULT, or this broadcast does not match it.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Maps a RingtoneManager type to its shared folder; any other value throws
     * IllegalArgumentException, a RuntimeException that onHandleIntent turns into ERROR.
     */
    private static String getTypeDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;

            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;

            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Copies the track into the shared folder of its type under the file name of its url, and
     * returns the MediaStore row that registers the copy as that kind of sound. Since Android 10
     * an app reaches the shared folders only through the MediaStore: the new row names the folder
     * and the copy is written through the row's uri. Before that the copy is written into the
     * folder directly and its path registered.
     */
    private Uri saveTrack(AudioItem item, String folder, int type) throws IOException {
        String directory = getTypeDirectory(type);
        String name = Uri.parse(item.url).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // By the file name's extension, e.g. "b.mp3" gives "audio/mpeg"; an unknown extension
        // gives null, which is stored as is.
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        // Exactly one of the three flags is true, the one matching type; IS_MUSIC false keeps the
        // copy out of the music list.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        // The track is opened first, so a track that can't be read leaves no row behind
        try (InputStream in = openTrack(item, folder)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                // The folder with a trailing slash, e.g. "Ringtones/".
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                Uri uri = insert(resolver, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                try (OutputStream out = resolver.openOutputStream(uri)) {
                    copy(in, out);
                }
                return uri;
            }
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The shared folders need not exist yet on a fresh device
            dir.mkdirs();
            // A file of the same name already in the folder is overwritten.
            File file = new File(dir, name);
            try (OutputStream out = new FileOutputStream(file)) {
                copy(in, out);
            }
            // The path is registered only after the file is fully written and closed.
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // getContentUriForPath chooses the MediaStore table that matches where the path lies.
            return insert(resolver, MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        }
    }

    /**
     * A null insert becomes an IOException, so a refused row ends in ERROR like any other failure.
     */
    private static Uri insert(ContentResolver resolver, Uri contentUri, ContentValues values) throws IOException {
        Uri uri = resolver.insert(contentUri, values);
        if (uri == null) {
            throw new IOException("The MediaStore took no row for " + values);
        }
        return uri;
    }

    /**
     * Copies to end of stream; neither stream is closed here, the callers' try-with-resources
     * close them.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    /**
     * An asset track is read from the playlist's asset folder; a remote track from the audio
     * cache's file when the cache holds it, else from the network.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        // An asset url is relative to the playlist's folder: folder "mix" and url "a.mp3" open
        // "mix/a.mp3"; an empty or null folder opens the url from the assets root.
        if (item.isAsset()) {
            return getAssets().open(TextUtils.isEmpty(folder) ? item.url : folder + "/" + item.url);
        }
        // The map may be null; the track is then read from the network.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        if (cache != null && cache.isCached(item.url)) {
            return new FileInputStream(cache.getPath(item.url));
        }
        return Playlist.openRemote(item.url);
    }
}
