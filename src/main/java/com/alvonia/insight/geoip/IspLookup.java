/*
 * Looks up ISP and autonomous-system details for the current network from a GeoIP server and
 * caches them by the full Wi-Fi BSSID. getIspInfo returns a cached entry at once; on a miss it can
 * start a background LookupTask and returns an empty IspInfo. The task calls fetchIspInfo, which
 * fills the cache only on success, so the data shows up on a later getIspInfo call.
 * lookupInProgress is set and cleared by the task's callbacks and stops a second lookup from
 * starting while one runs. One shared instance comes from getInstance.
 */
package com.alvonia.insight.geoip;

import android.os.AsyncTask;

import com.alvonia.insight.InsightCore;
import com.alvonia.insight.net.HttpHelper;
import com.alvonia.insight.http.HttpResponse;
import com.alvonia.insight.data.IspInfo;
import com.alvonia.insight.data.WifiInfo;
import com.alvonia.insight.util.ResultSerializer;
import com.alvonia.insight.util.StringSanitizer;

import java.io.IOException;
import java.util.HashMap;

public class IspLookup {

	private boolean lookupInProgress = false;
	private static IspLookup instance;
	/**
	 * Maps WifiBSSID_Full to IspInfo and holds only successful lookups. Every access synchronizes
	 * on the map itself, because fetchIspInfo writes to it from a background thread.
	 */
	private HashMap cache = new HashMap();

	public static IspLookup getInstance() {
		if (instance == null) {
			instance = new IspLookup();
		}
		return instance;
	}

	private IspLookup() {
	}

	/**
	 * Blocks on the HTTP GET. If the body is empty, deserialization yields null, or an IOException
	 * occurs, it returns a fresh IspInfo that is not cached. On success each string field has
	 * control characters stripped, and the result is cached before it is returned.
	 */
	public IspInfo fetchIspInfo(WifiInfo forWifiInfo) {
		IspInfo info = new IspInfo();

		try {
			HttpResponse response = HttpHelper.request(HttpHelper.HttpMethod.GET, (InsightCore.getInsightConfig().GEOIP_URL()) + "ispinfo");

			if (response.body.length() > 0) {
				IspInfoServerResponse serverResponse = (IspInfoServerResponse) ResultSerializer.deserialize(response.body, IspInfoServerResponse.class);
				if (serverResponse != null) {
					info.AutonomousSystemNumber = StringSanitizer.stripControlChars(serverResponse.AutonomousSystemNumber);
					info.AutonomousSystemOrganization = StringSanitizer.stripControlChars(serverResponse.AutonomousSystemOrganization);
					info.IpAddress = StringSanitizer.stripControlChars(serverResponse.IpAddress);
					info.IspName = StringSanitizer.stripControlChars(serverResponse.IspName);
					info.IspOrganizationalName = StringSanitizer.stripControlChars(serverResponse.IspOrganizationalName);
					info.SuccessfulIspLookup = true;

					synchronized (cache) {
						cache.put(forWifiInfo.WifiBSSID_Full, info);
					}
					return info;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return info;
	}

	public IspInfo getIspInfo(WifiInfo forWifiInfo, boolean tryFetch) {
		// Try to get the geoip values from the cache
		synchronized (cache) {
			IspInfo info = (IspInfo) cache.get(forWifiInfo.WifiBSSID_Full);

			if (info != null) {
				return info;
			}
		}

		// Otherwise try to fetch them from the server
		if (tryFetch && !lookupInProgress) {
			// The thread-pool executor lets the lookup run without waiting behind tasks on
			// AsyncTask's default serial executor.
			new LookupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, forWifiInfo);
		}

		// The caller gets an empty IspInfo on a miss, never null.
		return new IspInfo();
	}

	final class LookupTask extends AsyncTask<WifiInfo, Object, IspInfo> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Set before doInBackground starts, so getIspInfo calls that come after this do not
			// start another task.
			lookupInProgress = true;
		}

		@Override
		protected IspInfo doInBackground(WifiInfo... params) {
			return fetchIspInfo(params[0]);
		}

		@Override
		protected void onPostExecute(IspInfo o) {
			super.onPostExecute(o);
			// Cleared whether or not the lookup succeeded, so the next cache miss can try again.
			lookupInProgress = false;
		}

	}
}
