/*
 * When the process starts, initializes the SDK, then builds one AppComponent kept in a static
 * field for app-wide access.
 */
package com.tallarex.ssknife.noise;

import android.app.Application;

import com.tallarex.ssknife.AppComponent;
import org.sdk.SdkInit;

public class MyApplicatioin extends Application {
    private static MyApplicatioin instance;
    private static AppComponent component;

    @Override
    public void onCreate() {
        super.onCreate();
        SdkInit.sdk.init(this);
        instance = this;
        component = new AppComponent(this);
    }

    /**
     * Returns null if called before onCreate has run.
     */
    public static AppComponent getComponent() {
        return component;
    }
}
