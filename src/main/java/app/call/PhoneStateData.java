/*
 * A phone state listener that remembers the current call's number, state, direction and start
 * time, along with the length and success of the last call. Each setter persists its value to the
 * private PhoneState shared preferences, and the constructor restores them, so state survives a
 * new instance. scheduleCallLogRead reads the newest call log entry on a timer thread to fill in
 * the last call's outcome. getLastCallLength and getLastCallSuccessful wait on a shared lock while
 * that read is marked running, and the timer task wakes them. The class also mutes or unmutes the
 * ringer, tries to end a call with a media-button fallback, and checks call log access.
 */
package app.call;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Build;
import android.provider.CallLog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class PhoneStateData extends PhoneStateListener {

    private final String logTag = PhoneStateData.class.getSimpleName();
    /**
     * Compared exactly and case-sensitively with Build.MANUFACTURER in canReadCallLog.
     */
    private final String huaweiManufacturer = "HUAWEI";

    /**
     * Only loaded from preferences here; no method in this class sets it.
     */
    private boolean blocked;
    private SharedPreferences prefs;
    private String phoneNumber;
    private int phoneState;
    /**
     * Matched against the call log entry's date; previousCallInitiatedTime keeps the value it
     * replaced.
     */
    private long callInitiatedTime;
    private long previousCallInitiatedTime;
    private long lastCallLength;
    private boolean lastCallSuccessful;
    private boolean isIncoming;
    private Context context;
    /**
     * Set only on API 23 and above, when this class muted a ringer that was not already muted, so
     * unmuting restores only what it changed.
     */
    private boolean mutedByUs;
    /**
     * Starts at Long.MAX_VALUE, so isTimeoutElapsed sees a negative elapsed time and returns false
     * until setPhoneNumber records a time. That only happens on API 19 and below.
     */
    private long numberSetTime = Long.MAX_VALUE;
    /**
     * True from scheduleCallLogRead until a read finishes. The blocking getters wait while it is
     * true.
     */
    private boolean threadRunning = false;
    /**
     * Tells the timer task whether a getter is waiting, so it calls notifyAll only when someone
     * needs waking.
     */
    private boolean requestPending = false;
    /**
     * Monitor shared by the call log read task and both blocking getters.
     */
    private final Object lock = new Object();

    /**
     * Used only for log and toString output. It formats epoch millis as time of day in the default
     * time zone.
     */
    private final SimpleDateFormat timeFormat =
            new SimpleDateFormat("HH:mm:ss", Locale.US);

    /**
     * Each field is restored from the same key its setter writes. The defaults describe an idle,
     * not-incoming call with an empty number and zero times. A missing previous time falls back to
     * the current start time.
     */
    public PhoneStateData(Context context) {
        this.context = context;
        AppLogger.debug(logTag, "new Phone state ... reading from shared preferences first ...");
        prefs = context.getSharedPreferences("PhoneState", Context.MODE_PRIVATE);

        isIncoming = prefs.getBoolean("mIsIncoming", false);
        blocked = prefs.getBoolean("blocked", false);
        phoneState = prefs.getInt("mPhoneState", TelephonyManager.CALL_STATE_IDLE);
        phoneNumber = prefs.getString("phoneNumber", "");
        lastCallSuccessful = prefs.getBoolean("mIsTheLastCallSuccessful", false);
        lastCallLength = prefs.getLong("mLastCallLength", 0);
        callInitiatedTime = prefs.getLong("mTimeWhenCallWasInitiated", 0);

        previousCallInitiatedTime = prefs.getLong("mPreviousTimeWhenCallWasInitiated", callInitiatedTime);
    }
    /**
     * commit writes synchronously, so the value is persisted before the setter returns and
     * survives a process restart.
     */
    public void setLastCallSuccessful(boolean lastCallSuccessful){
        this.lastCallSuccessful = lastCallSuccessful;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("mIsTheLastCallSuccessful", lastCallSuccessful);
        editor.commit();
    }

    public long getNumberSetTime() {
        return numberSetTime;
    }

    /**
     * Waits on the lock while a call log read is scheduled or running, then returns the value that
     * read left. wait releases the lock so the timer task can enter. If interrupted, it stops
     * waiting and returns whatever value is current.
     */
    public boolean getLastCallSuccessful(){
        synchronized (lock) {
            AppLogger.debug(logTag, "get isTheLastCallSuccessful() request at " + timeFormat.format(new Date()));

            requestPending = true; // mark that something is requesting isTheLastCallSuccessful

            AppLogger.debug(logTag, "isRequestingVarFromThread: " + requestPending);
            //if thread is running then wait
            AppLogger.debug(logTag, "isThreadRunning: " + threadRunning);
            try {
                // The loop rechecks threadRunning after every wake, because the task also notifies
                // after scheduling a retry that leaves the flag set.
                while (threadRunning) {
                    lock.wait();
                }
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }

            requestPending = false; // reset isRequestingVarFromThread

            AppLogger.debug(logTag, "isRequestingVarFromThread: " + requestPending);
            AppLogger.debug(logTag, "returning call length at " + timeFormat.format(new Date()));


            //return lastCallSuccessful
            return lastCallSuccessful;
        }
    }
    public boolean isBlocked() {
        return blocked;
    }
    public void setLastCallLength(long lastCallLength){
        this.lastCallLength = lastCallLength;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("mLastCallLength", lastCallLength);
        editor.commit();
    }
    /**
     * Same wait protocol as getLastCallSuccessful. It returns the length that the call log read
     * stores in seconds.
     */
    public long getLastCallLength() {
        synchronized (lock) {
            AppLogger.debug(logTag, "get call length request at " + timeFormat.format(new Date()));

            requestPending = true; // mark that something is requesting lastCallLength

            AppLogger.debug(logTag, "isRequestingVarFromThread: " + requestPending);
            //if thread is running then wait
            AppLogger.debug(logTag, "isThreadRunning: " + threadRunning);
            try {
                while (threadRunning) {
                    lock.wait();
                }
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }

            requestPending = false; // reset isRequestingVarFromThread

            AppLogger.debug(logTag, "isRequestingVarFromThread: " + requestPending);
            AppLogger.debug(logTag, "returning call successfull at " + timeFormat.format(new Date()));

            return lastCallLength;

        }
    }

    public void setIncoming(boolean incoming){
        isIncoming = incoming;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("mIsIncoming", incoming);
        editor.commit();
    }
    public boolean isIncoming() {
        return isIncoming;
    }

    public void setPhoneState(int state) {
        phoneState = state;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("mPhoneState", state);
        editor.commit();
    }
    public int getPhoneState() {
        return phoneState;
    }

    public long getCallInitiatedTime() {
        return callInitiatedTime;
    }
    /**
     * Shifts the old start time into previousCallInitiatedTime before storing the new one, and
     * both are persisted together.
     */
    public void setCallInitiatedTime(long callInitiatedTime) {
        this.previousCallInitiatedTime = this.callInitiatedTime;
        this.callInitiatedTime = callInitiatedTime;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("mTimeWhenCallWasInitiated", callInitiatedTime);
        editor.putLong("mPreviousTimeWhenCallWasInitiated", previousCallInitiatedTime);
        editor.commit();
    }

    @Override
    public String toString(){
        // The three TelephonyManager states are printed by name; any other value prints as
        // unknown.
        return new StringBuffer("PhoneStateData{").
                append("phoneNumber=").append(phoneNumber).
                append(", isIncoming=").append(isIncoming).
                append(", pho" +
                        "neState=").append(phoneState == TelephonyManager.CALL_STATE_OFFHOOK ?
                "offhook" : phoneState == TelephonyManager.CALL_STATE_RINGING ? "ringing" : phoneState == TelephonyManager.CALL_STATE_IDLE ? "idle" : "unknown").
                append(", mPreviousTimeWhenCallWasInitiated=").append(timeFormat.format(previousCallInitiatedTime)).
                append(", timeWhenCallWasInitiated=").append(timeFormat.format(callInitiatedTime)).
                append(", lastCallLength=").append(lastCallLength).
                append(", isTheLastCallSuccessful=").append(lastCallSuccessful).
                append('}').toString();
    }


    /**
     * Returns false on any device whose manufacturer string is exactly HUAWEI, whatever the
     * permission. Otherwise it checks READ_CALL_LOG for this process or its caller.
     */
    public boolean canReadCallLog() {
        String model = Build.MANUFACTURER;
        AppLogger.debug("#€%", "model are = " + model);
        if(model.equals(huaweiManufacturer)) return false;
        int permissionRes = 0;
        Context applicationContext = context.getApplicationContext();
        permissionRes = applicationContext.checkCallingOrSelfPermission(Manifest.permission.READ_CALL_LOG);

        AppLogger.debug(logTag, "Permission to read from log: " + permissionRes);

        return (permissionRes == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Read call log and set call length read from log
     */

    public void scheduleCallLogRead(final long delay) {

        // Set before the timer is scheduled, so a getter called during the delay already blocks.
        threadRunning = true;

        AppLogger.debug(logTag, "set call length request at " + timeFormat.format(new Date()));

            // Each call creates a new Timer whose thread runs this single task after delay
            // milliseconds.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {

                    synchronized (lock) {


                        AppLogger.debug(logTag, "isThreadRunning: " + threadRunning);

                        boolean done = false;
                        final String[] projection = new String[] { CallLog.Calls.DURATION, CallLog.Calls.DATE, CallLog.Calls.NUMBER, CallLog.Calls.TYPE};
                        Cursor cursor = null;


                        ContentResolver contentResolver = context.getApplicationContext().getContentResolver();
                        // Sorting by date descending makes moveToFirst read only the most recent
                        // call. A null cursor or an empty log leaves done false and schedules no
                        // retry.
                        cursor = contentResolver.query(CallLog.Calls.CONTENT_URI, projection, null, null, CallLog.Calls.DATE + " DESC");

                        if (cursor != null) {

                            int numberIdx = cursor.getColumnIndex(CallLog.Calls.NUMBER);
                            int durationIdx = cursor.getColumnIndex(CallLog.Calls.DURATION);
                            int callTypeIdx = cursor.getColumnIndex(CallLog.Calls.TYPE);
                            int dateIdx = cursor.getColumnIndex(CallLog.Calls.DATE);

                            if (cursor.moveToFirst()) {

                                String Number = cursor.getString(numberIdx);
                                int duration = cursor.getInt(durationIdx);
                                int callType = cursor.getInt(callTypeIdx);
                                long date = cursor.getLong(dateIdx);
                                AppLogger.info(logTag, "setLatestOutgoingCallDurationFromLog number:" + Number);
                                AppLogger.info(logTag, "setLatestOutgoingCallDurationFromLog PhoneStateData.number:" + PhoneStateData.this.phoneNumber);
                                AppLogger.info(logTag, "setLatestOutgoingCallDurationFromLog duration:" + duration);
                                AppLogger.info(logTag, "setLatestOutgoingCallDurationFromLog callType:" + callType);


                                AppLogger.info(logTag, "mPreviousTimeWhenCallWasInitiated: " + timeFormat.format(previousCallInitiatedTime));
                                AppLogger.info(logTag, "mTimeWhenCallWasInitiated: " + timeFormat.format(callInitiatedTime));
                                AppLogger.info(logTag, "dateFromLog: " + timeFormat.format(date));

                                // The length is taken from the newest entry before checking that
                                // the entry belongs to this call. A later give-up resets it to 0.
                                lastCallLength = duration;
                                ConfigHolder configHolder = ConfigHolder.getInstance(context.getApplicationContext());

                                AppLogger.info(logTag, "Math.abs(date - mTimeWhenCallWasInitiated): " + Math.abs(date - callInitiatedTime));
                                AppLogger.info(logTag, "Number.compareTo(phoneNumber.trim()): " + Number.compareTo(phoneNumber.trim()));
                                AppLogger.info(logTag, "number: " + Number);
                                AppLogger.info(logTag, "phoneNumber: " + phoneNumber);



                                // The stored number is replaced by its normalized form, so this
                                // read also changes what getPhoneNumber returns. The new value is
                                // not written to preferences.
                                phoneNumber = PhoneNumberFormatter.normalize(phoneNumber);
                                AppLogger.info(logTag, "phoneNumber trimmed: " + phoneNumber);
                                // The entry counts as this call only if its number equals the
                                // normalized number exactly and its date lies within 3000 ms of
                                // the recorded start time.
                                if (Number.compareTo(phoneNumber.trim()) == 0 && Math.abs(date - callInitiatedTime) <= 3000) {
                                    AppLogger.info(logTag, "CLog date seems to be valid ...");

                                    // Success needs a call that was not missed and lasted longer
                                    // than the configured threshold, divided by 1000 to compare in
                                    // seconds. For example, a threshold of 5500 becomes 5, so a
                                    // 5-second call fails and a 6-second call succeeds.
                                    lastCallSuccessful = callType != android.provider.CallLog.Calls.MISSED_TYPE && (duration > configHolder.getClientConfig().z() / 1000L);
                                    done = true;

                                    // save the call length and call successful to shared preferences
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putLong("mLastCallLength", lastCallLength);
                                    editor.putBoolean("mIsTheLastCallSuccessful", lastCallSuccessful);
                                    editor.commit();

                                } else {

                                    cursor.close();
                                    // Retries with the delay grown by 500 while the delay was at
                                    // most 1000. Starting from 0, reads therefore run after 0,
                                    // 500, 1000 and 1500 ms waits before giving up. threadRunning
                                    // stays true across the retries.
                                    if (delay <= 1000) {
                                        AppLogger.warn(logTag, "Wrong log date! Reading again with 200ms delay ... Current msToWaitBeforeReadingTheCallLog is " + delay);
                                        scheduleCallLogRead(delay + 500);
                                    } else {
                                        // Gives up by recording an unsuccessful zero-length call,
                                        // so waiting getters receive a definite answer.
                                        AppLogger.warn(logTag, "Couldn't use the call logs. Forcing rightCall log to true so we don't enter an infinite loop ...");
                                        lastCallSuccessful = false;
                                        lastCallLength = 0;
                                        done = true;

                                        // save the call length and call successful to shared preferences
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putLong("mLastCallLength", lastCallLength);
                                        editor.putBoolean("mIsTheLastCallSuccessful", lastCallSuccessful);
                                        editor.commit();
                                    }
                                }
                            }
                            cursor.close();
                        }

                        // Only a finished read clears the flag; a retry leaves it set for the next
                        // task.
                        if(done) {
                            threadRunning = false;
                        }

                        AppLogger.debug(logTag, "isThreadRunning: " + threadRunning);
                        AppLogger.debug(logTag, "isRequestingVarFromThread: " + requestPending);

                        // Waiters are woken even after a retry is scheduled; they recheck
                        // threadRunning and wait again.
                        if (requestPending) {
                            AppLogger.debug(logTag, "notifying getCallLength method ...");
                            lock.notifyAll();
                        }

                    }
                }
            },delay);

    }


    /**
     * Below API 23 it sets the ring stream's mute state directly on every call. From API 23 it
     * mutes only a stream that is not already muted, and unmutes only if it did that muting
     * itself. A ringer the user muted therefore stays muted.
     */
    public void setCallAudioMuted(boolean muted) {
        AudioManager audioManager;

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (muted) {


            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                audioManager.setStreamMute(AudioManager.STREAM_RING, true);
            } else if (!audioManager.isStreamMute(AudioManager.STREAM_RING)) {
                mutedByUs = true;
                audioManager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_MUTE, 0);
            }

        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (mutedByUs) {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_UNMUTE, 0);
                    mutedByUs = false;
                }
            } else {
                audioManager.setStreamMute(AudioManager.STREAM_RING, false);
            }
        }
    }

    /*
        Try to end an in progress call
     */
    public boolean endCall(Context context) {

        boolean result = true;

        // Models are matched by substring of Build.MODEL. A match skips the direct attempts and
        // goes straight to the media-button fallback.
        String [] modelsThatNeedServiceStarter =
                {"DROIDX",
                "P500",
                "LW690",
                "MS690",
                "LS670",
                "P509",
                "US670",
                "VM670",
                "P505",
                "VS660"};
        boolean deviceNeedServiceStarter = false;

        for (int i = 0 ; i < modelsThatNeedServiceStarter.length && !deviceNeedServiceStarter ; i++){
            if(Build.MODEL.contains(modelsThatNeedServiceStarter[i])){
                deviceNeedServiceStarter = true;
            }
        }
        if(!deviceNeedServiceStarter){
            try {
                // From API 9 the request goes to ServiceStarter and the method returns true once
                // that call returns. An exception from it falls through to the fallback.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {

                    ServiceStarter.getInstance(context).endCall();

                    return result;
                } else {

                    // Look up the hidden getITelephony method
                    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

                    // Reflection reaches the hidden getITelephony method on the manager's runtime
                    // class. setAccessible is needed because that method is not public, and a
                    // non-null result counts as success.
                    Class c = Class.forName(tm.getClass().getName());
                    Method m = c.getDeclaredMethod("getITelephony");
                    m.setAccessible(true);

                    TelephonyInterface telephonyService = (TelephonyInterface)m.invoke(tm);

                    if (telephonyService != null) {
                        return result;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // Send a headset hook media button broadcast as a fallback
        try {
            // Simulates a long press of the headset hook key, delivered only to receivers holding
            // CALL_PRIVILEGED. The method returns false after this fallback whether or not the
            // broadcast was sent.
            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            KeyEvent keyDown = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
            KeyEvent changeFlags = KeyEvent.changeFlags(keyDown, KeyEvent.FLAG_LONG_PRESS);
            KeyEvent changeTimeRepeat = KeyEvent.changeTimeRepeat(changeFlags, 0L, 1);

            intent.putExtra(Intent.EXTRA_KEY_EVENT, changeTimeRepeat);
            context.getApplicationContext().sendOrderedBroadcast(intent, "android.permission.CALL_PRIVILEGED");
        } catch (Exception e) {
            e.printStackTrace();
        }


        return false;
    }

    public void setPhoneNumber(String phoneNumber){

        // Null becomes an empty string, so the trim and compare calls in the call log read never
        // see null.
        if(phoneNumber == null) phoneNumber = "";

        // The time used by isTimeoutElapsed is recorded only on API 19 and below; on newer
        // versions numberSetTime keeps its previous value.
        if(Build.VERSION.SDK_INT <= 19){
            this.numberSetTime = System.currentTimeMillis();
        }

        this.phoneNumber = phoneNumber;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("phoneNumber", this.phoneNumber);
        editor.commit();


    }

    public boolean isTimeoutElapsed(){
        // Returns true once more than 5000 ms have passed since setPhoneNumber recorded a time.
        // With no recorded time, the difference is negative and the result is false.
        long timePassed = System.currentTimeMillis() - numberSetTime;
        AppLogger.debug("#€%&", "timePassed " + timePassed);
        return timePassed > 5000;
    }

    public String getPhoneNumber(){
        return phoneNumber;
    }


}
