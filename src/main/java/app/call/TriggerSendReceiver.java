/*
 * On an enabled trigger-send broadcast, calls the inherited sendInit, the same call
 * PackageReplacedReceiver makes after an upgrade; other actions are passed to the next receiver.
 */
package app.call;

import android.content.Context;
import android.content.Intent;

public class TriggerSendReceiver extends BaseReceiver {
	private static final String logTag = "U6H";

	public TriggerSendReceiver(Context context) {
		super(context);
	}

	@Override
	public void onReceive(Intent intent) {
		if (intent.getAction().equals("com.calldorado.android.intent.TRIGGER_SEND") && enabled) {
			AppLogger.debug(logTag, " processing intent ...");

			currentIntent = intent;
			sendInit();
		} else {
			if (nextReceiver != null) {
				nextReceiver.onReceive(intent);
			}
		}
	}

}
