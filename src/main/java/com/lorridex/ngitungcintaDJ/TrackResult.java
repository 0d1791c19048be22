package com.lorridex.ngitungcintaDJ;

/**
 * A stream server's status, read from the line of its 7.html. empty() stands for no status at
 * all; the activity tells it apart by identity.
 */
public class TrackResult {
    /**
     * Shared and compared by identity, so its public fields must stay unset.
     */
    private static final TrackResult EMPTY = new TrackResult("");

    /**
     * Every number stays 0 until parse sets it.
     */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String songTitle;

    private TrackResult(String songTitle) {
        this.songTitle = songTitle;
    }

    public String getSongTitle() {
        return songTitle;
    }

    public static TrackResult empty() {
        return EMPTY;
    }

    /**
     * Reads "current listeners,status,peak,max,unique listeners,bitrate,song title". The title
     * may hold commas itself, so it is all that follows the sixth comma. A line with fewer
     * fields, or whose numbers don't read, gives empty().
     */
    static TrackResult parse(String line) {
        // The limit of 7 keeps commas in the title: "5,1,10,100,8,128,A, B" gives the title "A,
        // B".
        String[] fields = line.split(",", 7);
        // Fewer than six commas means there is no title field.
        if (fields.length < 7) {
            return EMPTY;
        }
        // The title is kept untrimmed, while the numbers are trimmed.
        TrackResult result = new TrackResult(fields[6]);
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return EMPTY;
        }
        return result;
    }
}
