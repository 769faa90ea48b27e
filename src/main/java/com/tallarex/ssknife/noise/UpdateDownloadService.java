/*
 * Runs each download on its own thread, so onStartCommand returns at once on the main thread.
 * After the file is written, the service opens the system's package-installer view for it. Then it
 * stops only the start request that launched that download, by its startId. START_NOT_STICKY means
 * a killed service is not restarted to repeat a download.
 */
package com.tallarex.ssknife.noise;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Downloads the APK named by the extras sWebPage (its address) and sProductDisplayName into the
 * app's download folder, then asks the system to install it. Started without an address it stops.
 */
public class UpdateDownloadService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // A null intent is treated like one with no address.
        final String webPage = intent == null ? null : intent.getStringExtra("sWebPage");
        final String name = intent == null ? null : intent.getStringExtra("sProductDisplayName");
        if (webPage == null) {
            // stopSelf with this startId stops the service only if no later start request has
            // arrived.
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        new Thread() {
            public void run() {
                try {
                    // The file is named from the display name, so a missing name gives null.apk.
                    File apk = download(webPage, new File(getExternalFilesDir(null), name + ".apk"));
                    Intent install = new Intent(Intent.ACTION_VIEW);
                    install.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
                    // NEW_TASK is required because the activity is started from a service, which
                    // has no task of its own.
                    install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(install);
                } catch (Exception e) {
                    // Any failure, whether in the download or in starting the installer, is only
                    // logged, and the service still stops below.
                    Log.e("mylog", "download failed: " + e);
                }
                stopSelf(startId);
            }
        }.start();
        return START_NOT_STICKY;
    }

    /**
     * Creates the target's folders, then streams the address into the file in 8 KB pieces,
     * overwriting any earlier file of that name.
     */
    static File download(String webPage, File target) throws Exception {
        target.getParentFile().mkdirs();
        InputStream in = new URL(webPage).openStream();
        OutputStream out = new FileOutputStream(target);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
        return target;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
