package com.tallarex.ssknife.noise;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast with a duration in milliseconds: up to 2000 ms shows short, longer shows long.
 */
public class ToastMessage {

    public static Toast makeText(Context context, String text, int durationMs) {
        return Toast.makeText(context, text, durationMs > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
    }
}
