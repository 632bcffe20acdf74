package com.soltazo.weapon;

import android.app.IntentService;
import android.content.Intent;

// Sets a track as the ringtone, notification or alarm sound. Declared for the soundboards; setting
// the sound itself belongs to the ringtone work, so a request does nothing yet.
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
