/*
 * Runs a periodic connectivity test as an Android service. onCreate reads settings from the
 * InsightCore configuration, starts location listening and sets a repeating alarm that sends start
 * commands back to this service. onStartCommand launches a ConnectivityTestTask when no test is
 * running and enough time has passed since the last one. The task times DNS, TCP connect, TLS
 * hostname checking and an HTTPS GET over a raw socket, stores the result, and starts a ping of
 * the server whose end can trigger an upload. The fields testRunning and lastTestTime are shared
 * between onStartCommand and the task, and they control how often tests start.
 */
package com.alvonia.insight.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.SSLCertificateSocketFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.alvonia.insight.DeviceIdentityProvider;
import com.alvonia.insight.InsightConfig;
import com.alvonia.insight.InsightCore;
import com.alvonia.insight.truststore.OwnTruststoreManager;
import com.alvonia.insight.measurement.ConnectivityTestListener;
import com.alvonia.insight.measurement.MeasurementErrorType;
import com.alvonia.insight.measurement.TestState;
import com.alvonia.insight.geoip.IspLookup;
import com.alvonia.insight.util.TimestampHasher;
import com.alvonia.insight.util.TruststoreLoader;
import com.alvonia.insight.manager.ServerPinger;
import com.alvonia.insight.net.HostResolver;
import com.alvonia.insight.time.TimeServer;
import com.alvonia.insight.icetrip.IceTripController;
import com.alvonia.insight.icetrip.IceTripListener;
import com.alvonia.insight.controller.BatteryController;
import com.alvonia.insight.controller.DeviceController;
import com.alvonia.insight.controller.LocationController;
import com.alvonia.insight.data.BatteryInfo;
import com.alvonia.insight.data.DbIceTripInfo;
import com.alvonia.insight.data.LocationInfo;
import com.alvonia.insight.data.RadioInfo;
import com.alvonia.insight.enums.ConnectionTypes;
import com.alvonia.insight.enums.CtTestTypes;
import com.alvonia.insight.enums.FileTypes;
import com.alvonia.insight.results.ConnectivityTestDb;
import com.alvonia.insight.results.ConnectivityTestResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

public class ConnectivityService extends Service {
	/**
	 * Taken from the class object's hash, so the value stays the same for this class for as long
	 * as the process runs.
	 */
	private static final int NOTIFICATION_ID = ConnectivityService.class.hashCode();
	private static final String LOG_TAG = "ConnectivityService";
	
	private AlarmManager alarmManager;
	private PendingIntent alarmIntent;
	/**
	 * Set in onPreExecute and cleared in onPostExecute, both on the main thread, where
	 * onStartCommand also reads it.
	 */
	private boolean testRunning;
	/**
	 * Alarm repeat period in milliseconds, also used in onStartCommand to limit how often tests
	 * start.
	 */
	private long testInterval;
	/**
	 * A value of -1 turns off the battery check in doInBackground.
	 */
	private float minBatteryLevel;
	private boolean roamingTestEnabled;
	private boolean statsEnabled;
	private String projectId;
	private String testHostname;
	private String testFilename;		
	/**
	 * elapsedRealtime when the last task finished. It starts at 0, so the first request runs once
	 * the device has been up for at least 80% of the interval.
	 */
	private long lastTestTime;
	private Random random;
	private BatteryController batteryController;
	private LocationController locationController;
	private DeviceIdentityProvider identityProvider;
	private IceTripController iceTripTracker;
	/**
	 * Reset by the background task and replaced by the trip listener callback with any non-null
	 * info, then copied into the result.
	 */
	private DbIceTripInfo iceTripInfo;
	
	
	/**
	 * Must run before any test task, because doInBackground reads battery and last-location data
	 * from these controllers. If onCreate returns early they stay null, and the task then returns
	 * no result.
	 */
	private void initControllers() {
		locationController = new LocationController(getApplicationContext());
		locationController.startListening(LocationController.ProviderMode.Passive);
		batteryController = new BatteryController(getApplicationContext());
	}
	
	
	/**
	 * Runs the system ping once against loopback with a 3 second wait and a 56-byte payload. It
	 * skips the first output line and passes only when the second line splits into exactly 8
	 * space-separated words. A missing line, any other shape or an IOException gives false.
	 */
	private boolean pingLocalhost() {
		BufferedReader reader = null;
		
		try {
			Process p = Runtime.getRuntime().exec("ping -W 3 -c 1 -s 56 127.0.0.1");			
			reader = new BufferedReader(new InputStreamReader(p.getInputStream()));			
			
			reader.readLine();			
			String line = reader.readLine();

			if (line != null && line.length() > 0) {
				if (line.split(" ").length == 8) {
					return true;
				}
			}			
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closing in finally releases the process output on every path, including the early
			// return true.
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return false;
	}


	/**
	 * Binding is not supported; the service is driven only by start commands.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	

	@Override
	@SuppressLint("NewApi")
	public void onCreate() {		
		Log.i(LOG_TAG, "Service created");
		
		// Without the core there is no configuration, so the service stops itself and leaves its
		// fields null; onDestroy checks for that.
		if (!InsightCore.isInitialized()) {
			stopSelf();
			return;
		}
		
		identityProvider = new DeviceIdentityProvider(getApplicationContext());		
		
		InsightConfig cfg = InsightCore.getInsightConfig();
		projectId = cfg.PROJECT_ID();
		testHostname = cfg.CONNECTIVITY_TEST_HOSTNAME();
		testFilename = cfg.CONNECTIVITY_TEST_FILENAME();				
		
		random = new Random();
		
		testInterval = cfg.CONNECTIVITY_TEST_INTERVAL();
		minBatteryLevel = cfg.CONNECTIVITY_TEST_MIN_BATTERY_LEVEL();
		roamingTestEnabled = cfg.CONNECTIVITY_TEST_ENABLED_IN_ROAMING();
		statsEnabled = cfg.STATSMANAGER_ENABLED();
		
		initControllers();
		
		alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(getApplicationContext(), ConnectivityService.class);
		// An equal intent with request code 0 gives back the same PendingIntent. Cancelling it
		// first removes an alarm left by an earlier instance instead of adding a second one.
		alarmIntent = PendingIntent.getService(getApplicationContext(), 0, intent, 0);
		alarmManager.cancel(alarmIntent);
		
		// The first trigger is now, then roughly every testInterval ms. ELAPSED_REALTIME does not
		// wake the device, so an alarm due during sleep is delivered on wake. Each firing reaches
		// onStartCommand.
		alarmManager.setInexactRepeating(
			AlarmManager.ELAPSED_REALTIME, 
			SystemClock.elapsedRealtime(), 
			testInterval, 
			alarmIntent
		);
		
		
		if (InsightCore.getInsightConfig().START_SERVICES_IN_FOREGROUND()) {
			// Notification.Builder.build needs API 16, so on older versions the service stays in
			// the background even when foreground mode is configured.
			if (Build.VERSION.SDK_INT >= 16) {
				Notification n = new Notification.Builder(getApplicationContext())
					.setContentTitle("CT measurement ongoing")
					.setSmallIcon(android.R.drawable.ic_dialog_alert)
					.build();
				
				startForeground(NOTIFICATION_ID, n);
			}
		}
		
	}
	
	
	@Override
	public void onDestroy() {
		Log.i(LOG_TAG, "onDestroy");
		
		// Guarded because onCreate may have returned before these were set.
		if (alarmManager != null && alarmIntent != null) {
			alarmManager.cancel(alarmIntent);
		}

        if(locationController != null) {
            locationController.stopListening();
        }

		super.onDestroy();
	}	
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (!InsightCore.isInitialized()) {			
			// NOT_STICKY keeps the system from recreating a service with nothing to run; onCreate
			// has already called stopSelf in this case.
			return START_NOT_STICKY;
		}
		
		long currentTime = SystemClock.elapsedRealtime();
		
		if (!testRunning) {
			// Drop every test that has been requested less than 80% of the
			// configured interval after the last one.
			if (currentTime - lastTestTime >= (long) (testInterval * 0.8)) {
				// Example: with a 60 minute interval the threshold is 48 minutes, so a request 40
				// minutes after the last test is ignored and one at 50 minutes starts a task. The
				// thread pool executor keeps the task from queuing behind other AsyncTasks on the
				// serial executor.
				new ConnectivityTestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
		
		// STICKY has the system restart the service after it is killed, so the alarm-driven
		// schedule goes on.
		return START_STICKY;
	}
	

	/**
	 * doInBackground builds and returns a result, or null when a precondition fails. onPostExecute
	 * stores it and starts the server ping, which reports back through this task as its
	 * ConnectivityTestListener.
	 */
	final class ConnectivityTestTask extends AsyncTask implements ConnectivityTestListener {
		private ConnectivityTestResult result;		
		private ServerPinger serverPinger;
		/**
		 * Captured in onPreExecute so the start and finish callbacks go to the same listener.
		 */
		InsightCore.OnConnectivityTestListener listener;
		
		/**
		 * One header line with its terminator removed, the number of bytes consumed for it, and
		 * whether the stream ended before a newline.
		 */
		final class HttpLine {
			public HttpLine(int len, String text, boolean eof) {
				lineLength = len;
				this.text = text;			
				endOfStream = eof;
			}
			
			final int lineLength;
			final String text;
			final boolean endOfStream;			
		}
		
		
		// A Version of BufferedReader that can track the number of bytes read
		private HttpLine readHttpLine(InputStream in) throws IOException {
			// Reads byte by byte up to '\n' and grows the buffer by 1024 whenever it fills. length
			// counts every read, including the newline or the final read that returns -1. For
			// "HTTP/1.1 200 OK\r\n" length is 17, and the text is 15 characters once the trailing
			// '\r' is dropped.
			byte[] buf = new byte[1024];
			int bufCount = 0;
			int b;
			int length = 0;
			
			while (true) {
				length++;
				b = in.read();				
				if (b == '\n') {
					break;
				} else if (b < 0) {
					break;
				} else {					
					buf[bufCount++] = (byte)b;					
					if (bufCount == buf.length) {
						buf = Arrays.copyOf(buf, buf.length + 1024);
					}
				}
			}
						
			// Removing one trailing carriage return gives CRLF and bare LF lines the same text.
			if (bufCount > 0 && buf[bufCount - 1] == '\r')
				--bufCount;
			
			String text = new String(buf, 0, bufCount, "UTF-8");
			return new HttpLine(length, text, b != '\n');
		}
		
		
		@Override
		protected Object doInBackground(Object... arg0) {
			BatteryInfo binfo;
			if (batteryController != null) {
				binfo = batteryController.getBatteryInfo();
			} else {
				return null;
			}
			
			// A low battery, or mobile roaming when roaming tests are off, ends the task with no
			// result.
			if (minBatteryLevel != -1.0f) {
				if (binfo.BatteryLevel < minBatteryLevel) {					
					return null;
				}
			}
			
			RadioInfo rinfo = InsightCore.getRadioController().getRadioInfo();
			if (!roamingTestEnabled) {
				if (rinfo.ConnectionType == ConnectionTypes.Mobile && rinfo.IsRoaming) {
					return null;
				}
			}
			
			boolean trustStoreIsUpdated = false;
			String errorReason = null;
			try {
				final long lastUpdate = InsightCore.getInsightSettings().getLastTruststoreCheck();
				final long currentTime = TimeServer.getTimeInfo().TimestampMillis;
				final long interval = InsightCore.getInsightConfig().CONNECTIVITY_TEST_TRUSTSTORE_UPDATE_INTERVAL();
				
				// Reloads when the interval has passed or when the stored check time lies in the
				// future. Example: last check 1000, interval 500: now 1600 reloads, 1200 does not,
				// 900 reloads. A failure is only kept as text, and the test goes on.
				if (lastUpdate + interval < currentTime || lastUpdate > currentTime) {
					trustStoreIsUpdated = TruststoreLoader.checkAndLoadTruststore(getApplicationContext());
				}
			} catch (Exception e) {
				errorReason = "checkAndLoadTruststore: " + e.toString();
			}

			iceTripInfo = null;
			// The SSID decides the result subtype and whether trip data is requested. The listener
			// replaces iceTripInfo only with non-null info, so a failed request leaves the empty
			// object created here.
			if (InsightCore.getWifiController().getWifiInfo().WifiSSID.equals("Telekom_ICE")) {
				result = new ConnectivityTestDb(projectId, identityProvider.getGuid());
				iceTripInfo = new DbIceTripInfo();
				LocationInfo locationInfo = IceTripController.getLocationInfo();

				// Prefers the trip controller's location and falls back to the last known one.
				if (locationInfo != null) {
					result.LocationInfo = locationInfo;
				} else {
					result.LocationInfo = locationController.getLastLocationInfo();
				}

				if (iceTripTracker == null) {
					iceTripTracker = new IceTripController();
				}

				iceTripTracker.requestTripInfo(new IceTripListener() {
					@Override
					public void onTripInfo(DbIceTripInfo info) {
						if(info != null) {
							iceTripInfo = info;
						}
					}
				});
			} else {
				result = new ConnectivityTestResult(projectId, identityProvider.getGuid());
				result.LocationInfo = locationController.getLastLocationInfo();
			}

			if (errorReason != null) {
				result.ErrorReason += errorReason;
			}
		
			result.Version = "20170310154558";				
			// A random id in the query makes each request ask for a distinct URL.
			result.ServerFilename = testFilename + "?id=" + random.nextLong();
			
			result.ServerHostname = testHostname;			
							
			result.BatteryInfo = binfo;
			result.DeviceInfo = DeviceController.getDeviceInfo(getApplicationContext());
			result.MemoryInfo = DeviceController.getMemoryInfo(getApplicationContext());
			result.RadioInfo = rinfo;
			result.StorageInfo = DeviceController.getStorageInfo(getApplicationContext());
			result.WifiInfo = InsightCore.getWifiController().getWifiInfo();
			result.TrafficInfo = DeviceController.getTrafficInfo();
			result.ScreenState = DeviceController.getScreenState(getApplicationContext());
			result.IdleStateOnStart = DeviceController.getIdleState(getApplicationContext());
			result.TimeInfo = TimeServer.getTimeInfo();
			result.TestTimestamp = result.TimeInfo.TimestampTableau;				
			result.TruststoreTimestamp = InsightCore.getInsightSettings().getTruststoreTimestamp();								
			// CtId comes from the time info and GUID; onPostExecute passes it to the server
			// pinger.
			result.CtId = TimestampHasher.computeHash(result.TimeInfo, result.GUID);
			
			// elapsedRealtime counts deep sleep and uptimeMillis does not, so the two give
			// DurationOverall and DurationOverallNoSleep.
			long start = SystemClock.elapsedRealtime();
			long startUptime = SystemClock.uptimeMillis();
			
			OwnTruststoreManager trustStore;				
			InetSocketAddress addr;
			boolean success = false;
			// Set once the test has reached the HTTP request
			boolean lookupIsp = false;
			SSLSocket socket = null;
			// A raw socket from the factory does not check the hostname, so this verifier is
			// applied by hand at the handshake step.
			HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
							
			try {
				trustStore = new OwnTruststoreManager(getApplicationContext(), trustStoreIsUpdated);

				// Ping localhost
				result.LocalhostPingSuccess = pingLocalhost();

				// Resolve hostname
				long dnsStartTime = SystemClock.elapsedRealtime();
				result.ServerIp = new HostResolver().resolve(result.ServerHostname, 30 * 1000);
				result.DurationDNS = SystemClock.elapsedRealtime() - dnsStartTime;
				
				// resolve is given 30 s. A measured time over 30000 is stored as -1 and the test
				// aborts into the outer catch, which records the TimeoutException.
				if (result.DurationDNS > 30000) {
					result.DurationDNS = -1;
					throw new TimeoutException("DNS Timeout");
				}
				
				// Setup socket					
				SSLCertificateSocketFactory sslSocketFactory = (SSLCertificateSocketFactory) SSLCertificateSocketFactory.getDefault(30 * 1000);
				// Only this manager is installed, so certificate checks go through it; its test
				// type and collected exceptions are read after the handshake.
				sslSocketFactory.setTrustManagers(new TrustManager[] { trustStore });
				addr = new InetSocketAddress(result.ServerIp, 443);
				socket = (SSLSocket) sslSocketFactory.createSocket();
				
				
				// Connect socket
				long tcpStartTime = SystemClock.elapsedRealtime();
				// DurationTcpConnect covers only the TCP connect, since no handshake has started
				// yet.
				socket.connect(addr, 30 * 1000);
				result.DurationTcpConnect = SystemClock.elapsedRealtime() - tcpStartTime;
									
				long sslStartTime = SystemClock.elapsedRealtime();
				
				
				// Try to set server name indication (if available)
				if (Build.VERSION.SDK_INT >= 17) {
					sslSocketFactory.setHostname(socket, result.ServerHostname);
				} else {
					try {
						Method m = sslSocketFactory.getClass().getMethod("setHostname", String.class);
						m.invoke(sslSocketFactory, result.ServerHostname);
					} catch (Exception e) {
						result.SslException += "SNI not available:" + e.getMessage();
					}
				}					
								
				// Start handshake																								
				try {
					// getSession starts the handshake if needed, so DurationSSL covers handshake
					// plus verification. A failure is recorded rather than aborting, and success
					// stays false.
					if (!hv.verify(result.ServerHostname, socket.getSession())) {
						result.SslException += "Expected " + result.ServerHostname + " found " + socket.getSession().getPeerPrincipal();
					} else {
						success = true;
					}
				} catch (Exception e) {
					result.SslException += "Cannot validate hostname: " + e.getMessage();
				}
				
				long sslEndTime = SystemClock.elapsedRealtime();
				
				result.DurationSSL = sslEndTime - sslStartTime;												
				
				
				result.TestType = trustStore.getTestType();
				
				// Check if we used our own TS
				if (!result.TestType.equals(CtTestTypes.SSLOwnTs)) {
					result.SslException += "We couldn't use our own truststore, used: " + result.TestType;
					success = false;
				}
			
				result.SslException += trustStore.getSslExceptions();
				
				// Set before the request, so the ISP lookup still runs if sending or reading fails
				// later.
				lookupIsp = true;
				
				// Send GET command
				PrintWriter out = new PrintWriter(socket.getOutputStream());				
				long cmdStartTime = SystemClock.elapsedRealtime();
				out.println("GET " + result.ServerFilename + " HTTP/1.1");
				out.println("HOST: " + result.ServerHostname);
				out.println("Connection: close");
				out.println();
				out.println();
				out.flush();
					
				result.DurationHttpGetCommand = SystemClock.elapsedRealtime() - cmdStartTime;
				
				// The header loop reads the status code, Content-Length and one id header, and
				// stops at the blank line or end of stream. HeaderBytesRead then counts all header
				// bytes including terminators.
				long httpRecvStartTime = SystemClock.elapsedRealtime();					
				HttpLine line;
				InputStream in = socket.getInputStream();
				long totalRead = 0;
				int cLen = -1;
				// Read HTTP response
				int b;				
				byte[] buf = new byte[2048];
				try {
					while (true) {				
						line = readHttpLine(in);
						totalRead += line.lineLength;
						
						String lineText = line.text.toUpperCase();								
						
						if (lineText.startsWith("HTTP")) {
							String[] header = lineText.split(" ");
							// For "HTTP/1.1 404 NOT FOUND" this gives 404, adds an error and
							// clears success; an unparsable code falls to the outer catch.
							result.HTTPStatus = Integer.parseInt(header[1]);
							if (result.HTTPStatus != 200) {
								result.ErrorReason += "Request failed! Unexcepted HTTP code: " + result.HTTPStatus;									
								success = false;
							}
						} else if (lineText.startsWith("CONTENT-LENGTH:")) {
							try {
								// substring(15) drops "CONTENT-LENGTH:". An unparsable value
								// leaves cLen at -1, so the body is read to end of stream.
								cLen = Integer.parseInt(lineText.substring(15).trim());
							} catch (NumberFormatException e) {
							}
						} else if (line.text.toUpperCase().startsWith("X-AMZ-CF-ID:")) {
							// Uses the original text so the value keeps its case.
							result.AmazonId = line.text.substring(12).trim();
						} else if (line.endOfStream || lineText.equals("")) {
							result.HeaderBytesRead = totalRead;
							break;
						}
					}
					
					long expectedLength;
					
					
					// Example: 250 header bytes and Content-Length 1000 stop reading once
					// totalRead reaches 1250. Without a length, reading goes on until the server
					// closes the connection.
					if (cLen != -1) {
						expectedLength = (int) totalRead + cLen;
					} else {
						expectedLength = Long.MAX_VALUE;
					}
										
					while ((b = in.read(buf)) != -1) {
						totalRead += b;
						if (totalRead >= expectedLength || b <= 0) {
							break;
						}
					}
						
					// A stream that ends short of the declared length throws to the outer handler,
					// so Success stays false.
					if (b == -1 && totalRead < expectedLength) {
						throw new IOException("Could not read all bytes");
					}
					
					// Success is set only when every earlier check passed and the body was read in
					// full.
					if (success)
						result.Success = true;
				} finally {
					// Receive time and byte count are kept even when reading fails partway, as
					// long as some bytes arrived.
					if (totalRead > 0) {
						result.DurationHttpReceive = SystemClock.elapsedRealtime() - httpRecvStartTime;
						result.BytesRead = totalRead;
					}
				}

			} catch (Exception e) {				
				result.ErrorReason += e.toString();
			}  finally {				
				// Closed on every path; close errors are ignored because the result is already
				// filled in.
				if (socket != null) {
					try {
						socket.close();
					} catch (Exception e) {
					}
				}				
			}
			
			// Look up the provider if the test reached the HTTP request
			if (lookupIsp) {
				// On non-mobile connections ISP info is fetched fresh for the Wi-Fi. On mobile it
				// is fetched again only when the current info shows no successful lookup.
				if (result.RadioInfo.ConnectionType != ConnectionTypes.Mobile) {
					result.IspInfo = IspLookup.getInstance().fetchIspInfo(result.WifiInfo);					
				} else if (!result.IspInfo.SuccessfulIspLookup) {				
					result.IspInfo = IspLookup.getInstance().getIspInfo(result.WifiInfo, false);
				}
			}
			
			// Add the current ICE trip info to the result if needed.
			if (result instanceof ConnectivityTestDb) {
				// Copies three trip fields into the result, but only when trip info exists.
				if(iceTripInfo != null) {
					((ConnectivityTestDb) result).DbIceTripInfo.Vzn = iceTripInfo.Vzn;
					((ConnectivityTestDb) result).DbIceTripInfo.TrainType = iceTripInfo.TrainType;
					((ConnectivityTestDb) result).DbIceTripInfo.FinalStationName = iceTripInfo.FinalStationName;
				}
			}
			
			result.DurationOverallNoSleep = SystemClock.uptimeMillis() - startUptime;				
			result.DurationOverall = SystemClock.elapsedRealtime() - start;							
			result.IdleStateOnEnd = DeviceController.getIdleState(getApplicationContext());
							
			return result;
		}
		
		
		@Override
		protected void onPreExecute() {
			// Runs on the main thread before doInBackground, so the flag is set before the next
			// start command checks it.
			testRunning = true;
			listener = InsightCore.getOnConnectivityTestListener();
			if (null != listener) {
				listener.onConnectivityTestStart();
			}
		}
		
		@Override
		protected void onPostExecute(Object result) {
			ConnectivityTestResult testResult = (ConnectivityTestResult)result;
			
			testRunning = false;
			// Updated even for a null result, so a test skipped for battery or roaming also delays
			// the next attempt.
			lastTestTime = SystemClock.elapsedRealtime();
			
			if (testResult == null) {
				if (listener != null) {
					listener.onConnectivityTestFinished(false);
				}
				return;
			}
			
			try {				
				// The file type matches the result subtype chosen in doInBackground.
				if (testResult instanceof ConnectivityTestDb) {
					InsightCore.getDatabaseHelper().storeResult(FileTypes.CTDB, testResult);
				} else {
					InsightCore.getDatabaseHelper().storeResult(FileTypes.CT, testResult);
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "Error while storing JSON: " + e.getMessage());
				e.printStackTrace();
			}		
			
			if (statsEnabled) {
				InsightCore.getStatsDatabase().addConnectivityTestStats(testResult);				
				InsightCore.getStatsDatabase().addConnectivityTest(testResult);
			}					
			
			// Start ping test
			if (testResult.ServerIp.length() > 0) {
				serverPinger = new ServerPinger(this, getApplicationContext());				
				serverPinger.setCtId(testResult.CtId);
				serverPinger.prepare();
				serverPinger.start(testResult.ServerIp, 10, 200, 30 * 1000, 56);
			}
			
			if (listener != null) {
				listener.onConnectivityTestFinished(testResult.Success);
			}
		}
		
		
		@Override
		public void onProgressUpdate(float percent, int index) {}
		
		
		@Override
		public void onStateChanged(TestState state, MeasurementErrorType errorType, long timeStamp) {
			// When the ping ends or aborts, the pinger is released, and an upload starts only if
			// the connectivity test succeeded.
			if (state == TestState.END || state == TestState.ABORTED) {
				serverPinger.release();
				 if (result.Success) {
					 InsightCore.getUploadManager().startUpload(false);
				 }
			}
		}
		

		/**
		 * Progress updates from the pinger are not used.
		 */
		@Override
		public void onPercentUpdate(float percent, int index) {}
		
	}
}
