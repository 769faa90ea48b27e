/*
 * Logs an event name and sends it as a broadcast with action "fabricReportEvents" and the name
 * under the extra "event", for any receiver registered for that action.
 */
package app.call;

import android.app.Activity;
import android.content.Intent;

public final class FabricEventBroadcaster {

    public static void broadcastEvent(Activity activity, String event) {
        // A null event throws NullPointerException here, before any broadcast is sent.
        AppLogger.debug("FabricReporter",
                "casting event for app! " + event.toString());
        Intent intent = new Intent();
        intent.setAction("fabricReportEvents");
        intent.putExtra("event", event);
        activity.sendBroadcast(intent);

    }

}
