package com.lorridex.ngitungcintaDJ;

/**
 * Shows track info built only from the item itself, with every looked-up field left empty.
 */
final class Audio593999$18 implements Runnable {
    final Audio593999 outer;
    final AudioItem item;

    Audio593999$18(Audio593999 audio593999, AudioItem audioitem) {
        super();
        outer = audio593999;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio593999.access$5300(outer);
        Audio593999.access$5500(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio593999.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
