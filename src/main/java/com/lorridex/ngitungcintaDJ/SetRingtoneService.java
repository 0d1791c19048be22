package com.lorridex.ngitungcintaDJ;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: owned by the ringtone issue
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
