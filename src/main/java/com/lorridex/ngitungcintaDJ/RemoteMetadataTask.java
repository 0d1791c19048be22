package com.lorridex.ngitungcintaDJ;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file from its url.
 */
public class RemoteMetadataTask extends MetadataTask.TagTask<String> {
    public RemoteMetadataTask(MetadataTask.Listener listener) {
        super(listener);
    }

    /**
     * An invalid url makes setDataSource throw IllegalArgumentException rather than return.
     */
    @Override
    void setSource(MediaMetadataRetriever retriever, String url) {
        // The form with headers is the one that reads a network url
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
