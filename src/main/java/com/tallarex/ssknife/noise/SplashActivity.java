/*
 * Shows a splash screen with a five-second countdown on its skip label, then opens NoiseActivity
 * and closes itself in onFinish. Tapping the label, or tapping the background when WeChat is
 * installed, cancels the timer and calls onFinish at once, so every path shares that single
 * launch-and-finish step.
 */
package com.tallarex.ssknife.noise;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.TextView;

import com.analytics.report.StatsReporter;

public class SplashActivity extends Activity implements View.OnClickListener {
    private TextView skipText;
    private CountDownTimer countDownTimer;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        bindViews();
        // Ticks every second for 5000 ms. The label shows whole seconds left, truncated, so 4,999
        // ms reads 4.
        countDownTimer = new CountDownTimer(5000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                skipText.setText("跳过(" + String.valueOf(millisUntilFinished / 1000) + ")");
            }

            @Override
            public void onFinish() {
                NoiseActivity.launch(SplashActivity.this);
                finish();
            }
        };
        countDownTimer.start();
    }

    @Override
    protected void onResume() {
        StatsReporter.onPageResume(SplashActivity.this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        StatsReporter.onPagePause(SplashActivity.this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling here keeps onFinish from opening NoiseActivity after this screen is
        // destroyed.
        countDownTimer.cancel();
    }

    private void bindViews() {
        ConstraintLayout clSplash = (ConstraintLayout) findViewById(R.id.cl_splash);
        skipText = (TextView) findViewById(R.id.tv_countdown);
        clSplash.setOnClickListener(this);
        skipText.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cl_splash:
                // With WeChat installed, the tap first leaves for NoiseActivity, then logs the
                // event and runs the Tencent calls below. Without WeChat, it logs a different
                // event and shows a short toast asking the user to install it.
                if (PreferenceHelper.isPackageInstalled(SplashActivity.this, "com.tencent.mm")) {
                    countDownTimer.cancel();
                    countDownTimer.onFinish();
                    StatsReporter.onEvent(this, "splashWechatInstalled");
                    com.tencent.b.a.e.a api = com.tencent.b.a.e.c_2.a(this, "YOUR_WECHAT_APP_ID");
                    com.tencent.b.a.c.c_2.a req = new com.tencent.b.a.c.c_2.a();
                    req.c = "YOUR_MINI_PROGRAM_ID";
                    req.e = 0;
                    api.a(req);
                } else {
                    StatsReporter.onEvent(this, "splashWechatNotInstalled");
                    ToastMessage.makeText(this, "请安装微信", 1000).show();
                }

                break;
            case R.id.tv_countdown:
                StatsReporter.onEvent(this, "skip");
                // Cancel comes before the direct onFinish call so the timer cannot fire a second
                // launch.
                countDownTimer.cancel();
                countDownTimer.onFinish();
                break;
        }

    }
}
