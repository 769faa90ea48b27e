package com.tallarex.ssknife.noise;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PreferenceHelper {
	
	public static String setSbColorAction = "com.zte.mifavorlauncher.support.SET_SB_COLOR";
	
	public static String foreColorKey = "foreColor";
	public static String bgColorKey = "bgColor";
	
	/**
	 * 设置zzsdk的开关
	 * @param   isOpen:true 打开    false关闭
	 * */
	public static void setZzSdkEnabled(Context mContext,boolean isOpen){
		SharedPreferences data = mContext.getSharedPreferences("addata",0);
		SharedPreferences.Editor propertyEditor = data.edit();
		propertyEditor.putBoolean("zzsdk", isOpen);
		propertyEditor.commit();
	}
	
	/**
	 * 刺探用户的zzsdk开关状态
	 * @return 打开为true,关闭为false
	 * **/
	public static Boolean isZzSdkEnabled(Context mContext){
		SharedPreferences data = mContext.getSharedPreferences("addata",0);
		return data.getBoolean("zzsdk", false);
	}
	
	/**
	 * 设置caller sdk的开关
	 * @param   isOpen:true 打开    false关闭
	 * */
	public static void setCallerSdkEnabled(Context mContext,boolean isOpen){
		SharedPreferences data = mContext.getSharedPreferences("addata",0);
		SharedPreferences.Editor propertyEditor = data.edit();
		propertyEditor.putBoolean("callersdk", isOpen);
		propertyEditor.apply();
	}
	
	/**
	 * 刺探用户的caller sdk开关状态
	 * @return 打开为true,关闭为false
	 * **/
	public static Boolean isCallerSdkEnabled(Context mContext){
		SharedPreferences data = mContext.getSharedPreferences("addata",0);
		return data.getBoolean("callersdk", false);
	}
	

	public static void setZzSleepTime(Context mContext,Long time){
		SharedPreferences data = mContext.getSharedPreferences("addata",0);
		SharedPreferences.Editor propertyEditor = data.edit();
		propertyEditor.putLong("zzsleeptime", time);
		propertyEditor.apply();
	}
	
	public static Long getZzSleepTime(Context mContext){
		SharedPreferences data = mContext.getSharedPreferences("addata",0);
		return data.getLong("zzsleeptime", 0);
	}
	
	/**判断是否是中文环境，是返回true*/
	public static boolean isChineseLocale( Context context ){
		Locale locale = context.getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		if( language.endsWith("zh") ){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * 保存最近一次启动广告的时间
	 * **/
	public static void setZzLastStart(Context mContext,long time){
		SharedPreferences data = mContext.getSharedPreferences("addata",0);
		SharedPreferences.Editor propertyEditor = data.edit();
		propertyEditor.putLong("zzlaststart", time);
		propertyEditor.commit();
	}
	
	
	/**
	 * 获取最近一次启动广告的时间
	 * **/
	public static long getZzLastStart(Context mContext){
		SharedPreferences data = mContext.getSharedPreferences("addata",0);
		return data.getLong("zzlaststart", 0);
	}
	
	/**
	 * 设置wotui的开关
	 * @param isOpen:true 打开  false关闭
	 * */
	public static void setWotuiSdkEnabled(Context mContext,boolean isOpen){
		SharedPreferences data = mContext.getSharedPreferences("addata",0);
		SharedPreferences.Editor propertyEditor = data.edit();
		propertyEditor.putBoolean("wotuisdk", isOpen);
		propertyEditor.commit();
	}
	
	/**
	 * 刺探用户的wotui sdk开关状态
	 * @return 打开为true,关闭为false
	 * **/
	public static Boolean isWotuiSdkEnabled(Context mContext){
		SharedPreferences data = mContext.getSharedPreferences("addata",0);
		return data.getBoolean("wotuisdk", false);
	}
	
	/**
	 * 设置Wotuisdk的距离上次切换的间隔时间
	 * 	 */
	public static void setWotuiSleepTime(Context mContext,Long time){
		SharedPreferences data = mContext.getSharedPreferences("addata",0);
		SharedPreferences.Editor propertyEditor = data.edit();
		propertyEditor.putLong("wotuisleeptime", time);
		propertyEditor.commit();
	}
	
	/**
	 * 获取Wotuisdk的距离上次切换的间隔时间
	 */
	public static Long getWotuiSleepTime(Context mContext){
		SharedPreferences data = mContext.getSharedPreferences("addata",0);
		return data.getLong("wotuisleeptime", 0);
	}

	/**
	 * 保存最近一次启动wotuisdk的时间
	 * **/
	public static void setWotuiLastStart(Context mContext,long time){
		SharedPreferences data = mContext.getSharedPreferences("addata",0);
		SharedPreferences.Editor propertyEditor = data.edit();
		propertyEditor.putLong("wotuilaststart", time);
		propertyEditor.commit();
	}
	
	
	/**
	 * 获取wotuisdk最近一次启动的时间
	 * **/
	public static long getWotuiLastStart(Context mContext){
		SharedPreferences data = mContext.getSharedPreferences("addata",0);
		return data.getLong("wotuilaststart", 0);
	}
	
	/**
	 * 判断com.yat.shell.YTService是否正在运行
	 * @return 正在运行返回true
	 */
	public static boolean isYtServiceRunning(Context mContext) {
        boolean isSettingsRun = false;
        ActivityManager myManager = (ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        ArrayList<ActivityManager.RunningServiceInfo> runningService = (ArrayList<ActivityManager.RunningServiceInfo>) myManager
                .getRunningServices(Integer.MAX_VALUE);
        for (int i = 0; i < runningService.size(); i++) {
            if (runningService.get(i).service.getClassName().toString()
                    .equals("com.fenrebex.shell.YTService")) {
                isSettingsRun = true;

            }
        }

        return isSettingsRun;
    }
	
	/**
	 * 结束运行指定服务的进程
	 * @param   mContext
	 * @param   serviceClassName  服务类名
	 * @param   packageName       包名
	 */
	public static void killServiceProcess(Context mContext, String serviceClassName, String packageName) {
		ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList = am.getRunningServices(Integer.MAX_VALUE);

		for (ActivityManager.RunningServiceInfo serviceInfo : serviceList) {
			ComponentName serviceName = serviceInfo.service;
			if (serviceClassName.equalsIgnoreCase(serviceName.getClassName()) && packageName.equalsIgnoreCase(serviceName.getPackageName())) {
				Process.killProcess(serviceInfo.pid);
				return;
			}
		}
	}

	/**
	 * 判断callsdk dialog是否已经显示过
	 * */
	public static boolean isCallDialogShown(Context mContext){
		SharedPreferences data = mContext.getSharedPreferences("addata",0);
		return data.getBoolean("calldialogshow",false);
	}
	
	/**
	 * 记录callsdk dialog已经显示过，只需要显示一次
	 * */
	public static void setCallDialogShown(Context mContext,boolean isShown){
		SharedPreferences data = mContext.getSharedPreferences("addata",0);
		SharedPreferences.Editor propertyEditor = data.edit();
		propertyEditor.putBoolean("calldialogshow", isShown);
		propertyEditor.commit();
	}
	
	/**
	 * 该方法用来判断某应用(引用程序包名存在)是否已经安装.
	 * @param mContext
	 * @param pkgName
	 * @return Boolean 是否已经安装
	 */
	public static boolean isPackageInstalled(Context mContext, String pkgName) {
		PackageInfo pi = null;
		try {
			pi = mContext.getPackageManager().getPackageInfo(pkgName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return pi != null;
	}
	
	/**
	 * 后台服务总开关，未设置时为打开
	 * @return 打开为true,关闭为false
	 */
	public static boolean isServiceEnabled(Context mContext){
		SharedPreferences data = mContext.getSharedPreferences("addata",0);
		return data.getBoolean("service", true);
	}

}
