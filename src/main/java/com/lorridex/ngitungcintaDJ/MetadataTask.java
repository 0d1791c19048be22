package com.lorridex.ngitungcintaDJ;

import android.os.AsyncTask;

// SKELETON: owned by the track info issue
public abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R> {
    public interface Listener {
        void onMetadataReady(String title, String album, String artist, String year);
    }
}
