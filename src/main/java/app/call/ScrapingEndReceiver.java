/*
 * Accepts the end-of-scraping broadcast and stores its Search result in the client config, but
 * only when "senderClidInit" equals config.x(). It checks no enabled flag and does not pass other
 * actions to a next receiver.
 */
package app.call;

import android.content.Context;
import android.content.Intent;

import com.calldorado.data.Search;

public class ScrapingEndReceiver extends BaseReceiver {

	private static final String logTag = "U6L";

	public ScrapingEndReceiver(Context context) {
		super(context);
	}

	@Override
	public void onReceive(Intent intent) {
		if (intent.getAction().equals("com.calldorado.android.intent.SCRAPPING_COMM_END")) {
			AppLogger.debug(logTag, " processing intent ...");
			currentIntent = intent;
			String senderClidInit = null;
			try {
				senderClidInit = intent.getStringExtra("senderClidInit");
			} catch (Exception e) {
				AppLogger.debug(logTag, "No senderPid - old client");
			}
			// Only accept results addressed to this client's clid
			if (senderClidInit != null) {
				// A missing extra leaves senderClidInit null, so the result is ignored.
				if (senderClidInit.equals(configHolder.getClientConfig().x())) {
					String errors = intent.getStringExtra("errorString");

					final Search search = (Search) intent.getSerializableExtra("search");

					AppLogger.debug(logTag, "search = " + search + ": errors = " + errors);

					// Synchronizes on the same lock object that the search thread in
					// SearchIntentReceiver holds while it clears the stored search, so a store
					// cannot overlap that clear. A null search is never stored.
					synchronized (lock) {
						AppLogger.debug(logTag, "Lock held by processSearch: " + lock.isHeldByCurrentThread());

						if (search != null) {
							configHolder.getClientConfig().a(search);
						}
					}
				}
			}

		}
	}

}
