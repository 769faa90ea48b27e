package com.unicom.push.shell;

import android.content.Context;

/**
 * Entry points of the push shell: they start, wake and stop UnicomPushService.
 */
public class UnicomPush {
    private static final String SP_EXT_INFO = "unicom_push_ext_info";

    public static void startPushService(Context context) {
        UnicomPushService.startPushService(context);
    }

    public static void awakePushService(Context context) {
        UnicomPushService.startPushService(context);
    }

    public static void stop(Context context) {
        UnicomPushService.stopPushService(context);
    }

    /** Stores extra information (such as the startup mode) that is reported with the app info. */
    public static void addExtInfo(Context context, String key, String value) {
        context.getSharedPreferences(SP_EXT_INFO, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
