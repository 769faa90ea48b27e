// Stand-in for the WeChat open SDK's API factory.
package com.tencent.b.a.e;

import android.content.Context;

public class c_2 {
    public static a a(Context context, String appId) {
        return new a(appId);
    }
}
