package com.lorridex.ngitungcintaDJ;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// SKELETON: owned by the playback issue
public class AudioService extends Service {
    public enum PlayerState {Stopped, Preparing, Playing, Paused}

    public int retryCount;
    private Playlist playlist;

    public static void onPlaylistLoaded(Playlist playlist) {
    }

    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    public PlayerState getState() {
        return PlayerState.Stopped;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoResume(boolean autoResume) {
    }

    public String getPlayAction() {
        return "com.lorridex.ngitungcintaDJ.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.lorridex.ngitungcintaDJ.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.lorridex.ngitungcintaDJ.audio.action.STOP";
    }

    public String getPreviousAction() {
        return "com.lorridex.ngitungcintaDJ.audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return "com.lorridex.ngitungcintaDJ.audio.action.NEXT";
    }

    public boolean isStopped() {
        return true;
    }

    public boolean isPaused() {
        return false;
    }

    public boolean isPlaying() {
        return false;
    }

    public boolean isStreaming() {
        return false;
    }

    public boolean hasTrack() {
        return false;
    }

    public int getDuration() {
        return -1;
    }

    public int getPosition() {
        return -1;
    }

    public String getNowPlayingText() {
        return "";
    }

    public void seekTo(int position) {
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public AudioItem getCurrentItem() {
        return playlist == null ? null : playlist.getCurrentItem();
    }
}
