/*
 * Starts the Service_Main background service through an explicit intent, and holds a public,
 * changeable package name string.
 */
package com.tallarex.android.cmcc.daemon;

import android.content.Context;
import android.content.Intent;

import com.tallarex.android.cmcc.uu.bg.Service_Main;

public class ServiceStarter {

	/** UU的包名 */
	public static String packageName = "com.tallarex.android.cmcc.uu";

	public static void startMainService(Context context) {
		Intent intent = new Intent(context, Service_Main.class);
		context.startService(intent);
	}
}
