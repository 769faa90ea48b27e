/*
 * Records one voice call at a time as a result object, driven by telephony callbacks. Plain
 * call-state events open a result on ringing or off-hook and close it on idle. Precise call-state
 * events arrive only when the precise-state permission is granted; they fill in setup, alerting
 * and connect times and disconnect causes. While a call is open, a handler-posted runnable adds
 * one measurement point per second. On idle the result goes to a background task that waits, may
 * read the call log, then derives end type, phases, network shares and reestablishments and stores
 * everything; currentResult and the elapsed-time fields are shared by all these paths.
 */
package com.alvonia.insight.manager.voice;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.CallLog;
import android.telephony.DisconnectCause;
import android.telephony.PhoneStateListener;
import android.telephony.PreciseCallState;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.alvonia.insight.DeviceIdentityProvider;
import com.alvonia.insight.InsightCore;
import com.alvonia.insight.controller.BatteryController;
import com.alvonia.insight.controller.DeviceController;
import com.alvonia.insight.controller.LocationController;
import com.alvonia.insight.controller.RadioController;
import com.alvonia.insight.enums.FileTypes;
import com.alvonia.insight.enums.NetworkTypes;
import com.alvonia.insight.enums.ServiceStates;
import com.alvonia.insight.enums.ThreeState;
import com.alvonia.insight.enums.voice.CallDirections;
import com.alvonia.insight.enums.voice.CallEndTypes;
import com.alvonia.insight.enums.voice.CallPhases;
import com.alvonia.insight.util.StringSanitizer;
import com.alvonia.insight.util.TimeFormatter;
import com.alvonia.insight.util.TimestampHasher;
import com.alvonia.insight.results.VoiceResult;
import com.alvonia.insight.results.voice.MeasurementPointVoice;
import com.alvonia.insight.time.TimeServer;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class VoiceCallMonitor {

	private static final String logTag = "b";

	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that built
	 * this monitor; both sampling and its cancellation in onCallEnded go through it.
	 */
	private Handler handler;
	private Context context;
	private CallStateListener phoneStateListener;
	/**
	 * Copied into every measurement point; set when a call opens and advanced by precise
	 * call-state events.
	 */
	private CallPhases callPhase;
	/**
	 * Raw, not anonymized, number of the latest call; used to flag repeated B-parties and to match
	 * the newest call-log row.
	 */
	private String lastNumber = "";
	private String previousVcId = "";
	/**
	 * Non-null exactly while a call is tracked; callbacks and the sampling runnable test it to
	 * decide whether a call is open.
	 */
	private VoiceResult currentResult;
	private TelephonyManager telephonyManager;
	private LocationController locationController;
	private BatteryController batteryController;
	private DeviceIdentityProvider deviceIdentity;
	private String projectId;
	/**
	 * Each reflective handle stays null when resolvePrivateApis cannot find a usable method, and
	 * every caller checks for null before invoking.
	 */
	private Method volteEnabledMethod;
	private Method wifiCallingEnabledMethod;
	private Method volteRegisteredMethod;
	private Method wfcRegisteredMethod;
	private Method voiceNetworkTypeMethod;
	/**
	 * SystemClock.elapsedRealtime of the most recent out-of-service report; stays 0 until one
	 * arrives.
	 */
	private long lastServiceTime;
	/**
	 * connectTime, alertingStartTime and callStartTime are all elapsedRealtime milliseconds, so
	 * their differences are immune to wall-clock changes.
	 */
	private long connectTime;
	private long alertingStartTime;
	private long callStartTime;

	/**
	 * Set on each startMonitoring call; it decides which events are subscribed, how the first
	 * phase is named and whether the call log is consulted.
	 */
	private boolean precisePermissionGranted;

	public VoiceCallMonitor(Context applicationContext) {
		context = applicationContext;
		phoneStateListener = new CallStateListener();
		locationController = new LocationController(applicationContext);
		batteryController = new BatteryController(applicationContext);
		handler = new Handler();
		telephonyManager = (TelephonyManager) applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
		deviceIdentity = new DeviceIdentityProvider(applicationContext);
		projectId = InsightCore.getInsightConfig().PROJECT_ID();
		resolvePrivateApis();
	}

	public void startMonitoring() {
		if (telephonyManager != null) {
			// Checked at every start, so a permission granted later takes effect on the next
			// start.
			precisePermissionGranted = context.checkCallingOrSelfPermission("android.permission.READ_PRECISE_PHONE_STATE") == PackageManager.PERMISSION_GRANTED;
			if (precisePermissionGranted) {
				// With the permission, precise call states are added to service and call-state
				// events; without it only the latter two are subscribed.
				telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_PRECISE_CALL_STATE | PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_CALL_STATE);
			} else {
				telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_CALL_STATE);
			}
		}
	}

	public void stopMonitoring() {
		locationController.stopListening();
		if (telephonyManager != null) {
			// LISTEN_NONE unsubscribes all events for this listener.
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
	}

	private class CallStateListener extends PhoneStateListener {

		@Override
		public void onServiceStateChanged(ServiceState serviceState) {
			// Only a loss of service is timestamped; later code treats a loss within 10 000 ms of
			// a check as a dropped call.
			if (serviceState.getState() == ServiceState.STATE_OUT_OF_SERVICE) {
				lastServiceTime = SystemClock.elapsedRealtime();
			}
			super.onServiceStateChanged(serviceState);
		}

		@Override
		public void onPreciseCallStateChanged(PreciseCallState callState) {
			super.onPreciseCallStateChanged(callState);
			// Precise events outside a tracked call are ignored.
			if (currentResult == null) {
				return;
			}
			
			// -1 means no cause was reported, so an earlier stored cause is kept.
			if (callState.getDisconnectCause() != -1) {
				currentResult.CallDisconnectCause = DisconnectCause.toString(callState.getDisconnectCause());
			}
			
			if (callState.getPreciseDisconnectCause() != -1) {
				String preciseDisconnectCause = "";
				// Codes not listed here are stored as "UNKNOWN".
				switch (callState.getPreciseDisconnectCause()) {
					case -1:
						preciseDisconnectCause = "NOT_VALID";
						break;
					case 0:
						preciseDisconnectCause = "NO_DISCONNECT_CAUSE_AVAILABLE";
						break;
					case 1:
						preciseDisconnectCause = "UNOBTAINABLE_NUMBER";
						break;
					case 16:
						preciseDisconnectCause = "NORMAL";
						break;
					case 17:
						preciseDisconnectCause = "BUSY";
						break;
					case 30:
						preciseDisconnectCause = "STATUS_ENQUIRY";
						break;
					case 31:
						preciseDisconnectCause = "NORMAL_UNSPECIFIED";
						break;
					case 41:
						preciseDisconnectCause = "TEMPORARY_FAILURE";
						break;
					case 42:
						preciseDisconnectCause = "SWITCHING_CONGESTION";
						break;
					case 240:
						preciseDisconnectCause = "CALL_BARRED";
						break;
					case 241:
						preciseDisconnectCause = "FDN_BLOCKED";
						break;
					case 242:
						preciseDisconnectCause = "IMSI_UNKNOWN_IN_VLR";
						break;
					case 243:
						preciseDisconnectCause = "IMEI_NOT_ACCEPTED";
						break;
					case 22:
						preciseDisconnectCause = "NUMBER_CHANGED";
						break;
					case 1000:
						preciseDisconnectCause = "CDMA_LOCKED_UNTIL_POWER_CYCLE";
						break;
					case 1001:
						preciseDisconnectCause = "CDMA_DROP";
						break;
					case 1002:
						preciseDisconnectCause = "CDMA_INTERCEPT";
						break;
					case 1003:
						preciseDisconnectCause = "CDMA_REORDER";
						break;
					case 1004:
						preciseDisconnectCause = "CDMA_SO_REJECT";
						break;
					case 1005:
						preciseDisconnectCause = "CDMA_RETRY_ORDER";
						break;
					case 1006:
						preciseDisconnectCause = "CDMA_ACCESS_FAILURE";
						break;
					case 1007:
						preciseDisconnectCause = "CDMA_PREEMPTED";
						break;
					case 1008:
						preciseDisconnectCause = "CDMA_NOT_EMERGENCY";
						break;
					case 1009:
						preciseDisconnectCause = "CDMA_ACCESS_BLOCKED";
						break;
					case 68:
						preciseDisconnectCause = "ACM_LIMIT_EXCEEDED";
						break;
					case 34:
						preciseDisconnectCause = "NO_CIRCUIT_AVAIL";
						break;
					case 44:
						preciseDisconnectCause = "CHANNEL_NOT_AVAIL";
						break;
					case 49:
						preciseDisconnectCause = "QOS_NOT_AVAIL";
						break;
					case 58:
						preciseDisconnectCause = "BEARER_NOT_AVAIL";
						break;
					case 65535:
						preciseDisconnectCause = "ERROR_UNSPECIFIED";
						break;
					default:
						preciseDisconnectCause = "UNKNOWN";
				}
				
				currentResult.CallPreciseDisconnectCause = preciseDisconnectCause;
			}

			switch (callState.getForegroundCallState()) {
				case PreciseCallState.PRECISE_CALL_STATE_DISCONNECTED:
				case PreciseCallState.PRECISE_CALL_STATE_DISCONNECTING:
					// A call never marked successful gets its duration from the alerting start:
					// alerting at 5000 ms and disconnect at 12000 ms give 7000 ms.
					if (!currentResult.CallSuccessful) {
						currentResult.CallDuration = SystemClock.elapsedRealtime() - alertingStartTime;
					}
					break;
				case PreciseCallState.PRECISE_CALL_STATE_ALERTING:
					// Setup time runs from call start to alerting: start 1000 ms and alerting 4000
					// ms give 3000 ms.
					alertingStartTime = SystemClock.elapsedRealtime();
					currentResult.CallSetupTime = alertingStartTime - callStartTime;
					callPhase = CallPhases.Alerting;
					break;
				case PreciseCallState.PRECISE_CALL_STATE_ACTIVE:
					// With start 1000, alerting 4000 and active 9000, alerting time is 5000 ms and
					// time to connect is 8000 ms.
					connectTime = SystemClock.elapsedRealtime();
					currentResult.CallAlertingTime = connectTime - alertingStartTime;
					currentResult.TimeToConnect = connectTime - callStartTime;
					currentResult.CallSuccessful = true;
					currentResult.TimeInfoOnEstablished = TimeServer.getTimeInfo();
					currentResult.TimestampOnEstablished = currentResult.TimeInfoOnEstablished.TimestampTableau;
					callPhase = CallPhases.Active;
					break;
				default:
					break;
			}
			
		}

		@Override
		public void onCallStateChanged(int state, String phoneNumber) {
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE://0
				onCallEnded();
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK://2
				// Off-hook with no open result is taken as an outgoing call; for an incoming call,
				// ringing has already opened the result and off-hook marks it answered.
				if (currentResult == null) {
					onNewCall(phoneNumber, CallDirections.MOC);
				}
				currentResult.CallSuccessful = true;
				break;
			case TelephonyManager.CALL_STATE_RINGING://1
				// Every ringing event opens a fresh incoming result.
				onNewCall(phoneNumber, CallDirections.MTC);
				break;
			default:
				break;
			}
		}
	};

	private void onCallEnded() {		
		if (currentResult == null) {
			return;
		}
		
		//Call has ended, stop gathering data		
		handler.removeCallbacksAndMessages(null);
				
		// End-of-call snapshots mirror the start snapshots taken in onNewCall.
		currentResult.BatteryInfoOnEnd = batteryController.getBatteryInfo();
		
		currentResult.LocationInfoOnEnd = locationController.getLastLocationInfo();
		locationController.stopListening();
		
		currentResult.RadioInfoOnEnd = InsightCore.getRadioController().getRadioInfo();
		
		currentResult.WifiInfoOnEnd = InsightCore.getWifiController().getWifiInfo();
		
		currentResult.TimeInfoOnEnd = TimeServer.getTimeInfo();
		currentResult.TimestampOnEnd = currentResult.TimeInfoOnEnd.TimestampTableau;
		
		if (!precisePermissionGranted) {
			// Without precise states, a service loss shortly before idle marks a drop: loss at
			// 100000 ms and idle at 106000 ms give 6000, which is under 10000, so Dropped with
			// DropInWindowTime 6000.
			long attachedDuration = SystemClock.elapsedRealtime() - lastServiceTime;
			if (attachedDuration < 10000) {
				currentResult.CallEndType = CallEndTypes.Dropped;
				currentResult.DropInWindowTime = (int) attachedDuration;
			}
		}

		// The task keeps its own reference, so clearing currentResult next lets a new call start
		// while this one is still being processed.
		new ResultSaveTask(currentResult).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				
		currentResult = null;
		
	}

	/**
	 * Takes one measurement point per second and reschedules itself only while a call is open.
	 */
	private Runnable pollRunnable = new Runnable() {

		@Override
		public void run() {
			// Querying the call state directly stops sampling as soon as the line is idle, even
			// before the idle callback runs.
			if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
				locationController.stopListening();
				return;
			}

			if (currentResult != null) {
				MeasurementPointVoice mpv = new MeasurementPointVoice(projectId, deviceIdentity.getGuid());
				mpv.LocationInfo = locationController.getLastLocationInfo();
				mpv.RadioInfo = InsightCore.getRadioController().getRadioInfo();
				mpv.ScreenState = DeviceController.getScreenState(context);
				mpv.TimeInfo = TimeServer.getTimeInfo();
				// Offset from call start; later compared with TimeToConnect to assign phases.
				mpv.Delta = SystemClock.elapsedRealtime() - callStartTime;
				mpv.FkVcId = currentResult.VcId;
				mpv.WifiInfo = InsightCore.getWifiController().getWifiInfo();
				mpv.IsVoWiFiAvailable = getVoWifiState();
				mpv.CallPhase = callPhase;
				// VoiceNetworkType stays unset when the hidden method is missing or its call
				// throws.
				if (voiceNetworkTypeMethod != null) {
					try {
						mpv.VoiceNetworkType = RadioController.convertNetworkType((Integer) voiceNetworkTypeMethod.invoke(telephonyManager));
					} catch (Exception e) {
						Log.e(logTag, "VoiceNetwork: " + e.getMessage());
					}
				}
				currentResult.MpvList.add(mpv);
			}

			if (currentResult != null) {
				handler.postDelayed(this, 1000);
			}
		}
	};

	private void onNewCall(String phoneNumber, CallDirections direction) {
		// A null number becomes empty so anonymizing and comparing still work; an empty number
		// leaves IsIdenticalBParty at its default.
		if (phoneNumber == null) {
			phoneNumber = "";
		}

		currentResult = new VoiceResult(projectId, deviceIdentity.getGuid());
		
		currentResult.DeviceInfo = DeviceController.getDeviceInfo(context);
		// Outgoing with precise states starts in CallSetup and moves on through precise events;
		// outgoing without them starts in Connecting; incoming starts in Ringing.
		callPhase = (direction == CallDirections.MOC) ? (precisePermissionGranted ? CallPhases.CallSetup : CallPhases.Connecting) : CallPhases.Ringing;
		currentResult.BMSISDN = StringSanitizer.anonymize(phoneNumber, deviceIdentity.getAnonymizationKey());
		if (!phoneNumber.isEmpty()) {
			currentResult.IsIdenticalBParty = phoneNumber.equals(lastNumber);
		}
		// Updated even when empty, so an unknown number clears the base for the next comparison.
		lastNumber = phoneNumber;
		currentResult.CallDirection = direction;
		
		currentResult.BatteryInfoOnStart = batteryController.getBatteryInfo();
		
		currentResult.CallSuccessful = false;
		
		currentResult.LocationInfoOnStart = locationController.getLastLocationInfo();
		
		currentResult.RadioInfoOnStart = InsightCore.getRadioController().getRadioInfo();
		
		currentResult.WifiInfoOnStart = InsightCore.getWifiController().getWifiInfo();
		
		currentResult.TimeInfoOnStart = TimeServer.getTimeInfo();
		currentResult.TimestampOnStart = currentResult.TimeInfoOnStart.TimestampTableau;
		
		// The id comes from the start time info and GUID; PreviousVcId chains to the prior call's
		// id and is empty for the first call since construction.
		currentResult.VcId = TimestampHasher.computeHash(currentResult.TimeInfoOnStart, currentResult.GUID);
		currentResult.PreviousVcId = previousVcId;
		previousVcId = currentResult.VcId;

		// Taken after the snapshots; every elapsed offset of this call is measured from here.
		callStartTime = SystemClock.elapsedRealtime();

		// The enabled or available method is preferred and the registered method is the fallback;
		// if the call fails, the field keeps its default.
		if (volteEnabledMethod != null) {
			try {
				currentResult.IsVoLteEnabled = (Boolean) volteEnabledMethod.invoke(telephonyManager);
			} catch (Exception e) {
				Log.e(logTag, "newCall: " + e.getMessage());
			}
		} else if (volteRegisteredMethod != null) {
			try {
				currentResult.IsVoLteEnabled = (Boolean) volteRegisteredMethod.invoke(telephonyManager);
			} catch (Exception e) {
				Log.e(logTag, "newCall: " + e.getMessage());
			}
		}

		if (wifiCallingEnabledMethod != null) {
			try {
				currentResult.IsVoWiFiEnabled = (Boolean) wifiCallingEnabledMethod.invoke(telephonyManager);
			} catch (Exception e) {
				Log.e(logTag, "newCall: " + e.getMessage());
			}
		} else if (wfcRegisteredMethod != null) {
			try {
				currentResult.IsVoWiFiEnabled = (Boolean) wfcRegisteredMethod.invoke(telephonyManager);
			} catch (Exception e) {
				Log.e(logTag, "newCall: " + e.getMessage());
			}
		}
		
		// Location updates run only during a call and are stopped in onCallEnded or by the
		// sampling runnable.
		locationController.startListening(InsightCore.getInsightConfig().VOICEMANAGER_LOCATIONPROVIDER());
		
		// The first sample comes one second after the call opens.
		handler.postDelayed(pollRunnable, 1000);
	}
	
	/**
	 * Looks up hidden TelephonyManager methods by name on the runtime class, caching each
	 * non-abstract match as accessible; a missing method leaves its field null and the related
	 * data unset.
	 */
	private void resolvePrivateApis() {
		try {
			// getDeclaredMethod searches only the class itself, not its superclasses.
			Method tempMethod = telephonyManager.getClass().getDeclaredMethod("getVoiceNetworkType");
			if (!Modifier.isAbstract(tempMethod.getModifiers())) {
				voiceNetworkTypeMethod = tempMethod;
				voiceNetworkTypeMethod.setAccessible(true);
			}
		} catch (NoSuchMethodException e) {
			Log.i(logTag, "checkPrivateApis: " + e.toString());
		}
		
		// The looked-up name depends on API level: isVolteEnabled below M, isVolteAvailable from M
		// on.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			try {
				Method tempMethod = telephonyManager.getClass().getDeclaredMethod("isVolteEnabled");
				if (!Modifier.isAbstract(tempMethod.getModifiers())) {
					volteEnabledMethod = tempMethod;
					volteEnabledMethod.setAccessible(true);
				}
			} catch (NoSuchMethodException e) {
				Log.i(logTag, "checkPrivateApis: " + e.toString());
			}
		} else {
			try {
				Method tempMethod = telephonyManager.getClass().getDeclaredMethod("isVolteAvailable");
				if (!Modifier.isAbstract(tempMethod.getModifiers())) {
					volteEnabledMethod = tempMethod;
					volteEnabledMethod.setAccessible(true);
				}
			} catch (Exception e) {
				Log.i(logTag, "checkPrivateApis: " + e.toString());
			}
		}
		
		// Wi-Fi calling follows the same split: isWifiCallingEnabled below M,
		// isWifiCallingAvailable from M on.
		try {
			Method tempMethod = null;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				tempMethod = telephonyManager.getClass().getDeclaredMethod("isWifiCallingEnabled");
			} else {
				tempMethod = telephonyManager.getClass().getDeclaredMethod("isWifiCallingAvailable");
			}
			if (!Modifier.isAbstract(tempMethod.getModifiers())) {
				wifiCallingEnabledMethod = tempMethod;
				wifiCallingEnabledMethod.setAccessible(true);
			}
		} catch (NoSuchMethodException e) {
			Log.i(logTag, "checkPrivateApis: " + e.toString());
		}
		
		try {
			Method tempMethod = telephonyManager.getClass().getDeclaredMethod("isVolteRegistered");
			if (!Modifier.isAbstract(tempMethod.getModifiers())) {
				volteRegisteredMethod = tempMethod;
				volteRegisteredMethod.setAccessible(true);
			}
		} catch (NoSuchMethodException e) {
			Log.i(logTag, "checkPrivateApis: " + e.toString());
		}
		
		try {
			Method tempMethod = telephonyManager.getClass().getDeclaredMethod("isWfcRegistered");
			if (!Modifier.isAbstract(tempMethod.getModifiers())) {
				wfcRegisteredMethod = tempMethod;
				wfcRegisteredMethod.setAccessible(true);
			}
		} catch (NoSuchMethodException e) {
			Log.i(logTag, "checkPrivateApis: " + e.toString());
		}
	}

	/**
	 * Uses the same preference order as onNewCall and returns Unknown when neither method exists
	 * or the invocation throws.
	 */
	private ThreeState getVoWifiState() {

		if (wifiCallingEnabledMethod == null) {
			if (wfcRegisteredMethod != null) {
				try {
					if ((Boolean) wfcRegisteredMethod.invoke(telephonyManager)) {
						return ThreeState.Enabled;
					} else {
						return ThreeState.Disabled;
					}
				} catch (Exception e) {
					Log.e(logTag, "getIsVoWifiEnabled: " + e.getMessage());
				}
			}
		} else {
			try {
				if ((Boolean) wifiCallingEnabledMethod.invoke(telephonyManager)) {
					return ThreeState.Enabled;
				} else {
					return ThreeState.Disabled;
				}
			} catch (Exception e) {
				Log.e(logTag, "getIsVoWifiEnabled: " + e.getMessage());
			}
		}

		return ThreeState.Unknown;
	}

	/**
	 * doInBackground runs on the thread pool; onPostExecute runs on the main thread, where all
	 * derivation and storage happen.
	 */
	final class ResultSaveTask extends AsyncTask<Object, Object, Void> {
		
		private VoiceResult result;		
		
		public ResultSaveTask(VoiceResult result) {
			this.result = result;
		}
		
		@Override
		protected Void doInBackground(Object... arg0) {
			try {
				// The call log is read only after this pause, once the just-ended call may have
				// been logged.
				Thread.sleep(3000);
			} catch (InterruptedException e) { }			

			// The call log supplies duration and missed status only when precise states were
			// unavailable.
			if (!precisePermissionGranted) {
				gatherCallLogInformation(result);
			}
			
			if (InsightCore.getQoeManagerEnabled()) {
				if (InsightCore.getQoeManager().isReady()) {
					InsightCore.getQoeManager().processVoiceResult(result);
				}
			}
			
			try {
				// Together with the first pause, onPostExecute runs at least 10 s after the call
				// ended, so its drop-window check looks at service losses reported during that
				// wait.
				Thread.sleep(7000);
			} catch (InterruptedException e) {}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// With precise states, the end type comes from comparing the stored cause name with
			// DisconnectCause.toString of 2 and 3; any other cause keeps the earlier end type.
			if (precisePermissionGranted) {
				if (this.result.CallDisconnectCause.equals(DisconnectCause.toString(2))) {
					this.result.CallEndType = CallEndTypes.Remote;
				} else if (this.result.CallDisconnectCause.equals(DisconnectCause.toString(3))) {
					this.result.CallEndType = CallEndTypes.Local;
				}
			} else {
				//If the call did not end due do a device state change (being dropped / attach while active)
				if (this.result.CallEndType != CallEndTypes.Dropped) {
					//We use the last time service was lost to identify a dropped call
					long attachedDuration = SystemClock.elapsedRealtime() - lastServiceTime;
					// Example: service lost 4000 ms before this check gives 4000, which is under
					// 10000, so DroppedInWindow with DropInWindowTime 4000.
					if (attachedDuration < 10000) {
						this.result.CallEndType = CallEndTypes.DroppedInWindow;
						this.result.DropInWindowTime = (int) attachedDuration;
					}
				}
			}

			//Determine the phase of each measurement point
			if (!precisePermissionGranted & this.result.CallDuration > 0) {			
				// Without precise states, phases are rebuilt from Delta: with TimeToConnect 8000,
				// a point at 5000 is Connecting for outgoing or Ringing for incoming, and a point
				// at 9000 is Active.
				for (MeasurementPointVoice mpv : this.result.MpvList) {
					if (this.result.CallDirection == CallDirections.MOC) {
						if (mpv.Delta < this.result.TimeToConnect) {
							mpv.CallPhase = CallPhases.Connecting;
						} else {
							mpv.CallPhase = CallPhases.Active;
						}
					} else {
						if (mpv.Delta < this.result.TimeToConnect) {
							mpv.CallPhase = CallPhases.Ringing;
						} else {
							mpv.CallPhase = CallPhases.Active;
						}
					}
				}
			}

			// Only Active points are counted, and the shares below are fractions of that count.
			long activePointCount = 0;
			if (this.result.MpvList.size() != 0) {
				int unknown = 0;
				int gen2 = 0;
				int gen3 = 0;
				int gen4 = 0;
				int vowifi = 0;

				for (int k = 0; k < this.result.MpvList.size(); k++) {
					MeasurementPointVoice mpv = this.result.MpvList.get(k);
					if (mpv.CallPhase == CallPhases.Active) {
						activePointCount++;
						// A point counts as VoWiFi if its voice network is WiFi or VoWiFi is
						// enabled, before any generation is considered.
						if (mpv.VoiceNetworkType == NetworkTypes.WiFi | mpv.IsVoWiFiAvailable == ThreeState.Enabled) {
							vowifi++;
						} else {
							switch (RadioController.getNetworkGeneration(mpv.VoiceNetworkType)) {
								case Gen2:
									gen2++;
									break;
								case Gen3:
									gen3++;
									break;
								case Gen4:
									gen4++;
									break;
								default:
									unknown++;
									break;
							}
						}
					}
				}

				if (activePointCount > 0) {
					// Example: 10 active points with 6 on 4G, 3 VoWiFi and 1 unknown give shares
					// 0.6, 0.3 and 0.1.
					this.result.VoiceRatShareUnknown = unknown / (double) activePointCount;
					this.result.VoiceRatShare2G = gen2 / (double) activePointCount;
					this.result.VoiceRatShare3G = gen3 / (double) activePointCount;
					this.result.VoiceRatShare4G = gen4 / (double) activePointCount;
					this.result.VoiceRatShareVoWiFi = vowifi / (double) activePointCount;
				}
			}

			// Counts reestablishments: service lost during the active phase and regained within
			// 10000 ms.
			if (this.result.CallDuration != 0 && this.result.MpvList.size() != 0) {
				// Counting starts at the first Active point that is in service.
				int activeStartIndex = -1;
				for (int i = 0; i < this.result.MpvList.size(); i++) {
					MeasurementPointVoice mpv = this.result.MpvList.get(i);

					if (mpv.CallPhase == CallPhases.Active) {
						if (mpv.RadioInfo.ServiceState == ServiceStates.InService) {
							activeStartIndex = i;
							break;
						}
					}
				}

				// At least one point must follow that start point for a loss to be observed.
				if (activeStartIndex != -1 && activeStartIndex != this.result.MpvList.size() - 1) {
					long lastStartTime = 0;
					// true while service is available
					boolean action = true;
					// Example: service is lost at Delta 21000 and back at 27000, a gap of 6000, so
					// it counts; if it were back at 33000, the 12000 gap would not count, but
					// tracking still resets to in-service.
					for (int k = activeStartIndex + 1; k < this.result.MpvList.size(); k++) {
						MeasurementPointVoice mpv = this.result.MpvList.get(k);

						boolean inService = mpv.RadioInfo.ServiceState == ServiceStates.InService;
						if (action & !inService) {
							lastStartTime = mpv.Delta;
							action = false;
						}

						if (!action & inService) {
							// Reestablished in time
							if (mpv.Delta - lastStartTime <= 10000) {
								this.result.CallReestablishments++;
							}
							action = true;
						}
					}
				}
			}

			// The call row is written first, then its measurement points.
			InsightCore.getDatabaseHelper().insertResult(FileTypes.VC, this.result);
			InsightCore.getDatabaseHelper().insertResults(FileTypes.MPV, this.result.MpvList.toArray(new MeasurementPointVoice[this.result.MpvList.size()]));
			
			if (InsightCore.getInsightConfig().STATSMANAGER_ENABLED()) {
				InsightCore.getStatsDatabase().addVoiceCall(this.result);
				InsightCore.getStatsDatabase().addVoiceCallStatistics(this.result);
				
				// Shares are multiplied back by the active count to recover per-generation point
				// counts for statistics.
				if (activePointCount > 0) {
					InsightCore.getStatsDatabase().addVoiceRatShares(
							this.result.TimeInfoOnEnd,
							(int) (this.result.VoiceRatShare2G * activePointCount),
							(int) (this.result.VoiceRatShare3G * activePointCount),
							(int) (this.result.VoiceRatShare4G * activePointCount),
							(int) (this.result.VoiceRatShareVoWiFi * activePointCount),
							(int) (this.result.VoiceRatShareUnknown * activePointCount));
				}
			}
			
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Reads only the newest call-log row, since the default sort order lists the most recent entry
	 * first.
	 */
	@SuppressLint("MissingPermission")
	private void gatherCallLogInformation(VoiceResult res) {				
		Cursor callCursor;
		try {
			callCursor = context.getContentResolver().query(android.provider.CallLog.Calls.CONTENT_URI, null, null, null, CallLog.Calls.DEFAULT_SORT_ORDER );
		} catch (Exception e) {
			Log.d(logTag, "gatherCallLogInformation: " + e.getMessage());
			// Any query failure is recorded as a missing call-log permission and leaves the result
			// otherwise unchanged.
			res.MissingPermissionCallLog = true;
			return;
		}
		if (callCursor == null) {
			return;
		}
		try {
			int typeColumn = callCursor.getColumnIndex(CallLog.Calls.TYPE);
			int durationColumn = callCursor.getColumnIndex(CallLog.Calls.DURATION);
			int numberColumn = callCursor.getColumnIndex(CallLog.Calls.NUMBER);
			
			if (!callCursor.moveToFirst()) {
				return;
			}
			
			// The row is used only if its number, with control characters stripped, equals the
			// last raw number, or if that number is empty.
			if (StringSanitizer.stripControlChars(callCursor.getString(numberColumn)).equals(lastNumber) || lastNumber.length() == 0) {
				// Parse failures are caught below and logged, leaving the result as it was.
				int logType = Integer.parseInt(callCursor.getString(typeColumn));
				long duration = Long.valueOf(callCursor.getString(durationColumn));
				
				if (logType == CallLog.Calls.MISSED_TYPE) {
					res.CallEndType = CallEndTypes.Missed;
				}
				
				// The log duration is in seconds: 30 s becomes 30000 ms, establishment is set
				// 30000 ms before the end time, and TimeToConnect is establishment minus start in
				// milliseconds.
				if (duration > 0) {
					res.CallDuration = duration * 1000;
					res.TimeInfoOnEstablished = TimeFormatter.shiftTime(res.TimeInfoOnEnd, -res.CallDuration);
					res.TimestampOnEstablished = res.TimeInfoOnEstablished.TimestampTableau;
					res.TimeToConnect = res.TimeInfoOnEstablished.TimestampMillis - res.TimeInfoOnStart.TimestampMillis;
				}
			} else {
				return;
			}
		} catch (Exception e) {
			Log.e(logTag, "gatherCallLogInformation: " + e.getMessage());
		} finally {
			// Closes the cursor on every path once the query returned one, including the early
			// returns inside the try.
			callCursor.close();
		}
	}
}
