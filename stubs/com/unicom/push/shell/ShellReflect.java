// Stand-in for the Unicom push SDK's core library, which the shell loads by reflection and which
// talks to the push server. Not rebuilt: it keeps app info, settings and messages in memory and
// its message client never connects.
package com.unicom.push.shell;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShellReflect {
    private static JSONObject allSyncData = new JSONObject();
    private static final JSONArray notShown = new JSONArray();

    public static Object getAppStorage(Context context) { return new Object(); }
    public static void resetAppStorage(Context context, Object storage) { }
    public static void releaseClassLoader() { }
    public static void addAppInfo(Context context, Object storage, JSONObject json) { }
    public static String getCurrentAppKey(Context context) { return context.getPackageName(); }
    public static JSONObject getCurrentAppInfo(Context context, boolean all) { return new JSONObject(); }
    public static JSONObject getAllSyncData(Context context) { return allSyncData; }
    public static void setAllSyncData(Context context, JSONObject json) { allSyncData = json; }
    public static JSONArray getNotShownMessage(Context context) { return notShown; }
    public static void addMessage(Context context, JSONObject msg) { notShown.put(msg); }
    public static void convert(Context context, JSONObject json, Object msg) { }
    public static boolean isDisplayedMessage(Context context, JSONObject msg) { return false; }
    public static boolean isReceivedMessage(Context context, JSONObject msg) { return false; }
    public static void displayMessage(Context context, JSONObject msg, Object data) { }
    public static void showNotificaion(Context context, JSONObject msg) { }
    public static void saveDisplayMessage(Context context, JSONObject msg) { }
    public static void updateAppSetting(Context context, JSONObject setting) { }
    public static void clearRecordTogether(Context context) { }
    public static void addExpiredTogether(Context context, String json) { }
    public static void recordClickEnvent(Context context, JSONObject msg) { }
    public static void openApp(Context context, JSONObject msg) { }
    public static void openActivity(Context context, JSONObject msg) { }
    public static void openUrl(Context context, JSONObject msg) { }
    public static void downLoad(Context context, JSONObject msg) { }
    public static boolean needSyncCoreLib(Context context, Object storage) { return false; }
    public static boolean isBasedOnSelf(Context context, Object storage) { return true; }
    public static boolean hasGotPriority(Context context, Object storage) { return true; }
    public static boolean isUpdated(Context context, Object storage) { return false; }
    public static void awakeProcess(Context context) { }
    public static Object getUUMsgClient(Context context, ReceiveEvent event) { return event; }
    public static void openMSGLog(Context context, Object client, boolean open) { }
    public static void startUUMsgClient(Context context, Object client) { }
    public static void stopUUMsgClient(Context context, Object client) { }
}
