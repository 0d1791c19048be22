/*
 * Opens the track-info dialog from a row's context menu and checks which tag, stream-status and
 * description texts it shows. Tag values come from Robolectric's metadata retriever, registered by
 * asset descriptor or by URL. Live-stream status comes from a local server whose answers wait on a
 * latch the test releases. Lookups run off the main thread, so trackInfo drives the main looper
 * until the activity's infoTask is cleared, then collects the visible dialog texts in a fixed
 * order; a last test parses status lines directly through TrackResult.
 */
package com.lorridex.ngitungcintaDJ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The order of these ids is the order of the returned texts; headings are included so a hidden
     * heading shows up as a missing entry.
     */
    private static final int[] DIALOG_TEXTS = {R.id.title_text, R.id.artist_heading, R.id.artist_text,
            R.id.album_heading, R.id.album_text, R.id.year_heading, R.id.year_text, R.id.shoutcast_heading,
            R.id.shoutcast_text, R.id.description_heading, R.id.description_text};

    /**
     * JUnit creates an instance per test, so each test starts a fresh screen.
     */
    private final Audio593999 activity = AppHost.start().activity;
    private HttpServer server;
    /**
     * Counts only requests for the stream's status page, so tests can tell whether a failed status
     * is asked for again.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();
    /**
     * Holds every server answer until counted down; one count releases all later requests as well.
     */
    private final CountDownLatch answer = new CountDownLatch(1);

    @After
    public void tearDown() {
        if (server != null) {
            // Releases any handler still waiting on the latch so no server thread stays blocked
            // after the test.
            answer.countDown();
            AppHost.stopServing(server);
        }
    }

    @Test
    public void tracksShowTheirTagsWithHeadingsForTheFilledFieldsOnly() throws Exception {
        DataSource toneA = assetSource("tone_a.wav");
        ShadowMediaMetadataRetriever.addMetadata(toneA, MediaMetadataRetriever.METADATA_KEY_TITLE, "Concert A");
        ShadowMediaMetadataRetriever.addMetadata(toneA, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tuners");
        // Of the tag fields only artist is set, so the album, year and stream headings stay
        // hidden; the title comes from the tag rather than the list.
        assertEquals(Arrays.asList("Concert A", "Artist", "The Tuners", "Description", "A short tone in A"),
                trackInfo(0));
        closeTrackInfo();

        String remote = "http://example.com/audio/night_mix.mp3";
        // A remote track's metadata is keyed by its URL.
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Late");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        // With no title tag, the title comes from the playlist.
        assertEquals(Arrays.asList("Night Mix", "Album", "Late", "Year", "2019", "Description", "A remote mix"),
                trackInfo(2));
    }

    @Test
    public void unreadableAssetStillOpensWithItsTitleAndAMissingOneToasts() throws Exception {
        // A retriever that throws still leaves the row's title and description.
        ShadowMediaMetadataRetriever.addException(assetSource("tone_b.wav"), new IllegalArgumentException("not media"));
        assertEquals(Arrays.asList("Tone B", "Description", "A short tone in B"), trackInfo(1));
        closeTrackInfo();

        ((Playlist) ReflectionHelpers.getField(activity, "playlist")).folder = "missing";
        trackInfo(0);
        assertEquals("Unable to retrieve track info for tone_a.wav", ShadowToast.getTextOfLatestToast());
        // Robolectric's removeDialog forgets the managed dialog without dismissing it
        assertNull(shadowOf(activity).getDialogById(3));
    }

    @Test
    public void liveStreamShowsTheServersStatusAndSong() throws Exception {
        serve(200, "<html><head></head><body>12,1,40,100,9,128,Night Set, Part 2</body></html>");
        // Releasing the latch before selecting lets the status page answer at once.
        answer.countDown();
        String nl = System.getProperty("line.separator");

        // The title, a blank line and the song; the line "12,1,40,100,9,128,..." gives 12 current,
        // status 1 shown as Online, 40 peak, 100 max, 9 unique and 128 kbps, and the comma after
        // the sixth field stays in the song title.
        assertEquals(Arrays.asList("DJ Radio" + nl + nl + "Night Set, Part 2", "Stream",
                "Online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 40" + nl
                        + "Max listeners: 100" + nl + "Bitrate: 128 kbps",
                "Description", "A live stream"), trackInfo(3));
        // One status request for one opening.
        assertEquals(1, statusRequests.get());
    }

    @Test
    public void streamWhoseStatusPageFailsShowsItsTitleAndIsNotAskedAgain() throws Exception {
        serve(404, "not here");
        answer.countDown();
        List<String> justTheTitle = Arrays.asList("DJ Radio", "Description", "A live stream");
        // A 404 page leaves only the title and description.
        assertEquals(justTheTitle, trackInfo(3));
        closeTrackInfo();

        // Opening again shows the same texts and makes no second request, the count staying at 1.
        assertEquals(justTheTitle, trackInfo(3));
        assertEquals(1, statusRequests.get());
    }

    @Test
    public void cancellingTheProgressDialogDropsTheLookup() throws Exception {
        serve(200, "<body>12,1,40,100,9,128,Song</body>");
        // The answer is still held, so the task is running when the progress dialog is cancelled.
        select(3);
        // Captured now so the wait can follow this task even if the activity's field changes on
        // cancel.
        MetadataTask task = activity.infoTask;
        ShadowDialog.getLatestDialog().cancel();
        answer.countDown();
        // Releasing the server lets the task complete; once it has finished the track-info dialog
        // must not show and the flag stays false.
        idleUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void statusLineNeedsSevenFieldsWithNumbersFirst() {
        // Six fields are too few, and an empty line or a non-number among the first six gives the
        // shared empty result.
        assertSame(TrackResult.empty(), TrackResult.parse("12,1,40,100,9,128"));
        assertSame(TrackResult.empty(), TrackResult.parse(""));
        assertSame(TrackResult.empty(), TrackResult.parse("12,1,forty,100,9,128,Song"));
        // A trailing comma gives an empty title, with the six numbers read in order: current,
        // status, peak, max, unique, bitrate.
        TrackResult untitled = TrackResult.parse("0,0,3,50,2,64,");
        assertEquals(Arrays.asList(0, 0, 3, 50, 2, 64, ""), Arrays.asList(untitled.currentListeners,
                untitled.status, untitled.peakListeners, untitled.maxListeners, untitled.uniqueListeners,
                untitled.bitrate, untitled.getSongTitle()));
    }

    // The retriever knows an asset's descriptor by its offset in the app's package file
    private DataSource assetSource(String name) throws Exception {
        // Keys each descriptor by its offset, so metadata added here is found when the app reads
        // the same asset by its descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor asset = activity.getAssets().openFd(name)) {
            // The descriptor is closed on return; only the key built from it is kept.
            return DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        }
    }

    // The stream's host answers its 7.html once the test lets it
    private void serve(int code, String page) throws Exception {
        server = AppHost.serveExampleCom(exchange -> {
            // Compared against the full request URI, port 8000 included.
            if ("http://example.com:8000/7.html".equals(exchange.getRequestURI().toString())) {
                statusRequests.incrementAndGet();
            }
            try {
                // Every request waits here, status page or not, until the latch is released.
                answer.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // The body is sent whatever the code, so a 404 still carries the page.
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    // Chooses "Track info" in the row's context menu
    private void select(int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        // Group 6 is the track-info action; the item id is the row.
        item.setGroupId(6);
        activity.onContextItemSelected(item);
    }

    // Robolectric prepares a managed dialog only when it creates it, where Android prepares it at
    // each show, so the next request is given a new one
    private void closeTrackInfo() {
        ShadowDialog.getLatestDialog().dismiss();
        activity.removeDialog(2);
    }

    // The lookups run on AsyncTask's threads and answer on the main looper
    private void idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of about 10 ms each, roughly five seconds, before giving up.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle runs main-looper work posted after the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Selects the row's track info, waits for the lookup and returns the texts the track-info
    // dialog shows, in order
    private List<String> trackInfo(int position) throws InterruptedException {
        select(position);
        idleUntil(() -> activity.infoTask == null);
        // Fails if the wait ran out with the lookup still running.
        assertNull(activity.infoTask);
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> texts = new ArrayList<>();
        for (int id : DIALOG_TEXTS) {
            TextView view = (TextView) dialog.findViewById(id);
            // A dialog that is not showing yields an empty list, and hidden or absent views are
            // skipped.
            if (dialog.isShowing() && view != null && view.getVisibility() == View.VISIBLE) {
                texts.add(String.valueOf(view.getText()));
            }
        }
        return texts;
    }
}
