package com.tallarex.ssknife.noise;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Home screen reached from the meter's home button; its one button opens the meter again.
 */
public class HomePage extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button meterButton = new Button(this);
        meterButton.setText(R.string.app_name);
        meterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NoiseActivity.launch(HomePage.this);
                finish();
            }
        });
        setContentView(meterButton);
    }
}
