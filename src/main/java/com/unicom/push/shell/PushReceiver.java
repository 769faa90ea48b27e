/*
 * Coordinates several apps on one device that embed this push shell, using broadcasts on a single
 * sync action whose int extra selects the command. An app's start() announces itself, every
 * receiver then broadcasts its own app info, and each info received re-arms a delayed check() that
 * asks ShellReflect which app has priority to run the push service; the winner starts or restarts
 * it and keeps it alive through an alarm, while a loser stops its own. Incoming messages are
 * recorded, delayed through showMsgexecutor, shown, saved as displayed and announced to the other
 * apps so they record them too. App storage is cached in the static mAppStorage, and service state
 * and first start time live in the "shell_pref" preferences.
 */
package com.unicom.push.shell;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.text.TextUtils;

import com.unicom.push.shell.model.UnicomMessage;
import com.unicom.push.shell.utils.MsgLogger;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public final class PushReceiver extends BroadcastReceiver {

	/**
	 * Sync command codes, sent as the PUSH_SYNC_ACTION_TYPE int extra; a missing extra reads as 0,
	 * which matches no case and is ignored.
	 */
	private final static int SYNC_TYPE_ANNOUNCE_START = 1;
	private final static int SYNC_TYPE_RECEIVE_APP_INFO = 2;
	private final static int SYNC_TYPE_SERVICE_START = 3;
	private final static int SYNC_TYPE_SERVICE_KEEP_ALIVE = 4;
	private final static int SYNC_TYPE_SERVICE_STOP = 5;
	private final static int SYNC_TYPE_SYNC_DATA = 6;
	private final static int SYNC_TYPE_SHOW_MESSAGE = 7;
	private final static int SYNC_TYPE_RECEIVE_MESSAGE = 8;
	private final static int SYNC_TYPE_SYNC_LIB = 9;
	private final static int SYNC_TYPE_UPDATE_LIB = 10;
	/**
	 * Notification click kinds, read from PUSH_NOTIFICATION_ACTION_TYPE to choose what a tap
	 * opens.
	 */
	private final static int NOTIFICATION_TYPE_OPENAPP = 17;
	private final static int NOTIFICATION_TYPE_ACTIVITY = 18;
	private final static int NOTIFICATION_TYPE_URL = 19;
	private final static int NOTIFICATION_TYPE_DOWNLOAD = 20;
	private final static int NOTIFICATION_TYPE_CUSTOM = 21;
	private final static int SYNC_TYPE_RECEIVE_APP_SETTING = 12;
	private final static int SYNC_TYPE_CLEAR_REC = 13;
	public final static int SYNC_TYPE_RESEND_UNDISPLAY_MESSAGE = 14;
	private final static int SYNC_TYPE_SAVE_DISPLAY = 15;
	private final static int SYNC_TYPE_ADD_EXPIRED_REC = 16;

	/**
	 * Fixed request code so every keep-alive alarm maps to the same PendingIntent and a new one
	 * replaces the old.
	 */
	private static final int REQUEST_CODE_CHECK_SERVICE_KA = 17;
	/**
	 * Keep-alive period in milliseconds: 300000 ms, logged as 300 seconds.
	 */
	private static final long WAKE_UP_KEEP_ALIVE = 300000L;
	private final static String SP_NAME = "shell_pref";
	private final static String SP_KEY_IS_PUSH_SERVICE_ACTIVATE = "is_push_service_activate";
	private final static Boolean SP_VALUE_IS_PUSH_SERVICE_INACTIVATE = false;
	private final static Boolean SP_VALUE_IS_PUSH_SERVICE_ACTIVATE = true;

	private final static String SP_KEY_INIT_TIME = "init_time";

	/**
	 * Cached app storage shared by all receiver instances in the process; restart() clears it so
	 * the next use fetches a new one.
	 */
	private static Object mAppStorage = null;
	private ScheduledExecutorService executor = null;
	/**
	 * Delay in milliseconds before check() runs after app info arrives; static, so once set to 0
	 * for a single SDK it stays 0 for the process.
	 */
	private static long APP_CHECK_DELAY = 5000;
	private static final int AM_TYPE = 1;

	public static final String PUSH_NOTIFICATION_ACTION = "com.unicom.android.pushservice.action.PUSH_MESSAGE";
	public static final String PUSH_NOTIFICATION_ACTION_TYPE = "notification_type";
	public static final String PUSH_NOTIFICATION_ACTION_BODY = "notification_body";

	// CMD : sync message
	public static final String PUSH_SYNC_ACTION = "com.unicom.android.pushservice.action.SYNC";
	public static final String PUSH_SYNC_ACTION_TYPE = "sync_type";
	public static final String PUSH_SYNC_ACTION_BODY = "sync_body";
	private final static String PUSH_SYNC_ACTION_BODY_EXT = "sync_body_extend";

	public static final String PUSH_TYPE = "type";
	public static final String PUSH_TYPE_NOTIFICATION = "0";
	public static final String PUSH_TYPE_MESSAGE = "1";

	private static final String TAG =PushReceiver.class.getName();
	private static final SimpleDateFormat mDateFormater=new SimpleDateFormat("HH:mm:ss");
	public static final String PACKAGE_NAME = "package_name";
	/**
	 * Lazily created on the first showMessage() and reused for every delayed message in the
	 * process.
	 */
	private static ScheduledExecutorService showMsgexecutor;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Dispatches by action: sync commands exchanged between apps, notification clicks, or
		// anything else, which is only logged.
		String action = intent.getAction();
		MsgLogger.i(TAG, "action  &&  package_name : " + action + "  &&  " + context.getPackageName());

		if (PUSH_SYNC_ACTION.equals(action)) {
			int type = intent.getIntExtra(PUSH_SYNC_ACTION_TYPE, 0);
			MsgLogger.i(TAG, "sync_type: " + type);
			switch (type) {
			case SYNC_TYPE_ANNOUNCE_START:
				MsgLogger.i(TAG, "type : SYNC_TYPE_ANNOUNCE_START");
				
				String body_msg=intent.getStringExtra(PUSH_SYNC_ACTION_BODY);
				if (!TextUtils.isEmpty(body_msg)) {
					MsgLogger.i(TAG, body_msg+"  "+context.getPackageName());
				}
				// If this app is the only receiver of the sync action, nobody else can answer with
				// app info, so the priority check need not wait.
				if (isSingleSDK(context)) {
					APP_CHECK_DELAY = 0;
				}
				prepareReceiveAppInfo(context);
				break;
			case SYNC_TYPE_RECEIVE_APP_INFO:
				String info = intent
						.getStringExtra(PushReceiver.PUSH_SYNC_ACTION_BODY);
				MsgLogger.i(TAG, "announce info received : " + info);
				// A missing or empty body leaves json null, and it is still passed to addAppInfo.
				JSONObject json = null;
				try {
					if (!TextUtils.isEmpty(info)) {
						json = new JSONObject(info);
					}
					ShellReflect.addAppInfo(context, getAppStorage(context), json);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				MsgLogger.i(TAG, "read to summary in " + APP_CHECK_DELAY + "seconds");
				// Each received app info replaces the pending summary timer, so check() runs
				// APP_CHECK_DELAY ms after the latest info this instance handled.
				addTimerSummary(context);
				break;
			case SYNC_TYPE_SERVICE_START: // 收到ServiceStart心跳
				String appkey = intent.getStringExtra(PUSH_SYNC_ACTION_BODY);
				MsgLogger.i(TAG, "service start : " + appkey);
				String key = ShellReflect.getCurrentAppKey(context);
				// Only the app whose key came in the broadcast arms the keep-alive alarm; others
				// just log their own key.
				if (key.equals(appkey)) {
					addTimerCheckService(context);
				}else{
					MsgLogger.i(TAG, "appkey is "+key);
				}
				break;
			case SYNC_TYPE_SERVICE_KEEP_ALIVE:
				String ka_appkey = intent.getStringExtra(PUSH_SYNC_ACTION_BODY);
				MsgLogger.i(TAG, "check service KA, appkey is " + ka_appkey);
				// Each alarm firing restarts the service if it is not running and re-arms the
				// alarm, so the check repeats every five minutes for the owning app.
				if (ShellReflect.getCurrentAppKey(context).equals(ka_appkey)) {
					if (!UnicomPushService.hasLaunched(context)) {
						UnicomPushService.startPushService(context);
					}
					addTimerCheckService(context);
				}
				break;
			case SYNC_TYPE_SERVICE_STOP:
				String stop_appkey = intent.getStringExtra(PUSH_SYNC_ACTION_BODY);
				if (ShellReflect.getCurrentAppKey(context).equals(stop_appkey)) {
					// Stopping releases only the summary executor of this instance.
					releaseExecutor();
				}
				break;
			case SYNC_TYPE_SYNC_DATA:
				MsgLogger.i(TAG, "SYNC_TYPE_SYNC_DATA");
				String body = intent
						.getStringExtra(PUSH_SYNC_ACTION_BODY);
				try {
					// Stores the data sent by the priority app, then replays each message not yet
					// shown through the record-and-schedule path.
					ShellReflect.setAllSyncData(context, new JSONObject(body));
					JSONArray notShowMsgs = ShellReflect.getNotShownMessage(context);
					if (notShowMsgs != null && notShowMsgs.length() > 0) {
						int length = notShowMsgs.length();
						for (int i = 0; i < length; i++) {
							JSONObject mes = notShowMsgs.getJSONObject(i);
							setMessageBoardcast(context, mes);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case SYNC_TYPE_SHOW_MESSAGE:
				try {
					String msgBody = intent.getStringExtra(PUSH_SYNC_ACTION_BODY);
					if (!TextUtils.isEmpty(msgBody)) {
						JSONObject msgJson = new JSONObject(msgBody);
						// 判断是否显示过
						if (!ShellReflect.isDisplayedMessage(context, msgJson)) {
							UnicomMessage data = new UnicomMessage();
							ShellReflect.convert(context, msgJson, data);
							String appKey = ShellReflect.getCurrentAppKey(context);
							String msgappKey = data.getAppkey();
							// Messages for other apps end onReceive here, before anything is
							// displayed or saved.
							if (!appKey.equals(msgappKey)) {
								return;
							}
							ShellReflect.displayMessage(context, msgJson, data);
							// Delay 0 shows now, -1 marks the message invalid, and any other value
							// sends it back through showMessage to wait again; convert is called
							// on each pass, so its result decides when the wait ends.
							if (data.getDelay() == 0) {
								String ext = (String) data.getPushInfo().getExt().get("type");
								// The "type" ext picks the delivery: "1" goes to the app as a
								// message broadcast, "0" becomes a system notification.
								if (PUSH_TYPE_MESSAGE.equals(ext)) {
									sendMsgCommandBroadcast(context, msgJson);
								} else if (PUSH_TYPE_NOTIFICATION.equals(ext)) {
									ShellReflect.showNotificaion(context, msgJson);
								}else {
									MsgLogger.e(TAG, "unknown push type");
								}
								// Saves locally first, then tells the other apps; the SAVE_DISPLAY
								// handler skips the sending package, since it already saved.
								ShellReflect.saveDisplayMessage(context, msgJson);
								sendSaveDisplayBroadcast(context, msgJson);
							} else if(data.getDelay() == -1) {
								MsgLogger.d(TAG, "消息无效");
							}else {
								MsgLogger.d(TAG, "未满足显示条件");
								showMessage(context, data, msgJson);
							}
						}
					}
				} catch (JSONException e) {
					// 无法解析的消息直接忽略
				}
				break;
			case SYNC_TYPE_RECEIVE_MESSAGE:
				try {
					String msg_ext = intent
							.getStringExtra(PUSH_SYNC_ACTION_BODY);
					if (!TextUtils.isEmpty(msg_ext)) {
						JSONObject msg = new JSONObject(msg_ext);
						// 判断是否已经收过
						if (!ShellReflect.isReceivedMessage(context, msg)) {
							setMessageBoardcast(context, msg);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case SYNC_TYPE_SYNC_LIB:
				// Both library commands hand the raw bytes and their extension string to the same
				// CoreLibHelper call.
				String extend2 = intent.getStringExtra(PUSH_SYNC_ACTION_BODY_EXT);
				byte[] buffer2 = intent.getByteArrayExtra(PUSH_SYNC_ACTION_BODY);
				CoreLibHelper.syncCoreLib(context, extend2, buffer2);
				break;
			case SYNC_TYPE_UPDATE_LIB:
				String extend = intent.getStringExtra(PUSH_SYNC_ACTION_BODY_EXT);
				byte[] buffer = intent.getByteArrayExtra(PUSH_SYNC_ACTION_BODY);
				CoreLibHelper.syncCoreLib(context, extend, buffer);
				break;
			case SYNC_TYPE_RECEIVE_APP_SETTING:
				try {
					String setting = intent.getStringExtra(PUSH_SYNC_ACTION_BODY);
					if (!TextUtils.isEmpty(setting)) {
						ShellReflect.updateAppSetting(context, new JSONObject(setting));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case SYNC_TYPE_CLEAR_REC:
				ShellReflect.clearRecordTogether(context);
				break;
			case SYNC_TYPE_RESEND_UNDISPLAY_MESSAGE:
				try {
					// Every stored message not yet shown is rescheduled; a delay of -1 is passed
					// on too, and a negative schedule delay runs at once.
					JSONArray unDisplayMessage = ShellReflect.getNotShownMessage(context);
					if (unDisplayMessage != null && unDisplayMessage.length() > 0) {
						int l = unDisplayMessage.length();
						for (int i = 0; i < l; i++) {
							JSONObject o = unDisplayMessage.getJSONObject(i);
							UnicomMessage msg = new UnicomMessage();
							ShellReflect.convert(context, o, msg);
							showMessage(context, msg, o);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case SYNC_TYPE_SAVE_DISPLAY:
				try {
					String msgBody = intent.getStringExtra(PUSH_SYNC_ACTION_BODY);
					String packageName = intent.getStringExtra(PACKAGE_NAME);
					// The sender already saved this message before broadcasting, so its own copy
					// of the broadcast is skipped.
					if (context.getPackageName().equals(packageName)) {
						MsgLogger.d(TAG , "过滤本应用，push消息已经保存");
						break;
					}
					if (!TextUtils.isEmpty(msgBody)) {
						JSONObject msgJson = new JSONObject(msgBody);
						MsgLogger.e(TAG, "保存display。。。   "+msgJson.getString("pushid"));
						// The null check cannot fail after construction; only the length test
						// filters an empty object.
						if (msgJson != null && msgJson.length() > 0) {
							saveDisplayMessage(context, msgJson);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case SYNC_TYPE_ADD_EXPIRED_REC:
				String str_json = intent.getStringExtra(PUSH_SYNC_ACTION_BODY);
			    ShellReflect.addExpiredTogether(context, str_json);	
				break;
			default:
				break;
			}
		} else if (PUSH_NOTIFICATION_ACTION.equals(action)) {
			int type = intent.getIntExtra(PUSH_NOTIFICATION_ACTION_TYPE, 0);
			String body = intent.getStringExtra(PUSH_NOTIFICATION_ACTION_BODY);
			JSONObject msgObj = null;
			try {
				// A null or unparsable body is caught below, leaving msgObj null for the click
				// record and the dispatch.
				msgObj = new JSONObject(body);
				if (msgObj != null) {
					String app_key = ShellReflect.getCurrentAppKey(context);
					String main_key = msgObj.getString("appkey");
					// Clicks for another app's message end here, before the click is recorded or
					// acted on.
					if (!app_key.equals(main_key)) {
						return;
					}
					sendClickNotificationBroadcast(context, msgObj);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The click is recorded before the action, for every type, including unknown ones.
			ShellReflect.recordClickEnvent(context, msgObj);
			switch (type) {
			case NOTIFICATION_TYPE_OPENAPP:
				ShellReflect.openApp(context, msgObj);
				break;
			case NOTIFICATION_TYPE_ACTIVITY:
				ShellReflect.openActivity(context, msgObj);
				break;
			case NOTIFICATION_TYPE_URL:
				ShellReflect.openUrl(context, msgObj);
				break;
			case NOTIFICATION_TYPE_DOWNLOAD:
				ShellReflect.downLoad(context, msgObj);
				break;
			case NOTIFICATION_TYPE_CUSTOM:
				sendCustomBroadcast(context, msgObj);
				break;
			default:
				break;
			}
		} else {
			MsgLogger.i(TAG, "receive 3rd party broadcast");
		}
	}

	/**
	 * Records the message as received unless it is invalid (delay -1), then schedules its display
	 * if it belongs to this app; recording happens for every app's message, so each app knows what
	 * others received.
	 */
	private void setMessageBoardcast(Context context, JSONObject mes) {
		UnicomMessage msg = new UnicomMessage();
		ShellReflect.convert(context, mes, msg);
		// Invalid messages are not recorded, so a later valid copy is not blocked by the received
		// check.
		if (msg.getDelay() != -1) {
			// 存为收到过
			ShellReflect.addMessage(context, mes);
		}
		if (!ShellReflect.getCurrentAppKey(context).equals(
				msg.getAppkey())) {
			return;
		}
		showMessage(context, msg, mes);
	}

	/**
	 * Debounced summary: cancels any pending check on this instance and schedules a new one on a
	 * fresh single-thread executor.
	 */
	private synchronized void addTimerSummary(final Context context) {
		final Runnable checkTask = new Runnable() {
			@Override
			public void run() {
				check(context);
			}
		};
		releaseExecutor();
		executor = Executors.newSingleThreadScheduledExecutor();
		executor.schedule(checkTask, APP_CHECK_DELAY, TimeUnit.MILLISECONDS);
	}

	/**
	 * Decides this app's role once the announce round has settled. If the core library differs and
	 * this app's version wins, the library is synced and nothing else happens this round;
	 * otherwise the priority winner starts the service, or restarts it when the app was updated,
	 * and broadcasts all sync data, while a loser stops a service the preferences mark active.
	 */
	private synchronized void check(Context context) {
		MsgLogger.i(TAG, "check core lib version");
		mAppStorage = getAppStorage(context);
		if (ShellReflect.needSyncCoreLib(context, mAppStorage)) {
			MsgLogger.i(TAG, "核心库有差异，需要同步");
			if (ShellReflect.isBasedOnSelf(context, mAppStorage)) {// 本应用优先级高
				MsgLogger.i(TAG, "hasGotVersionPriority");
				CoreLibHelper.syncCoreLib(context);
				return;
			}
		}
		MsgLogger.i(TAG, "check priority");
		if (ShellReflect.hasGotPriority(context, mAppStorage)) {
			MsgLogger.i(TAG, "get priority success");
			boolean hasSynchronizeData = true;
			// A running, unchanged service needs only a new keep-alive alarm and no data resend; a
			// restart or a fresh start resends the data.
			if (UnicomPushService.hasLaunched(context)) {
				MsgLogger.i(TAG, "service already started");
				if (ShellReflect.isUpdated(context, mAppStorage)) {
					MsgLogger.i(TAG, "app updated, need to restart");
					hasSynchronizeData = true;
					UnicomPushService.restartPushService(context);
					PushReceiver.recordServiceStatus(context, SP_VALUE_IS_PUSH_SERVICE_ACTIVATE);
				} else {
					hasSynchronizeData = false;
				}
				// The keep-alive alarm is armed here only when the service was already running.
				addTimerCheckService(context);
			} else {
				MsgLogger.i(TAG, "start push service");
				UnicomPushService.startPushService(context);
				PushReceiver.recordServiceStatus(context, SP_VALUE_IS_PUSH_SERVICE_ACTIVATE);
			}
			if (hasSynchronizeData) {
				JSONObject allSyncData = ShellReflect.getAllSyncData(context);
				MsgLogger.i(TAG, "synchronous data：" + allSyncData.toString());
				syncData(context, allSyncData);
			}
		} else {
			MsgLogger.i(TAG, "get priority failed");
			// Only a service recorded as active is stopped, so a loser that never ran it sends no
			// stop.
			if (PushReceiver.getServiceStatus(context)) {
				UnicomPushService.stopPushService(context);
				PushReceiver.recordServiceStatus(context, SP_VALUE_IS_PUSH_SERVICE_INACTIVATE);
			}
		}
	}

	/**
	 * Arms a one-shot alarm that sends SERVICE_KEEP_ALIVE with this app's key after five minutes;
	 * the fixed request code and FLAG_UPDATE_CURRENT make repeated calls update one PendingIntent,
	 * and setting an alarm with an equal PendingIntent replaces the earlier alarm.
	 */
	private synchronized void addTimerCheckService(Context context) {
		// 利用AlarmManager实现定时器
		MsgLogger.i(TAG, "KA for Service : add timer to check service in " + (WAKE_UP_KEEP_ALIVE / 1000) + " seconds");
		Intent intent = getIntent();
		intent.putExtra(PUSH_SYNC_ACTION_TYPE, SYNC_TYPE_SERVICE_KEEP_ALIVE);
		intent.putExtra(PUSH_SYNC_ACTION_BODY, ShellReflect.getCurrentAppKey(context));

		PendingIntent sender = PendingIntent.getBroadcast(context, REQUEST_CODE_CHECK_SERVICE_KA, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = getAlarmManager(context);
		am.set(AM_TYPE, System.currentTimeMillis() + WAKE_UP_KEEP_ALIVE, sender);
	}

	private static AlarmManager getAlarmManager(Context context) {
		return (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
	}

	/**
	 * Builds the base sync intent used by every sync broadcast; the extra flag is added only on
	 * API level 12 and above.
	 */
	private static Intent getIntent() {
		Intent intent = new Intent(PUSH_SYNC_ACTION);
		if (Build.VERSION.SDK_INT >= 12) {
			intent.setFlags(32);
		}
		return intent;
	}

	/**
	 * Handles an announce: refreshes or creates app storage, drops any pending summary, and
	 * broadcasts this app's info so every listening app, this one included, adds it and schedules
	 * its check.
	 */
	private void prepareReceiveAppInfo(Context context) {
		initAppStorage(context);
		releaseExecutor();
		// 本应用的appinfo
		JSONObject info = ShellReflect.getCurrentAppInfo(context, false);
		// With no app info, nothing is broadcast and no check is scheduled from this announce.
		if (info != null && info.length() > 0) {
			Intent intent = getIntent();
			intent.putExtra(PUSH_SYNC_ACTION_TYPE,
					SYNC_TYPE_RECEIVE_APP_INFO);
			intent.putExtra(PUSH_SYNC_ACTION_BODY, info.toString());
			MsgLogger.i(TAG, "get current Appinfo :"
					+ info.toString());
			context.sendBroadcast(intent);
		}
	}

	/**
	 * Entry point for system-triggered starts; the "startupMode" ext is tagged only when the
	 * service is not already running.
	 */
	public static void startFromSystem(Context context) {
		MsgLogger.setLogState(context);
		if (!UnicomPushService.hasLaunched(context)) {
			UnicomPush.addExtInfo(context, "startupMode", "3");
		}
		start(context);
	}

	private static long getInitTime(Context context) {
		SharedPreferences shared = context.getSharedPreferences(
				SP_NAME, Context.MODE_PRIVATE);
		// 0 means no start time was stored yet.
		return shared.getLong(SP_KEY_INIT_TIME, 0);
	}

	private static void recordInitTime(Context context, long time) {
		SharedPreferences shared = context.getSharedPreferences(
				SP_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = shared.edit();
		editor.putLong(SP_KEY_INIT_TIME, time);
		editor.commit();
	}
	
	/**
	 * Persists whether this app currently runs the push service, so a later lost priority round
	 * knows whether to stop it.
	 */
	public static void recordServiceStatus(Context context , boolean isActivate) {
		SharedPreferences shared = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = shared.edit();
		editor.putBoolean(SP_KEY_IS_PUSH_SERVICE_ACTIVATE, isActivate);
		editor.commit();
	}
	
	public static boolean getServiceStatus(Context context) {
		SharedPreferences shared = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		// Defaults to inactive when nothing was stored.
		return shared.getBoolean(SP_KEY_IS_PUSH_SERVICE_ACTIVATE, false);
	}

	/**
	 * Wakes the process, stores the first-start time once, and broadcasts the announce that begins
	 * a priority round.
	 */
	public static void start(Context context) {
		ShellReflect.awakeProcess(context);
		long time = getInitTime(context);
		// Only the first start is recorded; later starts keep the stored time.
		if (time == 0) {
			recordInitTime(context, System.currentTimeMillis());
		}
		Intent intent = getIntent();
		intent.putExtra(PUSH_SYNC_ACTION_TYPE, SYNC_TYPE_ANNOUNCE_START);
		intent.putExtra(PUSH_SYNC_ACTION_BODY, "start");
		context.sendBroadcast(intent);
	}

	/**
	 * Tells all apps that this app's service started; only the app with the same key reacts by
	 * arming its keep-alive alarm.
	 */
	public static void serviceStart(Context context) {
		Intent intent = getIntent();
		intent.putExtra(PUSH_SYNC_ACTION_TYPE, SYNC_TYPE_SERVICE_START);
		intent.putExtra(PUSH_SYNC_ACTION_BODY, ShellReflect.getCurrentAppKey(context));
		context.sendBroadcast(intent);
	}

	public static void serviceStop(Context context) {
		Intent intent = getIntent();
		intent.putExtra(PUSH_SYNC_ACTION_TYPE, SYNC_TYPE_SERVICE_STOP);
		intent.putExtra(PUSH_SYNC_ACTION_BODY, ShellReflect.getCurrentAppKey(context));
		context.sendBroadcast(intent);
	}
	/**
	 * Lets other apps mark a message as displayed; the package name lets the sender skip its own
	 * copy.
	 */
	private void sendSaveDisplayBroadcast(Context context, JSONObject msgJson) {
		Intent intent = getIntent();
		intent.putExtra(PUSH_SYNC_ACTION_TYPE, SYNC_TYPE_SAVE_DISPLAY);
		intent.putExtra(PUSH_SYNC_ACTION_BODY, msgJson.toString());
		intent.putExtra(PACKAGE_NAME, context.getPackageName());
		context.sendBroadcast(intent);
	}
	
	/**
	 * Sent by the priority app after starting or restarting the service so every app stores the
	 * same data.
	 */
	private void syncData(Context context, JSONObject json) {
		Intent intent = getIntent();
		intent.putExtra(PUSH_SYNC_ACTION_TYPE, SYNC_TYPE_SYNC_DATA);
		intent.putExtra(PUSH_SYNC_ACTION_BODY, json.toString());
		context.sendBroadcast(intent);
	}

	/**
	 * Feeds a received message into the sync channel, where each app records it and schedules
	 * display if it is its own.
	 */
	public static void  receiveMessage(Context context, JSONObject info) {
		Intent intent = getIntent();
		intent.putExtra(PUSH_SYNC_ACTION_TYPE, SYNC_TYPE_RECEIVE_MESSAGE);
		intent.putExtra(PUSH_SYNC_ACTION_BODY, info.toString());
		context.sendBroadcast(intent);
	}

	/**
	 * Reports a connection error on the separate connection action with the error text.
	 */
	public static void onConnectError(Context context, int type, String message) {
		MsgLogger.e(TAG, "connect error, type = " + type + ", message = " + message);
		Intent intent = new Intent("com.unicom.android.pushservice.action.CONNECTION");
		intent.putExtra("extra_type", 5);
		intent.putExtra("push_error_message", message);
		context.sendBroadcast(intent);
	}

	/**
	 * A null or empty setting sends nothing.
	 */
	public static void receiveAppSetting(Context context, JSONObject setting) {
		if (setting != null && setting.length() > 0) {
			Intent intent = getIntent();
			intent.putExtra(PUSH_SYNC_ACTION_TYPE, SYNC_TYPE_RECEIVE_APP_SETTING);
			MsgLogger.e("InvocationTargetException", "setting=   " + setting);
			intent.putExtra(PUSH_SYNC_ACTION_BODY, setting.toString());
			context.sendBroadcast(intent);
		}
	}
	
	/**
	 * Schedules a SHOW_MESSAGE broadcast after the message's delay, but only for this app's
	 * messages; the broadcast re-enters onReceive, where the display decision is made again. For
	 * example, a delay of 3000 sends it three seconds later.
	 */
	private void showMessage(Context context, UnicomMessage message, final JSONObject msgJson) {
		String appKey = ShellReflect.getCurrentAppKey(context);
		String msgappKey = message.getAppkey();
		if (!msgappKey.equals(appKey)) {// 不是本应用消息
			return;
		}
		final Intent intent = getIntent();
		intent.putExtra(PUSH_SYNC_ACTION_TYPE, SYNC_TYPE_SHOW_MESSAGE);
		intent.putExtra(PUSH_SYNC_ACTION_BODY, msgJson.toString());
		// The executor is process-wide, so all delayed messages share one thread and run in delay
		// order.
		if (showMsgexecutor == null) {
			showMsgexecutor = Executors.newSingleThreadScheduledExecutor();
		}
		showMsgexecutor.schedule(new Runnable() {
			@Override
			public void run() {
				context.sendBroadcast(intent);
			}
		}, message.getDelay(), TimeUnit.MILLISECONDS);
	}

	public static void updateCoreLib(Context context, String extend, byte[] buffer) {
		MsgLogger.i(TAG,"start to update core lib");
		Intent intent = getIntent();
		intent.putExtra(PUSH_SYNC_ACTION_TYPE, SYNC_TYPE_UPDATE_LIB);
		intent.putExtra(PUSH_SYNC_ACTION_BODY, buffer);
		intent.putExtra(PUSH_SYNC_ACTION_BODY_EXT, extend);
		context.sendBroadcast(intent);
	}
	
	public static void syncCoreLib(Context context, String extend, byte[] buffer) {
		Intent intent = getIntent();
		intent.putExtra(PUSH_SYNC_ACTION_TYPE, SYNC_TYPE_SYNC_LIB);
		intent.putExtra(PUSH_SYNC_ACTION_BODY_EXT, extend);
		intent.putExtra(PUSH_SYNC_ACTION_BODY, buffer);
		context.sendBroadcast(intent);
	}

	/**
	 * System-triggered restart; tags "startupMode" like startFromSystem when the service is not
	 * running.
	 */
	public static void restartFromSystem(Context context) {
		MsgLogger.setLogState(context);
		if (!UnicomPushService.hasLaunched(context)) {
			UnicomPush.addExtInfo(context, "startupMode", "3");
		}
		restart(context);
	}

	/**
	 * Drops the loaded class loader and cached storage, stops the service, then begins a new
	 * announce round; the order means the round starts with no running service and fresh storage.
	 */
	public static void restart(Context context) {
		ShellReflect.releaseClassLoader();
		mAppStorage = null;
		UnicomPushService.stopPushService(context);
		start(context);
	}

	/**
	 * Unlike getAppStorage, an existing storage object is reset rather than reused as is.
	 */
	private static void initAppStorage(Context context) {
		if (mAppStorage == null) {
			mAppStorage = ShellReflect.getAppStorage(context);
		} else {
			ShellReflect.resetAppStorage(context, mAppStorage);
		}
	}

	/**
	 * Cancels a pending summary check with shutdownNow and clears the field so the next timer
	 * starts fresh.
	 */
	private void releaseExecutor() {
		if (executor != null && !executor.isShutdown()) {
			executor.shutdownNow();
		}
		executor = null;
	}
	
	public static void sendClearSync(Context context) {
			Intent intent = getIntent();
			intent.putExtra(PUSH_SYNC_ACTION_TYPE, SYNC_TYPE_CLEAR_REC);
			context.sendBroadcast(intent);
	}
	
	public static void sendAddExpired(Context context, JSONObject expiredMsg) {
			Intent intent = getIntent();
			intent.putExtra(PUSH_SYNC_ACTION_TYPE, SYNC_TYPE_ADD_EXPIRED_REC);
			intent.putExtra(PUSH_SYNC_ACTION_BODY, expiredMsg.toString());
			context.sendBroadcast(intent);
	}

	/**
	 * Lazily fetches app storage once and reuses it until restart() clears it.
	 */
	private Object getAppStorage(Context context) {
		if (mAppStorage == null) {
			mAppStorage = ShellReflect.getAppStorage(context);
		}
		return mAppStorage;
	}
	
	private void saveDisplayMessage(Context context, JSONObject msgJson) {
		ShellReflect.saveDisplayMessage(context, msgJson);
	}

	/**
	 * Asks every app to reschedule its messages that are stored but not yet shown.
	 */
	public static void sendResendBroadcast(Context context) {
		Intent intent = getIntent();
		intent.putExtra(PUSH_SYNC_ACTION_TYPE, SYNC_TYPE_RESEND_UNDISPLAY_MESSAGE);
		context.sendBroadcast(intent);
	}

	/**
	 * Feedback broadcast telling the app that a notification was clicked, carrying the message
	 * JSON.
	 */
	private void sendClickNotificationBroadcast(Context context, JSONObject msgObj) {
		Intent intent = new Intent("com.unicom.android.pushservice.action.FEEDBACK");
		intent.putExtra("extra_type", 2);
		intent.putExtra("message_info", msgObj.toString());
		context.sendBroadcast(intent);
	}
	
	public static void sendConnectSuccessBroadcast(Context context){
		Intent intent = new Intent("com.unicom.android.pushservice.action.CONNECTION");
		intent.putExtra("extra_type", 4);
		context.sendBroadcast(intent);
	}
	
	/**
	 * Feedback broadcast for the custom click type, letting the app handle the tap itself.
	 */
	public void sendCustomBroadcast(Context context, JSONObject msg) {
		Intent intent = new Intent("com.unicom.android.pushservice.action.FEEDBACK");
		intent.putExtra("extra_type", 6);
		intent.putExtra("message_info", msg.toString());
		context.sendBroadcast(intent);
	}
	
	/**
	 * Delivers a message-type push to the app as a broadcast instead of a notification.
	 */
	private void sendMsgCommandBroadcast(Context context, JSONObject msgJson) {
		Intent intent = new Intent("com.unicom.android.pushservice.action.MESSAGE");
		intent.putExtra("message_info", msgJson.toString());
		context.sendBroadcast(intent);
	}
	
	/**
	 * Formats the current wall-clock time as hours, minutes and seconds.
	 */
	public static String getCurrentTimes(){
			return mDateFormater.format(System.currentTimeMillis());
			
	}
	/**
	 * Counts receivers of the sync action across all installed packages; exactly one means no
	 * other app uses this shell, while a null context or package manager gives false.
	 */
	public static boolean isSingleSDK(Context context){
		if (context!=null) {
			PackageManager packageManager=context.getPackageManager();
			if (packageManager!=null) {
				Intent intent=new Intent(PUSH_SYNC_ACTION);
				List<ResolveInfo> resolve=packageManager.queryBroadcastReceivers(intent, 0);
				if (resolve!=null&&resolve.size()==1) {//只有一个小联的receiver作标识符
					return true;
				}
			}
		}
		return false;
	}

}
