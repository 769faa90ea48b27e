// Stand-in for the bundled third-party SDK initialiser that the application starts first.
package org.sdk;

import android.app.Application;

public class SdkInit {
    public static final SdkInit sdk = new SdkInit();

    public Application application;

    public void init(Application application) {
        this.application = application;
    }
}
