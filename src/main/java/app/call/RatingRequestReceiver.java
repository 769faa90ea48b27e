/*
 * Handles the rating request broadcast when the receiver is enabled by starting the communication
 * service with the extras built by createExtras for "review". Nothing from the incoming intent is
 * passed on, and intents with other actions go to the next receiver.
 */
package app.call;

import android.content.Context;
import android.content.Intent;

import com.calldorado.android.service.CalldoradoCommunicationService;

public class RatingRequestReceiver extends BaseReceiver {
    private static final String logTag = "U6Z";

    public RatingRequestReceiver(Context context) {

        super(context);
    }

    @Override
    public void onReceive(Intent intent) {
        if (intent.getAction().equals("com.calldorado.android.intent.SEND_RATING_REQ") && enabled) {
            AppLogger.debug(logTag, " processing intent ...");



            currentIntent = intent;

            // request the ratingstatus from the communicationservice
            Intent intent1 = new Intent(context,
                    CalldoradoCommunicationService.class);
            // createExtras is inherited and keyed by a request name; SearchIntentReceiver calls it
            // with "search".
            intent1.putExtras(createExtras("review"));
            context.startService(intent1);

        } else {
            if (nextReceiver != null) {
                nextReceiver.onReceive(intent);
            }
        }
    }



}
