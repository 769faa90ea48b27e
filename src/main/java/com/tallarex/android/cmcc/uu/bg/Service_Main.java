package com.tallarex.android.cmcc.uu.bg;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The daemon's background service. It asks to be restarted when the system kills it, so the
 * process stays alive; repeated start requests reach the same instance.
 */
public class Service_Main extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
