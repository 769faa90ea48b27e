/*
 * Wraps android.util.Log behind four level switches that all start off. setLogState sets the four
 * together from the flag read by Constant.isLogAwailable, so nothing is logged until it is called
 * with a context whose flag is true.
 */
package com.unicom.push.shell.utils;

import android.content.Context;
import android.util.Log;

public class MsgLogger {
	private static boolean LOG_ON_E = false;
	private static boolean LOG_ON_I = false;
	private static boolean LOG_ON_W = false;
	private static boolean LOG_ON_D = false;

	public static void e(String tag, String msg) {
		if (!LOG_ON_E)
			return;
		Log.e(tag, msg);
	}

	public static void i(String tag, String msg) {
		if (!LOG_ON_I)
			return;
		Log.i(tag, msg);
	}

	public static void d(String tag, String msg) {
		if (!LOG_ON_D)
			return;
		Log.d(tag, msg);
	}

	public static void w(String tag, String msg) {
		if (!LOG_ON_W)
			return;
		Log.w(tag, msg);
	}
	
	public static void setLogState(Context context){
		boolean isAwailable = Constant.isLogAwailable(context);
		LOG_ON_E = isAwailable;
		LOG_ON_I = isAwailable;
		LOG_ON_W = isAwailable;
		LOG_ON_D = isAwailable;
	}
}
