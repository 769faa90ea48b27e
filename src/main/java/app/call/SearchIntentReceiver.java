/*
 * Handles an enabled search broadcast whose "phone" extra is Base64 text of an encrypted number.
 * The number is decoded and then decrypted with the "iv" extra. A thread named "Search" then takes
 * the shared lock, clears the previous search, stores the manual flag and starts the communication
 * service with the number and both flags. The thread lists itself in runningThreads while working
 * and removes itself afterwards or when interrupted. Other actions go to the next receiver.
 */
package app.call;

import android.content.Context;
import android.content.Intent;

import com.calldorado.android.service.CalldoradoCommunicationService;
import com.calldorado.data.Search;

import java.io.IOException;

public class SearchIntentReceiver extends BaseReceiver {
	static final String logTag = "U69";

	public SearchIntentReceiver(Context context) {
		super(context);
	}

	@Override
	public void onReceive(Intent intent) {
		if (intent.getAction().equals("com.calldorado.android.intent.SEARCH")
				&& enabled) {
			AppLogger.debug(logTag, " processing intent ...");

			currentIntent = intent;

			String ciphertext = intent.getStringExtra("phone");
			byte[] IV = intent.getByteArrayExtra("iv");

			// Without a "phone" extra nothing happens, and the intent is not forwarded.
			if (ciphertext != null) {
				try {
					byte[] bytesStr = Base64Decoder.decode(ciphertext.getBytes("UTF-8"));

					AppLogger.debug(logTag, "Decoded buf length: " + bytesStr.length);
					final String phoneNumber = CryptoUtil.decryptToString(bytesStr, IV);

					// Both flags default to false and are captured as finals for the thread.
					final boolean isAb = intent.getBooleanExtra("isAb", false);
					final boolean manualSearch = intent.getBooleanExtra("manualSearch", false);

					Thread t = new Thread("Search") {
						@Override
						public void interrupt() {
							super.interrupt();
							runningThreads.remove(this);

							AppLogger.debug("ReceiverThread", runningThreads.size() + " threads running while interrupting search.");
						}

						@Override
						public void run() {

							AppLogger.debug(logTag, "Lock count Search: " + lock.getHoldCount());
							// The clear and the new request happen under the same lock that
							// ScrapingEndReceiver uses to store a result, so a store cannot land
							// between them.
							synchronized (lock) {
								AppLogger.debug(logTag, "Lock held by Search: " + lock.isHeldByCurrentThread());
								runningThreads.add(this);
								for (Thread thread : runningThreads) {
									AppLogger.debug("ReceiverThread", thread.getName() + " running while searching.");
								}

								configHolder.getClientConfig().a((Search)null); // clean previous
								// set manual flag
								configHolder.getClientConfig().A(manualSearch);

								Intent intent1 = new Intent(context, CalldoradoCommunicationService.class);
								intent1.putExtras(createExtras("search"));
								intent1.putExtra("phone", phoneNumber);
								intent1.putExtra("isAb", isAb);
								intent1.putExtra("manualSearch", manualSearch);
								context.startService(intent1);

								AppLogger.debug("ReceiverThread", "Search request is send : phonenumber = " + phoneNumber + " :  isAB = " + isAb + " nr.OfThreads: " + runningThreads.size());
							}

							// Removal happens after the lock is released, and interrupt() removes
							// the thread as well.
							runningThreads.remove(this);
							for (Thread thread : runningThreads) {
								AppLogger.debug("ReceiverThread", thread.getName() + " threads running after the search was sent.");
							}

						}
					};

					t.start();

				} catch (IOException e) {
					e.printStackTrace();
				}


			}

		}else {
			if (nextReceiver != null) {
				nextReceiver.onReceive(intent);
			}
		}
	}
}
