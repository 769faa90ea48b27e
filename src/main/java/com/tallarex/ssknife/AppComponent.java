package com.tallarex.ssknife;

import com.tallarex.ssknife.noise.MyApplicatioin;

/**
 * Application-wide holder built once the application has started.
 */
public class AppComponent {
    private final MyApplicatioin application;

    public AppComponent(MyApplicatioin application) {
        this.application = application;
    }
}
