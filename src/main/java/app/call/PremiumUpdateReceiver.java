/*
 * Handles the premium update broadcast when the receiver is enabled by starting GoogleSyncService
 * with a fresh intent. The extras of the incoming intent are not passed on, and other intents go
 * to the next receiver.
 */
package app.call;

import android.content.Context;
import android.content.Intent;

import com.calldorado.android.GoogleSyncService;

public class PremiumUpdateReceiver extends BaseReceiver {

	private static final String logTag = "U6R";
	
	public PremiumUpdateReceiver(Context context) {
		super(context);
	}

	@Override
	public void onReceive(Intent intent) {
		if (intent.getAction().equals("com.calldorado.android.intent.PREMIUMUPDATE")
				&& enabled) {
			AppLogger.debug(logTag, " processing intent ...");

			currentIntent = intent;
			intent.getExtras();
			
			Intent syncIntent = new Intent(context, GoogleSyncService.class);
			context.startService(syncIntent);
		} else {
			if (nextReceiver != null) {
				nextReceiver.onReceive(intent);
			}
		}
	}

}
