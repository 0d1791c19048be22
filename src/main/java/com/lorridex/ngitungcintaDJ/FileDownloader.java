package com.lorridex.ngitungcintaDJ;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file a request, in turn, on the IntentService worker thread. Each step is told
 * with a local broadcast that carries the request's extras back (its uri, path, cache file name
 * and autoplay extras). Cancel requests are handled at once in onStartCommand, so they reach a
 * queued download as well as the running one. A download that does not finish leaves no file.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.example.ngitungcintaDJ.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.example.ngitungcintaDJ.FileDownloader.broadcast.";
    private static final String EXTRA_TIMESTAMP = "com.example.ngitungcintaDJ.extra.TIMESTAMP";
    private static final String EXTRA_ACCEPT_HEADER = "com.example.ngitungcintaDJ.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.example.ngitungcintaDJ.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * The time of the last cancel request for each uri. It cancels every download of that uri
     * requested before it, and none requested after it.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel without a timestamp counts as made now, so it reaches every download of
            // that uri already requested; a later cancel replaces the earlier time.
            cancelTimes.put(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI),
                    intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        // The cancel intent is still queued and later reaches onHandleIntent, which does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A cancel made in the same millisecond as the request still cancels it, hence >=.
     */
    private boolean isCancelled(String fromUri, long requestTime) {
        Long cancelTime = cancelTimes.get(fromUri);
        return cancelTime != null && cancelTime >= requestTime;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        // A request without a timestamp counts as time 0, so any cancel of its uri reaches it.
        long requestTime = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        if (isCancelled(fromUri, requestTime)) {
            broadcast(reply(intent, "CANCELLED"));
            return;
        }
        broadcast(reply(intent, "DOWNLOADING"));

        File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        String result = "DOWNLOADED";
        String errorMessage = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException(fromUri + ": " + code + " " + connection.getResponseMessage());
            }
            // The server's type without its parameters, such as a charset.
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim().toLowerCase(Locale.US);
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (unacceptable != null && unacceptable.contains(type)) {
                throw new IOException(fromUri + " is " + type + ", not a file to download");
            }
            // -1 when the server sends no length; it is passed on as is in every progress
            // broadcast.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            // 0 so the first block read sends a progress broadcast at once.
            long nextProgressTime = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked before each write, so a cancel stops the download within one
                    // 8192-byte block.
                    if (isCancelled(fromUri, requestTime)) {
                        result = "CANCELLED";
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // Twice a second at most, so the notification is not redrawn for every block.
                    long now = System.currentTimeMillis();
                    if (now >= nextProgressTime) {
                        nextProgressTime = now + 500;
                        Intent progress = reply(intent, "PROGRESS");
                        progress.putExtra("com.example.ngitungcintaDJ.extra.PROGRESS_BYTES", progressBytes);
                        progress.putExtra("com.example.ngitungcintaDJ.extra.TOTAL_BYTES", totalBytes);
                        broadcast(progress);
                    }
                }
            }
        } catch (IOException e) {
            result = "ERROR";
            errorMessage = e.getMessage();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // An error or a cancel leaves a partial file or none; both end with no file.
        if (!"DOWNLOADED".equals(result)) {
            file.delete();
        }
        Intent reply = reply(intent, result);
        if (errorMessage != null) {
            reply.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
        }
        broadcast(reply);
    }

    private static Intent reply(Intent request, String result) {
        // The action is the prefix plus the result, such as BROADCAST_PREFIX + "DOWNLOADED".
        Intent reply = new Intent(BROADCAST_PREFIX + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied, so receivers find its uri, path and cache file
        // name in each reply.
        reply.putExtras(request);
        return reply;
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
