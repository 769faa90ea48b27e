/*
 * Handles the priority broadcast when the receiver is enabled, in one of two exclusive ways. An
 * intent with both clid and spid extras is checked against the current and other spid in the spid
 * config; if it matches neither, storeSpid is called and an ad load starts, and nothing else
 * happens. Any other intent updates the call settings only if its package equals config.O(), and
 * then also starts an ad load.
 */
package app.call;

import android.content.Context;
import android.content.Intent;
import android.view.Display;
import android.view.WindowManager;

import com.calldorado.android.ClientConfig;
import com.calldorado.data.Setting;

public class PriorityReceiver extends BaseReceiver {
    private static final String logTag = "U6X";

    public PriorityReceiver(Context context) {
        super(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onReceive(Intent intent) {
        if (intent.getAction().equals("com.calldorado.android.intent.PRIORITY") && enabled) {
            AppLogger.debug(logTag, " processing intent ...");
            currentIntent = intent;

            if (currentIntent != null) {

                // Both extras must be present, so the spid check below always sees a non-null
                // value.
                if(currentIntent.getStringExtra("clid") != null && currentIntent.getStringExtra("spid") != null){
                    String spid = currentIntent.getStringExtra("spid");

                    if (spid != null) {
                        String currentSpid = configHolder.getSpidConfig().getSpid();
                        String otherSpid = configHolder.getSpidConfig().getOtherSpid();

                        // The load starts only when the incoming spid differs from both stored
                        // values; storeSpid receives currentSpid, not the incoming one.
                        if (!currentSpid.equals(spid) && !spid.equals(otherSpid)) {
                            configHolder.getSpidConfig().storeSpid(currentSpid);
                            AdLoader adLoader =  new AdLoader();
                            adLoader.load(context, logTag);
                        }
                    }
                    return;
                }

                String incomingPackageName = currentIntent.getPackage();
                ClientConfig config = configHolder.getClientConfig();
                String configPackage = config.O();
                // Intents for any other package change nothing and are not forwarded.
                if (incomingPackageName.equals(configPackage)) {

                    Setting currentSetting = config.af();
                    // Each flag falls back to its current value. For example, an intent that
                    // carries only redial=false turns off redial and leaves the other nine flags
                    // unchanged.
                    Setting newSetting = new Setting(
                            currentIntent.getBooleanExtra("wic", currentSetting.a()),
                            currentIntent.getBooleanExtra("wic_in_contacts", currentSetting.b()),
                            currentIntent.getBooleanExtra("redial", currentSetting.c()),
                            currentIntent.getBooleanExtra("redial_in_contacts", currentSetting.d()),
                            currentIntent.getBooleanExtra("missed_call", currentSetting.e()),
                            currentIntent.getBooleanExtra("missed_call_in_contacts", currentSetting.f()),
                            currentIntent.getBooleanExtra("completed_call", currentSetting.g()),
                            currentIntent.getBooleanExtra("completed_call_in_contacts", currentSetting.h()),
                            currentIntent.getBooleanExtra("unknown_caller", currentSetting.i()),
                            currentIntent.getBooleanExtra("location_enabled", currentSetting.j()));

                    config.a(newSetting);
                    // config.ac() plus one is passed to config.p after storing, as
                    // disableAllSettings in PackageReplacedReceiver does.
                    config.p(config.ac() + 1);


                    WindowManager m = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    Display d = m.getDefaultDisplay();
                    /*
                     * pixels
                     */
                    int width = d.getWidth();
                    int height = d.getHeight();


                    AdLoader adLoader =  new AdLoader();
                    adLoader.load(context, logTag);
                }
            }
        } else {
            if (nextReceiver != null) {
                nextReceiver.onReceive(intent);
            }
        }
    }

}
