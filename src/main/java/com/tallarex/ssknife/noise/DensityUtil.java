package com.tallarex.ssknife.noise;

import android.content.Context;

public class DensityUtil {

    /** Converts dp to whole pixels, rounding to the nearest pixel. */
    public static int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
