// Stand-in for the Calldorado caller-ID SDK entry point (a sign-in/ad service, not rebuilt).
// a(Context) is the SDK's start call; the stand-in only records that it was started.
package com.calldorado;

import android.content.Context;

public class Calldorado {
    public static boolean started;

    public static void a(Context context) {
        started = true;
    }
}
