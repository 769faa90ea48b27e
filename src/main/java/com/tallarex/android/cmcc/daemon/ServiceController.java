/*
 * A lazily created singleton whose start call only forwards to ServiceStarter to launch the main
 * background service.
 */
package com.tallarex.android.cmcc.daemon;

import android.content.Context;

public class ServiceController {
	
	private static ServiceController instance = null;
	
	public static synchronized ServiceController getInstance() {
		if (instance == null)
			instance = new ServiceController();
		return instance;
	}
	
	public void start(Context context) {
		ServiceStarter.startMainService(context);
	}

}
