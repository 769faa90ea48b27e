/*
 * Handles the boot-completed broadcast as one link in a chain of receivers. It uses the inherited
 * enabled, currentIntent, context and nextReceiver fields. When the action matches and the
 * receiver is enabled, it stores the intent, notifies the stats receiver and starts an ad loader.
 * Any other intent, or a disabled receiver, passes the intent on to the next receiver if there is
 * one.
 */
package app.call;

import android.content.Context;
import android.content.Intent;

import com.calldorado.analytics.CalldoradoStatsReceiver;
import com.calldorado.android.ad.AdLoadingService;

public class BootReceiver extends BaseCallReceiver {

    private static final String logTag = "UUd";


    public BootReceiver(Context context) {
        super(context);
    }

    @Override
    public void handleIntent(Intent intent) {

        // Calling getAction on the intent puts it first in the comparison, so an intent without an
        // action throws here instead of being passed on.
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) && enabled){
            AppLogger.debug(logTag, " processing intent ...");

            currentIntent = intent;

            CalldoradoStatsReceiver.h(context);

            AdLoader adLoader = new AdLoader();

                adLoader.start(context);
                // Only the exact value 4 triggers the extra reboot request to the ad loading
                // service. Any other value leaves the work to the ad loader started above.
                int rebootMode = ConfigHolder.getInstance(context).getClientConfig().aN();
                if(rebootMode == 4)
                    AdLoadingService.a(context, "REBOOT_INTENT");

            return;
        }
        else if (nextReceiver != null) nextReceiver.handleIntent(intent);
    }
}
