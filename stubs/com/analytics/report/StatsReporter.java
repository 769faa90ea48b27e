// Stand-in for the analytics SDK's page and event reporter (not served by any registry).
// It keeps the reports in memory instead of sending them to the analytics server.
package com.analytics.report;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class StatsReporter {
    public static final List<String> reports = new ArrayList<String>();

    public static void onPageResume(Context context) {
        reports.add("resume:" + context.getClass().getSimpleName());
    }

    public static void onPagePause(Context context) {
        reports.add("pause:" + context.getClass().getSimpleName());
    }

    public static void onEvent(Context context, String event) {
        reports.add("event:" + event);
    }
}
