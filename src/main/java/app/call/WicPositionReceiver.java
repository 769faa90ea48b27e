/*
 * Passes the int "wicPosition" extra to config.b on every matching broadcast, without checking the
 * enabled flag; other actions go to the next receiver.
 */
package app.call;

import android.content.Context;
import android.content.Intent;

public class WicPositionReceiver extends BaseReceiver {
	private static final String logTag = "U6E";

	public WicPositionReceiver(Context context) {
		super(context);
	}

	@Override
	public void onReceive(Intent intent) {
		if (intent.getAction().equals("com.calldorado.android.intent.WIC_POSITION")) {
			AppLogger.debug(logTag, " processing intent ...");

			currentIntent = intent;

			// A missing extra passes 0 to config.b.
			int wicPosition = currentIntent.getIntExtra("wicPosition", 0);
			configHolder.getClientConfig().b(wicPosition);
		} else {
			if (nextReceiver != null) {
				nextReceiver.onReceive(intent);
			}
		}
	}
}
