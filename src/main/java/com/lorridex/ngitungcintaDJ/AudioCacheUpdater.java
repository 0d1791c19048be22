package com.lorridex.ngitungcintaDJ;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: owned by the audio cache issue
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
