/*
 * Builds the about screen in code as a vertical list: the about text, then an update button. A tap
 * sets the button to its checking text and starts an UpdateChecker for this activity. The button
 * stays reachable afterwards through a static field.
 */
package com.tallarex.ssknife.noise;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * About screen. Its update button runs a forced update check; UpdateChecker resets the button's
 * text through the static updateButton when the check ends.
 */
public class TallarexAbout extends Activity {
    /**
     * Each onCreate replaces this field, so it refers to the button of the most recently created
     * about screen.
     */
    public static Button updateButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView about = new TextView(this);
        about.setText(R.string.tallarex_about);
        layout.addView(about);
        updateButton = new Button(this);
        updateButton.setText(R.string.update);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateButton.setText(R.string.tallarex_update_checking);
                // Every tap starts a new check, and no earlier check is cancelled.
                new UpdateChecker(TallarexAbout.this, getString(R.string.app_name), "SwissArmyKnife", true).startCheck();
            }
        });
        layout.addView(updateButton);
        setContentView(layout);
    }
}
