/*
 * Updates targeting data from an enabled targeting broadcast, chosen by the int extra
 * "targeting_type". Type 0 reads a JSON object with age and gender into a new TargetingInfo, type
 * 1 stores a JSON array of phone numbers, and any other value does nothing. Other actions go to
 * the next receiver.
 */
package app.call;

import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TargetingReceiver extends BaseReceiver {

    private static final String logTag = "U6W";

    public TargetingReceiver(Context context) {
        super(context);

    }

    @Override
    public void onReceive(Intent intent) {
        if (intent.getAction().equals("com.calldorado.android.intent.TARGETING")
                && enabled) {
            AppLogger.debug(logTag, " processing intent ...");

            currentIntent = intent;
            if (currentIntent != null) {
                // A missing type extra defaults to 0, so an intent carrying only targeting_info is
                // still handled as the age and gender case.
                switch (currentIntent.getIntExtra("targeting_type", 0)) {
                    case 0:

                        if (intent.getStringExtra("targeting_info") != null) {

                            try {
                                JSONObject jsonObject = new JSONObject(intent.getStringExtra("targeting_info"));
                                // getString throws JSONException when either key is absent;
                                // {"age":"30"} alone, for example, stores nothing and only prints
                                // the stack trace.
                                String age = jsonObject.getString("age");
                                String gender = jsonObject.getString("gender");
                                TargetingInfo newInfo = new TargetingInfo(age, gender);
                                ConfigHolder.getInstance(context).getTargeting().setTargetingInfo(newInfo);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;

                    case 1:
                        if (intent.getStringExtra("targeting_phone_numbers") != null) {
                            try {

                                String phoneNumbers = intent.getStringExtra("targeting_phone_numbers");
                                // The array is parsed only to check the text, and the original
                                // string is what gets stored; text such as "[1,2" fails to parse
                                // and nothing is stored.
                                JSONArray jsonArray = new JSONArray(phoneNumbers);
                                AppLogger.debug(logTag, "Phone numbers now in calldorado " + jsonArray);
                                ConfigHolder.getInstance(context).getTargeting().setPhoneNumbers(phoneNumbers);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        break;

                    default:
                        break;
                }

            }


        } else {
            if (nextReceiver != null) {
                nextReceiver.onReceive(intent);
            }
        }
    }

}
