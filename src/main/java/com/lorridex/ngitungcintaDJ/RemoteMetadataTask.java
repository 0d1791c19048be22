package com.lorridex.ngitungcintaDJ;

// SKELETON: owned by the track info issue
public class RemoteMetadataTask extends MetadataTask<String, Void> {
    public RemoteMetadataTask(MetadataTask.Listener listener) {
    }

    @Override
    protected Void doInBackground(String... urls) {
        return null;
    }
}
