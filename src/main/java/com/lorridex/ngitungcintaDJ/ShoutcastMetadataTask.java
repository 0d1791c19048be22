package com.lorridex.ngitungcintaDJ;

// SKELETON: owned by the track info issue
public class ShoutcastMetadataTask extends MetadataTask<String, TrackResult> {
    public interface Listener {
        void onShoutcastMetadata(TrackResult result);
    }

    public ShoutcastMetadataTask(Listener listener) {
    }

    @Override
    protected TrackResult doInBackground(String... urls) {
        return TrackResult.empty();
    }
}
