package com.lorridex.ngitungcintaDJ;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset through the descriptor the activity opened for it.
 */
public class AssetMetadataTask extends MetadataTask.TagTask<AssetFileDescriptor> {
    public AssetMetadataTask(MetadataTask.Listener listener) {
        super(listener);
    }

    /**
     * After this call the descriptor is closed whether or not the retriever accepted it. The
     * caller must not use it again.
     */
    @Override
    void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor descriptor) throws IOException {
        // The asset is a stretch of the app's package file, so the retriever gets its offset and
        // length. The retriever keeps its own copy of the descriptor, and the activity hands this
        // one over, so it is closed here.
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        } finally {
            descriptor.close();
        }
    }
}
