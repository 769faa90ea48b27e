package com.fenrebex.shell;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Background service that the meter starts once its switch and delay allow, and stops when the
 * switch is off. It stays running until stopped.
 */
public class YTService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
