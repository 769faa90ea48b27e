/*
 * Robolectric tests that build activities on the JVM and drive their main looper by hand. They
 * cover the splash countdown and skip, the meter's readout after a handler message, the about
 * button, the protocol page titles by URL, and the daemon screen's service start. Robolectric's
 * shadows record the activities and services a screen asks to start. The tests read those records
 * back, so nothing is really launched.
 */
package com.tallarex.ssknife.noise;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.tallarex.android.cmcc.daemon.MainActivity;
import com.tallarex.android.cmcc.uu.bg.Service_Main;
import com.tallarex.ssknife.ad.view.ProtocolWebviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /** Also the README's start command: opens the launcher screen and prints what it shows. */
    @Test
    public void splashOpensMeterWhenCountdownEnds() {
        // setup() takes the activity through create, start and resume, so its countdown is already
        // posted when the looper is idled.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advancing one second of simulated time lets one tick run, after which the skip label is
        // expected to show 3.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        TextView countdown = splash.findViewById(R.id.tv_countdown);
        System.out.println("SplashActivity shows: " + countdown.getText());
        assertEquals("跳过(3)", countdown.getText().toString());
        // Five more seconds take the countdown past its end, so by now the splash must have
        // started the meter.
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(NoiseActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tappingCountdownSkipsToMeter() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The click is checked without idling the looper, so skipping must start the meter at
        // once.
        splash.findViewById(R.id.tv_countdown).performClick();
        assertEquals(NoiseActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void meterShowsPaddedReadoutAndLightsItsBand() throws Exception {
        NoiseActivity noise = Robolectric.buildActivity(NoiseActivity.class).setup().get();
        // The handler is private, so reflection is the only way to post a reading to it.
        Field field = NoiseActivity.class.getDeclaredField("uiHandler");
        field.setAccessible(true);
        // A message with what 1 and a float level of 72.6 stands for one measurement.
        Message msg = Message.obtain((Handler) field.get(noise), 1, 72.6f);
        msg.sendToTarget();
        ShadowLooper.idleMainLooper();
        // 72.6 is shown as 072, so the readout truncates rather than rounds and pads to three
        // digits.
        assertEquals("072", ((TextView) noise.findViewById(R.id.noisetxt)).getText().toString());
        // 72.6 lies in the 60 to 80 band, so its label takes that band's colour while the first
        // band's label stays grey.
        assertEquals(Color.parseColor("#f9ce1d"), ((TextView) noise.findViewById(R.id.txt3)).getCurrentTextColor());
        assertEquals(Color.parseColor("#949494"), ((TextView) noise.findViewById(R.id.txt1)).getCurrentTextColor());
        // The gauge gets the unrounded level, compared within 0.01.
        assertEquals(72.6f, ((CircleView) noise.findViewById(R.id.mycircle)).getDecibel(), 0.01f);
    }

    @Test
    public void aboutButtonOpensAboutScreen() {
        NoiseActivity noise = Robolectric.buildActivity(NoiseActivity.class).setup().get();
        noise.findViewById(R.id.noiseabout).performClick();
        assertEquals(TallarexAbout.class.getName(),
                shadowOf(noise).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void protocolScreenTitlesFollowTheUrl() {
        // The title is expected to follow the page named in the URL: privacy policy, user
        // agreement, and feedback.
        assertEquals("隐私政策", protocolTitle("http://t.appsite.example/member-notice.html"));
        assertEquals("用户协议", protocolTitle("http://t.appsite.example/user-notice.html"));
        assertEquals("意见反馈", protocolTitle("http://t.appsite.example/feedback.html"));
    }

    /**
     * Passes the address in the url extra and reads the title once the activity is set up.
     */
    private String protocolTitle(String url) {
        Intent intent = new Intent().putExtra("url", url);
        ProtocolWebviewActivity activity = Robolectric.buildActivity(ProtocolWebviewActivity.class, intent).setup().get();
        return ((TextView) activity.findViewById(R.id.txt_title)).getText().toString();
    }

    @Test
    public void daemonButtonStartsMainService() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The id is looked up by resource name, and getIdentifier gives 0 when no such name
        // exists, which makes findViewById return null.
        main.findViewById(main.getResources().getIdentifier("textview1", "id", main.getPackageName())).performClick();
        assertEquals(Service_Main.class.getName(),
                shadowOf(main).getNextStartedService().getComponent().getClassName());
    }
}
