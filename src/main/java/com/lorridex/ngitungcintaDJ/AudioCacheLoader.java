package com.lorridex.ngitungcintaDJ;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: owned by the audio cache issue
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
