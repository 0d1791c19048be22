package com.lorridex.ngitungcintaDJ;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: owned by the audio cache issue
public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
