/*
 * Resolves a hostname to its textual IP address with a bounded wait: the lookup runs on a
 * background thread that the caller joins for at most timeout milliseconds, and both sides use
 * address only under lock.
 */
package com.alvonia.insight.net;

import android.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class HostResolver {
	private static final String TAG = "a";

	private Object lock;

	private InetAddress address;

	public String resolve(final String hostname, int timeout)
			throws UnknownHostException {

		lock = new Object();

		// Lookup runs on its own thread so that the wait can be bounded by the timeout
		Thread resolver = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					InetAddress temp = InetAddress.getByName(hostname);
					synchronized (lock) {
						address = temp;
					}
				} catch (Exception ex) {
					Log.d(TAG,
							"resolveHostname: " + ex.toString());
				}
			}
		});

		resolver.start();

		try {
			// A timeout of 0 makes join wait until the lookup ends.
			resolver.join(timeout);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		String ip = null;

		synchronized (lock) {
			// A null address, from a failed or unfinished lookup, surfaces as
			// UnknownHostException.
			if (address == null) {
				throw new UnknownHostException();
			} else {
				ip = address.getHostAddress();
			}

		}

		return ip;
	}

}
