package com.lorridex.ngitungcintaDJ;

import android.content.res.AssetFileDescriptor;

// SKELETON: owned by the track info issue
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, Void> {
    public AssetMetadataTask(MetadataTask.Listener listener) {
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... descriptors) {
        return null;
    }
}
