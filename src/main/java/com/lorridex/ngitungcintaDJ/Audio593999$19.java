package com.lorridex.ngitungcintaDJ;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports with a long toast that track info could not be fetched.
 */
final class Audio593999$19 implements Runnable {
    final Audio593999 outer;

    Audio593999$19(Audio593999 audio593999) {
        super();
        outer = audio593999;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
