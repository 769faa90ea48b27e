/*
 * Decides when app-usage sessions and voice calls are forwarded to a TriggerListener, using
 * counters, thresholds, a time window, a cooldown and a connection filter kept in TriggerSettings.
 * Each qualifying event adds one to a persisted counter for its kind. Below the threshold the new
 * count is saved; at or above it, the event must pass the window check and the cooldown, and app
 * sessions must also pass the connection filter, before the listener is called. Both handlers do
 * nothing while listener is null.
 */
package com.alvonia.insight.trigger;

import android.content.Context;
import android.os.SystemClock;

import com.alvonia.insight.enums.AppTriggerConnectionTypes;
import com.alvonia.insight.enums.ConnectionTypes;
import com.alvonia.insight.enums.voice.CallEndTypes;
import com.alvonia.insight.results.AppUsageSessionResult;
import com.alvonia.insight.results.VoiceResult;
import com.alvonia.insight.time.TimeServer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class AppVoiceTrigger {
    private static final String TAG = "b";
    /**
     * A raw map from package name to an Integer threshold; onAppSession only acts on sessions
     * whose package is a key here.
     */
    private Map packageThresholds = new HashMap();
    private TriggerListener listener;
    private TriggerSettings prefs;
    private Context context;

    // Constructeur
    public AppVoiceTrigger(Context ctx) {
        prefs = new TriggerSettings(ctx);
        this.context = ctx;
    }

    /**
     * Connection types with no matching case, and null, map to All.
     */
    private AppTriggerConnectionTypes toAppTriggerType(ConnectionTypes ct) {
        if (ct == ConnectionTypes.Bluetooth)
            return AppTriggerConnectionTypes.Bluetooth;

        if (ct == ConnectionTypes.Ethernet)
            return AppTriggerConnectionTypes.Ethernet;

        if (ct == ConnectionTypes.Mobile)
            return AppTriggerConnectionTypes.Mobile;

        if (ct == ConnectionTypes.WiFi)
            return AppTriggerConnectionTypes.WiFi;

        if (ct == ConnectionTypes.WiMAX)
            return AppTriggerConnectionTypes.WiMAX;

        return AppTriggerConnectionTypes.All;
    }

    /**
     * An All setting accepts every session; otherwise the filter compares the connection type
     * recorded at the end of the session.
     */
    private boolean matchesConnection(AppUsageSessionResult session) {
        return getConnectionType() == AppTriggerConnectionTypes.All ||
                toAppTriggerType(session.RadioInfoOnEnd.ConnectionType) == getConnectionType();
    }

    /**
     * Uses the monotonic time since boot, so wall-clock changes do not shorten or extend the
     * cooldown. With a cooldown of 60000, last 100000 and now 130000, the gap of 30000 is below
     * 60000, so this returns true.
     */
    private boolean isInCooldown() {
        long nowElapsed = SystemClock.elapsedRealtime();
        long lastElapsed = prefs.getLastTriggerElapsed();

        return (nowElapsed - lastElapsed) < getCooldownMillis();
    }

    /**
     * Keeps only the stored timestamps, millisecond strings compared against TimeServer time, that
     * are younger than the window. If fewer remain than the required count, it saves the pruned
     * set and returns false, which lets the caller fire. Otherwise it returns true without saving,
     * and callers then stop. A stored entry that is not numeric makes Long.parseLong throw.
     */
    private boolean isThresholdReached() {
        long now = TimeServer.getTimeMillis(context);
        Set timeStamps = prefs.getTimestamps();
        Iterator it = timeStamps.iterator();
        Set newTimeStamps = new HashSet();

        while (it.hasNext()) {
            String s = (String) it.next();
            long time = Long.parseLong(s);
            if (now-time < getWindowMillis())
                newTimeStamps.add(s);
        }
        if (newTimeStamps.size() < prefs.getRequiredCount()) {
            prefs.saveTimestamps(newTimeStamps);
            return false;
        }

        return true;
    }

    /**
     * Traite le résultat d'une session applicative.
     * @param result Le résultat de la session applicative.
     * */
    public void onAppSession(AppUsageSessionResult result) {
        if (listener == null)
            return;

        // A linear scan over the keys, only to test whether the session's package has a configured
        // threshold.
        boolean found = false;
        for (String packageName : (Set<String>)packageThresholds.keySet()) {
            if (packageName.equals(result.PackageName))
                found = true;
        }
        if (!found)
            return;

        // Sessions shorter than the configured minimum are ignored and do not touch the counter.
        long duration = result.TimeInfoOnEnd.TimestampMillis - result.TimeInfoOnStart.TimestampMillis;

        if (duration < prefs.getMinSessionMillis())
            return;

        int count = prefs.getPackageCount(result.PackageName) + 1;

        // Unboxing cannot hit a missing key, because the scan above proved the package is present.
        int threshold = (Integer)packageThresholds.get(result.PackageName);

        // The count is not saved in this branch, so later sessions for the package keep reaching
        // it. With a threshold of 3 and a stored 2, count becomes 3 and the window, cooldown and
        // connection checks run in that order.
        if (count >= threshold) {
            if (isThresholdReached())
                return;

            if (isInCooldown())
                return;

            if (!matchesConnection(result))
                return;

            // The listener gets the caller's own session object, not a copy.
            listener.onAppSession(result);
        } else {
            prefs.setPackageCount(result.PackageName, count);
        }
    }

    /**
     * Traite le résultat d'un appel.
     * @param result Le résultat de l'appel.
     * */
    public void onVoiceResult(VoiceResult result) {
        int count;

        if (listener == null)
            return;

        // Unsuccessful calls are ignored. A null CallEndType would make equals below throw
        // NullPointerException.
        if (result.CallSuccessful) {
            if (result.CallEndType.equals(CallEndTypes.Dropped)) {
                count = prefs.getDroppedCallCount() + 1;
                if (count >= getDroppedCallThreshold()) {
                    if (isThresholdReached())
                        return;

                    if (isInCooldown())
                        return;

                    try {
                        // A clone is passed so the listener cannot alter the caller's result. If
                        // cloning fails, the stack trace is printed and nothing is delivered.
                        listener.onDroppedCall((VoiceResult)result.clone());
                    } catch (CloneNotSupportedException e) {
                        e.printStackTrace();
                        return;
                    }
                } else
                    prefs.setDroppedCallCount(count);

                return;
            } else {
                // Calls that were not dropped use their own counter and threshold, with the same
                // window and cooldown checks but no connection filter.
                count = prefs.getCallCount() + 1;
                if (count >= getCallThreshold()) {
                    if (isThresholdReached())
                        return;

                    if (isInCooldown())
                        return;

                    try {
                        listener.onVoiceResult((VoiceResult)result.clone());
                    } catch (CloneNotSupportedException e) {
                        e.printStackTrace();
                        return;
                    }
                } else
                    prefs.setCallCount(count);

                return;
            }
        }
    }

    /**
     * App Trigger "getters"
     */
    public boolean isAppEnabled() {
        // Each getter reads TriggerSettings on every call and keeps no value in this object.
        return prefs.isAppEnabled();
    }

    public boolean isVoiceEnabled()
    {
        return prefs.isVoiceEnabled();
    }

    public long getCooldownMillis() {
        return prefs.getCooldownMillis();
    }

    public int getDroppedCallThreshold() {
        return prefs.getDroppedCallThreshold();
    }

    public int getCallThreshold() {
        return prefs.getCallThreshold();
    }

    public int getWindowMillis() {
        return prefs.getWindowMillis();
    }

    public AppTriggerConnectionTypes getConnectionType() {
        return prefs.getConnectionType();
    }
}
