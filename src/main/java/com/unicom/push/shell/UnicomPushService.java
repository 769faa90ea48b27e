/*
 * Keeps a push client alive inside a foreground Android service and relays its events to
 * PushReceiver. onCreate builds the client through ShellReflect with a ReceiveEvent callback and
 * starts a handler thread. Each start intent carries can_be_stopped, which either stops the
 * service or, through start, posts a message so the handler thread starts the client. The static
 * helpers at the end drive the service by sending such intents. onDestroy stops the client and,
 * depending on the last intent, either starts the service again or notifies PushReceiver and ends
 * the process.
 */
package com.unicom.push.shell;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.unicom.push.shell.utils.Constant;
import com.unicom.push.shell.utils.MsgLogger;

import java.util.ArrayList;

import org.json.JSONObject;

public final class UnicomPushService extends Service {
	
	private static final int PUSH_SERVICE_ID = 0;
    private static final String EXTRA_CAN_BE_STOPPED = "can_be_stopped";
    /**
     * Static, so it is shared across instances. onCreate sets it to the client built through
     * ShellReflect, and onHandleIntent and onDestroy use it again.
     */
    private static Object mUUMsgClient;
    private static final String TAG = UnicomPushService.class.getName();
	/**
	 * Lets start post only one start message per run. It is cleared when a stoppable intent
	 * arrives or when stop runs.
	 */
	private boolean isRunning = false;
    private volatile Looper mServiceLooper;
    private volatile ServiceHandler mServiceHandler;
    private String mName;
    /**
     * Holds the last value of the can_be_stopped extra, which is true when the extra is absent.
     * onDestroy reads it to choose between restarting and ending the process.
     */
    private boolean isCanBeStopped = true;

    public UnicomPushService(String name) {
    	mName = name;
    }

    private void sendResendBroadcast(Context context) {
		MsgLogger.i(TAG, "sendResendBroadcast");
		PushReceiver.sendResendBroadcast(context);
	}

    public UnicomPushService() {
        this("UnicomDataService");// 给UnicomDataService起的名字
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
		startForeground(PUSH_SERVICE_ID, new Notification());

		isRunning = false;
        // The client must exist before the handler thread runs onHandleIntent, because that method
        // starts it.
        mUUMsgClient = ShellReflect.getUUMsgClient(this, getReceiveEvent());
        ShellReflect.openMSGLog(this, mUUMsgClient, Constant.isLogAwailable(this));
        // Background thread on which ServiceHandler runs onHandleIntent, so client start-up stays
        // off the main thread.
        HandlerThread thread = new HandlerThread("UnicomDataService[" + mName + "]");
        thread.start();

        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        sendResendBroadcast(this);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing extra counts as true, so a start intent without it stops the service.
        isCanBeStopped = intent.getBooleanExtra(EXTRA_CAN_BE_STOPPED,true);
        if(isCanBeStopped) {
        	isRunning = false;
        	MsgLogger.i(TAG, "stopSelf()");
        	stopSelf();
        } else {
        	start(this);
        }
        // For non-stoppable starts the system is asked to redeliver the intent if the process is
        // killed. Stoppable starts are not restarted.
        return isCanBeStopped ? START_NOT_STICKY : START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
    	MsgLogger.i(TAG, "onDestroy");
        // Quitting the looper first drops any start message still queued before the client is
        // stopped.
        mServiceLooper.quit();
        ShellReflect.stopUUMsgClient(this, mUUMsgClient);

        // If the last start intent was non-stoppable, the service sends itself a new start intent.
        // Otherwise stop notifies the receiver and ends the process.
        if(!isCanBeStopped) {
        	startPushService(this);
        } else {
        	MsgLogger.i(TAG, "stop()");
        	stop(this);
        }
		
		MsgLogger.e(TAG, "UnicomDataService is destroyed.");
    }
    
    private synchronized void start(Context context) {
    	if (isRunning) {
    		return;
    	}
    	isRunning = true;
		MsgLogger.i(TAG, "send handler to start service");
		// The message carries an empty Intent. handleMessage passes it to onHandleIntent, which
		// does not read it.
		Message mess = mServiceHandler.obtainMessage();
        mess.obj = new Intent();
        mServiceHandler.sendMessage(mess);
	}

    private synchronized void stop(Context context) {
		isRunning = false;
		PushReceiver.serviceStop(context);
        // Ends the whole process with status 1, so the log line after this call in onDestroy is
        // not reached.
        System.exit(1);
    }

    /**
     * Runs on the handler thread. It notifies the receiver, reapplies the log setting and then
     * starts the client.
     */
    protected void onHandleIntent(Intent intent) {
		PushReceiver.serviceStart(this);
		ShellReflect.openMSGLog(this, mUUMsgClient, Constant.isLogAwailable(this));
		ShellReflect.startUUMsgClient(this, mUUMsgClient);
    }


    
    @SuppressLint("HandlerLeak")
    private final class ServiceHandler extends Handler {
    	
        public ServiceHandler(Looper looper) {
            super(looper);
        }
        
        @Override
        public void handleMessage(Message msg) {
            onHandleIntent((Intent)msg.obj);
        }
    }

	@Override
	public IBinder onBind(Intent intent) {
		
		return null;
	}
	 /**
	  * Callback handed to the client. Each event is forwarded to CoreLibHelper, to PushReceiver,
	  * or to both, with this service as the context.
	  */
	 private ReceiveEvent getReceiveEvent() {
	        return new ReceiveEvent() {
	            @Override
	            public void onConnectSuccess() {
	            	CoreLibHelper.connectSuccess(UnicomPushService.this);
	            	boardcastConnectSuccess(UnicomPushService.this);
	            }
	            
	            @Override
	            public void onConnectError(int errorCode, String msg) {
	            	CoreLibHelper.connectFailed(UnicomPushService.this);
	            	boardcastConnectError(UnicomPushService.this, errorCode, msg);
	            }
	            
	            @Override
	            public void onReceive(JSONObject json) {
	            	boardcastReceiveMessage(UnicomPushService.this, json);
	            }

	            @Override
	            public void onError(int errorMsg) {
	            	MsgLogger.e(TAG, "errorMsg: "+errorMsg);
	            }

	            @Override
	            public void onUpdateAvailable(String url, String md5) {
		            MsgLogger.i(TAG, "onUpdateAvailable url : " + url + ", md5 : " + md5);
		            CoreLibHelper.updateCoreLib(UnicomPushService.this, url, md5);
	            }

	            @Override
	            public void onReceiveAppSetting(JSONObject jsonObject) {
	            	boardcastReceiveAppSetting(UnicomPushService.this, jsonObject);
	            }
	        };
	    }
	 private void boardcastReceiveMessage(Context context, JSONObject json) {
		PushReceiver.receiveMessage(context, json);
	}
	
	private void boardcastConnectError(Context context, int errorCode, String msg) {
		PushReceiver.onConnectError(context, errorCode, msg);
	}
	 
	 private void boardcastReceiveAppSetting(Context context, JSONObject json) {
		 PushReceiver.receiveAppSetting(context, json);
	 }
	 
	 private void boardcastConnectSuccess(Context context) {
		 PushReceiver.sendConnectSuccessBroadcast(context);
	 }

	 public static void startPushService(Context context) {
		 Intent intent = new Intent();
		 intent.setClass(context, UnicomPushService.class);
		 intent.putExtra(EXTRA_CAN_BE_STOPPED, false);
		 context.startService(intent);
	 }
	 
	 /**
	  * Both intents pass through onStartCommand in order. The first stops the running instance and
	  * the second starts it again as non-stoppable.
	  */
	 public static void restartPushService(Context context){
		 stopPushService(context);
		 startPushService(context);
	 }
	 
	 /**
	  * Goes through onStartCommand rather than stopService, so isCanBeStopped becomes true and
	  * onDestroy ends the process instead of restarting.
	  */
	 public static void stopPushService(Context context) {
		 Intent intent = new Intent();
		 intent.setClass(context, UnicomPushService.class);
		 intent.putExtra(EXTRA_CAN_BE_STOPPED, true);
		 context.startService(intent);
	 }
	 
	 /**
	  * Stops the service directly. onDestroy then acts on whatever can_be_stopped value the last
	  * start intent carried.
	  */
	 public static void stopService(Context context) {
		 Intent intent = new Intent();
		 intent.setClass(context, UnicomPushService.class);
         context.stopService(intent);
	 }

	    /**
     * 判断服务是否已经启动
      */
	 public static boolean hasLaunched(Context context) {
	        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	        // Only the first 50 running services are examined.
	        ArrayList<ActivityManager.RunningServiceInfo> serviceList = (ArrayList<ActivityManager.RunningServiceInfo>) am.getRunningServices(50);

	        boolean hasLaunched = false;
	        for(int i=0; i<serviceList.size(); i++) {
	            ActivityManager.RunningServiceInfo runningServiceInfo = serviceList.get(i);
	            if(UnicomPushService.class.getName().equals(runningServiceInfo.service.getClassName().toString())) {
	                // A matching entry with pid 0 counts as not launched. Either way, the loop
	                // stops at the first match.
	                if(runningServiceInfo.pid != 0) {
	                    hasLaunched = true;
	                }
	                break;
	            }
	        }

	        return hasLaunched;
	    }
	 
}
