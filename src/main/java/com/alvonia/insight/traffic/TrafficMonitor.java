/*
 * Samples mobile and Wi-Fi byte counters about once a second while the screen is on. It turns the
 * deltas into bits-per-second rates and hands each sample with a positive rate to a
 * TrafficAggregator restored from stored settings. start() begins radio listening, registers a
 * ScreenReceiver and, if the screen is on, posts trafficRunnable, which reposts itself after each
 * pass. The runnable, the receiver and stop() share the stopped flag and the handler: screen-off
 * and stop() set stopped and clear pending posts, and screen-on clears it and posts again.
 */
package com.alvonia.insight.traffic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.SystemClock;

import com.alvonia.insight.InsightCore;
import com.alvonia.insight.controller.DeviceController;
import com.alvonia.insight.controller.RadioController;
import com.alvonia.insight.controller.WifiController;
import com.alvonia.insight.data.WifiInfo;
import com.alvonia.insight.enums.ScreenStates;
import com.alvonia.insight.time.TimeServer;
import com.alvonia.insight.util.TrafficCounter;

public class TrafficMonitor {

    private static final String TAG = "b";

    private Context context;

    private Handler handler;

    private boolean stopped;
    private boolean running = false;

    private RadioController radioController;

    private TrafficAggregator feedbackStore;
    private WifiController wifiController;

    /**
     * An empty stored string, or one that TrafficAggregator.deserialize turns into null, leaves
     * the monitor with a fresh empty aggregator.
     */
    public TrafficMonitor(Context context) {
        this.context = context;

        String data = InsightCore.getInsightSettings().getTrafficStatsData();

        if (data.length() > 0) {
            feedbackStore = TrafficAggregator.deserialize(data);

            if (feedbackStore == null)
                feedbackStore = new TrafficAggregator();
        } else {
            feedbackStore = new TrafficAggregator();
        }

        radioController = new RadioController(this.context);

        wifiController = new WifiController(this.context);

        // Handler() attaches to the looper of the calling thread, so every pass of trafficRunnable
        // runs there, and the constructor must be called on a thread that has a looper.
        handler = new Handler();
    }

    // Main loop for getting stats:

    private ScreenReceiver m_screenReceiver;

    /**
     * The prev fields start at zero, so the first pass takes whole counters as deltas against a
     * timestamp of zero; when more than 3000 ms have passed since boot this gives no rate and only
     * sets the baseline.
     */
    private Runnable trafficRunnable = new Runnable() {
        private long prevWifiRxBytes;
        private long prevWifiTxBytes;

        private long prevWifiElapsed;

        private long prevMobileRxBytes;
        private long prevMobileTxBytes;

        private long prevMobileElapsed;

        @Override
        public void run() {
            long currentMobileRx = TrafficCounter.getMobileRxBytes();
            long currentWifiRx = wifiController.getWifiRxBytes();
            long currentMobileTx = TrafficCounter.getMobileTxBytes();
            long currentWifiTx = wifiController.getWifiTxBytes();
            long currentTime = SystemClock.elapsedRealtime();

            long wifiSpeedRx = 0;
            long rx = 0;

            long wifiSpeedTx = 0;
            long tx = 0;

            double wifiElapsed;

            long mobileSpeedRx = 0;
            long rxMobile = 0;

            long mobileSpeedTx = 0;
            long txMobile = 0;

            double mobileElapsed;

            // Both counters must strictly increase before either is consumed, so if only one
            // direction moved, the baselines and timestamp stay put and the next delta spans the
            // longer interval. Example: 125000 bytes over 1000 ms gives 125000 / 1000.0 * 8 * 1000
            // = 1000000 bits per second; the division is done in double because the elapsed value
            // is a double.
            if ((currentMobileRx > prevMobileRxBytes) & (currentMobileTx > prevMobileTxBytes)) {
                rxMobile = currentMobileRx - prevMobileRxBytes;
                txMobile = currentMobileTx - prevMobileTxBytes;

                prevMobileRxBytes = currentMobileRx;
                prevMobileTxBytes = currentMobileTx;

                mobileElapsed = currentTime - prevMobileElapsed;
                prevMobileElapsed = currentTime;

                // A gap over 3000 ms, such as after a screen-off pause, still moves the baseline
                // forward but yields no rate, so the stale interval is not averaged in.
                if (mobileElapsed <= 3000) {
                    mobileSpeedRx = Math.round(rxMobile / mobileElapsed * 8 * 1000);
                    mobileSpeedTx = Math.round(txMobile / mobileElapsed * 8 * 1000);
                }
            }

            if ((currentWifiRx > prevWifiRxBytes) & (currentWifiTx > prevWifiTxBytes)) {
                rx = currentWifiRx - prevWifiRxBytes;
                tx = currentWifiTx - prevWifiTxBytes;

                prevWifiRxBytes = currentWifiRx;
                prevWifiTxBytes = currentWifiTx;

                wifiElapsed = currentTime - prevWifiElapsed;
                prevWifiElapsed = currentTime;

                if (wifiElapsed <= 3000) {

                    wifiSpeedRx = Math.round(rx / wifiElapsed * 8 * 1000);
                    wifiSpeedTx = Math.round(tx / wifiElapsed * 8 * 1000);

                    // If either direction is above wi.WifiLinkSpeedBps, both rates are zeroed, so
                    // the pair is dropped together.
                    WifiInfo wi = wifiController.getWifiInfo();

                    // Rates above the link speed are discarded
                    if (wi.WifiLinkSpeedBps < wifiSpeedRx | wi.WifiLinkSpeedBps < wifiSpeedTx) {
                        wifiSpeedRx = 0;
                        wifiSpeedTx = 0;
                    }
                }
            }

            // A sample is stored when any of the four rates is positive; the byte deltas go along
            // as computed, even those whose own rate stayed zero.
            if (mobileSpeedRx > 0 || wifiSpeedRx > 0 || mobileSpeedTx > 0 || wifiSpeedTx > 0) {
                feedbackStore.addSample(TimeServer.getTimeMillis(context), radioController.getRadioInfo(), wifiSpeedRx, wifiSpeedTx, mobileSpeedRx, mobileSpeedTx, rxMobile, txMobile, rx, tx);
            }

            // stopped is checked after the work, so a pass that is already running when screen-off
            // arrives does not repost itself.
            if (!stopped) {
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Returns early when already running, or when TrafficStats reports -1, meaning the mobile
     * counters are unsupported. With the screen off, the receiver is registered but running stays
     * false, and the loop waits for the receiver's screen-on branch.
     */
    public void start() {
        if (running == true)
            return;
        
        if (TrafficStats.getMobileRxBytes() == -1 || TrafficStats.getMobileTxBytes() == -1) {
            return;
        }

        radioController.startListening();

        m_screenReceiver = new ScreenReceiver();

        IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);

        this.context.registerReceiver(m_screenReceiver, screenFilter);

        if (DeviceController.getScreenState(context) == ScreenStates.On) {
            stopped = false;
            handler.postDelayed(trafficRunnable, 1000);
            running = true;
        }
    }

    public void stop() {
        if (running == false)
            return;
        
        stopped = true;

        // Passing null removes every pending callback and message on this handler, which here
        // means the queued trafficRunnable.
        handler.removeCallbacksAndMessages(null);
        radioController.stopListening();

        if (m_screenReceiver != null)
            this.context.unregisterReceiver(m_screenReceiver);
        
        running = false;
    }

    final class ScreenReceiver extends BroadcastReceiver {

        private ScreenReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null)
                return;

            // Screen-off clears pending passes and screen-on schedules one after 1000 ms, so
            // sampling pauses while the display is off.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                stopped = true;
                handler.removeCallbacksAndMessages(null);
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                stopped = false;
                handler.postDelayed(trafficRunnable, 1000);
            }
        }
    }
}
