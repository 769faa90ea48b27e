// Stand-in for the Unicom push SDK's core-library updater (downloads and shares the core between
// apps). Not rebuilt: nothing is downloaded or synced.
package com.unicom.push.shell;

import android.content.Context;

public class CoreLibHelper {
    public static void syncCoreLib(Context context) { }
    public static void syncCoreLib(Context context, String extend, byte[] buffer) { }
    public static void updateCoreLib(Context context, String url, String md5) { }
    public static void connectSuccess(Context context) { }
    public static void connectFailed(Context context) { }
}
