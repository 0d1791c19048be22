package com.lorridex.ngitungcintaDJ;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: owned by the audio cache issue
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
