/*
 * Drives the screen's row context menu to set a track as ringtone, notification or alarm sound, or
 * to share it, and checks the results in the MediaStore, the shared storage folders, started
 * services and toasts. The setup runs before each test: it mounts storage, grants the storage
 * permission and the write-settings app op, and records each local RINGTONE_SET or ERROR broadcast
 * by its action suffix. Helpers choose a menu entry, read the default sound of a type and find its
 * copied file. The tests then compare bytes, titles and the ringtone, notification and alarm
 * flags.
 */
package com.lorridex.ngitungcintaDJ;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Prefix of the service's broadcast actions; the receiver strips it, so the list holds only
     * the suffixes such as "RINGTONE_SET" or "ERROR".
     */
    private static final String PREFIX = "com.lorridex.ngitungcintaDJ.SetRingtoneService.";
    private AppHost host;
    /**
     * Filled by the receiver in the order broadcasts arrive; tests compare the whole list, so an
     * extra or missing broadcast fails them.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void openScreenWithBothRights() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // As on a device, the shared folders lie under the storage root that the MediaStore writes to
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        host = AppHost.start();
        // Both rights are granted here so each test starts able to write; a test that needs the
        // denied path revokes the app op itself.
        host.shadowApp.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        allowWriteSettings(true);
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // Every category an intent carries must appear in the filter, so this lets broadcasts sent
        // with the default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // For example "com.lorridex.ngitungcintaDJ.SetRingtoneService.ERROR" is stored as
                // "ERROR".
                broadcasts.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
    }

    // The write-settings right is an app op; the settings page is where a person switches it
    private void allowWriteSettings(boolean allowed) {
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    // A row's context-menu choice: group is the action, item id the row
    private void select(int group, int position) {
        // The item id carries the row position and the group id the action; in these tests group 1
        // sets a ringtone, 2 a notification, 3 an alarm and 4 shares.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        host.activity.onContextItemSelected(item);
        host.settle();
    }

    // The default sound of a type is a MediaStore row; it names its file and the kinds it is registered as
    private Cursor defaultSound(int type) {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        assertNotNull(uri);
        // The projection order fixes the column indexes the tests read: 0 file path, 1 title, 2
        // ringtone flag, 3 notification flag, 4 alarm flag.
        Cursor row = host.app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.TITLE, MediaStore.Audio.Media.IS_RINGTONE,
                MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM}, null, null, null);
        // An empty result fails here rather than when a column is read; the caller closes the
        // cursor.
        assertTrue(row.moveToFirst());
        return row;
    }

    // The copy lies in the shared folder of its kind; the MediaStore may number its name
    private static File copyIn(String directory, Cursor row) {
        File copy = new File(row.getString(0));
        // Only the folder is compared, since the file name may carry a number added by the
        // MediaStore.
        assertEquals(Environment.getExternalStoragePublicDirectory(directory), copy.getParentFile());
        return copy;
    }

    @Test
    public void setAsRingtoneCopiesTheAssetAndMakesItTheDefault() throws Exception {
        // Row 0 is the bundled tone_a.wav asset.
        select(1, 0);
        try (Cursor row = defaultSound(RingtoneManager.TYPE_RINGTONE);
             InputStream asset = host.app.getAssets().open("tone_a.wav")) {
            File copy = copyIn(Environment.DIRECTORY_RINGTONES, row);
            // The copy must match the asset byte for byte.
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
            assertEquals("Tone A", row.getString(1));
            // Only the ringtone flag is set: (1, 0, 0).
            assertEquals(List.of(1, 0, 0), List.of(row.getInt(2), row.getInt(3), row.getInt(4)));
        }
        // Exactly one success broadcast and no error.
        assertEquals(List.of("RINGTONE_SET"), broadcasts);
    }

    @Test
    public void withoutWriteSettingsTheConfirmDialogsNegativeButtonDropsTheRequest() {
        // With the app op errored, choosing the ringtone shows a dialog asking for the right
        // instead of starting the service.
        allowWriteSettings(false);
        select(1, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(host.activity.getString(R.string.write_settings_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.settle();

        // Coming back from the settings page with the right now granted sets nothing
        allowWriteSettings(true);
        // Even a successful result with the right granted must not start the service once the
        // request was dropped.
        host.activity.onActivityResult(50, Activity.RESULT_OK, null);
        assertNull(host.shadowApp.getNextStartedService());
    }

    @Test
    public void aLiveStreamIsRefusedWithItsToast() {
        // Row 3 is a live stream; the toast names the kind "ringtone" and no service starts.
        select(1, 3);
        assertEquals(host.activity.getString(R.string.unable_to_set_live_stream, "ringtone"),
                ShadowToast.getTextOfLatestToast());
        assertNull(host.shadowApp.getNextStartedService());
    }

    @Test
    public void shareSendsTheListeningToTextWithTheUrlWhenShareable() {
        // Row 2 is a remote track, so its URL follows the title.
        select(4, 2);
        Intent send = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Night Mix http://example.com/audio/night_mix.mp3",
                send.getStringExtra(Intent.EXTRA_TEXT));
        select(4, 0);
        // Row 0 is an asset and its text carries no URL.
        assertEquals("Listening to Tone A",
                shadowOf(host.activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // The options menu's Share with nothing playing names the screen
        host.activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to DJ Tracks",
                shadowOf(host.activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aRemoteTrackComesFromTheCacheWhenHeldThereElseFromTheNetwork() throws Exception {
        String url = "http://example.com/audio/night_mix.mp3";
        // One-element array so the handler lambda can read a status the test changes between
        // requests; it starts at 404.
        int[] status = {404};
        HttpServer server = AppHost.serveExampleCom(exchange -> {
            byte[] body = "net".getBytes(StandardCharsets.UTF_8);
            boolean found = exchange.getRequestURI().getPath().equals("/audio/night_mix.mp3") && status[0] == 200;
            // A length of -1 sends the headers with no body, as the 404 answer has none.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        try {
            // A failed fetch sets nothing
            select(2, 2);
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
            status[0] = 200;
            // With the server now answering 200, the same choice downloads "net" into the
            // notifications folder, with only the notification flag set (0, 1, 0).
            select(2, 2);
            try (Cursor row = defaultSound(RingtoneManager.TYPE_NOTIFICATION)) {
                assertEquals("net", Files.readString(copyIn(Environment.DIRECTORY_NOTIFICATIONS, row).toPath()));
                assertEquals(List.of(0, 1, 0), List.of(row.getInt(2), row.getInt(3), row.getInt(4)));
            }

            // A kept download in the audio cache
            AudioCacheMap cache = new AudioCacheMap(10, null);
            // Registers the URL with a cache path and marks it kept, then writes "cache" to that
            // path and publishes the map under the name audio_cache.dat before the choice is made.
            cache.setFilePath(url, cache.createPath(url));
            cache.setKeep(url, true);
            new File(cache.getDirectory()).mkdirs();
            Files.writeString(new File(cache.getPath(url)).toPath(), "cache");
            AudioCacheService.putCacheMap("audio_cache.dat", cache);
            // The server would answer "net", so reading "cache" shows the cached file was used
            // rather than a download.
            select(3, 2);
            try (Cursor row = defaultSound(RingtoneManager.TYPE_ALARM)) {
                assertEquals("cache", Files.readString(copyIn(Environment.DIRECTORY_ALARMS, row).toPath()));
                assertEquals(List.of(0, 0, 1), List.of(row.getInt(2), row.getInt(3), row.getInt(4)));
            }
            // The first, failed fetch sent ERROR and both successes sent RINGTONE_SET, in that
            // order.
            assertEquals(List.of("ERROR", "RINGTONE_SET", "RINGTONE_SET"), broadcasts);
            // Removes the written cache file so it does not outlive the test.
            new File(cache.getPath(url)).delete();
        } finally {
            // Stops the server even when an assertion fails.
            AppHost.stopServing(server);
        }
    }
}
