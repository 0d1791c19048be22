package com.lorridex.ngitungcintaDJ;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
import java.net.HttpURLConnection;
import java.net.URL;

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
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
        String action = ACTION_ERROR;
        try {
            File file = copyTrack(item, folder, getTypeDirectory(type));
            RingtoneManager.setActualDefaultRingtoneUri(this, type, register(file, item, type));
            action = ACTION_RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            // A failed copy, a refused MediaStore row or a refused settings write all end in ERROR
            e.printStackTrace();
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private static File getTypeDirectory(int type) throws IOException {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = Environment.DIRECTORY_RINGTONES;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = Environment.DIRECTORY_NOTIFICATIONS;
                break;

            case RingtoneManager.TYPE_ALARM:
                name = Environment.DIRECTORY_ALARMS;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        File dir = Environment.getExternalStoragePublicDirectory(name);
        // The shared folders need not exist yet on a fresh device
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        return dir;
    }

    /**
     * The copy keeps the file name of the track's url, so a track set twice replaces its own copy.
     */
    private File copyTrack(AudioItem item, String folder, File dir) throws IOException {
        File file = new File(dir, Uri.parse(item.url).getLastPathSegment());
        try (InputStream in = openTrack(item, folder); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        return file;
    }

    /**
     * An asset track is read from the playlist's asset folder; a remote track from the audio
     * cache's file when the cache holds it, else from the network.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(TextUtils.isEmpty(folder) ? item.url : folder + "/" + item.url);
        }
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        if (cache != null && cache.isCached(item.url)) {
            return new FileInputStream(cache.getPath(item.url));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + item.url);
        }
        return connection.getInputStream();
    }

    /**
     * Any earlier row for the same path is removed first, so setting a track again leaves one
     * entry in the sound pickers.
     */
    private Uri register(File file, AudioItem item, int type) throws IOException {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path)));
        values.put(MediaStore.Audio.Media.ARTIST, item.artist);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri uri = resolver.insert(contentUri, values);
        if (uri == null) {
            throw new IOException("The MediaStore did not take " + path);
        }
        return uri;
    }
}
