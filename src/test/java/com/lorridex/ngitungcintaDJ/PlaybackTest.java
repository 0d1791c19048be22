/*
 * Robolectric tests that drive the player screen and AudioService through the activity, then
 * compare the last three screen lines as text. setUp registers fake durations with
 * ShadowMediaPlayer before the app starts: 3 s for each of the two asset tones, 4 s for the remote
 * mp3 and 5 s for the stream. It also starts a local server that answers 404. Each helper acts on
 * a view or on the main-looper clock and then calls host.settle, so assertions see the settled
 * screen. The last test checks the Playlist advance rules directly, without the UI.
 */
package com.lorridex.ngitungcintaDJ;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

// A tall screen shows every row, so that each can be tapped without scrolling.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class PlaybackTest {
    /**
     * Source of the DJ Radio row, at position 3. Two tests register a failing or dropping variant
     * for it before tapping.
     */
    private static final String STREAM = "http://example.com:8000/stream";
    private HttpServer server;
    private AppHost host;
    private AudioService service;

    @Before
    public void setUp() throws IOException {
        // The remote list gets a 404 from this server, so the screen shows the four other rows.
        server = AppHost.serveExampleCom(exchange -> {
            // A length of -1 tells HttpServer to send no body, so the remote list fetch ends at
            // once with a 404.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        // Assets are played by file descriptor: their offset in the package tells them apart.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // MediaInfo(3000, 0) means a 3000 ms track with no preparation delay, which the screen
        // shows as 0:03.
        for (String asset : new String[]{"tone_a.wav", "tone_b.wav"}) {
            try (AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd(asset)) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
                        new MediaInfo(3000, 0));
            }
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://example.com/audio/night_mix.mp3"), new MediaInfo(4000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new MediaInfo(5000, 0));
        // Started only after every duration is registered, so the first prepare already finds its
        // MediaInfo.
        host = AppHost.start();
        service = host.service(AudioService.class);
    }

    @After
    public void tearDown() {
        AppHost.stopServing(server);
    }

    /**
     * getChildAt takes a visible-child index. It equals the adapter position only while no rows
     * are scrolled off, which is why the class asks for a tall screen.
     */
    private void tap(int row) {
        ((RecyclerView) host.activity.findViewById(R.id.recycler)).getChildAt(row).performClick();
        host.settle();
    }

    private void click(int id) {
        host.activity.findViewById(id).performClick();
        host.settle();
    }

    private void elapse(long millis) {
        // idleFor moves the looper clock forward by the given time and runs every task that falls
        // due, such as progress ticks, track ends and retries.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    // Now playing, the two times and play or pause, as the screen shows them.
    private String controls() {
        List<String> lines = host.screen();
        // The last three screen lines are the now-playing text, the times and the play/pause
        // state, joined with " | ".
        return String.join(" | ", lines.subList(lines.size() - 3, lines.size()));
    }

    @Test
    public void rowTapPlaysAndTheControlsDriveThePlayer() {
        tap(0);
        assertEquals("Now playing: Tone A | Time: 0:00 / 0:03 | Shown: pause", controls());
        // One second on the clock moves the current time from 0:00 to 0:01 against the 0:03 total.
        elapse(1000);
        assertEquals("Now playing: Tone A | Time: 0:01 / 0:03 | Shown: pause", controls());

        click(R.id.pause);
        assertEquals("Now playing: Tone A | Time: 0:01 / 0:03 | Shown: play", controls());
        elapse(500);
        // While paused, half a second later the current-time view is invisible.
        assertEquals(View.INVISIBLE, host.activity.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertEquals("Now playing: Tone A | Time: 0:01 / 0:03 | Shown: pause", controls());

        SeekBar seekBar = (SeekBar) host.activity.findViewById(R.id.seekbar);
        // Calling the listener with fromUser true at progress 2000 seeks the player to 2 s, which
        // shows as 0:02.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.settle();
        assertEquals("Now playing: Tone A | Time: 0:02 / 0:03 | Shown: pause", controls());

        click(R.id.next);
        assertEquals("Now playing: Tone B | Time: 0:00 / 0:03 | Shown: pause", controls());
        // Previous from Tone B restarts Tone A at 0:00, not at the 0:02 it had reached.
        click(R.id.prev);
        assertEquals("Now playing: Tone A | Time: 0:00 / 0:03 | Shown: pause", controls());

        shadowOf(host.activity).clickMenuItem(R.id.stop);
        host.settle();
        assertTrue(service.isStopped());
        // After stop the service reports a duration of -1, yet the screen keeps the last total of
        // 0:03 and clears only the title.
        assertEquals(-1, service.getDuration());
        assertEquals("Now playing:  | Time: 0:00 / 0:03 | Shown: play", controls());
    }

    @Test
    @Config(qualifiers = "h400dp")
    public void goToCurrentTrackBringsThePlayingRowIntoView() {
        // With nothing playing, the menu item only shows the no_current_track toast.
        shadowOf(host.activity).clickMenuItem(R.id.goto_current_track);
        assertEquals(host.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        tap(0);
        click(R.id.next);
        click(R.id.next);
        LinearLayoutManager rows = host.activity.layoutManager;
        // On the 400 dp screen, row 2 (reached by two nexts from row 0) is not fully visible
        // before the menu item is used.
        assertTrue(rows.findLastCompletelyVisibleItemPosition() < 2);
        shadowOf(host.activity).clickMenuItem(R.id.goto_current_track);
        host.settle();
        assertTrue(rows.findFirstCompletelyVisibleItemPosition() <= 2 && rows.findLastCompletelyVisibleItemPosition() >= 2);
        // The count of 1 is the earlier toast, so finding the playing row shows no toast.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void finishedTrackFollowsTheRepeatMode() {
        // After one click of the repeat indicator, Tone B (3 s) is still the track 3.5 s later and
        // is under 1 s in. The finished track restarted.
        click(R.id.indicator_repeat);
        tap(1);
        elapse(3500);
        assertEquals("Tone B", service.getNowPlayingText());
        assertTrue(service.getPosition() < 1000);

        click(R.id.indicator_repeat);
        // After a second click, the 5 s stream at row 3 is followed by row 0, so the list wraps.
        tap(3);
        elapse(5000);
        assertEquals("Now playing: Tone A | Time: 0:00 / 0:03 | Shown: pause", controls());

        click(R.id.indicator_repeat);
        // After a third click, the stream ends and playback stops, with row 3 still the current
        // index.
        tap(3);
        elapse(5000);
        assertTrue(service.isStopped());
        assertEquals(3, service.getPlaylist().getCurrentIndex());
        assertTrue(controls().endsWith("Shown: play"));
    }

    @Test
    public void shuffledRoundPlaysEachTrackOnceThenStops() {
        tap(2);
        click(R.id.indicator_shuffle);
        Set<String> played = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            played.add(service.getNowPlayingText());
            // Advancing exactly the remaining time ends each track. Four distinct titles followed
            // by a stop mean each of the four rows played once.
            elapse(service.getDuration() - service.getPosition());
        }
        assertEquals(4, played.size());
        assertTrue(service.isStopped());
    }

    @Test
    public void failingStreamIsRetriedThenShowsTheError() {
        // addException makes opening the stream throw, so every attempt fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM), new IOException("connection refused"));
        tap(3);
        // The first failure has already counted one retry, and the service is not stopped while
        // more attempts are pending.
        assertEquals(1, service.retryCount);
        assertFalse(service.isStopped());
        elapse(6000);
        assertEquals(3, service.retryCount);
        assertTrue(service.isStopped());
        // After 6 s the retries reach 3 and the service gives up, showing the error text with 0:00
        // / 0:00.
        assertEquals("Now playing: Unable to play DJ Radio | Time: 0:00 / 0:00 | Shown: play", controls());
    }

    @Test
    public void streamThatDropsWhilePlayingIsReopenedThenShowsTheError() {
        // Every opening of the stream drops 2 s in.
        MediaInfo dropping = new MediaInfo(5000, 0);
        // At 2 s into playback the shadow raises MediaPlayer error 1 with extra -1004, that is
        // MEDIA_ERROR_UNKNOWN with MEDIA_ERROR_IO.
        dropping.scheduleErrorAtOffset(2000, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), dropping);
        tap(3);
        elapse(2000);
        assertEquals(1, service.retryCount);
        // Right after the drop the player is reset, so duration and position both read -1 while
        // the reopen is pending.
        assertEquals(-1, service.getDuration());
        assertEquals(-1, service.getPosition());
        elapse(1000);
        // A second after the drop the controls still show pause, because a reopen is under way and
        // playback has not ended.
        assertTrue(controls().endsWith("Shown: pause"));

        elapse(1000);
        assertTrue(service.isPlaying());
        assertEquals("Now playing: DJ Radio | Time: 0:00 / 0:05 | Shown: pause", controls());
        // The reopened stream drops again at each 2 s mark. Within 12 s the retries reach 3 and
        // playback stops.
        elapse(12000);
        assertTrue(service.isStopped());
        assertEquals(3, service.retryCount);
        // The first argument makes a failure print the actual controls text.
        assertTrue(controls(), controls().startsWith("Now playing: Unable to play DJ Radio") && controls().endsWith("Shown: play"));
    }

    @Test
    public void transientFocusLossPausesAndResumesOnlyWithAutoResume() {
        tap(0);
        AudioManager audioManager = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        // The listener is taken from the focus request the service made when row 0 started
        // playing.
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(audioManager).getLastAudioFocusRequest().listener;
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        host.settle();
        // Without auto-resume, regaining focus after a transient loss leaves the player paused.
        assertTrue(controls().endsWith("Shown: play"));

        service.setAutoResume(true);
        click(R.id.play);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // The transient loss pauses at once, before any settle, and the regained focus then
        // resumes play.
        assertTrue(service.isPaused());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        host.settle();
        assertTrue(controls().endsWith("Shown: pause"));
    }

    @Test
    public void playForAnotherPlaylistLoadsItThenPlays() {
        Playlist other = new Playlist.PlaylistBuilder("other", "Other")
                .setTrackArrays(new String[]{STREAM}, new String[]{"Other"}, null, null).build();
        // The service holds a different playlist, so the playlist id in the intent does not match
        // the one it has.
        service.setPlaylist(other);
        // As the download-and-play menu item builds it, with the saved playlist's load intent.
        Intent play = new Intent(service.getPlayAction(), null, host.app, AudioService.class)
                .putExtra("com.lorridex.ngitungcintaDJ.extra.TRACK_INDEX", 1)
                .putExtra("com.lorridex.ngitungcintaDJ.extra.PLAYLIST_ID", "Audio593999/playlist_0")
                .putExtra("com.lorridex.ngitungcintaDJ.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1,
                        Audio593999_PlaylistManager.createLoadIntent(host.app, "Audio593999_playlist.json"),
                        PendingIntent.FLAG_IMMUTABLE));
        // Row 1 of the saved playlist is Tone B. The assertions expect the service to switch to
        // the loaded playlist before it plays.
        host.app.startService(play);
        host.settle();
        assertEquals("Audio593999/playlist_0", service.getPlaylist().id);
        assertEquals("Tone B", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    @Test
    public void playlistRulesForSkipsAndShuffleRounds() {
        String[] files = {"a", "b", "c"};
        Playlist playlist = new Playlist.PlaylistBuilder("p", "P").setTrackArrays(files, files, null, null).build();
        // With three tracks, a manual next from index 2 wraps to 0 and previous wraps back to 2.
        // Both report true.
        playlist.setCurrentIndex(2);
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // shuffle() puts the current index, 2, first in the shuffle order.
        playlist.shuffle();
        assertEquals(2, (int) playlist.shuffleOrder.get(0));
        // Under ALL_TRACKS each round of three finished-track advances visits all three indices,
        // and every advance succeeds.
        for (int round = 0; round < 2; round++) {
            Set<Integer> played = new HashSet<>();
            for (int i = 0; i < 3; i++) {
                played.add(playlist.getCurrentIndex());
                assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_FINISHED));
            }
            assertEquals(3, played.size());
        }
        int current = playlist.getCurrentIndex();
        playlist.next(Playlist.AdvanceReason.MANUAL);
        playlist.previous();
        // A manual next followed by previous returns to the same index, even in shuffle mode.
        assertEquals(current, playlist.getCurrentIndex());
    }
}
