/*
 * Gives a best-estimate wall-clock time. It anchors the last NTP or GPS reading to
 * SystemClock.elapsedRealtime and adds the time elapsed since then, and falls back to the device
 * clock until either source has synced. The constructor starts an NTP sync at once. Later syncs
 * are requested from the time queries when NTP has never synced or its reading is over eight hours
 * old; requestSync keeps syncs from overlapping and from retrying within 30 seconds of a failure.
 * GPS readings arrive through onLocationUpdate. The static entry points delegate to the instance
 * held by InsightCore.
 */
package com.alvonia.insight.time;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import app.call.NtpClient;

import com.alvonia.insight.InsightCore;
import com.alvonia.insight.data.TimeInfo;
import com.alvonia.insight.enums.TimeSources;

import java.util.Date;

public class TimeServer {

	private static final String TAG = "b";

	public static long getTimeMillis(Context context) {
		return InsightCore.getTimeServer().computeTimeMillis();
	}

	public static TimeInfo getTimeInfo() {
		return InsightCore.getTimeServer().buildTimeInfo();
	}

	/**
	 * Makes the same source choice as computeTimeMillis, and also reports drift and age. Example:
	 * an NTP reading of 1,000,000 taken at elapsed 5,000, queried at elapsed 8,000, gives
	 * 1,003,000; with the device clock at 1,003,500, DeviceDriftMillis is 500 and
	 * MillisSinceLastSync is 3,000.
	 */
	private TimeInfo buildTimeInfo() {
		TimeInfo data = new TimeInfo();

		data.IsSynced = ntpSynced || gpsSynced;

		long currentTime;

		// Decide which time source to use
		if ((gpsSynced && gpsElapsed > ntpElapsed)) {
			long lastGpsElapsed = SystemClock.elapsedRealtime() - gpsElapsed;
			currentTime = gpsMillis + lastGpsElapsed;

			data.DeviceDriftMillis = System.currentTimeMillis() - currentTime;
			data.MillisSinceLastSync = currentTime - gpsMillis;
			data.TimeSource = TimeSources.GPS;

			// The NTP age is checked even while GPS is the source, so NTP still gets refreshed; 8
			// * 3600 * 1000 is 28,800,000 ms.
			if (SystemClock.elapsedRealtime() - ntpElapsed > 8 * 3600 * 1000) {
				requestSync();
			}
		} else if (ntpSynced) {
			if (SystemClock.elapsedRealtime() - ntpElapsed > 8 * 3600 * 1000) {
				requestSync();
			}

			long lastNtpElapsed = SystemClock.elapsedRealtime() - ntpElapsed;
			currentTime = ntpMillis + lastNtpElapsed;

			data.DeviceDriftMillis = System.currentTimeMillis() - currentTime;
			data.MillisSinceLastSync = currentTime - ntpMillis;
			data.TimeSource = TimeSources.NTP;
		} else {
			// With no sync at all, every query asks for one; requestSync limits how often a sync
			// actually starts.
			requestSync();

			currentTime = System.currentTimeMillis();
			data.TimeSource = TimeSources.Device;
		}

		data.setMillis(currentTime);

		return data;
	}

	/**
	 * Elapsed-realtime stamp of the last failed NTP request. It starts at 0, so the 30-second
	 * back-off in requestSync is measured from boot until the first failure.
	 */
	private long lastFailedSync;

	private long computeTimeMillis() {
		long currentTime;

		// Decide which time source to use
		if ((gpsSynced && gpsElapsed > ntpElapsed)) {
			if (SystemClock.elapsedRealtime() - ntpElapsed > 8 * 3600 * 1000) {
				requestSync();
			}

			long lastGpsElapsed = SystemClock.elapsedRealtime() - gpsElapsed;
			currentTime = gpsMillis + lastGpsElapsed;
		} else if (ntpSynced) {
			if (SystemClock.elapsedRealtime() - ntpElapsed > 8 * 3600 * 1000) {
				requestSync();
			}

			long lastNtpElapsed = SystemClock.elapsedRealtime() - ntpElapsed;
			currentTime = ntpMillis + lastNtpElapsed;
		} else {
			requestSync();
			currentTime = System.currentTimeMillis();
		}

		return currentTime;
	}

	private void requestSync() {
		// Starts a sync only when none is running and at least 30,000 ms have passed since the
		// last recorded failure.
		if (!syncInProgress && SystemClock.elapsedRealtime() - lastFailedSync > 30 * 1000) {
			new NtpSyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	public TimeServer() {
		new NtpSyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private boolean syncInProgress = false;
	private boolean ntpSynced = false;
	private boolean gpsSynced = false;
	/**
	 * -1 means no reading yet. The *Elapsed fields are on the elapsedRealtime clock, and the
	 * *Millis fields are wall-clock epoch milliseconds.
	 */
	private long ntpElapsed = -1;
	private long ntpMillis = -1;
	private long gpsElapsed = -1;
	private long gpsMillis = -1;
	private NtpClient ntpClient = new NtpClient();

	final class NtpSyncTask extends AsyncTask<Object, Object, Object> {
		@Override
		protected void onPreExecute() {
			// UI-Thread
			syncInProgress = true;
		}

		@Override
		protected Object doInBackground(Object... params) {
			// Background-Thread
			return syncNtp();
		}

		@Override
		protected void onPostExecute(Object result) {
			// UI-Thread
			syncInProgress = false;
		}

		private Void syncNtp() {
			try {
				Log.v(TAG, "Syncing TimeServer");

				if (ntpClient.requestNetworkTime("0.de.pool.ntp.org")) {
					long tempNtpMillis = ntpClient.getTime();

					// A time outside these bounds is dropped without being recorded as a failure,
					// so the sync state stays as it was and the next query may request another
					// sync straight away.
					if (tempNtpMillis > 1458564533202L && tempNtpMillis < 3468524400000L) {
						// The elapsed stamp is taken right after the reading, so later queries add
						// only the time since this point.
						ntpElapsed = SystemClock.elapsedRealtime();
						ntpMillis = tempNtpMillis;
						Log.v(TAG, "Time: " + new Date(ntpMillis).toString());

						ntpSynced = true;
					}
				} else {
					Log.v(TAG, "Syncing TimeServer failed");
					// Only a failed request sets the back-off. An exception is swallowed and does
					// not set it.
					lastFailedSync = SystemClock.elapsedRealtime();
				}
			} catch (Exception e) {
				// sync failures are ignored
			}

			return null;
		}
	}


	/**
	 * The fix time is paired with the elapsed time at delivery, so later queries measure GPS time
	 * from when this callback ran.
	 */
	public void onLocationUpdate(Location location) {
		gpsMillis = location.getTime();
		gpsElapsed = SystemClock.elapsedRealtime();
		gpsSynced = true;
	}
}
