package com.tallarex.ssknife.noise;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import com.unicom.push.shell.UnicomPush;
import com.fenrebex.shell.YTService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateChecker {

    private static final int MSG_SHOW_UPDATE_DIALOG   = 65537;

    private static final int MSG_SHOW_NO_UPDATE       = 65538;

    private static final int MSG_SHOW_NO_APK_ERROR    = 65539;

    private static final int MSG_SHOW_SERVER_ERROR    = 65540;

    private boolean          forceCheck      = false;

    private String appName;

    private String extraInfo;

    private static String description;

    private static String downloadUrl;

    private static String pendingNote    = "";
    private static String placeholderText     = "";
    private static String placeholderNote    = "";
    private static String reservedNote    = "";

    private SharedPreferences preferences;

    private int     screenHeight, screenWidth;

    private Context context        = null;

    private long lastUpdateTime;
    private boolean firstInstall;

    private int versionCode;

    private String manufacturer;
    private String model;
    private String sdkVersion;

    private UpdateCheckThread updateThread;

    private Handler            handler = new Handler() {
                                           public void handleMessage(Message msg) {
                                               switch (msg.what) {
                                               case MSG_SHOW_UPDATE_DIALOG:
                                                   showUpdateDialog();
                                                   break;
                                               case MSG_SHOW_NO_UPDATE:
                                                   try {
                                                       TallarexAbout.updateButton.setText(context.getString(R.string.update));
                                                   } catch (Exception e) {
                                                   }

                                                   ToastMessage
                                                           .makeText(
                                                                   context,
                                                                   context.getString(R.string.tallarex_current_newest),
                                                                   500).show();
                                                   break;
                                               case MSG_SHOW_NO_APK_ERROR:
                                                   if (forceCheck) {
                                                       try {
                                                           TallarexAbout.updateButton.setText(context.getString(R.string.update));
                                                       } catch (Exception e) {
                                                       }
                                                       ToastMessage
                                                               .makeText(context, context
                                                                                       .getString(R.string.tallarex_update_Err_Knife),
                                                                       500).show();
                                                   }
                                                   break;
                                               case MSG_SHOW_SERVER_ERROR:
                                                   ToastMessage
                                                           .makeText(context, context
                                                                                   .getString(R.string.tallarex_update_Err_Update),
                                                                   500).show();
                                                   break;
                                               }
                                           }
                                       };

    private String             marketChannel = "";

    private String             productLabel  = "";

    private String             emptyLabel    = "";

    private String             updateUrl = "";

    public UpdateChecker(Context context, String name, String appName, boolean forceCheck) {
        this.context = context;
        updateUrl = context.getString(R.string.tallarex_update_host) + "/api_update/index";
        this.forceCheck = forceCheck;
        this.appName = name;
        this.extraInfo = appName;
    }

    public void startCheck() {
        updateThread = new UpdateCheckThread();
        updateThread.start();
    }

    public static class UpdateFetcher {

        public static void fetchUpdateInfo(String url, Handler handler) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
            URL reqURL = new URL(url);
            HttpsURLConnection conn = (HttpsURLConnection) reqURL.openConnection();
            System.setProperty("sun.net.client.defaultConnectTimeout", "3000");
            System.setProperty("sun.net.client.defaultReadTimeout", "3000");
            conn.connect();
            InputStream in;
            String result = "";
            try {
                in = conn.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(in));
                String line;
                while (true) {
                    line = br.readLine();
                    if (line == null) {
                        break;
                    }
                    result += line;
                }
            } catch (java.io.IOException e) {
                Log.e("mylog", "IOException: ");
                e.printStackTrace();
            }
            Log.e("mylog", "result: " + result);
            try {
                JSONObject item = new JSONObject(result).getJSONObject("data");
                downloadUrl = item.getString("download_url");
                description = item.getString("des");
                Log.e("mylog", "des: ");
                handler.sendEmptyMessage(MSG_SHOW_UPDATE_DIALOG);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("mylog", "MSG_SHOW_NO_UPDATE: ");
                handler.sendEmptyMessage(MSG_SHOW_NO_UPDATE);
            }
        }
    }

    class UpdateCheckThread extends Thread {

        public void run() {
            if (updateUrl == null && updateUrl.equalsIgnoreCase("")) {
                handler.sendEmptyMessage(MSG_SHOW_NO_UPDATE);
                return;
            }
            marketChannel = readMarketChannel();
            if (!isNetworkAvailable()) {
                handler.sendEmptyMessage(MSG_SHOW_NO_APK_ERROR);
                return;
            }
            if (!forceCheck) {
                if (!shouldCheckUpdate()) {
                    return;
                }
            }

            if (!isExternalStorageMounted()) {
                handler.sendEmptyMessage(MSG_SHOW_SERVER_ERROR);
                return;
            }

            if (!fetchUpdateStatus()) {
                return;
            }
        }
    };

    private String readMarketChannel() {
        String channel = "";
        SharedPreferences prefers = ((Activity) context).getPreferences(0);
        channel = prefers.getString("marketchannel", "");
        if (!channel.equalsIgnoreCase("")) {
            return channel;
        }
        InputStream is;
        try {
            is = context.getAssets().open("channel.txt");
            byte[] content = new byte[512];
            int num = is.read(content);
            if (num != -1) {
                String ss = new String(content, 0, num);
                ss = ss.trim();
                ss = ss.replaceAll("\n", "");
                ss = ss.split("=")[1];
                ss = ss.trim();
                prefers.edit().putString("marketchannel", ss).commit();
                return ss;
            } else {
                return "unknown";
            }
        } catch (IOException e) {
            return "unknown";
        }
    }

    private void showUpdateDialog() {
        if (isDownloadServiceRunning()) {
            Log.e("mylog", "showUpdateInfoDialog: ");
            return;
        }
        Log.e("mylog", "AlertDialog: ");
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setTitle(R.string.tallarex_update_available);
        builder.setMessage(UpdateChecker.description).setCancelable(false)
                .setPositiveButton(context.getString(R.string.tallarex_update_strOK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Log.e("mylog", "onClick: ");
                        startDownloadService();
                        try {
                            TallarexAbout.updateButton.setText(context.getString(R.string.update));
                        } catch (Exception e) {
                        }
                    }
                }).setNegativeButton(context.getString(R.string.tallarex_update_strCancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            TallarexAbout.updateButton.setText(context.getString(R.string.update));
                        } catch (Exception e) {
                        }
                    }
                });
        AlertDialog alert;
        try {
            alert = builder.create();
            alert.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startDownloadService() {

        Intent intent = new Intent(context, UpdateDownloadService.class);
        Bundle bundle = new Bundle();
        bundle.putString("sProductDisplayName", this.appName);
        bundle.putString("sWebPage", UpdateChecker.downloadUrl);

        intent.putExtras(bundle);
        context.startService(intent);
    }

    private boolean isDownloadServiceRunning() {
        Log.e("mylog", "isDownloadServiceRunning: ");
        final String UPDATE_SERVICE = this.getClass().getPackage().getName() + "."
                                      + "UpdateDownloadService";
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List l = am.getRunningServices(Integer.MAX_VALUE);
        if (l != null && l.size() > 0) {
            Iterator i = l.iterator();
            while (i.hasNext()) {
                ActivityManager.RunningServiceInfo runningServiceInfo = (ActivityManager.RunningServiceInfo) i
                                                                                                              .next();
                if (UPDATE_SERVICE.equals(runningServiceInfo.service.getClassName())) {
                    Log.e("mylog", "true: " + runningServiceInfo.service.getClassName());
                    return true;
                }
            }
        }
        if (context instanceof NoiseActivity) {
            ((NoiseActivity) context).refreshBackgroundServices();
        }
        Log.e("mylog", "false: ");
        return false;
    }

    private boolean fetchUpdateStatus() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        screenHeight = wm.getDefaultDisplay().getHeight();
        screenWidth = wm.getDefaultDisplay().getWidth();
        try {
            versionCode = ((Activity) context).getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        preferences = ((Activity) context).getPreferences(0);
        productLabel = preferences.getString("productlabel", "");
        manufacturer = Build.MANUFACTURER.trim();
        manufacturer = manufacturer.replaceAll(" ", "");
		model = Build.MODEL.trim();
        sdkVersion = Build.VERSION.SDK;

        //获得imei
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = tm.getDeviceId();

        //获得androidID
        String androidId = "" + android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        //优先获取imei没有imei则使用androidid
        String unionID = TextUtils.isEmpty(imei) ? androidId : imei;
        
        String queryParams = "?package=" + context.getPackageName() + "&version=" + versionCode +"&channel=" + resolveMarketChannel(context) + "&unionID=" + unionID;
		String queryParams_sdk = "?package_name=" + context.getPackageName()
				+ "&version=" + versionCode + "&os_version="
				+ Build.VERSION.SDK;
        try {
            UpdateFetcher.fetchUpdateInfo(updateUrl + queryParams, handler);
			String strUrl_sdk=context.getString(R.string.tallarex_update_host) + "/api_toggle_sdk"+ queryParams_sdk;
			URL reqURL = new URL(strUrl_sdk);
			HttpsURLConnection conn = (HttpsURLConnection) reqURL
					.openConnection();
			System.setProperty("sun.net.client.defaultConnectTimeout", "3000");
			System.setProperty("sun.net.client.defaultReadTimeout", "3000");
			conn.connect();

			InputStream in = conn.getInputStream();
			String result="";
			try {
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				while (true) {
					String line = br.readLine();
					if (line == null) {
						break;
					}
					result += line;
				}
			} catch (IOException e){
				e.printStackTrace();
			}
			try {
				JSONObject obj = new JSONObject(result);
				Log.e("tj", result);
				//callersdk
				if( obj.getString("callersdk").equals("on") ){
					PreferenceHelper.setCallerSdkEnabled( context, true );
				}else{
					PreferenceHelper.setCallerSdkEnabled( context, false );
				}
				//wotuisdk
				JSONObject obj_wotuisdk = new JSONObject(obj.getString("wotuisdk"));
				if( obj_wotuisdk.getString("switch").equals("on") ){
					PreferenceHelper.setWotuiSdkEnabled(context, true);
					PreferenceHelper.setWotuiSleepTime(context, obj_wotuisdk.getLong("sleeptime"));
					if( PreferenceHelper.getWotuiLastStart(context) == 0 ){
						PreferenceHelper.setWotuiLastStart(context, System.currentTimeMillis());
					}
				}else{
					UnicomPush.stop(this.context.getApplicationContext());
					PreferenceHelper.setWotuiSdkEnabled(context, false);
					PreferenceHelper.setWotuiLastStart(context, 0);
				}
				//zzsdk
				JSONObject obj_zzsdk = new JSONObject(obj.getString("zzSDK"));
				if( obj_zzsdk.getString("switch").equals("on") ){
					long newSwitchTime = obj_zzsdk.getLong("sleeptime");
					PreferenceHelper.setZzSdkEnabled( context, true);
					if( PreferenceHelper.getZzLastStart(context) == 0 ){
						PreferenceHelper.setZzLastStart(context, System.currentTimeMillis());
					}
					PreferenceHelper.setZzSleepTime( context, newSwitchTime);
				}else{
					//turn off YT service
					PreferenceHelper.setZzSdkEnabled( context, false);
					PreferenceHelper.setZzLastStart(context, 0);
					if( PreferenceHelper.isYtServiceRunning(context) ){
						PreferenceHelper.killServiceProcess( context, "com.fenrebex.shell.YTService", context.getPackageName());
						Intent stopYtService = new Intent(context, YTService.class);
						context.stopService(stopYtService);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (ConnectTimeoutException e) {
            e.printStackTrace();
        } catch (Exception e){
           e.printStackTrace();
        }
		
		if (placeholderText.equals("true")) {
			return true;
        } else {
			return false;
        }
    }

    public String resolveMarketChannel(Context context) {
        String channel = "";
        SharedPreferences mPreferences = null;
        try {
            mPreferences = context.getSharedPreferences("MarketChannel", Context.MODE_MULTI_PROCESS);
            channel = mPreferences.getString("MarketChannel", "");
            if (channel.equalsIgnoreCase("")) {
                channel = getChannel(context);
                mPreferences.edit().putString("MarketChannel", channel).commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "unknown";
        }
        return channel;
    }

    public static String getChannel(Context context) {
        String channel = UpdateChecker.readMetaData(context, "CHANNEL");
        if (channel != null) {
            return channel;
        }

        return "unknown";
    }

    private static String readMetaData(Context context, String key) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Object value = appInfo.metaData.get(key);
            if (value != null) {
                return value.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        return "unknown";

    }

    private boolean shouldCheckUpdate() {
        // 判断每天首次打开主页面才会执行检查更新操作.
        final int ONE_DAY_INTERVAL = 24 * 60 * 60 * 1000;// 超过24小时,软件首页
        SharedPreferences pre = ((Activity) context).getPreferences(0);
        lastUpdateTime = pre.getLong("lastUpdateTime", System.currentTimeMillis());
        firstInstall = pre.getBoolean("firstInstall", true);
        if (firstInstall || lastUpdateTime + ONE_DAY_INTERVAL < System.currentTimeMillis()) {
            lastUpdateTime = System.currentTimeMillis();
            SharedPreferences.Editor editor = ((Activity) context).getPreferences(0).edit();
            editor.putLong("lastUpdateTime", lastUpdateTime);
            editor.putBoolean("firstInstall", false);
            editor.apply();
            return true;
        } else {
            return false;
        }
    }

    private boolean isNetworkAvailable() {
        boolean result = false;
        try {
            ConnectivityManager localConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo localNetworkInfo = localConnectivityManager.getActiveNetworkInfo();
            if (localNetworkInfo != null) {
                result = localNetworkInfo.isAvailable();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    private boolean isExternalStorageMounted() {
        final String select = Environment.getExternalStorageState();
        if (select.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }
}
