/*
 * Turns the platform's outgoing-call and phone-state broadcasts into a call lifecycle, and when
 * the call ends decides whether to show the WIC view and which after-call screen to open.
 * processIntent2 reads each intent, records the number and state in the shared PhoneStateData, and
 * passes state changes to onCallStateChanged2. That method branches on ringing, off-hook and idle;
 * other intents, and every intent while the receiver or SDK is disabled, go on to nextReceiver.
 * Ringing and outgoing off-hook may broadcast a number search through createSearch, which sets
 * searchRequestActive. Worker threads then wait on lock until that flag clears, read the Search
 * held by the client config, and end in generateIntentAndBroadcast and startCallerIdActivity. The
 * static lastCallState is shared by all instances and lets each state change know which state came
 * before it.
 */
package app.call;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.calldorado.analytics.CalldoradoStatsReceiver;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.ad.AdLoadingService;
import com.calldorado.android.contact.Contact;
import com.calldorado.android.contact.ContactApi;
import com.calldorado.android.db.dao.Bo;
import com.calldorado.android.db.dao.EventModel;
import com.calldorado.android.ui.CallerIdActivity;
import com.calldorado.data.Item;
import com.calldorado.data.Phone;
import com.calldorado.data.Search;
import com.calldorado.data.Setting;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * This class is used to track the state of the phone.
 */
public class CallStateReceiver extends BaseCallReceiver {
    /**
     * Logging tag used by every log call in this class; it has no effect on behaviour.
     */
    static final String TAG = "U6I";
    /**
     * the last number of an outgoing or incoming call
     */
    private static String savedNumber;
    /**
     * Static, so every receiver instance shares it. The constructor seeds it from PhoneStateData,
     * repeated states are ignored by comparing against it, and it is updated only at the end of
     * onCallStateChanged2.
     */
    private static int lastCallState;
    /**
     * Raw incoming number from the latest PHONE_STATE extras, before normalisation.
     * handleIncomingCall later writes this raw value into the contact Search.
     */
    private static String incomingNumber;
    /**
     * Context used for broadcasts, system services, contact lookups and starting the activity.
     */
    Context context;
    /**
     * Shared call record from the registry. It holds the number, direction, state, start time,
     * length and success flag that every method here reads and writes.
     */
    PhoneStateData phoneStateData;
    /**
     * Reloaded on every processIntent2 call. The other methods read it without loading it, so they
     * rely on processIntent2 having run first.
     */
    private Setting settings;
    /**
     * Only appears in a log line; nothing here sets it.
     */
    private boolean isSendingSms = false;
    private ClientConfig config;
    /**
     * Controls the WIC view. It is created on ringing or outgoing off-hook, and destroyed on idle,
     * on a missed call, on call end or when a search comes back empty.
     */
    private WicController wicController;
    /**
     * Gets every normalised number that passes validation in handleIncomingCall or
     * handleOutgoingCall.
     */
    private PhoneNumberCache numberCache;

    /**
     * Takes its collaborators from the registry inherited from BaseCallReceiver. lastCallState is
     * copied from the stored phone state, so a new instance does not treat the current state as a
     * change.
     */
    public CallStateReceiver(Context context) {
        super(context);
        this.context = context;
        config = registry.getClientConfig();
        wicController = registry.getWicController();
        phoneStateData = registry.getPhoneStateData();
        lastCallState = phoneStateData.getPhoneState();
        numberCache = registry.getNumberCache();
    }

    /**
     * Returns false only when both arguments are non-null and number exactly equals one of the
     * emergency numbers listed for the country code spCntr. With a null argument or an unknown
     * country code the result is true. The match is plain string equality, so a number is not
     * matched if it is written differently from the list, for example with a prefix or spaces.
     */
    private boolean isNumberAllowed(String spCntr, String number) {
        // Check if the number is an emergency number of the country
        AppLogger.debug("#€%", "mcc = " + spCntr + " : number = " + number);
        if (number != null && spCntr != null) {
            String[] emergencyNumbersForCountry = EmergencyNumbers.EMERGENCY_NUMBERS.get(spCntr);
            if (emergencyNumbersForCountry != null) {
                for (String emergencyNumber : emergencyNumbersForCountry) {
                    if (emergencyNumber.equals(number)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Entry point for each broadcast this receiver gets. Intents it handles are consumed here, and
     * only unhandled or disabled cases are passed on to nextReceiver.
     */
    @Override
    public void processIntent2(Intent bintent) {
        Intent intent = bintent;
        // An intent flagged shouldTriggerAcFromSms skips the enabled checks and state handling. It
        // only loads the settings, which handleIncomingCallEnded reads, and then runs the
        // incoming-call-ended path.
        if (intent.getBooleanExtra("shouldTriggerAcFromSms", false)) {
            AppLogger.debug(TAG, "processIntent()   starting Aftercall after sending a sms");

            settings = registry.getSettingsHolder().getSettings();

            handleIncomingCallEnded();
            return;
        }
        settings = registry.getSettingsHolder().getSettings();

        boolean isSDKDisabled = settings.k();

        // While the SDK or this receiver is disabled, no state is recorded here and the intent
        // only goes down the chain. Without a nextReceiver it is dropped.
        if (isSDKDisabled || !receiverEnabled) {
            if (isSDKDisabled) {
                CalldoradoStatsReceiver.g(context);
            }
            if (nextReceiver != null) {
                nextReceiver.processIntent2(intent);
            }
        } else {
            //only go on if sdk is enabled

            if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {

                AppLogger.debug(TAG, " processing intent NEW_OUTGOING_CALL ...");

                // The dialed number arrives only with NEW_OUTGOING_CALL. It is stored here so the
                // later off-hook state, whose extras carry no number for outgoing calls, can use
                // it through PhoneStateData.
                savedNumber = intent.getStringExtra("android.intent.extra.PHONE_NUMBER");

                AppLogger.debug(TAG, "PrevmSavedNumber: " + phoneStateData.getPhoneNumber());
                phoneStateData.setPhoneNumber(savedNumber);
                // Marks the call as outgoing ahead of the off-hook change; the off-hook branch
                // sets it again when no ringing came first.
                phoneStateData.setIncoming(false);

                AppLogger.info(TAG, "TelephonyManager.EXTRA_INCOMING_NUMBER: " + savedNumber);
                AppLogger.debug(TAG, "PhoneStateData.phoneNumber: " + phoneStateData.getPhoneNumber());


            } else if (intent.getAction().equals("android.intent.action.PHONE_STATE")) {

                AppLogger.debug(TAG, "Processing intent PHONE_STATE ...");

                final String stateStr;
                /* Check if we have any extras here and if it has the state*/
                if (intent != null && intent.getExtras() != null && intent.getExtras().getString("state") != null) {
                    stateStr = intent.getExtras().getString("state");
                    AppLogger.info(TAG, "TelephonyManager.EXTRA_STATE: " + stateStr);
                } else {
                    stateStr = null;
                }

                /* Check if we have any extras here and read the incoming number*/
                if (intent != null && intent.getExtras() != null) {
                    incomingNumber = intent.getExtras().getString("incoming_number");


                } else {
                    incomingNumber = null;
                }

                // The stored number is only overwritten when this broadcast carries one. An
                // off-hook or idle broadcast without extras therefore keeps the number from
                // ringing or from the outgoing intent.
                if (incomingNumber != null) {
                    phoneStateData.setPhoneNumber(incomingNumber);
                }
                AppLogger.info(TAG, "TelephonyManager.EXTRA_INCOMING_NUMBER: " + incomingNumber);
                AppLogger.debug(TAG, "mSavedNumber: " + savedNumber);
                AppLogger.debug(TAG, "PhoneStateData.phoneNumber: " + phoneStateData.getPhoneNumber());


                // Starts at 0, the value of TelephonyManager.CALL_STATE_IDLE. A missing or unknown
                // state string is therefore handled exactly like idle.
                int state = 0;
                if (stateStr != null && stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                    state = TelephonyManager.CALL_STATE_IDLE;
                } else if (stateStr != null && stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                    state = TelephonyManager.CALL_STATE_OFFHOOK;
                } else if (stateStr != null && stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                    state = TelephonyManager.CALL_STATE_RINGING;
                }
                AppLogger.debug(TAG, "state: " + state);
                // The new state is stored before onCallStateChanged2 runs. The code below
                // therefore sees it through phoneStateData.getPhoneState(), while lastCallState
                // still holds the previous state.
                phoneStateData.setPhoneState(state);
                onCallStateChanged2(state, incomingNumber);
            } else {
                if (nextReceiver != null) {
                    nextReceiver.processIntent2(intent);
                }
            }

        }
    }

    /**
     * Compares state with the previous state in lastCallState and acts only on a change. Example:
     * idle, then ringing, off-hook and idle is an answered incoming call; idle, then off-hook and
     * idle is an outgoing call; idle, then ringing and idle is a missed call.
     */
    private void onCallStateChanged2(int state, String stateNumber) {
        AppLogger.info(TAG, "onCallStateChanged() state: " + state + ", number: " + stateNumber + ", mLastState: " + lastCallState);
        // A second broadcast for the same state returns here, before any work and before
        // lastCallState or the stored state is updated again.
        if (lastCallState == state) {
            System.out.println("Last state return....");
            //No change, debounce extras
            return;
        }
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                AppLogger.debug(TAG, "CALL_STATE_RINGING 1");
                CalldoradoStatsReceiver.c(context);

                phoneStateData.setIncoming(true);

                AppLogger.debug(TAG, "CALL_STATE_RINGING 2");
                // On ringing the number is set from this broadcast even when it is null. This
                // clears any earlier number when the caller is hidden.
                phoneStateData.setPhoneNumber(stateNumber);
                AppLogger.debug(TAG, "CALL_STATE_RINGING 3");

                AppLogger.debug(TAG, "CALL_STATE_RINGING 4");
                Date date = new Date();
                // Ringing time is recorded first. If the call is answered, the off-hook branch
                // overwrites it, so the length of an answered call counts from the answer.
                phoneStateData.setCallInitiatedTime(date.getTime());

                AppLogger.debug(TAG, "CALL_STATE_RINGING 5");
                handleIncomingCall();

                AppLogger.debug(TAG, "CALL_STATE_RINGING 6");
                AppLogger.debug(TAG, phoneStateData.toString());
                // The 2 passed here matches the callType used for incoming calls elsewhere in this
                // class; 3 is used for outgoing calls.
                AdLoadingService.a(context, 2, "START_CALL_INTENT");
                break;

            case TelephonyManager.CALL_STATE_OFFHOOK:
                /*
                 * A call has been initiated
                 */
                AppLogger.debug(TAG, "CALL_STATE_OFFHOOK 1");

                // Runs for both answered and outgoing calls, so callInitiatedTime always marks the
                // latest off-hook moment.
                date = new Date();
                phoneStateData.setCallInitiatedTime(date.getTime());

                // Off-hook after ringing is an answered incoming call and needs only the
                // timestamp. Any other previous state means the user placed a call.
                if (lastCallState != TelephonyManager.CALL_STATE_RINGING) {
                    /*
                     * No ring, just an outgoing
                     */
                    phoneStateData.setIncoming(false);
                    AppLogger.debug("#€%&", "timestamp = " + phoneStateData.getNumberSetTime() + " : toOld ? " + phoneStateData.isTimeoutElapsed());
                    // Only on API levels up to KitKat (19), a stored number whose timeout has
                    // elapsed is cleared. This stops an old number from being used for a new
                    // outgoing call.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT && phoneStateData.isTimeoutElapsed()) {
                        AppLogger.debug("#€%&", "timestamp = " + phoneStateData.isTimeoutElapsed());
                        phoneStateData.setPhoneNumber((String) null);
                    }

                    AppLogger.debug(TAG, phoneStateData.toString());
                    handleOutgoingCall();
                    CalldoradoStatsReceiver.c(context);
                    AdLoadingService.a(context, 3, "START_CALL_INTENT");

                }

                break;


            case TelephonyManager.CALL_STATE_IDLE:
                /*
                 * Call has ended.
                 */
                AppLogger.debug(TAG, "CALL_STATE_IDLE 1");

                // Every idle transition reaches this point, including idle broadcasts that follow
                // no call. In that case lastCallState differs from idle, for example after a
                // restart of the receiver.
                CalldoradoStatsReceiver.a(context);
                //destroy ongoing WIC on IDLE state
                wicController.destroy(true, "CALLSTATE IDLE");

                AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

                // A ringer mode of 2 is AudioManager.RINGER_MODE_NORMAL. Only then is the stored
                // muted flag cleared; in silent or vibrate mode it stays set.
                if (audio.getRingerMode() == 2) {
                    AppLogger.debug(TAG, "unmuting phone");
                    phoneStateData.setCallAudioMuted(false);
                }


                AppLogger.debug(TAG, "Destroyed from TelephonyManager.CALL_STATE_IDLE");

                // This one timestamp is used to compute the call length in both the incoming and
                // the outgoing branches below.
                date = new Date();
                /*
                 * Was it incoming
                 */

                AppLogger.debug(TAG, "CALL_STATE_IDLE 2");
                if (phoneStateData.isIncoming()) {

                    AppLogger.debug(TAG, "CALL_STATE_IDLE 3");
                    /*
                     * If the last state was not offhook, the incoming call was missed.
                     */
                    if (lastCallState != TelephonyManager.CALL_STATE_OFFHOOK) {
                        AppLogger.debug(TAG, "CALL_STATE_IDLE 5");
                        phoneStateData.setLastCallSuccessful(false);
                        phoneStateData.setLastCallLength(0L);


                        // Stays true unless some configured foreign number starts with the current
                        // number. Example: with "4512345678" configured and a current number of
                        // "451234", the flag becomes false.
                        boolean isUnkneverForegnNumber = true;
                        for (String s : ConfigHolder.getInstance(context).getForeignConfig().getNumbers()) {
                            if (phoneStateData.getPhoneNumber() != null && s != null && s.startsWith(phoneStateData.getPhoneNumber())) {
                                isUnkneverForegnNumber = false;
                            }
                        }
                        // Broadcasts FIRST_DECLINED_FOREIGN to the package named by config.O()
                        // when config.B() is true and the flag above is still set, and then calls
                        // config.C().
                        if (config.B() && isUnkneverForegnNumber) {
                            Intent i = new Intent("com.ciamedia.caller.id.FIRST_DECLINED_FOREIGN");
                            i.putExtra("phonenumber", phoneStateData.getPhoneNumber());
                            i.setPackage(config.O());
                            context.sendBroadcast(i);
                            config.C();
                        }

                        CallBlockList callBlockList = CallBlockList.getInstance(context);
                        boolean isBlocked = callBlockList != null && callBlockList.isBlocked(phoneStateData.getPhoneNumber());

                        // A blocked caller ends the idle handling here. The after-call logic, the
                        // ad and stats calls, and the updates of lastCallState and the phone state
                        // at the end of the method are all skipped.
                        if (isBlocked) {
                            AppLogger.debug(TAG, "onMissedCall blocked number calling: " + phoneStateData.getPhoneNumber());
                            return;
                        }

                    } else {

                        AppLogger.debug(TAG, "CALL_STATE_IDLE 4");


                        // Answered call: the length runs from off-hook to now. Example: off-hook
                        // at 10 000 ms and idle at 105 400 ms gives 95 400 ms, stored as 95
                        // seconds after integer division.
                        long callTime = date.getTime() - phoneStateData.getCallInitiatedTime();

                        // The two formatters only feed log lines below. In SimpleDateFormat the
                        // letter m means minutes, so "ms" prints minutes followed by a literal s.
                        SimpleDateFormat sdf1 = new SimpleDateFormat("mm:ss:ms");
                        SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss:ms");
                        AppLogger.debug(TAG, "timeWhenLastStateChangeWasInitiated: " + sdf2.format(date));
                        AppLogger.debug(TAG, " phoneStateData.getTimeWhenCallWasInitiated(): " + sdf2.format(phoneStateData.getCallInitiatedTime()));
                        AppLogger.debug(TAG, "callLength without reading the log: " + sdf1.format(callTime));
                        phoneStateData.setLastCallLength((date.getTime() - phoneStateData.getCallInitiatedTime()) / 1000);
                        phoneStateData.setLastCallSuccessful(true);


                    }
                } else {
                    AppLogger.debug(TAG, "CALL_STATE_IDLE 6");
                    AppLogger.debug(TAG, "phoneStateData.hasReadCallLogPermission() " + phoneStateData.canReadCallLog() + " mLastState:" + lastCallState);

                    // For an outgoing call, only a change from off-hook counts. An idle broadcast
                    // with any other previous state leaves the length and success flag as they
                    // were.
                    if (lastCallState == TelephonyManager.CALL_STATE_OFFHOOK) {

                        // When the call log can be read, the length and success flag are left to a
                        // scheduled log read. Calls longer than 5 minutes (300 000 ms) wait 2000
                        // ms, shorter calls 500 ms.
                        if (phoneStateData.canReadCallLog()) {
                            AppLogger.debug(TAG, "CALL_STATE_IDLE 7");

                            long callTime = date.getTime() - phoneStateData.getCallInitiatedTime();

                            SimpleDateFormat sdf1 = new SimpleDateFormat("mm:ss:ms");
                            SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss:ms");
                            AppLogger.debug(TAG, "timeWhenLastStateChangeWasInitiated: " + sdf2.format(date));
                            AppLogger.debug(TAG, " phoneStateData.getTimeWhenCallWasInitiated(): " + sdf2.format(phoneStateData.getCallInitiatedTime()));
                            AppLogger.debug(TAG, "callLength without reading the log: " + sdf1.format(callTime));

                            if (callTime > 5 * 60 * 1000) {
                                phoneStateData.scheduleCallLogRead(2000);
                            } else {
                                phoneStateData.scheduleCallLogRead(500);
                            }
                        } else {
                            AppLogger.debug(TAG, "CALL_STATE_IDLE 8");
                            // Without call log access the length is estimated from the timestamps,
                            // in whole seconds. It counts as successful only if it exceeds
                            // registry.getClientConfig().y() divided by 1000, which is integer
                            // division.
                            phoneStateData.setLastCallLength((date.getTime() - phoneStateData.getCallInitiatedTime()) / 1000);


                            phoneStateData.setLastCallSuccessful(phoneStateData.getLastCallLength() > registry.getClientConfig().y() / 1000);
                        }


                    }
                }

                AppLogger.debug(TAG, phoneStateData.toString());

                AppLogger.debug(TAG, registry.getClientConfig().E() + " : " + searchRequestActive + " : " + registry.getClientConfig().F());

                // Measured from the latest ringing or off-hook time. Example: with config.P() at
                // 60, only calls whose start lies more than 60 000 ms back create the event below.
                long timeSinceStartCall = System.currentTimeMillis() - phoneStateData.getCallInitiatedTime();

                AppLogger.debug("TIMING", "elapsed time : " + timeSinceStartCall);
                if (timeSinceStartCall > config.P() * 1000) {
                    AppLogger.debug("TIMING", "above one minute" + timeSinceStartCall);
                    String callDuration = phoneStateData.getPhoneNumber();

                    // The shared formatter EventModel.a is set to UTC before use, so the stored
                    // time does not depend on the device time zone.
                    EventModel.a.setTimeZone(TimeZone.getTimeZone("UTC"));
                    String isotime = EventModel.a.format(Calendar.getInstance().getTime());

                    EventModel.UU6 calStat = EventModel.UU6.UNKNOWN;

                    // Despite its name, callDuration holds the phone number, and that is what goes
                    // into the model's last argument.
                    EventModel model2 = new EventModel(
                            calStat,
                            false,
                            false,
                            false,
                            EventModel.UUU.PHONECALL,
                            isotime,
                            "unknown",
                            callDuration
                            );

                    Bo dbHelper = Bo.a(context);

                    dbHelper.a(model2);
                }

                // The post-call search is requested only when neither E() nor F() of the client
                // config holds a Search yet. Calls that already have one from ringing or off-hook
                // do not start a second request.
                if (isNumberAllowed(ConfigHolder.getInstance(context).getMcc(context), phoneStateData.getPhoneNumber()) && registry.getClientConfig().E() == null && registry.getClientConfig().F() == null) {
                    AppLogger.debug(TAG, "CALL_STATE_IDLE 9");
                    AppLogger.debug(TAG, "Create AB search for outgoing missed call...");
                    AppLogger.debug(TAG, "searchRequestActive: " + searchRequestActive);

                    createSearch(true, phoneStateData.getPhoneNumber());
                }
                AppLogger.debug(TAG, "CALL_STATE_IDLE 10");
                AppLogger.debug(TAG, "blocked " + phoneStateData.isBlocked());


                // Branches on the success flag set above. Missed incoming calls and outgoing calls
                // below the length threshold take the missed branch; the rest take the call-ended
                // branch.
                if (!phoneStateData.getLastCallSuccessful()) {
                    AppLogger.debug(TAG, "CALL_STATE_IDLE 11");
                    //Missed Call
                    AppLogger.debug(TAG, "PhoneStateData on MissedCall: " + phoneStateData.toString());
                    // Destroyed again here in case the view was shown between the first destroy
                    // and this point.
                    wicController.destroy(true, "CALLSTATE onMissedCall");
                    AppLogger.debug(TAG, "Destroyed from onMissedCall()");
                    AppLogger.debug(TAG, "mSavedNumber: " + savedNumber);
                    String misNum = phoneStateData.getPhoneNumber();
                    AppLogger.debug(TAG, "PhoneStateData.phoneNumber: : " + misNum);
                    // An empty or null number (a hidden caller) shows nothing. It only calls the
                    // stats method b with the current time.
                    if (misNum != null && !misNum.isEmpty()) {
                        boolean isNumberBlocked = phoneStateData.isBlocked();
                        if (!isNumberBlocked) {

                            // Contact lookup through ContactApi.a().b. A null result means the
                            // number is not a saved contact, and that chooses which settings flag
                            // applies below.
                            Contact contact = ContactApi.a().b(context, misNum);

                            if (phoneStateData.isIncoming()) {
                                AppLogger.debug(TAG, "Missed Call - Number: " + misNum);

                                if (contact == null) {
                                    AppLogger.debug(TAG, "Missed Call - contact = null ");
                                    // Unknown missed caller: the after-call screen opens when
                                    // settings.e() is true; otherwise stats method e is called.
                                    if (settings.e()) {
                                        AppLogger.debug(TAG, "Missed Call - startActivityAfterMissedCall");
                                        startActivityAfterMissedCall2();
                                    } else {
                                        CalldoradoStatsReceiver.e(context);
                                    }
                                } else if (settings.f()) {
                                    AppLogger.debug(TAG, "Missed Call - contact!=null " + contact);
                                    startActivityAfterMissedCall2();
                                } else {
                                    AppLogger.debug(TAG, "Missed Call - else of doom ");
                                }

                            } else {
                                AppLogger.debug(TAG, "No answer - Number: " + misNum);

                                // Set when the no-result screen was skipped and stats method e was
                                // already called. The later else-if uses it so that this call is
                                // not repeated.
                                boolean showNoAnswer = false;
                                /*
                                 * Started from the sdk
                                 */
                                if (contact == null) {
                                    // For an unanswered outgoing call to an unknown number, the
                                    // no-result screen and the missed-call screen are decided
                                    // separately. Both may start when settings.i() and
                                    // settings.c() are true.
                                    if (settings.i()) {
                                        startNoResultActivity("NoResAct onMissedCall");
                                    } else {
                                        CalldoradoStatsReceiver.e(context);
                                        showNoAnswer = true;
                                    }

                                    AppLogger.debug(TAG, "No answer - contact == null ");
                                    if (settings.c()) {
                                        AppLogger.debug(TAG, "No answer - startActivityAfterMissedCall ");
                                        startActivityAfterMissedCall2();
                                    } else if (!showNoAnswer) {
                                        CalldoradoStatsReceiver.e(context);
                                    }


                                } else {
                                    // Unanswered outgoing call to a contact: only settings.d()
                                    // decides, and the no-result screen is never tried.
                                    if (settings.d()) {
                                        AppLogger.debug(TAG, "No answer - contact != null ");
                                        startActivityAfterMissedCall2();
                                    } else {
                                        CalldoradoStatsReceiver.e(context);
                                        AppLogger.debug(TAG, "No answer - else of doom ");
                                    }
                                }
                            }
                        }
                    } else {
                        CalldoradoStatsReceiver.b(context, System.currentTimeMillis());
                        AppLogger.debug(TAG, "mSavedNumber is null - hidden number. Don't display anything!");
                    }

                } else {
                    if (phoneStateData.isIncoming()) {
                        AppLogger.debug(TAG, "CALL_STATE_IDLE 12");
                        // An answered incoming call that ended, and a non-incoming call shown as
                        // successful, both land in this else branch.
                        handleIncomingCallEnded();
                    } else {
                        AppLogger.debug(TAG, "CALL_STATE_IDLE 13");
                        AppLogger.debug(TAG, "Outgoing Call Ended: " + savedNumber + " .Destroying WIC Screen...");

                        String phoneNumber = phoneStateData.getPhoneNumber();
                        AppLogger.debug(TAG, "Outgoing Call Ended - PhoneStateData.phoneNumber : " + phoneNumber + " .Destroying WIC Screen...");
                        wicController.destroy(true, "CALLSTATE onOutgoingCallEnded");
                        AppLogger.debug(TAG, "Destroyed from onOutgoingCallEnded");

                        // This lookup uses ContactApi.a().a, whereas the missed-call branch uses
                        // ContactApi.a().b.
                        Contact outgoingContact = ContactApi.a().a(context, phoneNumber);
                        boolean contactExists = outgoingContact != null;

                        long callLength = phoneStateData.getLastCallLength();
                        AppLogger.debug(TAG, "Setting call length in adProfileContainer: " + callLength);


                        boolean completed_call_enabled = settings.g();
                        AppLogger.debug(TAG, "completed_call_enabled:" + completed_call_enabled);

                        // Checks for completed_call_in_contacts parameter
                        boolean completed_call_in_contacts = settings.h();
                        AppLogger.debug(TAG, "completed_call_in_contacts:" + completed_call_in_contacts);

                        boolean allowed = isNumberAllowed(ConfigHolder.getInstance(context).getMcc(context), phoneNumber);

                        // Picks the flag that matches the contact status: settings.g() for unknown
                        // numbers and settings.h() for contacts.
                        boolean shouldShowAc = !contactExists ? completed_call_enabled : completed_call_in_contacts;
                        boolean showNoAnswer = false;
                        // The no-result screen is tried independently of shouldShowAc. It needs
                        // only an allowed number and settings.i().
                        if (allowed && settings.i()) {
                            startNoResultActivity("NoResAct onOutCallEnded");
                        } else {
                            CalldoradoStatsReceiver.e(context);
                            showNoAnswer = true;
                        }

                        if (allowed && shouldShowAc) {
                            AppLogger.debug(TAG, "contactSearch from ServerConfig (SharedPreferences): " + registry.getClientConfig().F());
                            // When F() holds a Search, the screen opens at once as an in-contacts
                            // result, but only while the stored phone state is idle (0).
                            if (registry.getClientConfig().F() != null) {
                                if (phoneStateData.getPhoneState() == 0) {
                                    AppLogger.debug(TAG, "starting activity after successfull outgoing call");
                                    generateIntentAndBroadcast(null, true, 3, true);
                                } else {
                                    AppLogger.warn(TAG, "Activity will not start as the Phone State is not IDLE! ");
                                }
                            } else {
                                // Without F(), a thread waits for the pending search to finish, so
                                // the main flow of this method is not held up.
                                new Thread("startActivityAfterSuccessfulOutgoingCall") {
                                    public void run() {
                                        threads.add(this);
                                        AppLogger.debug(TAG, threads.size() + " running threads after successful outgoing call.");
                                        AppLogger.debug(TAG, "Lock count startActivityAfterSuccessfulOutgoingCall: " + lock.getHoldCount());
                                        synchronized (lock) {
                                            AppLogger.debug(TAG, "Lock held by startActivityAfterSuccessfulOutgoingCall: " + lock.isHeldByCurrentThread());
                                            // Waits on lock's monitor until searchRequestActive is
                                            // cleared and lock is notified. An interrupt ends the
                                            // wait, because the catch block sets the interrupted
                                            // flag again and the loop condition checks it.
                                            while (searchRequestActive && !isInterrupted()) {
                                                try {
                                                    AppLogger.debug(TAG, "Thread " + getName() + " waiting after successful outgoing call");
                                                    lock.wait();
                                                } catch (InterruptedException e) {
                                                    interrupt();
                                                    e.printStackTrace();
                                                }
                                            }

                                            AppLogger.debug(TAG, "Thread " + getName() + " released after successful incoming call");
                                            Search serverSearch = registry.getClientConfig().E();
                                            AppLogger.debug(TAG, "serverSearch=" + serverSearch);
                                            // Opens the screen only if the Search has a() equal to
                                            // 0 and the phone is still idle. Otherwise stats
                                            // method a is called with the current time.
                                            if (serverSearch != null && serverSearch.a() == 0 && phoneStateData.getPhoneState() == 0) {
                                                generateIntentAndBroadcast(serverSearch, false, 3, true);
                                            } else {
                                                CalldoradoStatsReceiver.a(context, System.currentTimeMillis());
                                                AppLogger.warn(TAG, "Search was null on successful outgoing call " + getName());
                                            }
                                        }
                                        // Removal from threads runs after the synchronized block,
                                        // so the thread stays listed for as long as it waits or
                                        // works.
                                        threads.remove(this);
                                        AppLogger.debug(TAG, threads.size() + " threads running after successfull outgoing call.");

                                    }
                                }.start();


                            }
                        } else {
                            // Covers a number that is not allowed or a screen turned off by
                            // settings. It avoids a second stats call when the no-result branch
                            // above already made one.
                            if (!showNoAnswer) {
                                CalldoradoStatsReceiver.e(context);
                            }

                        }
                    }
                }

                // Runs after every idle branch except the blocked-caller return. The 2 or 3
                // follows the stored direction of the call.
                AdLoadingService.a(context, phoneStateData.isIncoming() ? 2 : 3, "END_CALL_INTENT");
                CalldoradoStatsReceiver.b(context);
                break;

        }
        // The stored state is written again after all branches, so later checks of getPhoneState()
        // see the final state even if code in the branches changed it.
        lastCallState = state;
        phoneStateData.setPhoneState(state);
        AppLogger.debug(TAG, "CALL_STATE_IDLE 14 mLastState" + lastCallState + ", state: " + state);
    }

    /**
     * Handles all incoming calls and starts WIC and search if necessary
     */
    private void handleIncomingCall() {
        AppLogger.debug(TAG, "Incoming Call - Number from PhoneStateData: " + phoneStateData.getPhoneNumber());
        // Passes null to config.b and config.a before anything else, so no Search from an earlier
        // call is read as a result for this one.
        config.b((Search) null);
        config.a((Search) null);

        // Interrupts every thread still waiting on an earlier call's search. Their loops then exit
        // instead of opening a screen for the wrong number.
        if (!threads.isEmpty()) {
            for (Thread t : threads) {
                AppLogger.debug(TAG, "Interrupting thread " + t.getName());
                t.interrupt();
            }
        }
        // When w() of the client config is exactly "0", this only broadcasts INITSDK to the app's
        // own package and returns. No search and no WIC are started for this call.
        if (registry.getClientConfig().w().compareTo("0") == 0) {
            AppLogger.debug(TAG, " Guid is not set");
            Intent initIntent = new Intent();
            initIntent.setAction("com.calldorado.android.intent.INITSDK");
            initIntent.setPackage(context.getPackageName());
            context.sendBroadcast(initIntent);

            return;
        }


        // The normalised number is used for validation, the search and the cache. The contact
        // Search below is built from the stored, unnormalised number.
        String phoneNumber = PhoneNumberFormatter.normalize(phoneStateData.getPhoneNumber());

        if (!PhoneNumberFormatter.isValid(phoneNumber) || !isNumberAllowed(ConfigHolder.getInstance(context).getMcc(context), phoneNumber)) {
            return;
        }

        AppLogger.debug(TAG, " Phonenumber is valid");

        // Search.a builds contactSearch from the contact lookup. When it returns null the number
        // is handled as unknown and a server search is requested.
        Contact contact = ContactApi.a().b(context, phoneNumber);
        Search contactSearch = Search.a(context, contact, phoneStateData.getPhoneNumber());
        config.a((Search) null);

        if (contactSearch == null) {
            // The false argument reaches the SEARCH broadcast as isAb. The outgoing path passes
            // true.
            createSearch(false, phoneNumber);
        }

        numberCache.add(phoneNumber);

        boolean wicEnabled = settings.a();
        boolean wicInContactsEnabled = settings.b();

        if (contactSearch != null) {
            // A contact's Search is shown at once when settings.b() is true. Before that, if
            // Search.c(contactSearch) holds and the first item's s() is true, the first phone of
            // that item gets the raw incoming number through b.
            if (wicInContactsEnabled) {
                wicController.create(context, true);
                if (Search.c(contactSearch) && contactSearch.d().get(0).s()) {
                    contactSearch.d().get(0).k().get(0).b(incomingNumber);
                }
                wicController.setSearch(contactSearch);
                wicController.update();
                wicController.show();
            }
        } else {
            // For an unknown number with settings.a() true, the view is created right away. It
            // shows the searching text while a request is pending, and ServerSearchThread fills in
            // the result later.
            if (wicEnabled) {
                wicController.create(context, true);
                if (searchRequestActive) {
                    wicController.setMessage(AppConfig.getInstance().searchingText, phoneNumber);
                }
                new ServerSearchThread().start();
            }
        }


    }

    /**
     * Runs on the SMS-triggered path and when an answered incoming call ends. It decides between
     * the after-call screen and the no-result screen for the stored number.
     */
    private void handleIncomingCallEnded() {
        AppLogger.debug(TAG, "Incoming call ended.");
        wicController.destroy(true, "CALLSTATE Incoming call ended");
        AppLogger.debug(TAG, "Destroyed from onIncomingCallEnded");

        //handling of no answer call
        String endNumber = phoneStateData.getPhoneNumber();

        Contact outgoingContact = ContactApi.a().a(context, endNumber);
        boolean contactExists = outgoingContact != null;
        boolean allowed = isNumberAllowed(ConfigHolder.getInstance(context).getMcc(context), endNumber);
        // Starts as true and is cleared by settings.g() for unknown numbers or settings.h() for
        // contacts. Example: a contact with settings.h() false gets no after-call screen.
        boolean shouldShowAc = true;

        /*
         * If it's not in the contacts list check if `completed_call` is enabled.
         */
        if (!contactExists) {
            if (!settings.g()) {
                AppLogger.warn(TAG, "Not starting activity! ScreenConfig completedCall: " + settings.g());
                shouldShowAc = false;
            }
        }
        // Otherwise check if `completed_call_in_contacts` is enabled.
        else if (!settings.h()) {
            AppLogger.warn(
                    TAG,
                    "Not starting activity! ScreenConfig completed_call_in_contacts: " + settings.h()
            );
            shouldShowAc = false;
        }

        boolean showNoAnswer = true;

        // The after-call screen needs the number to be allowed as well; emergency numbers never
        // get one.
        if (allowed && shouldShowAc) {

            startActivityAfterIncomingCall();
            showNoAnswer = false;
        } else {
            CalldoradoStatsReceiver.e(context);

        }

        // This can start the no-result thread even when the after-call screen was started above.
        // If both were skipped, stats method e was already called once.
        if (allowed && settings.i()) {
            startNoResultActivity("NoResAct OnIncomingEnded");
        } else if (!showNoAnswer) {
            CalldoradoStatsReceiver.e(context);
        }
    }

    /**
     * Mirrors handleIncomingCall for the off-hook state of a placed call. The differences are that
     * it calls createSearch with true, creates the WIC with false, and sets the contact Search's
     * phone to the normalised number.
     */
    private void handleOutgoingCall() {
        AppLogger.debug(TAG, "Outgoing Call - Number: " + savedNumber);
        AppLogger.debug(TAG, "outgoing Call - Number from PhoneStateData: " + phoneStateData.getPhoneNumber());
        config.b((Search) null);
        config.a((Search) null);
        // Interrupts any running threads
        for (Thread t : threads) {
            AppLogger.debug(TAG, "Interrupting thread " + t.getName());
            t.interrupt();
        }
        /*
         * If a GUID is not set then send the INITSDK broadcast.
         */
        if (registry.getClientConfig().w().compareTo("0") == 0) {
            AppLogger.debug(TAG, " Guid is not set! Sending INIT intent.");
            Intent i = new Intent();
            i.setAction("com.calldorado.android.intent.INITSDK");
            i.setPackage(context.getPackageName());
            context.sendBroadcast(i);
            return;
        }
        String phoneNumber = PhoneNumberFormatter.normalize(phoneStateData.getPhoneNumber());

        /*
         * Start Search, WIC and Activity only if the number
         * is valid. (@see PhoneNumberFormatter.isValid)
         */
        if (!PhoneNumberFormatter.isValid(phoneNumber) || !isNumberAllowed(ConfigHolder.getInstance(context).getMcc(context), phoneNumber)) {
            return;
        }

        AppLogger.debug(TAG, " Phonenumber is valid");

        Contact contact = ContactApi.a().b(context, phoneNumber);
        Search contactSearch = Search.a(context, contact, phoneStateData.getPhoneNumber());
        config.a((Search) null);

        //Not in contacts
        if (contactSearch == null) {
            createSearch(true, phoneNumber);
        }

        numberCache.add(phoneNumber);

        /*
         * Flags that define whether we should show the WIC screen
         * and/or start our SDK (AfterCall) activity.
         */
        boolean wicEnabled = settings.a();
        boolean wicInContactsEnabled = settings.b();

        AppLogger.debug(TAG, "wicInContactsEnabled " + wicInContactsEnabled + ", wicEnabled " + wicEnabled);
        if (contactSearch != null) {
            if (wicInContactsEnabled) {
                // Here the first phone of the contact Search is set before the view is created,
                // using the normalised number rather than the raw one.
                if (Search.c(contactSearch) && contactSearch.d().get(0).s()) {
                    contactSearch.d().get(0).k().get(0).b(phoneNumber);
                }
                wicController.create(context, false);
                wicController.setSearch(contactSearch);
                wicController.update();
                wicController.show();
            }
        } else {
            if (wicEnabled) {
                wicController.create(context, false);
                AppLogger.debug(TAG, "searchRequestActive " + searchRequestActive);

                if (searchRequestActive) {
                    wicController.setMessage(AppConfig.getInstance().searchingText, phoneNumber);
                }
                // OutOfMemoryError from starting the thread is caught and logged. The WIC view
                // created above then stays with its searching message.
                try {
                    new ServerSearchThread().start();
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    AppLogger.warn(TAG, "Exception e = " + e.getMessage());
                }
            } else {
                AppLogger.warn(TAG, "!!! Wic is disabled in ScreenConfig !!!");
            }
        }
    }

    /**
     * Shows the NoResultActivity if appropriate.
     * Called from missed call, outgoing and incoming call ended.
     */
    private void startNoResultActivity(final String fromWhere) {
        // The thread below waits for a running search before checking. Its logs reuse the text
        // about successful outgoing calls, even though it is used on the missed-call path and on
        // both call-ended paths.
        AppLogger.debug(TAG, "fromWhere: " + fromWhere);

        // When F() holds a Search, no no-result screen is tried at all.
        if (registry.getClientConfig().F() != null) {
            return;
        }

        new Thread("startNoResultActivity") {
            public void run() {
                threads.add(this);
                AppLogger.debug(TAG, threads.size() + " running threads after successful outgoing call.");
                AppLogger.debug(TAG, "Lock count startNoResultActivity: " + lock.getHoldCount());
                synchronized (lock) {
                    AppLogger.debug(TAG, "Lock held by startNoResultActivity: " + lock.isHeldByCurrentThread());
                    while (searchRequestActive && !isInterrupted()) {
                        try {
                            AppLogger.debug(TAG, "Thread " + getName() + " waiting after successful outgoing call");
                            lock.wait();
                        } catch (InterruptedException e) {
                            interrupt();
                            e.printStackTrace();
                        }
                    }

                    AppLogger.debug(TAG, "Thread " + getName() + " released after successful outgoing call");
                    Search serverSearch = registry.getClientConfig().E();
                    AppLogger.debug(TAG, "serverSearch=" + serverSearch + " number on phonestate = " + phoneStateData.getPhoneNumber());
                    // Unlike the after-call threads, this requires E()'s a() to be non-zero,
                    // together with an idle phone, settings.i() and a non-empty number.
                    if (serverSearch != null &&
                            serverSearch.a() != 0 &&
                            phoneStateData.getPhoneState() == 0 &&
                            settings.i() &&
                            phoneStateData.getPhoneNumber() != null && !phoneStateData.getPhoneNumber().isEmpty()) {


                        String number = phoneStateData.getPhoneNumber();
                        // The number counts as unknown when it is empty or equals "-1", "(-1)",
                        // "-2" or "(-2)". In that case stats method a is called instead of showing
                        // the screen.
                        boolean unknowNumber = number == null || (number != null && (number.length() == 0 || number.compareTo("-1") == 0 || number.compareTo("(-1)") == 0 || number.compareTo("-2") == 0 || number.compareTo("(-2)") == 0));

                        if (!unknowNumber) {
                            startNoResultFrom("startThreadNoResultActivity");
                        } else {
                            CalldoradoStatsReceiver.a(context, System.currentTimeMillis());
                        }
                    } else {
                        CalldoradoStatsReceiver.a(context, System.currentTimeMillis());

                    }

                }
                // Runs whether or not the screen opened, so a finished thread is always removed
                // from threads.
                threads.remove(this);
                AppLogger.debug(TAG, threads.size() + " threads running after successfull outgoing call.");
            }
        }.start();
    }

    /**
     * Starts the no result screen unless the number is excluded from reporting.
     */
    private void startNoResultFrom(String from) {
        AppLogger.debug(TAG, "Start No Result from: " + from);
        // settings.i() is checked again here, so a change between queuing and running is still
        // seen.
        if (settings.i()) {
            ExcludedNumberList list = config.ae();
            if (list != null) {
                // The comparison ignores case and needs an exact match with the stored number. A
                // listed number written in another format does not exclude the call.
                for (String excludedNumber : list.getNumbers()) {
                    if (excludedNumber.equalsIgnoreCase(phoneStateData.getPhoneNumber())) {
                        return;
                    }
                }
            }

            // The Search is null, so generateIntentAndBroadcast takes F() or builds a minimal
            // Search. inContacts and hasResult are both false.
            generateIntentAndBroadcast(null, false, phoneStateData.isIncoming() ? 2 : 3, false);
        }
    }

    /**
     * Starts the AfterCall activity after a completed incoming call.
     */
    private void startActivityAfterIncomingCall() {
        AppLogger.debug(TAG, "startActivityAfterSuccessfulIncomingCall. mSavedNumber: " + savedNumber);
        String phoneNum = phoneStateData.getPhoneNumber();
        AppLogger.debug(TAG, "PhoneStateData.phoneNumber: " + phoneNum);
        // A null or empty number is treated as hidden. Nothing is shown, and stats method b gets
        // the current time.
        if (phoneNum != null && !phoneNum.isEmpty()) {
            // Without F(), the screen waits for the server search; with F(), it opens at once as
            // an in-contacts result.
            if (registry.getClientConfig().F() == null) {
                new Thread("startActivityAfterSuccessfulIncomingCall") {
                    public void run() {
                        threads.add(this);
                        AppLogger.debug(TAG, threads.size() + " running threads after successfull incoming call.");
                        AppLogger.debug(TAG, "Lock count startActivityAfterSuccessfulIncomingCall: " + lock.getHoldCount());
                        synchronized (lock) {
                            AppLogger.debug(TAG, "Lock held by startActivityAfterSuccessfulIncomingCall: " + lock.isHeldByCurrentThread());
                            while (searchRequestActive && !this.isInterrupted()) {
                                try {
                                    AppLogger.debug(TAG, "Thread " + this.getName() + " waiting after successfull incoming call");
                                    lock.wait();
                                } catch (InterruptedException e) {
                                    this.interrupt();
                                    e.printStackTrace();
                                }
                            }
                            AppLogger.debug(TAG, "Thread " + this.getName() + " released after successfull incoming call");
                            Search serverSearch = registry.getClientConfig().E();
                            AppLogger.debug(TAG, "serverSearch=" + serverSearch);
                            // Needs a() of 0 and an idle phone. The two warnings below only tell
                            // apart a null Search from a failed code or a phone that is not idle.
                            if (serverSearch != null
                                    && serverSearch.a() == 0
                                    && phoneStateData.getPhoneState() == 0) {
                                AppLogger.debug(TAG, "starting activity after successfull incoming call");
                                generateIntentAndBroadcast(serverSearch, false, 2, true);
                            } else {
                                CalldoradoStatsReceiver.a(context, System.currentTimeMillis());
                                if (serverSearch == null) {
                                    AppLogger.warn(TAG, "Search was null on successful incoming call " + this.getName());
                                } else {
                                    AppLogger.warn(TAG, "Activity will not start as the Phone State is not IDLE or the ret code is not OK! Server returned code: " + serverSearch.a());
                                }
                            }
                        }
                        threads.remove(this);
                        AppLogger.debug(TAG, threads.size() + " threads running after successfull incoming call.");

                    }
                }.start();
            } else {
                Search contactSearch = registry.getClientConfig().F();
                AppLogger.debug(TAG, "contactSearch=" + contactSearch);
                // Checks the stored state is idle (0), since starting the screen during a new call
                // is skipped.
                if (phoneStateData.getPhoneState() == 0) {
                    AppLogger.debug(TAG, "starting activity after successfull incoming call");

                    generateIntentAndBroadcast(null, true, 2, true);
                } else {
                    AppLogger.warn(TAG, "Activity will not start as the Phone State is not IDLE! ");
                }
            }
        } else {
            CalldoradoStatsReceiver.b(context, System.currentTimeMillis());
            AppLogger.debug(TAG, "mSavedNumber is null - hidden number. Don't display anything!");
        }

    }

    /**
     * Starts the AfterCall activity after a missed call.
     */
    private void startActivityAfterMissedCall2() {
        AppLogger.debug(TAG, "startActivityAfterMissedCall()" + "   isSendingSms = " + isSendingSms);
        // config.aT() gives the delay: -1 cancels the screen, 0 continues at once, and a positive
        // value waits that many seconds. Example: 3 sleeps for 3000 ms.
        int delay = config.aT();

        if (delay == -1) {
            return;
        }
        if (delay > 0) {
            AppLogger.debug(TAG, "waiting for user to send sms");
            try {

                // The sleep runs on the thread that called this method, so the rest of the idle
                // handling waits with it. An interrupt ends the sleep early and is ignored.
                Thread.sleep(delay * 1000);
            } catch (InterruptedException e) {
            }
            // After a delay has been used, config.D(0) is called; a delay of 0 or -1 skips that
            // call.
            config.D(0);

        }

        Search contactSearch = registry.getClientConfig().F();
        // When F() is null, this requests a post-call search and lets MissedCallThread wait for
        // it. If a search is already pending, createSearch does nothing and the thread waits on
        // the existing one.
        if (contactSearch == null) {
            createSearch(true, phoneStateData.getPhoneNumber());
            MissedCallThread aftCall = new MissedCallThread(false);
            aftCall.start();
        } else if (phoneStateData.isIncoming()) {
            AppLogger.debug(TAG, "contactSearch=" + contactSearch);
            if (phoneStateData.getPhoneState() == 0) {
                //true = is in contacts
                generateIntentAndBroadcast(null, true, phoneStateData.isIncoming() ? 2 : 3, true);
            } else {
                AppLogger.warn(TAG, "Activity will not start as the Phone State is not IDLE! ");
            }
        } else {
            // Outgoing call with F() set: a new search is requested only when config.b() is 1. The
            // thread is told the number is in contacts, so it can fall back to F().
            if (config.b() == 1) {
                createSearch(true, phoneStateData.getPhoneNumber());
            }
            MissedCallThread aftCall = new MissedCallThread(true);
            aftCall.start();
        }

    }


    /**
     * Broadcasts an encrypted SEARCH request only when the number is allowed, E() is null and no
     * request is pending. This way at most one request runs at a time.
     */
    private void createSearch(boolean postCall, String numberToSearch) {
        if (isNumberAllowed(ConfigHolder.getInstance(context).getMcc(context), numberToSearch)
                && registry.getClientConfig().E() == null && !searchRequestActive) {

            Intent searchIntent = new Intent();
            AppLogger.debug(TAG, "Lock hasQueuedThreads createSearch 1: " + lock.hasQueuedThreads());
            // Set before the broadcast so that threads started afterwards wait. Nothing in this
            // method clears it again.
            searchRequestActive = true;
            AppLogger.debug(TAG, "Lock hasQueuedThreads createSearch 2: " + lock.hasQueuedThreads());

            // A new IV for every request is sent along with the ciphertext, so the receiving side
            // gets both from the same intent.
            byte[] iv = CryptoUtil.randomBytes();
            AppLogger.debug(TAG, "Iv length: 16");
            // getBytes() uses the platform default charset to turn the number into the bytes that
            // are encrypted.
            byte[] encryptedPhonenum = CryptoUtil.encrypt(numberToSearch.getBytes(), iv);
            AppLogger.debug(TAG, "Phone number encrypted: " + Base64Decoder.encode(encryptedPhonenum));
            AppLogger.debug(TAG, "its connected direct send the search!");
            searchIntent.putExtra("iv", iv);
            searchIntent.putExtra("phone", Base64Decoder.encode(encryptedPhonenum));
            searchIntent.putExtra("isAb", postCall);
            searchIntent.putExtra("manualSearch", false);
            searchIntent.setAction("com.calldorado.android.intent.SEARCH");
            // Limiting the intent to the app's own package keeps the request from reaching other
            // apps' receivers.
            searchIntent.setPackage(context.getPackageName());
            context.sendBroadcast(searchIntent);

        }
    }

    /**
     * Is ordinarily called when the call is ended. Builds the
     * extras with the search and respective data and starts
     * the AfterCall Activity with them.
     *
     * @param search
     * @param inContacts
     * @param callType
     * @param hasResult
     */
    final void generateIntentAndBroadcast(Search search, boolean inContacts,
                                          int callType, boolean hasResult) {
        // Puts the call data into a Bundle: callType (2 incoming, 3 outgoing), missedCall,
        // hasResult, start time, direction, the serialized Search and isBusiness. Then it calls
        // startCallerIdActivity.
        AppLogger.debug(TAG, "generateIntentAndBroadcast");
        Bundle bundle = new Bundle();
        AppLogger.debug(TAG, "callType = " + callType);
        bundle.putInt("callType", callType);
        bundle.putBoolean("missedCall", !phoneStateData
                .getLastCallSuccessful());
        bundle.putBoolean("hasResult", hasResult);
        // The time shown is the latest ringing or off-hook moment, formatted as HH:mm in the
        // device locale.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm",
                Locale.getDefault());
        bundle.putString("time", sdf
                .format(phoneStateData.getCallInitiatedTime()));
        bundle.putBoolean("outgoing", !phoneStateData.isIncoming());
        bundle.putBoolean("isBusiness", false);
        // With no Search passed in, F() is serialized. If Search.b returns null for it, a minimal
        // Search holding one item with the current number and a(0) is serialized instead, so the
        // bundle always has a search string.
        if (search == null) {
            search = registry.getClientConfig().F();
            JSONObject parsedSearch = Search.b(registry.getClientConfig().F());
            if (parsedSearch != null) {
                bundle.putString("search",
                        parsedSearch.toString());
            } else {
                Search ss = new Search();
                Item i = new Item();
                ArrayList<Phone> phones = new ArrayList<>();

                Phone p = new Phone();
                p.b(phoneStateData.getPhoneNumber());
                phones.add(p);

                i.b(phones);
                ArrayList<Item> items = new ArrayList<>();
                items.add(i);
                ss.a(items);
                ss.a(0);
                AppLogger.debug(TAG, "ss= " + ss.toString());
                bundle.putString("search", Search.b(ss).toString());
            }
        } else {
            AppLogger.debug(TAG, "search= " + search.toString());
            bundle.putString("search", Search.b(search).toString());
        }
        // In the branch that passes null, search now holds F(), which may be null; isBusiness then
        // keeps the false put earlier. The minimal Search built above never reaches this check.
        if (search != null) {
            Item item = Search.a(search);
            // isBusiness comes from item.p() only when Search.a gives an item and Search.c holds;
            // otherwise it is false.
            if (item != null && Search.c(search)) {
                bundle.putBoolean("isBusiness",
                        item.p());
            } else {
                bundle.putBoolean("isBusiness", false);
            }
        }
        bundle.putBoolean("isInContacts", inContacts);
        bundle.putString("from", "generateIntentAndBroadcast");
        bundle.putString("phone", phoneStateData.getPhoneNumber());
        startCallerIdActivity(bundle);
    }

    private void startCallerIdActivity(Bundle bundle) {
        AppLogger.info(TAG, "Banner loaded - starting activity!");
        Intent i = new Intent(context, CallerIdActivity.class);

        // callType 2 is turned into isIncoming for the activity; any other value means outgoing.
        int callType = bundle.getInt("callType");
        boolean isBusiness = bundle.getBoolean("isBusiness");
        AppLogger.debug(TAG, "IsBusiness value: " + isBusiness);
        bundle.putBoolean("usePostLoading", true);
        bundle.putBoolean("isIncoming", callType == 2);

        // The bundle is passed to ScreenTypeResolver.resolve only after isIncoming and
        // usePostLoading have been added, so the resolver sees them.
        bundle.putInt("screen_type", ScreenTypeResolver.resolve(bundle));

        i.putExtras(bundle);
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a context that is
        // not an Activity. CLEAR_TOP brings an existing instance forward instead of stacking
        // another one.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_FROM_BACKGROUND);
        // The phone state is checked one last time through the application-level ConfigHolder. A
        // call that started during the wait gets no screen, and stats method e is called instead.
        int phoneState = ConfigHolder.getInstance(context.getApplicationContext())
                .getPhoneStateData().getPhoneState();
        if (phoneState == 0) {
            try {
                AppLogger.debug(TAG, "Starting calleridactivity");
                CalldoradoStatsReceiver.d(context);
                // Stats method d runs before the activity starts. If the activity is not found,
                // the exception is only printed, and d has already been called.
                context.startActivity(i);
                return;
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            CalldoradoStatsReceiver.e(context);
            AppLogger.debug(TAG, "Skipping start of activity");
        }
    }

    /**
     * The thread that waits for a running search after
     * a missed call and then starts the AfterCall activity.
     */
    final class MissedCallThread extends Thread {
        /**
         * Decides whether the contact Search in F() is a valid fallback when the server search
         * fails.
         */
        private final boolean isInContacts;


        /**
         * @param inContacts whether the number is in the contacts
         */
        public MissedCallThread(boolean inContacts) {
            // The fixed thread name shows up in the wait and release logs.
            super("StartThreadAfterMissedCall");
            AppLogger.debug(TAG, "Is in contacts=" + inContacts);
            this.isInContacts = inContacts;
        }

        @Override
        public void interrupt() {
            // Removing itself from threads on interrupt keeps the list to threads that still wait.
            super.interrupt();
            if (this != null) {
                AppLogger.debug(TAG, this.getName() + " interrupting - after waiting thread.");
                threads.remove(this);
                AppLogger.debug(TAG, threads.size() + " running threads while on missed call.");


            } else {
                AppLogger.error(TAG, "Couldn't interrupt thread since it's null!");
            }
        }

        /**
         * Waits for the pending search, then shows the first usable result: E() if a() is 0 and
         * the phone is idle; otherwise F() when isInContacts is set; otherwise nothing.
         */
        public void run() {
            threads.add(this);
            for (Thread t : threads) {
                AppLogger.debug(TAG, t.getName() + " running while on missed call.");
            }
            AppLogger.debug(TAG, "Lock count StartThreadAfterMissedCall: " + lock.getHoldCount());
            synchronized (lock) {
                AppLogger.debug(TAG, "Lock held by StartThreadAfterMissedCall: " + lock.isHeldByCurrentThread());
                // Same wait rule as the other workers: it ends when searchRequestActive is false
                // or the thread is interrupted. The catch block sets the flag again so the loop
                // exits.
                while (searchRequestActive && !this.isInterrupted()) {
                    try {
                        AppLogger.debug(TAG, this.getName() + " waiting on missed call");
                        lock.wait();
                    } catch (InterruptedException e) {
                        this.interrupt();
                        AppLogger.debug(TAG, "Thread " + this.getName() + " exception");
                        e.printStackTrace();
                    }
                }

                AppLogger.debug(TAG, this.getName() + " released on missed call");
                Search serverSearch = registry.getClientConfig().E();
                if (serverSearch != null &&
                        serverSearch.a() == 0 &&
                        phoneStateData.getPhoneState() == 0) {
                    AppLogger.debug(TAG, "serverSearch on missed call:" + serverSearch);
                    showSearchResult(serverSearch);
                } else if (isInContacts) {
                    AppLogger.debug(TAG, "contactSearch on missed call:" + registry.getClientConfig().F());
                    AppLogger.debug(TAG, "serverSearch on missed call:" + serverSearch);
                    // The fallback takes F() even if it is null. showSearchResult then only logs a
                    // warning.
                    showSearchResult(registry.getClientConfig().F());
                } else if (serverSearch == null) {
                    CalldoradoStatsReceiver.a(context, System.currentTimeMillis());
                    AppLogger.warn(TAG, "Search was null on missed call " + this.getName());
                } else {
                    AppLogger.warn(TAG, "Activity will not start as the Phone State is =" + phoneStateData.getPhoneState() + " or ret code is not OK! Server returned code: " + serverSearch.a());
                }

            }

            // Removal here covers a normal exit; an interrupted thread has already removed itself
            // in interrupt().
            threads.remove(this);
            for (Thread t : threads) {
                AppLogger.debug(TAG, t.getName() + " running while on missed call.");
            }
        }

        /**
         * Builds the screen with this thread's isInContacts, and callType 2 or 3 from the stored
         * direction. It needs a non-empty stored number and a non-null Search.
         */
        private void showSearchResult(Search search) {
            if (!phoneStateData.getPhoneNumber().isEmpty() && search != null) {
                generateIntentAndBroadcast(search, isInContacts, phoneStateData
                        .isIncoming() ? 2 : 3, true);
            } else {
                AppLogger.warn(TAG, "Something went wrong! phoneStateData.getPhoneNumber(): " + phoneStateData.getPhoneNumber() + ", search: " + search);
            }
        }
    }

    /**
     * Shows the server search result in the WIC view once the pending request ends.
     */
    final class ServerSearchThread extends Thread {
        public ServerSearchThread() {
            super("ShowServerSearchOnWIC");
        }

        @Override
        public void interrupt() {
            super.interrupt();
            if (this != null) {
                AppLogger.debug(TAG, this.getName() + " interrupting on WIC");
                threads.remove(this);
                AppLogger.debug(TAG, threads.size() + " running threads while on WIC.");
            } else {
                AppLogger.error(TAG, "Couldn't interrupt thread since it's null!");
            }
        }

        @Override
        public void run() {
            threads.add(this);
            AppLogger.debug(TAG, threads.size() + " running threads.");
            AppLogger.debug(TAG, "Lock count ShowServerSearchOnWIC: " + lock.getHoldCount());
            // The wait happens on this worker thread. Only the update of the view is posted to the
            // main looper, because the view must be changed on the main thread.
            synchronized (lock) {
                AppLogger.debug(TAG, "Lock held by ShowServerSearchOnWIC: " + lock.isHeldByCurrentThread());
                while (searchRequestActive && !this.isInterrupted()) {
                    try {
                        AppLogger.debug(TAG, "Thread " + this.getName() + " waiting on WIC");
                        lock.wait();
                    } catch (InterruptedException e) {
                        this.interrupt();
                        e.printStackTrace();
                    }
                }
                AppLogger.debug(TAG, "Thread " + this.getName() + " released on WIC");
                final Search serverSearch = registry.getClientConfig().E();
                if (serverSearch != null) {
                    new Handler(context.getMainLooper()).post(new Runnable() {
                        public void run() {
                            // When Search.a finds nothing in the result, the view shows the
                            // no-result text with the number instead of the Search.
                            if (Search.a(serverSearch) == null) {
                                wicController.setMessage(AppConfig.getInstance().noResultText,
                                        phoneStateData.getPhoneNumber());
                            } else {
                                wicController.setSearch(serverSearch);
                            }
                            wicController.update();
                            wicController.show();
                        }
                    });
                } else {
                    AppLogger.warn(TAG, "Search was null in WIC " + this.getName());
                    new Handler(context.getMainLooper()).post(new Runnable() {
                        public void run() {
                            wicController.destroy(true, "comm error | in phonestate");
                        }
                    });
                }

            }
            // Removed after posting, so the thread leaves the list before the posted update has
            // run.
            threads.remove(this);
            AppLogger.debug(TAG, threads.size() + " running threads while on WIC.");
        }
    }
}
