package com.lorridex.ngitungcintaDJ;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an asset through the descriptor the activity opened for it.
 */
public class AssetMetadataTask extends MetadataTask.TagTask<AssetFileDescriptor> {
    public AssetMetadataTask(MetadataTask.Listener listener) {
        super(listener);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor descriptor) {
        // The asset is a stretch of the app's package file, so the retriever gets its offset and length
        retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
    }
}
