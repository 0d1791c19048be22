package com.lorridex.ngitungcintaDJ;

/**
 * Shows track details for the item once they arrive; a null result still opens the dialog, with
 * empty fields.
 */
final class Audio593999$17 implements TrackInfoCallback {
    final Audio593999 outer;
    final AudioItem item;

    Audio593999$17(Audio593999 audio593999, AudioItem audioitem) {
        super();
        outer = audio593999;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is dismissed before dialog 2 is shown, so only one of them is ever visible.
        outer.removeDialog(3);
        Audio593999.access$5300(outer);
        outer.trackInfoTitle = item.title;
        if(null != trackinfo) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio593999.access$5100(outer);
        outer.showingTrackInfo = true;
        Audio593999.access$5500(outer);
        outer.showDialog(2);
    }
}
