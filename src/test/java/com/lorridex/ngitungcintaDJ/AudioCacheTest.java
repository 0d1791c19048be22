/*
 * Robolectric tests that drive the audio cache as a user would: AppHost opens the screen, a long
 * press on a row opens its context menu, and the chosen entry starts AudioCacheService, whose work
 * is then checked on disk, in the cache index and in its broadcasts. The remote track comes from a
 * local HTTP server reached through AppHost's proxy settings; it flushes the first half of its
 * bytes, counts down requested, then waits on release before sending the rest, so a test can act
 * mid-download. The last tests drive AudioCacheMap and FileDownloader directly, for merging an old
 * index, writing to another index file and eviction.
 */
package com.lorridex.ngitungcintaDJ;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * The proxy routes this url to the local server, and it is the key for every cache lookup
     * below.
     */
    private static final String URL = "http://example.com/audio/night_mix.mp3";
    /**
     * Child index of the remote track's row in the recycler.
     */
    private static final int ROW = 2;
    /**
     * 30000 bytes sent in two halves of 15000; the cached file must equal all of them.
     */
    private static final byte[] TRACK = new byte[30000];
    private final Context app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * volatile because the test thread writes it and the server's handler thread reads it at
     * request time.
     */
    private volatile String contentType = "audio/mpeg";
    /**
     * Recorded on the server thread from the last request, for the download test to check.
     */
    private volatile String accept;
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * A count of 0 lets the handler send the whole track at once; a test that must act
     * mid-download swaps in a latch of 1 before the request, and volatile lets the handler thread
     * see the swap.
     */
    private volatile CountDownLatch release = new CountDownLatch(0);
    private String tmpDir;
    /**
     * Each entry reads "action file fromUri errorMessage", with null for an absent extra.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The remote track sends half of itself, then waits for the test to release the rest.
        server = AppHost.serveExampleCom(exchange -> {
            // Any other path gets a 404 with no body, the -1 length.
            if (!exchange.getRequestURI().getPath().equals("/audio/night_mix.mp3")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            accept = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // The declared length is the whole track, so the client keeps reading past the first
            // half instead of seeing a complete response.
            exchange.sendResponseHeaders(200, TRACK.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(TRACK, 0, TRACK.length / 2);
                out.flush();
                requested.countDown();
                // Waits at most 10 s, so a test that never releases still ends; the rest is sent
                // either way.
                release.await(10, TimeUnit.SECONDS);
                out.write(TRACK, TRACK.length / 2, TRACK.length / 2);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        // What Android does for an app: java.io.tmpdir is its cache folder, and storage is mounted.
        tmpDir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        // Frees a handler still waiting mid-track before the server is stopped.
        release.countDown();
        AppHost.stopServing(server);
        System.setProperty("java.io.tmpdir", tmpDir);
    }

    // Notes the cache service's ALREADY_IN_CACHE and ERROR broadcasts.
    private void listen() {
        // An intent's categories must all appear in the filter for it to match, so
        // CATEGORY_DEFAULT is listed for broadcasts that carry it.
        IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        filter.addAction(AudioCacheService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered on the LocalBroadcastManager that AppHost resets for each
        // test, so receivers of earlier tests do not add entries here.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction() + " " + intent.getStringExtra(AudioCacheService.EXTRA_FILE)
                        + " " + intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)
                        + " " + intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
            }
        }, filter);
    }

    // Long-presses the row and lists its context menu, as the user sees it.
    private List<String> offered(AppHost host, int row) {
        RecyclerView recycler = (RecyclerView) host.activity.findViewById(R.id.recycler);
        // The test reads the resulting menu as the latest AlertDialog, whose list items are the
        // entries.
        recycler.getChildAt(row).performLongClick();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            labels.add(list.getItemAtPosition(i).toString());
        }
        return labels;
    }

    // Taps the entry of the remote track's context menu; the caller lets the app work on it.
    private void choose(AppHost host, int label) {
        // The entry is found by its shown label, so the menu's order does not matter; a missing
        // entry fails with that label.
        int index = offered(host, ROW).indexOf(app.getString(label));
        assertTrue(app.getString(label) + " is offered", index >= 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
    }

    /**
     * Looked up afresh on each call, so a test sees whatever index the service holds at that
     * moment.
     */
    private static AudioCacheMap cache() {
        return AudioCacheService.getCacheMap("audio_cache.dat");
    }

    @Test
    public void downloadFetchesTheTrackIntoTheCacheAndKeepsIt() throws Exception {
        AppHost host = AppHost.start();
        choose(host, R.string.audio_context_menu_download);
        // settle delivers the started intent and runs until the download has ended and the service
        // has stopped.
        host.settle();

        File file = new File(cache().getPath(URL));
        assertEquals(new File(cache().getDirectory()), file.getParentFile());
        assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
        assertEquals("audio/*", accept);
        assertTrue(cache().isCached(URL));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache().getState(URL));
        // The index has been written to the app's files folder.
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

        // Cached: the menu offers its deletion, no download, and a second download finds it there.
        List<String> labels = offered(host, ROW);
        assertTrue(labels.contains(app.getString(R.string.audio_context_menu_delete_download)));
        assertFalse(labels.contains(app.getString(R.string.audio_context_menu_download)));
        assertFalse(offered(host, 0).contains(app.getString(R.string.audio_context_menu_download)));
        listen();
        // Asking again for a cached url is answered with ALREADY_IN_CACHE carrying the url, and
        // with no file or error extra.
        app.startService(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, URL));
        host.settle();
        assertTrue(broadcasts.contains(AudioCacheService.BROADCAST_ALREADY_IN_CACHE + " null " + URL + " null"));

        // Back on the screen, the cache sync finds the file and leaves the track kept.
        host.controller.pause().stop().start().resume();
        host.settle();
        // An empty task on AsyncTask's serial executor finishes only after every task queued there
        // before it, so waiting on it waits for work the resume queued.
        FutureTask<Void> syncDone = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(syncDone);
        syncDone.get(10, TimeUnit.SECONDS);
        assertTrue(cache().isCached(URL));

        // A new service instance, in a new process, loads the saved index.
        AppHost again = AppHost.start();
        // AppHost.start clears the static cache maps, so the service must read the index back from
        // audio_cache.dat.
        assertTrue(again.service(AudioCacheService.class).isItemCached(URL));
        assertEquals(file.getPath(), again.service(AudioCacheService.class).getItemPath(URL));
    }

    @Test
    public void deleteDownloadRemovesTheFileAndTheKeepFlag() {
        AppHost host = AppHost.start();
        choose(host, R.string.audio_context_menu_download);
        host.settle();
        File file = new File(cache().getPath(URL));
        assertTrue(file.exists());

        // Only a local file is removed, so the network may be down.
        try (MockedStatic<NetworkChecker> offline = Mockito.mockStatic(NetworkChecker.class)) {
            // Within this block each NetworkChecker static method returns its default, false, null
            // or 0, so the delete runs as if offline.
            choose(host, R.string.audio_context_menu_delete_download);
            host.settle();
        }
        assertFalse(file.exists());
        assertFalse(cache().isCached(URL));
        // With the file gone, the menu offers the download again.
        assertTrue(offered(host, ROW).contains(app.getString(R.string.audio_context_menu_download)));
    }

    @Test
    public void aRequestThatStartsNoDownloadLeavesTheNotificationAsItWas() {
        AppHost host = AppHost.start();
        AudioCacheService service = host.service(AudioCacheService.class);
        // With NetworkChecker mocked to its defaults, the request starts no download.
        try (MockedStatic<NetworkChecker> offline = Mockito.mockStatic(NetworkChecker.class)) {
            choose(host, R.string.audio_context_menu_download);
            host.settle();
        }
        // The refused request never put a notification in the foreground.
        assertNull(shadowOf(service).getLastForegroundNotification());

        // A later download ends with the index saved and the notification gone.
        choose(host, R.string.audio_context_menu_download);
        host.settle();
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());
        assertNull(shadowOf(service).getLastForegroundNotification());

        // A request for the cached track finds it there and starts nothing.
        app.startService(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, URL));
        host.settle();
        // After a download the first test sees DOWNLOADED; here the later request leaves the entry
        // READY.
        assertEquals(CacheItem.CacheState.READY, cache().getState(URL));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void downloadAndPlayPlaysTheTrackFromItsFileOnceDownloaded() {
        AppHost host = AppHost.start();
        // The player knows only the cached file, not the remote url.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache().createPath(URL)), new MediaInfo(4000, 0));
        // MediaInfo(4000, 0) gives the cached file's data source a 4000 ms duration and no
        // preparation delay.
        choose(host, R.string.audio_context_menu_download_and_play);
        host.settle();

        AudioService player = host.service(AudioService.class);
        assertTrue(cache().isCached(URL));
        assertTrue(player.isPlaying());
        // The player opened the cached file rather than the url, yet its current item still
        // carries the remote url.
        assertFalse(player.isStreaming());
        assertEquals(URL, player.getCurrentItem().url);
    }

    @Test
    public void cancelDownloadStopsARunningDownload() throws Exception {
        // A latch of 1 makes the server hold the second half until the test releases it.
        release = new CountDownLatch(1);
        AppHost host = AppHost.start();
        choose(host, R.string.audio_context_menu_download);
        // deliverStarted rather than settle, so the test can go on while the download waits on
        // release.
        host.deliverStarted();
        // The first 15000 bytes are out and the download is blocked on the rest.
        assertTrue(requested.await(10, TimeUnit.SECONDS));

        // The download is running, half way through its file.
        choose(host, R.string.audio_context_menu_cancel_download);
        // The cancel is delivered before release, so it reaches the download while that is still
        // blocked.
        host.deliverStarted();
        release.countDown();
        host.settle();

        assertEquals(CacheItem.CacheState.CANCELLED, cache().getState(URL));
        // The partial file is removed too.
        assertFalse(new File(cache().getPath(URL)).exists());
        assertFalse(cache().isCached(URL));
    }

    @Test
    public void aPageInsteadOfAudioIsRefused() {
        // Set before the request, so the server answers the download with an HTML type.
        contentType = "text/html; charset=utf-8";
        AppHost host = AppHost.start();
        listen();
        choose(host, R.string.audio_context_menu_download);
        host.settle();

        assertEquals(CacheItem.CacheState.ERROR, cache().getState(URL));
        // Nothing is left on disk for a refused response.
        assertFalse(new File(cache().getPath(URL)).exists());
        // The error names the track and says why.
        assertEquals("[" + AudioCacheService.BROADCAST_ERROR + " null " + URL + " " + URL
                + " is text/html, not a file to download]", broadcasts.toString());
    }

    @Test
    public void anOldActivityCacheIsMergedThenDeletedAndMarkedNotFound() throws Exception {
        // Written straight to disk before the app starts: an index in the old file name, holding
        // one kept track with its path.
        AudioCacheMap old = new AudioCacheMap(8, null);
        old.setKeep(URL, true);
        old.setFilePath(URL, old.createPath(URL));
        old.save(app, "Audio593999_cache.dat");

        // Starting the app merges the old file into audio_cache.dat, deletes it and records it as
        // not found.
        AppHost.start();
        assertTrue(cache().isCached(URL));
        assertFalse(app.getFileStreamPath("Audio593999_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(app, "Audio593999_cache.dat"));
        assertNull(AudioCacheService.getCacheMap("Audio593999_cache.dat"));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        AppHost host = AppHost.start();
        // FileDownloader is started directly, without the cache service, so the target's parent
        // folder is created first.
        String path = cache().createPath(URL);
        new File(path).getParentFile().mkdirs();
        app.startService(new Intent(app, FileDownloader.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, URL)
                .putExtra(AudioCacheService.EXTRA_TO_PATH, path)
                .putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, "other_cache.dat"));
        host.settle();

        // Only the named index records the download; the app's own index has no entry at all for
        // the url.
        AudioCacheMap other = AudioCacheMap.load(app, "other_cache.dat");
        assertTrue(other.isCached(URL));
        assertEquals(path, other.getPath(URL));
        assertFalse(cache().contains(URL));
    }

    @Test
    public void theOldestUnkeptEntryGoesFirstWithItsFile() throws Exception {
        List<String> told = new ArrayList<>();
        // Both listeners log into told: the first with key and success flag, statusListener with
        // key and state; the expected log at the end shows which fires when.
        AudioCacheMap map = new AudioCacheMap(3, (key, path, success) -> told.add(key + " " + success));
        map.statusListener = (key, state) -> told.add(key + " " + state);
        new File(map.getDirectory()).mkdirs();
        for (String key : new String[]{"a", "b", "c"}) {
            // Three entries, each with a real empty file, fill a map of 3.
            map.setFilePath(key, map.createPath(key));
            new File(map.getPath(key)).createNewFile();
        }
        // a is kept, so eviction must pass it over.
        map.setKeep("a", true);
        // Set twice, yet told expects a single b READY.
        map.setState("b", CacheItem.CacheState.READY);
        map.setState("b", CacheItem.CacheState.READY);
        File b = new File(map.getPath("b"));

        // A fourth key overflows the map of 3: a is kept and skipped, and b, the oldest of the
        // rest, goes with its file, even though its state was set after c was added.
        map.setState("d", CacheItem.CacheState.QUEUED);
        assertFalse(map.contains("b"));
        assertFalse(b.exists());
        assertTrue(map.contains("a") && map.contains("c") && map.contains("d"));
        // b's READY change, then its removal with success true, then d's QUEUED: the eviction is
        // reported before d's state.
        assertEquals("[b READY, b true, d QUEUED]", told.toString());
    }
}
