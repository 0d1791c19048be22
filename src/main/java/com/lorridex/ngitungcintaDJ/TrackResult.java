package com.lorridex.ngitungcintaDJ;

// SKELETON: owned by the track info issue
public class TrackResult {
    private static final TrackResult EMPTY = new TrackResult();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    public String getSongTitle() {
        return "";
    }

    public static TrackResult empty() {
        return EMPTY;
    }
}
