/*
 * Plays one playlist's tracks through a new MediaPlayer for each opening. Started intents (play,
 * pause, stop, previous, next) and the player's prepared, completion and error callbacks drive it.
 * Each state change is copied into the playlist and sent as a local broadcast, next to broadcasts
 * for track changes, now-playing text, seeks and errors. A play request for a playlist that has
 * not arrived waits in pendingPlaylistId and pendingTrackIndex until the playlist manager's static
 * onPlaylistLoaded or onPlaylistExpanded reaches the running instance. A track comes from assets
 * or from a cached file, or else is streamed, and streams get delayed retries.
 */
package com.lorridex.ngitungcintaDJ;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Started intents carry the transport
 * actions; the bound activity reads the player's state through the members below and follows
 * it through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {
    public enum PlayerState {Stopped, Preparing, Playing, Paused}

    private static final String ACTION_PREFIX = "com.lorridex.ngitungcintaDJ.audio.action.";
    private static final String EXTRA_PREFIX = "com.lorridex.ngitungcintaDJ.extra.";
    private static final String BROADCAST_PREFIX = "com.lorridex.ngitungcintaDJ.broadcast.";
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    /**
     * With 3, a stream that keeps failing gets three reopenings after its first failure, so four
     * attempts in all. Each reopening comes 2000 ms after the failure before it.
     */
    private static final int MAX_RETRIES = 3;
    private static final long RETRY_DELAY_MILLIS = 2000;

    // The running service, so that the playlist manager's static calls reach a pending play.
    private static volatile AudioService instance;

    /**
     * Reset only in play, so reopenings through the retry runnable keep counting for the same
     * track.
     */
    public int retryCount;
    private Playlist playlist;
    private PlayerState state = PlayerState.Stopped;
    private MediaPlayer player;
    private AudioItem currentItem;
    private boolean streaming;
    /**
     * Only when this is set does regained focus resume a track that a transient focus loss paused.
     */
    private boolean autoResume;
    private boolean pausedByFocusLoss;
    /**
     * Taken from each play intent and sent back in every STATE_CHANGED broadcast.
     */
    private int playerType;
    private String pendingPlaylistId;
    /**
     * -1 means no track was named. It waits here together with pendingPlaylistId.
     */
    private int pendingTrackIndex = -1;
    private Handler handler;
    private AudioManager audioManager;
    private LocalBroadcastManager broadcastManager;

    /**
     * Reopens currentItem without going through play, so retryCount and the track broadcasts stay
     * as they are.
     */
    private final Runnable retry = new Runnable() {
        @Override
        public void run() {
            open(currentItem);
        }
    };

    public static void onPlaylistLoaded(Playlist playlist) {
        playPending(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        playPending(playlist);
    }

    // Called on the playlist manager's thread: the play waits for the main thread.
    private static void playPending(final Playlist loaded) {
        // Read once into a local, so a service that is destroyed in the meantime is still the one
        // that gets the post.
        final AudioService service = instance;
        if (service == null || loaded == null) {
            return;
        }
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // A playlist other than the awaited one is ignored. Clearing the id first stops a
                // second load of the same playlist from starting the track again.
                if (service.pendingPlaylistId != null && service.pendingPlaylistId.equals(loaded.id)) {
                    service.pendingPlaylistId = null;
                    service.playlist = loaded;
                    // play returns without playing if the playlist does not accept
                    // pendingTrackIndex.
                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Lets the static playPending reach this instance. It is cleared in onDestroy.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // The queued retry is removed before release, so it cannot open a new player after the
        // service is gone.
        handler.removeCallbacks(retry);
        releasePlayer();
        audioManager.abandonAudioFocus(this);
        // Cleared only if no newer instance has replaced this one.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With no action, no branch matches and the intent is ignored.
        String action = intent == null ? null : intent.getAction();
        if (getPlayAction().equals(action)) {
            onPlay(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
            stopSelf();
        } else if (getPreviousAction().equals(action)) {
            // previous and next move the playlist's index, and play runs only when they report a
            // move.
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // If the process is killed, the system does not recreate the service to redeliver nothing.
        return START_NOT_STICKY;
    }

    private void onPlay(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
        // -1 stands for no index. Further down it leads to the first track.
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
        // A play for a playlist that is not here (a download finished after the screen went)
        // loads that playlist first; the manager's onPlaylistLoaded then starts the track.
        if (loadIntent != null && playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent drops the wait, so nothing plays.
                pendingPlaylistId = null;
            }
            return;
        }
        // Resume happens only if the paused track equals the one at the requested index. Any other
        // case starts the track over.
        if (state == PlayerState.Paused && playlist != null && AudioItem.isSame(currentItem, playlist.getItem(index))) {
            resume();
        } else {
            play(index < 0 ? 0 : index);
        }
    }

    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // The playlist's index and currentItem change before the broadcasts go out.
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        retryCount = 0;
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText()));
        open(currentItem);
    }

    // An asset plays from the playlist's asset folder, a cached track from its file, anything
    // else is streamed from its url.
    private void open(AudioItem item) {
        // Every opening, a retry included, drops any queued retry and the old player, then builds
        // a new player whose callbacks all come to this service.
        handler.removeCallbacks(retry);
        releasePlayer();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Reset here, so only the network branch below marks the opening as streamed and open to
        // retries.
        streaming = false;
        setState(PlayerState.Preparing);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Example: folder "songs" and url "a.mp3" open the asset "songs/a.mp3". Without a
                // folder, the url is the asset path.
                AssetFileDescriptor fd = getAssets().openFd(folder == null || folder.isEmpty() ? item.url : folder + "/" + item.url);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // MediaPlayer lets the caller close the descriptor once setDataSource returns.
                    fd.close();
                }
            } else {
                AudioCacheMap cache = AudioCacheService.getCacheMap(AUDIO_CACHE_FILENAME);
                // Only an entry with keep set plays from its file on disk. Other cached entries
                // are streamed from the url.
                if (cache != null && cache.isCached(item.url)) {
                    player.setDataSource(cache.getPath(item.url));
                } else {
                    streaming = true;
                    player.setDataSource(item.url);
                }
            }
            // The outcome arrives later, in onPrepared or through onError.
            player.prepareAsync();
        } catch (IOException e) {
            onFailed();
        }
    }

    // A stream is opened again a few times before the error is shown, since a dropped
    // connection is the usual cause; a local file would only fail again. Until it is prepared
    // again there is no player to ask for the duration or position.
    private void onFailed() {
        releasePlayer();
        // Trace: failures with retryCount 0, 1 and 2 each raise it and queue a reopening. The
        // fourth failure, at 3, stops playback and broadcasts the error. A local file fails on its
        // first error.
        if (streaming && retryCount < MAX_RETRIES) {
            retryCount++;
            setState(PlayerState.Preparing);
            handler.postDelayed(retry, RETRY_DELAY_MILLIS);
            return;
        }
        // The error text is R.string.unable_to_play with the track's title filled in.
        String title = getNowPlayingText();
        stop();
        broadcast(new Intent(BROADCAST_PREFIX + "ERROR")
                .putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.unable_to_play, title)));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Focus is requested on every prepare, just before playback starts.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        mp.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // When next reports no following track, playback stops and currentItem stays the last
        // track.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_FINISHED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        onFailed();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            if (state == PlayerState.Playing) {
                pause();
                // Has to come after pause(), which clears this flag.
                pausedByFocusLoss = true;
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (pausedByFocusLoss && autoResume) {
                resume();
            }
            // The flag is cleared whether or not the track resumed.
            pausedByFocusLoss = false;
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            // pause() clears the flag, so a later gain does not resume. Other focus changes, such
            // as ducking, are ignored.
            pause();
        }
    }

    private void pause() {
        // The state check means player exists here. Paused, Preparing or Stopped ignore the call.
        if (state == PlayerState.Playing) {
            player.pause();
            pausedByFocusLoss = false;
            setState(PlayerState.Paused);
        }
    }

    private void resume() {
        if (state == PlayerState.Paused) {
            // Focus is asked for again, since it may have been abandoned or lost while paused.
            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            player.start();
            setState(PlayerState.Playing);
        }
    }

    private void stop() {
        handler.removeCallbacks(retry);
        releasePlayer();
        pausedByFocusLoss = false;
        audioManager.abandonAudioFocus(this);
        // The stop broadcast carries the last playerType.
        setState(PlayerState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist keeps a copy of the state, so its holders see it without the service.
            playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED")
                .putExtra(EXTRA_PREFIX + "STATE", newState.name())
                .putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType));
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries the default category.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public PlayerState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public boolean hasTrack() {
        // True while Preparing and Paused as well, not only while Playing.
        return state != PlayerState.Stopped;
    }

    // The player knows the duration and position only once it is prepared.
    private boolean isPrepared() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    public int getDuration() {
        // -1 while preparing, stopped or waiting for a retry.
        return isPrepared() ? player.getDuration() : -1;
    }

    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public String getNowPlayingText() {
        return currentItem == null || currentItem.title == null ? "" : currentItem.title;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            // Sent only when the seek reaches a prepared player.
            broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED")
                    .putExtra(EXTRA_PREFIX + "SEEK_POSITION", position));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist, the answers are OFF here and SEQUENTIAL below.
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Ignored until a playlist is set.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }
}
