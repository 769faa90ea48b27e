/*
 * Turns a dynamic re-engagement broadcast into an ad by copying bundle extras into an
 * AdBuilder.Builder and building it with the application context. This receiver does not check the
 * enabled flag. Missing texts become empty strings, while image bytes, image id and dates are set
 * only when present, so the builder defaults apply otherwise.
 */
package app.call;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Date;

public class ReEngagementReceiver extends BaseReceiver {

    private static final String logTag = "U6U";


    public ReEngagementReceiver(Context context) {
        super(context);

    }


    @Override
    public void onReceive(Intent intent) {
        if (intent.getAction().equals("com.calldorado.android.intent.DYNAMIC_RE_ENGAGEMENT")) {
            AppLogger.debug(logTag, " processing intent ...");

            currentIntent = intent;

            AppLogger.debug(logTag, "Intent package: " + currentIntent.getPackage());

            Bundle bundle = currentIntent.getExtras();


            // The name goes to the builder constructor exactly as read, even when it is null.
            String name = bundle.getString("name");
            String url = bundle.getString("url");
            String message = bundle.getString("message");
            int imageId = bundle.getInt("image_id", 0);
            long startDate = bundle.getLong("start_date");
            long endDate = bundle.getLong("end_date");
            byte[] imageByte = bundle.getByteArray("image");

            AppLogger.debug(logTag, "Bundle: name=" + name + ", url=" + url + ", message=" + message + ", image=" + ((imageByte == null || imageByte.length <= 0) ? "null" : "IMG") + ", imageId=" + imageId);

            AdBuilder.Builder builder = new AdBuilder.Builder(name);

            if (url != null) {
                builder = builder.setUrl(url);
            } else {
                builder = builder.setUrl("");
            }

            if (message != null) {
                builder = builder.setMessage(message);
            } else {
                builder = builder.setMessage("");
            }

            // An empty byte array counts as absent, which matches the "null" shown in the log
            // above.
            if (imageByte != null && imageByte.length > 0) {
                builder = builder.setImage(imageByte);
            }
            if (imageId != 0) {
                builder = builder.setImageId(imageId);
            }

            // Dates are set only when both are non-zero, as a two-element array of start then end;
            // a start of 0 leaves dates unset whatever the end is.
            if (startDate != 0L && endDate != 0L) {
                Date[] dates = {new Date(startDate), new Date(endDate)};
                builder = builder.setDates(dates);
            }
            builder.build(context.getApplicationContext());

            AppLogger.info(logTag, "Comes from " + bundle.getString("from"));
            return;

        } else {
            if (nextReceiver != null) {
                nextReceiver.onReceive(intent);
            }
        }
    }
}
