/*
 * Measures the ambient sound level from the microphone and shows it as a three-digit decibel
 * reading, a colored band across two rows of labels, and a circle view. onCreate runs the consent
 * and update checks, binds the views and starts a background sampler thread. That thread records
 * to a temporary AMR file, reads the recorder's peak amplitude in a loop, converts each peak to
 * decibels and keeps the latest 20 values. Each averaged value is posted to a main-thread handler
 * that formats the number and recolors the labels. The recording flag, the recorder and the sample
 * list are shared by both threads, and clearing the flag is what ends the sampling loop.
 */
package com.tallarex.ssknife.noise;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.analytics.report.StatsReporter;
import com.calldorado.Calldorado;
import com.unicom.push.shell.UnicomPush;
import com.tallarex.android.cmcc.daemon.ServiceController;
import com.fenrebex.shell.YTService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NoiseActivity extends Activity {

    /**
     * Pixel sizes converted from dp in bindViews; the top margin is what positions the reading
     * text.
     */
    private float topMarginPx, circleSizePx, circleSizeLargePx;
    private TextView dbValueText, dbUnitText,levelText1, levelText2, levelText3,levelText4, levelText5, levelText6,
            levelText7, levelText8, levelText9,levelText10;
    /**
     * The last reading, truncated to an int and capped at 140; it decides both the displayed text
     * and which band is highlighted.
     */
    private int decibelLevel;
    private CircleView circleView;
    private RelativeLayout rootLayout;
    private Button homeButton,aboutButton;
    private Typeface typeface;
    private MediaRecorder mediaRecorder;
    private File recordFile;
    /**
     * Sliding window of at most 20 decibel values, appended by the sampler thread and summed on
     * each pass of its loop.
     */
    private List<Float> amplitudeSamples;
    /**
     * Read by the sampler loop on every pass; the loop runs while it is true, and it is written
     * both by that thread and by the lifecycle and button handlers on the UI thread.
     */
    private boolean recording = false;
    private AudioSamplerThread recordThread;
    private AudioManager audioManager;
    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        setContentView(R.layout.activity_noise);
        recordThread = new AudioSamplerThread();

        // When the caller flag is on and the consent dialog has not been shown yet, the dialog is
        // shown and the Calldorado call waits for its OK button; in that case the update check
        // does not run. Otherwise the update check runs, and with the flag on the Calldorado call
        // is made at once. With the flag off, only the update check runs.
        if (PreferenceHelper.isCallerSdkEnabled(NoiseActivity.this)) {
            if (!PreferenceHelper.isCallDialogShown(NoiseActivity.this)) {
                showCallerNotificationDialog(NoiseActivity.this);
                Log.e("mylog", "getCallshown: ");
            } else {
                UpdateChecker updateChecker = new UpdateChecker(NoiseActivity.this, getResources().getString(R.string.app_name), "SwissArmyKnife", false);
                updateChecker.startCheck();
                initCalldorado();
                Log.e("mylog", "initializeCalldorado: ");
            }
        } else {
            UpdateChecker updateChecker = new UpdateChecker(NoiseActivity.this, getResources().getString(R.string.app_name), "SwissArmyKnife", false);
            updateChecker.startCheck();
        }
        // Below API level 24 the ServiceController instance is started from this activity; at 24
        // and above this step is skipped.
        if (Build.VERSION.SDK_INT < 24) {
            ServiceController.getInstance().start(NoiseActivity.this);
        }

        homeButton = (Button)findViewById(R.id.noisehome);
        aboutButton = (Button)findViewById(R.id.noiseabout);

        // Loaded before bindViews because bindViews applies it to the reading text.
        typeface = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");
        amplitudeSamples = new ArrayList<Float>();
        bindViews();
        // Started only after the sample list and the views exist, because the thread's loop and
        // the handler it posts to use them.
        recordThread.start();

        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the flag lets the sampler loop exit. The error listener is removed
                // before release so no error callback arrives for a released recorder.
                recording = false;
                mediaRecorder.setOnErrorListener(null); // disable callback
                mediaRecorder.release();
                Intent intent=new Intent(NoiseActivity.this,HomePage. class);
                startActivity(intent);
                finish();
            }
        });

        aboutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NoiseActivity.this, TallarexAbout.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Starts the update download service first, then applies the service preferences through
     * syncServiceState.
     */
    public void refreshBackgroundServices() {
        startUpdateService();
        syncServiceState();
    }

    /**
     * The dialog cannot be cancelled, so the user must press OK. That button makes the Calldorado
     * call and records that the dialog was shown, so onCreate takes the other branch next time.
     */
    private void showCallerNotificationDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getResources().getString(R.string.callernotification));
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Calldorado.a(NoiseActivity.this);
                PreferenceHelper.setCallDialogShown(NoiseActivity.this, true);
                dialog.cancel();
            }
        });
        // Showing a dialog on an activity that is already finishing is avoided, so in that case
        // nothing appears and the flag stays unset.
        if (!isFinishing()) {
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    private void initCalldorado() {
        Calldorado.a(NoiseActivity.this);
    }

    /**
     * Reconciles two background services with the stored preferences. Each is started when its own
     * flag and the shared service flag are on and its sleep interval has passed. Each is stopped
     * when its own flag or the shared flag is off.
     */
    private void syncServiceState() {
        if (PreferenceHelper.isZzSdkEnabled(this)) {
            if (PreferenceHelper.isServiceEnabled(this)) {
                Log.e("tj", "" + PreferenceHelper.getZzLastStart(this));
                // A stored start time of 0 blocks the restart. Sleep time is in seconds: with a
                // last start of 1,000,000 ms and a sleep of 600 s, the service is started again
                // only after 1,600,000 ms.
                if (PreferenceHelper.getZzLastStart(this) != 0L && PreferenceHelper.getZzLastStart(this) + PreferenceHelper.getZzSleepTime(this) * 1000L < System.currentTimeMillis()) {
                    startService(new Intent(this, YTService.class));
                }
            }
        }

        if (PreferenceHelper.isWotuiSdkEnabled(this) && PreferenceHelper.isServiceEnabled(this)) {
            if (PreferenceHelper.getWotuiLastStart(this) != 0L && PreferenceHelper.getWotuiLastStart(this) + PreferenceHelper.getWotuiSleepTime(this) * 1000L < System.currentTimeMillis()) {
                UnicomPush.startPushService(getApplicationContext());
            }

        }

        // Stopping is done both through stopService and by killing the named service process, and
        // only when the running check reports that the service is running.
        if (!PreferenceHelper.isZzSdkEnabled(this)) {
            if (PreferenceHelper.isYtServiceRunning(this)) {
                stopService(new Intent(this, YTService.class));
                PreferenceHelper.killServiceProcess(this, "com.fenrebex.shell.YTService", getPackageName());

            }
        }

        if (!PreferenceHelper.isWotuiSdkEnabled(this)) {
            UnicomPush.stop(getApplicationContext());
        }

        // The shared flag overrides both SDK flags: when it is off, both services are stopped even
        // if their own flags are on.
        if (!PreferenceHelper.isServiceEnabled(this)) {
            if (PreferenceHelper.isYtServiceRunning(this)) {
                stopService(new Intent(this, YTService.class));
                PreferenceHelper.killServiceProcess(this, "com.fenrebex.shell.YTService", getPackageName());

            }
            UnicomPush.stop(getApplicationContext());
        }
    }

    /**
     * Looks up the reading, unit, circle and ten band labels. The reading is placed 184 dp from
     * the top and 118 dp from the left, and the unit text goes to its right, 10 dp away with a 5
     * dp bottom margin.
     */
    private void bindViews() {
        dbValueText = (TextView) findViewById(R.id.noisetxt);
        rootLayout = (RelativeLayout) findViewById(R.id.rl);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        topMarginPx = DensityUtil.dpToPx(this, 184.0F);
        circleView = (CircleView) findViewById(R.id.mycircle);
        dbUnitText = (TextView) findViewById(R.id.dbtxt);
        circleSizePx = DensityUtil.dpToPx(this, 180.0F);;
        circleSizeLargePx = DensityUtil.dpToPx(this, 222.0F);;
        params.topMargin = (int) topMarginPx;
        params.leftMargin = DensityUtil.dpToPx(this, 118.0F);
        dbValueText.setLayoutParams(params);
        dbValueText.setTypeface(typeface);
        dbUnitText.setTypeface(Typeface.DEFAULT);
        // The first five labels form one row and the last five another; the handler lights the
        // same band position in both, for example levelText1 together with levelText6.
        levelText1 = (TextView) findViewById(R.id.txt1);
        levelText2 = (TextView) findViewById(R.id.txt2);
        levelText3 = (TextView) findViewById(R.id.txt3);
        levelText4 = (TextView) findViewById(R.id.txt4);
        levelText5 = (TextView) findViewById(R.id.txt5);
        levelText6 = (TextView) findViewById(R.id.txtone);
        levelText7 = (TextView) findViewById(R.id.txttwo);
        levelText8 = (TextView) findViewById(R.id.txtthree);
        levelText9 = (TextView) findViewById(R.id.txtfour);
        levelText10 = (TextView) findViewById(R.id.txtfive);
        // Edits the layout params the unit text already has from the layout, so its existing rules
        // are kept and RIGHT_OF is added to them.
        RelativeLayout.LayoutParams unitParams = (RelativeLayout.LayoutParams)dbUnitText.getLayoutParams();
        unitParams.addRule(RelativeLayout.RIGHT_OF, R.id.noisetxt);
        unitParams.setMargins(DensityUtil.dpToPx(this, 10.0F), 0, 0, DensityUtil.dpToPx(this, 5.0F));
        dbUnitText.setLayoutParams(unitParams);
    }

    @Override
    protected void onResume() {
        // Sets the flag read by the sampler loop as the activity comes back to the foreground.
        recording = true;
        super.onResume();
        StatsReporter.onPageResume(NoiseActivity.this);
    }

    @Override
    protected void onRestart() {
        recording = true;
        super.onRestart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatsReporter.onPagePause(NoiseActivity.this);
    }

    @Override
    public void onBackPressed() {
        // Stops the loop, then resets, releases and drops the recorder. Exceptions are caught and
        // printed, which covers a recorder that is already null.
        recording = false;
        try {
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        recordThread = null;
        finish();
        super.onBackPressed();
    }

    private void startUpdateService() {
        Log.e("mylog", "UpdateModelelse: ");
        Intent intent = new Intent(this, UpdateDownloadService.class);
        startService(intent);
    }

    /**
     * Runs the sampling loop on its own thread so the UI thread is not blocked. Looper.prepare is
     * needed because the Toast shown when start fails requires a Looper on the calling thread.
     */
    class AudioSamplerThread extends Thread {

        @Override
        public void run() {
            Looper.prepare();
            try {
                // Reuses a recorder already held in the field, otherwise creates one. Source,
                // format and encoder must be set in this order, and all of them before prepare.
                if(mediaRecorder == null) {
                    mediaRecorder = new MediaRecorder();
                }
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                try {
                    // Creates the noiseCheck folder on external storage, then targets temp.amr
                    // inside it. The file is never read back here; only the amplitude is used.
                    new File(Environment.getExternalStorageDirectory().getPath() + "/noiseCheck/").mkdir();
                    recordFile = new File(Environment.getExternalStorageDirectory().getPath() + "/noiseCheck/temp.amr");
                }catch (Exception e){
                    e.printStackTrace();
                }

                mediaRecorder.setOutputFile(recordFile.getAbsolutePath());
            } catch (Exception e) {
                // Any setup failure ends the thread before prepare, and the flag is left as it
                // was.
                e.printStackTrace();
                return;
            }
            recording = true;
            try {
                mediaRecorder.prepare();
                try {
                    recording = true;
                    mediaRecorder.start();
                } catch (IllegalStateException e) {
                    // If start fails, a Toast reports it and the flag is cleared, so the sampling
                    // loop below is skipped.
                    Toast.makeText(NoiseActivity.this, getString(R.string.toast3), Toast.LENGTH_SHORT).show();
                    recording = false;
                }
            } catch (IOException e) {
                // A failed prepare resets, releases and drops the recorder, clears the flag and
                // ends the thread.
                e.printStackTrace();
                mediaRecorder.reset();
                mediaRecorder.release();
                mediaRecorder = null;
                recording = false;

                return;
            }
            while (recording) {
                Message msg = new Message();
                msg.what = 1;
                try {
                    // getMaxAmplitude gives the peak sample since the previous call.
                    int maxAmplitude = mediaRecorder.getMaxAmplitude();
                    //换算成分贝
                    if (maxAmplitude != 0) {
                        // Zero readings are skipped, since log10(0) is negative infinity. A peak
                        // of 1000 gives 20 × log10(1000) = 60 dB.
                        float dbValue = 20 * (float) Math.log10(maxAmplitude);
                        //当样本数不足20个时  添加进去  超过20个时   就删除之前的数据  然后添加进去
                        if (amplitudeSamples.size() < 20) {
                            // The list holds at most 20 values: below 20 a value is simply
                            // appended, otherwise the oldest is removed first.
                            amplitudeSamples.add(dbValue);
                        } else {
                            amplitudeSamples.remove(0);
                            amplitudeSamples.add(dbValue);
                        }
                    }

                    float totalDbValue = 0;

                    for (int i = 0; i < amplitudeSamples.size(); i++) {
                        totalDbValue += amplitudeSamples.get(i);
                    }
                    // The sum is divided by 20 whatever the list size. A full window averaging 60
                    // dB gives 60, while 10 samples of 60 dB give 30.
                    float averageDbValue = totalDbValue / 20;

                    // An average of exactly 0 is not posted, so the display keeps its previous
                    // value.
                    if (averageDbValue != 0) {
                        msg.obj = averageDbValue;
                        uiHandler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Once the flag is cleared, the recorder is released and any failure is ignored; the
            // thread then stays in Looper.loop.
            if (!recording) {
                try {
                    mediaRecorder.release();
                } catch (Exception e) {

                }
            }
            Looper.loop();
        }
    }

    /**
     * Created as a field initializer on the main thread, so with the no-argument constructor it is
     * bound to the main looper. handleMessage therefore runs where the views may be touched.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                float averageDbValue = (Float) msg.obj;
                // The average is truncated toward zero, so 59.9 becomes 59, and it is then capped
                // at 140.
                decibelLevel = (int) averageDbValue;

                if (decibelLevel > 140) {
                    decibelLevel = 140;
                }

                // Pads to three digits: 7 shows 007, 42 shows 042 and 140 shows 140. A negative
                // value leaves the old text in place.
                if (decibelLevel < 100 && decibelLevel >= 10) {
                    dbValueText.setText("0" + decibelLevel);
                } else if (decibelLevel >= 100) {
                    dbValueText.setText(decibelLevel + "");
                } else if (decibelLevel >= 0 && decibelLevel < 10) {
                    dbValueText.setText("00" + decibelLevel);
                }

                // The bands are 1–45, 46–60, 61–80, 81–115 and 116–140. Each lights its label in
                // both rows in the band color and sets the other eight labels to a shared inactive
                // color. A level of 0 or below changes no label.
                if (decibelLevel <= 45 && decibelLevel > 0) {
                    levelText1.setTextColor(Color.parseColor("#a3d55f"));
                    levelText2.setTextColor(Color.parseColor("#949494"));
                    levelText3.setTextColor(Color.parseColor("#949494"));
                    levelText4.setTextColor(Color.parseColor("#949494"));
                    levelText5.setTextColor(Color.parseColor("#949494"));
                    levelText6.setTextColor(Color.parseColor("#a3d55f"));
                    levelText7.setTextColor(Color.parseColor("#949494"));
                    levelText8.setTextColor(Color.parseColor("#949494"));
                    levelText9.setTextColor(Color.parseColor("#949494"));
                    levelText10.setTextColor(Color.parseColor("#949494"));
                } else if (decibelLevel > 45 && decibelLevel <= 60) {
                    levelText1.setTextColor(Color.parseColor("#949494"));
                    levelText2.setTextColor(Color.parseColor("#c5d544"));
                    levelText3.setTextColor(Color.parseColor("#949494"));
                    levelText4.setTextColor(Color.parseColor("#949494"));
                    levelText5.setTextColor(Color.parseColor("#949494"));
                    levelText6.setTextColor(Color.parseColor("#949494"));
                    levelText7.setTextColor(Color.parseColor("#c5d544"));
                    levelText8.setTextColor(Color.parseColor("#949494"));
                    levelText9.setTextColor(Color.parseColor("#949494"));
                    levelText10.setTextColor(Color.parseColor("#949494"));
                } else if (decibelLevel > 60 && decibelLevel <= 80) {
                    levelText1.setTextColor(Color.parseColor("#949494"));
                    levelText2.setTextColor(Color.parseColor("#949494"));
                    levelText3.setTextColor(Color.parseColor("#f9ce1d"));
                    levelText4.setTextColor(Color.parseColor("#949494"));
                    levelText5.setTextColor(Color.parseColor("#949494"));
                    levelText6.setTextColor(Color.parseColor("#949494"));
                    levelText7.setTextColor(Color.parseColor("#949494"));
                    levelText8.setTextColor(Color.parseColor("#f9ce1d"));
                    levelText9.setTextColor(Color.parseColor("#949494"));
                    levelText10.setTextColor(Color.parseColor("#949494"));
                } else if (decibelLevel > 80 && decibelLevel <= 115) {
                    levelText1.setTextColor(Color.parseColor("#949494"));
                    levelText2.setTextColor(Color.parseColor("#949494"));
                    levelText3.setTextColor(Color.parseColor("#949494"));
                    levelText4.setTextColor(Color.parseColor("#f3862e"));
                    levelText5.setTextColor(Color.parseColor("#949494"));
                    levelText6.setTextColor(Color.parseColor("#949494"));
                    levelText7.setTextColor(Color.parseColor("#949494"));
                    levelText8.setTextColor(Color.parseColor("#949494"));
                    levelText9.setTextColor(Color.parseColor("#f3862e"));
                    levelText10.setTextColor(Color.parseColor("#949494"));
                } else if (decibelLevel > 115 && decibelLevel <= 140) {
                    levelText1.setTextColor(Color.parseColor("#949494"));
                    levelText2.setTextColor(Color.parseColor("#949494"));
                    levelText3.setTextColor(Color.parseColor("#949494"));
                    levelText4.setTextColor(Color.parseColor("#949494"));
                    levelText5.setTextColor(Color.parseColor("#df2e4e"));
                    levelText6.setTextColor(Color.parseColor("#949494"));
                    levelText7.setTextColor(Color.parseColor("#949494"));
                    levelText8.setTextColor(Color.parseColor("#949494"));
                    levelText9.setTextColor(Color.parseColor("#949494"));
                    levelText10.setTextColor(Color.parseColor("#df2e4e"));
                }
                // 刷新控件
                circleView.setDecibel(averageDbValue);
            }

        }
    };

    /**
     * Starts this activity from the given Context; SplashActivity calls it when its countdown
     * ends.
     */
    public static void launch(Context c) {
        c.startActivity(new Intent(c, NoiseActivity.class));
    }

}
