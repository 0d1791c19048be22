/*
 * Tests for Audio593999_PlaylistManager, mainly through the start actions LOAD, SAVE, EXPAND and
 * CANCEL. The manager's replies are collected from local broadcasts into a shared list. serveList
 * runs a local server that returns a two-entry M3U for /lists/dj_sets.m3u and 404 for anything
 * else. When release is set, each request blocks until the test lets it go, so a cancel can arrive
 * mid-expansion. The current playlist and status are static on the manager, and the saved
 * Audio593999_playlist.json carries over from one start to the next within a test.
 */
package com.lorridex.ngitungcintaDJ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions are named PREFIX + "action.X" and the replies PREFIX + "broadcast.X".
     */
    private static final String PREFIX = "com.lorridex.ngitungcintaDJ.Audio593999.PlaylistManager.";
    private static final String EXTRA = "com.lorridex.ngitungcintaDJ.PlaylistManager.extra.";
    /**
     * The first entry has a length of 300 and a path relative to the list. The second has length
     * -1 and an absolute address, and the tests expect it to become a stream.
     */
    private static final String M3U = "#EXTM3U\n#EXTINF:300,Set One\nsets/one.mp3\n#EXTINF:-1,Live Set\nhttp://example.com:8000/live\n";

    private HttpServer server;
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Counted down by the server once a held request has arrived, so the test knows the expansion
     * is waiting.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Null unless a test must hold responses. Once set, every later request waits on it for up to
     * 10 s.
     */
    private CountDownLatch release;

    @After
    public void stopServer() {
        if (server != null) {
            AppHost.stopServing(server);
        }
    }

    private void serveList() throws Exception {
        server = AppHost.serveExampleCom(exchange -> {
            if (release != null) {
                requested.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // HttpHandler.handle may throw only IOException, so the interruption is
                    // wrapped.
                    throw new IOException(e);
                }
            }
            boolean found = exchange.getRequestURI().getPath().equals("/lists/dj_sets.m3u");
            byte[] body = (found ? M3U : "").getBytes(StandardCharsets.UTF_8);
            // For 404, -1 means no body. The later write is then of zero bytes.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    private static int rows(AppHost host) {
        // Counts adapter items rather than visible children, so the screen height does not matter.
        return ((RecyclerView) host.activity.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    @Test
    public void theListsEntriesBecomeRowsAndTheExpansionIsSaved() throws Exception {
        serveList();
        AppHost host = AppHost.start();
        // Six rows are the four built-in rows plus the list's two entries, at positions 4 and 5.
        assertEquals(6, rows(host));
        Playlist playlist = Audio593999_PlaylistManager.getCurrentPlaylist();
        // "sets/one.mp3" is resolved against the list's directory, /lists/.
        assertEquals("http://example.com/lists/sets/one.mp3", playlist.getUrl(4));
        assertEquals("Set One", playlist.getItem(4).title);
        // Length 300 gives AUDIO. Length -1 gives STREAM.
        assertEquals(AudioItem.Type.AUDIO, playlist.getItem(4).type);
        assertEquals(AudioItem.Type.STREAM, playlist.getItem(5).type);
        assertEquals(PlaylistStatus.SAVED, Audio593999_PlaylistManager.getStatus(host.activity));
        assertTrue(host.activity.getFileStreamPath("Audio593999_playlist.json").exists());
    }

    @Test
    public void aSecondStartLoadsTheSavedFileInsteadOfExpanding() throws Exception {
        AppHost first = AppHost.start();
        // Without a server the list is left out and the other entries are rows
        assertEquals(4, rows(first));
        first.controller.pause().stop().destroy();
        serveList();
        // Although the list is now served, the second start still has 4 rows: it loaded the file
        // saved by the first start instead of fetching the list.
        assertEquals(4, rows(AppHost.start()));
    }

    @Test
    public void refreshExpandsAgainAndItsProgressClears() throws Exception {
        AppHost host = AppHost.start();
        // The server starts only after the first start, so the refresh is what adds the list
        // entries.
        serveList();
        MenuItem refresh = ((Toolbar) host.activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        host.activity.onOptionsItemSelected(refresh);
        // While the refresh runs, the menu item's action view is a ProgressBar. After settle it is
        // null again.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        host.settle();
        assertNull(refresh.getActionView());
        assertEquals(6, rows(host));
    }

    @Test
    public void aCancelDuringARefreshIsReportedOnceAndTheNextStartShowsTheSavedRows() throws Exception {
        serveList();
        AppHost host = AppHost.start();
        listen(host);
        // Set after the start, so only the refresh's request is held, not the startup expansion.
        release = new CountDownLatch(1);
        host.activity.onOptionsItemSelected(((Toolbar) host.activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
        host.deliverStarted();
        // Waits until the server holds the refresh's list request before sending the cancel.
        assertTrue(requested.await(10, TimeUnit.SECONDS));

        // The expansion waits for the list while the cancel arrives.
        host.app.startService(new Intent(PREFIX + "action.CANCEL", null, host.app, Audio593999_PlaylistManager.class));
        host.deliverStarted();
        release.countDown();
        host.settle();

        // Exactly one ERROR broadcast for the cancelled expansion names the playlist. The list
        // arriving after the cancel adds no second report.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio593999_PlaylistManager.getStatus(host.app));
        assertEquals(1, broadcasts.size());
        assertEquals(PREFIX + "broadcast.ERROR", broadcasts.get(0).getAction());
        assertEquals("Audio593999/playlist_0", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        host.controller.pause().stop().destroy();
        // The next start shows the six rows saved by the startup expansion, which had completed
        // before the refresh.
        assertEquals(6, rows(AppHost.start()));
    }

    private Intent send(AppHost host, String action, String fileName, long maxAge) {
        // Cleared first so the check below sees exactly one reply to this intent.
        broadcasts.clear();
        Intent intent = new Intent(PREFIX + "action." + action, null, host.app, Audio593999_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", fileName);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        host.app.startService(intent);
        host.settle();
        assertEquals(1, broadcasts.size());
        return broadcasts.get(0);
    }

    private AppHost managerHost() {
        // Built directly instead of through AppHost.start, and listened to before any intent is
        // sent.
        AppHost host = new AppHost();
        listen(host);
        return host;
    }

    private void listen(AppHost host) {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "ERROR")) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @Test
    public void theManagerReportsMissingStaleAndUnexpandablePlaylists() {
        AppHost host = managerHost();
        Intent missing = send(host, "LOAD", "missing.json", 0);
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        Audio593999_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("old", "Old").build());
        send(host, "SAVE", "old.json", 0);
        // The file is backdated by two days, so a load with a one-day maximum age reports STALE.
        host.app.getFileStreamPath("old.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        Intent stale = send(host, "LOAD", "old.json", 86400000L);
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

        Audio593999_PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist, EXPAND replies with ERROR and ERROR_EXPANDING.
        Intent unexpandable = send(host, "EXPAND", "x.json", 0);
        assertEquals(PREFIX + "broadcast.ERROR", unexpandable.getAction());
        assertEquals("ERROR_EXPANDING", unexpandable.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aSavedPlaylistLoadsBackEqual() {
        AppHost host = managerHost();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("p1", "Sets");
        builder.setTrackArrays(new String[]{"a.wav", "http://example.com/b.mp3", "http://example.com:8000/s"},
                new String[]{"A", "B", "S"}, new String[]{"a", "b", "s"}, new String[]{"audio", "audio", "stream"});
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist saved = builder.build();
        saved.setCurrentIndex(2);
        // Set after build, to check that an item's artist survives a save and load.
        saved.items.get(1).artist = "DJ";
        Audio593999_PlaylistManager.setCurrentPlaylist(saved);
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", send(host, "SAVE", "p1.json", 0).getAction());

        Audio593999_PlaylistManager.setCurrentPlaylist(null);
        // The current playlist is cleared, so the checks below can only pass through the load from
        // p1.json.
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", send(host, "LOAD", "p1.json", 0).getAction());
        Playlist loaded = Audio593999_PlaylistManager.getCurrentPlaylist();
        assertNotNull(loaded);
        assertEquals("p1", loaded.id);
        assertEquals(saved.items, loaded.items);
        assertEquals(saved.shuffleOrder, loaded.shuffleOrder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(2, loaded.getCurrentIndex());
    }

    @Test
    public void aPlayerWaitingForThePlaylistPlaysFromItsExpansion() throws Exception {
        serveList();
        // The expanded first entry needs a duration before it can play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://example.com/lists/sets/one.mp3"),
                new ShadowMediaPlayer.MediaInfo(4000, 0));
        AppHost host = managerHost();
        Playlist.PlaylistBuilder base = new Playlist.PlaylistBuilder(host.app);
        base.id = "Audio593999/playlist_0";
        Audio593999_PlaylistManager.setCurrentPlaylist(base.build());
        // The load intent expands the resource-based playlist, whose id matches the one in the
        // play intent.
        Intent expand = new Intent(PREFIX + "action.EXPAND", null, host.app, Audio593999_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio593999_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio593999_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio593999_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio593999_track_types);
        // Track 4 exists only after the list is expanded. The player ends on the list's first
        // entry, so it played from the expansion.
        host.app.startService(new Intent("com.lorridex.ngitungcintaDJ.audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra("com.lorridex.ngitungcintaDJ.extra.TRACK_INDEX", 4)
                .putExtra("com.lorridex.ngitungcintaDJ.extra.PLAYLIST_ID", base.id)
                .putExtra("com.lorridex.ngitungcintaDJ.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, expand, 0)));
        host.settle();
        AudioService player = host.service(AudioService.class);
        assertEquals("http://example.com/lists/sets/one.mp3", player.getCurrentItem().url);
        assertTrue(player.isPlaying());
    }

    @Test
    public void listsGiveStreamsForUnknownLengthsAndResolveRelativeAddresses() throws Exception {
        // A PLS entry without a title takes the fallback "List". "/x.mp3" resolves against the
        // host root, and an entry with no length is AUDIO.
        List<AudioItem> m3u = Playlist.PlaylistBuilder.parseList("http://example.com/lists/a.m3u", M3U, "List", "d");
        assertEquals(2, m3u.size());
        assertEquals("http://example.com/lists/sets/one.mp3", m3u.get(0).url);
        assertEquals(AudioItem.Type.STREAM, m3u.get(1).type);
        List<AudioItem> pls = Playlist.PlaylistBuilder.parseList("http://example.com/a.pls",
                "[playlist]\nFile1=http://example.com:8000/\nTitle1=Radio\nLength1=-1\nFile2=/x.mp3\nNumberOfEntries=2\n", "List", "d");
        assertEquals(2, pls.size());
        assertEquals("Radio", pls.get(0).title);
        assertEquals(AudioItem.Type.STREAM, pls.get(0).type);
        assertEquals("http://example.com/x.mp3", pls.get(1).url);
        assertEquals("List", pls.get(1).title);
        assertEquals(AudioItem.Type.AUDIO, pls.get(1).type);
    }
}
