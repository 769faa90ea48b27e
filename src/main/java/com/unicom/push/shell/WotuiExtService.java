/*
 * Short-lived service that, once per process, wakes the push service through UnicomPush when
 * hasLaunched reports it is not running. It then stops itself at once.
 */
package com.unicom.push.shell;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.unicom.push.shell.utils.MsgLogger;

public class WotuiExtService extends Service {
    private static final String TAG = WotuiExtService.class.getName();
    private static final String FLAG = "9527";
    /**
     * Static, so only the first start in a process can trigger the wake-up; later starts just stop
     * the service.
     */
    private static Boolean isStarted = false;

    @Override
    public void onCreate() {
        super.onCreate();
        MsgLogger.d(TAG, "WotuiExtService is onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String stringExtra = intent.getStringExtra("TAG");
        if (!isStarted) {
            isStarted = true;
            if (!UnicomPushService.hasLaunched(getApplicationContext())) {
                // The TAG extra only changes the log output; the wake-up happens either way.
                if (FLAG.equals(stringExtra)) {
                    MsgLogger.d(TAG, "unipay awake the process , recording the handler");
                }
                UnicomPush.awakePushService(getApplicationContext());
            }
        }
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MsgLogger.d(TAG, "WotuiExtService is onDestroy");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
