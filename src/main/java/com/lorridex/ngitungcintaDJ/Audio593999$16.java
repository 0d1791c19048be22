package com.lorridex.ngitungcintaDJ;

/**
 * Receives the asynchronous result of a track info request for one item.
 */
final class Audio593999$16 implements TrackInfoRequest.ResultListener {
    final Audio593999 outer;
    final AudioItem item;

    Audio593999$16(Audio593999 audio593999, AudioItem audioitem) {
        super();
        outer = audio593999;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackResult trackresult) {
        outer.showTrackInfo(item, trackresult);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 record the URL; every other code is ignored.
        if(-3 != i && -1 != i) return;
        outer.lastBadUrl = s;
    }
}
