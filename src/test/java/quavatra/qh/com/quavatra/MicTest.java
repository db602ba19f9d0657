package quavatra.qh.com.quavatra;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import light.Light;
import quavatra.qh.com.quavatra.ui.wifi.KongzActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MicTest {
    private Light light = new Light("0a:05:02:00:00:01", 0xF5);
    /** The microphone hears a steady tone of this amplitude. */
    private volatile int amplitude;

    @After
    public void disconnect() {
        light.disconnect();
    }

    /** The RGB frames (r, g, b, brightness) the light gets while the app runs for the given time. */
    private List<int[]> frames(long millis) {
        // Frames are cleared first, so the result holds only what arrived during this wait, timed
        // on the wall clock.
        light.clearFrames();
        long end = System.currentTimeMillis() + millis;
        Screens.waitUntil("the light's frames", () -> System.currentTimeMillis() > end);
        List<int[]> got = new ArrayList<>();
        for (byte[] f : light.frames()) {
            if ((f[0] & 0xff) == 0x28) {
                // f[11] is a signed byte; brightness 100 fits in it, so no masking is needed.
                got.add(new int[]{le(f, 1), le(f, 3), le(f, 5), f[11]});
            }
        }
        return got;
    }

    private static int le(byte[] f, int i) {
        return (f[i] & 0xff) | (f[i + 1] & 0xff) << 8;
    }

    /** A level colour rather than the dim colour (10000/255 × (16, 5, 5), one channel 0) that black becomes. */
    private static boolean lit(List<int[]> frames) {
        // 627 is 16 × 10000 / 255 in integer division, the largest channel of the dim colour, so
        // any channel above it means a real level colour.
        return frames.stream().anyMatch(f -> Math.max(f[0], Math.max(f[1], f[2])) > 627);
    }

    private static boolean dim(List<int[]> frames) {
        // The dim colour is (627, 196, 196) with one channel zeroed and brightness 100. Every
        // frame must match one of the three zeroed forms, and an empty list does not count as dim.
        return !frames.isEmpty() && frames.stream().allMatch(f -> Arrays.equals(f, new int[]{0, 196, 196, 100})
                || Arrays.equals(f, new int[]{627, 0, 196, 100}) || Arrays.equals(f, new int[]{627, 196, 0, 100}));
    }

    @Test
    public void microphoneLevelsColourTheLightsUntilAnotherTab() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + size, (short) amplitude);
                return size;
            }
        });
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        KongzActivity kongz = SignIn.kongz("13905000002", light);
        MyApplication app = (MyApplication) kongz.getApplication();
        // 500 is 54 dB, over the threshold 86 - 33 of the default sensitivity; 400 (52 dB) is not.
        amplitude = 500;
        Activity mic = SignIn.tab(kongz, R.id.tab_microphone, "TAG4");
        assertTrue(app.mMediaRecorderDemo.isPlay);
        // Gives the recorder time to produce readings before any frames are sampled.
        Screens.idle(1100);
        assertTrue(lit(frames(800)));
        amplitude = 400;
        // Discards frames still coloured by the louder tone before the quieter one is measured.
        frames(300);
        assertTrue(dim(frames(800)));

        SeekBar bar = mic.findViewById(R.id.seekbar_speed);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        bar.setProgress(40);
        drag.onStopTrackingTouch(bar);
        // The new sensitivity is stored as micspeed. With speed 40 the threshold falls to 86 - 40
        // = 46 dB, so the 52 dB tone at amplitude 400 lights the colour again.
        assertEquals(40, app.getSharedPreferences("quavatra", Context.MODE_PRIVATE).getInt("micspeed", 0));
        frames(300);
        assertTrue(lit(frames(800)));

        // Reaching any other tab from the microphone tab must stop recording, and returning to the
        // microphone tab must start it again.
        for (int tab : new int[]{R.id.tab_adjust, R.id.tab_music, R.id.tab_mod, R.id.tab_timing}) {
            kongz.findViewById(R.id.tab_microphone).performClick();
            assertTrue(app.mMediaRecorderDemo.isPlay);
            kongz.findViewById(tab).performClick();
            assertFalse(app.mMediaRecorderDemo.isPlay);
        }
        frames(300);
        // After the last tab switch and a 300 ms grace period, no colour frame may arrive for 600
        // ms.
        assertTrue(frames(600).isEmpty());
    }

    /**
     * Level readings through mShowHandler: threshold 86 - speed, the base colour scaled by the change, the
     * change's bands, the clamp at 255, the smoothing of changes over 30 dB, and the colour the light gets
     * (× 10000/255, one channel 0, black as the dim colour).
     */
    @Test
    public void levelBandsThresholdAndColour() throws Exception {
        light = new Light("0a:05:02:00:00:02", 0xF5);
        MyApplication app = (MyApplication) SignIn.kongz("13905000003", light).getApplication();
        // Speed 80 sets the threshold to 86 - 80 = 6 dB, so the 6 dB case stays black and the 6.5
        // dB case lights.
        app.speed = 80;
        double[][] cases = { // db, change, then r, g, b of the colour from the base (100, 50, 25)
                {6, 1, 0, 0, 0}, {6.5, 1, 120, 60, 30}, {20, 1.8, 149, 74, 37}, {20, 2.5, 180, 90, 44},
                {20, 3, 160, 80, 40}, {20, 4, 251, 125, 62}, {20, 6, 255, 165, 82}, {20, -1, 80, 40, 20},
                {20, -1.2, 53, 26, 13}, {20, -1.8, 38, 19, 9}, {20, -2.5, 25, 12, 6}, {20, -3.5, 12, 6, 2},
                {20, -4.5, 10, 5, 2}, {20, -6, 0, 0, 0}, {40, 3, 224, 112, 56}};
        for (double[] c : cases) {
            // The base colour is set again before every case, so each case is measured from (100,
            // 50, 25).
            MyApplication.red = 100;
            MyApplication.green = 50;
            MyApplication.blue = 25;
            Message msg = Message.obtain();
            Bundle data = new Bundle();
            data.putDouble("db", c[0]);
            data.putDouble("-db", c[1]);
            msg.setData(data);
            light.clearFrames();
            app.mShowHandler.sendMessage(msg);
            Screens.idle(1);
            byte[] f = light.awaitFrame(0x28, 3000);
            // Expected values are scaled by 10000 / 255 as the app sends them, so 120 becomes
            // 4705. Black is expected as the dim colour (627, 196, 196).
            int[] rgb = c[2] + c[3] + c[4] == 0 ? new int[]{627, 196, 196}
                    : new int[]{(int) c[2] * 10000 / 255, (int) c[3] * 10000 / 255, (int) c[4] * 10000 / 255};
            int[] got = {le(f, 1), le(f, 3), le(f, 5)};
            // The light gets one channel as 0. The test finds which channel from the frame and
            // zeroes the same one in the expectation, so only the other two are compared.
            int zero = got[0] == 0 ? 0 : got[1] == 0 ? 1 : 2;
            rgb[zero] = 0;
            assertEquals(Arrays.toString(c), Arrays.toString(rgb), Arrays.toString(got));
            assertEquals(100, f[11]);
        }
    }
}
