/*
 * Handles heartbeat broadcasts as one link in a chain of receivers. A matching action on an
 * enabled receiver looks up the record for the "clid" extra in the store taken from the client
 * config, sets its timestamp to the current time and passes the store back through conf.a. Every
 * other intent is forwarded to the next receiver.
 */
package app.call;

import android.content.Context;
import android.content.Intent;

import com.calldorado.android.ClientConfig;

public class HeartbeatReceiver extends BaseReceiver {

	private static final String logTag = "U6M";

	public HeartbeatReceiver(Context context) {
		super(context);
	}

	@Override
	public void onReceive(Intent intent) {
		if (intent.getAction().equals("com.calldorado.android.intent.HEARTBEAT")
				&& this.enabled) {
			AppLogger.debug(logTag, " processing intent ...");

			this.currentIntent = intent;
			String clid = this.currentIntent.getStringExtra("clid");
			// A missing clid, store or record ends handling silently, with nothing forwarded.
			if (clid != null) {
				final ClientConfig conf = ConfigHolder.getInstance(context).getClientConfig();
				final ClidStore clidStore = conf.Z();
				if (clidStore != null) {
					final ClidRecord record = clidStore.find(clid);
					if (record != null) {
						AppLogger.info(logTag,"updating timestamp for clid = "
								+ clid);
						record.setTimestamp(System.currentTimeMillis());
						conf.a(clidStore);
					}
				}
			}
		} else {
			if (this.nextReceiver != null) {
				this.nextReceiver.onReceive(intent);
			}
		}
	}
}
