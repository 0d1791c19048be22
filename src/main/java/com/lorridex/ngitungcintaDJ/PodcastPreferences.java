package com.lorridex.ngitungcintaDJ;

import android.content.Context;

/**
 * The player settings of the app. Streaming is the only player type it has.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The context is not read; every caller gets STREAM.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
