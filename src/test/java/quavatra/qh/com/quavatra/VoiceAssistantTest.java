/*
 * Signs in through the app, opens the voice-assistant list from the TAG3 tab and checks it against
 * the test cloud server. One test covers the service grid and its help pages. The other covers the
 * per-light assistant name chosen on a wheel. assistants and settings each tap one control and
 * follow the screen it starts, so settings needs an open ThirdManageActivity, and turn moves the
 * wheel by real touch events.
 */
package quavatra.qh.com.quavatra;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import my.ui.WheelView.WheelView;
import quavatra.qh.com.quavatra.ui.wifi.ThirdManageActivity;
import quavatra.qh.com.quavatra.ui.wifi.WebActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static quavatra.qh.com.quavatra.SignedIn.PASSWORD;

/** The voice-assistant list (UsActivity → ThirdManageActivity → AudioSetActivity → PopAmazon). */
@RunWith(RobolectricTestRunner.class)
public class VoiceAssistantTest {

    private static ThirdManageActivity assistants(String account) {
        // Signs in, goes to the TAG3 tab and taps rel_3; the next started screen must be
        // ThirdManageActivity, or the cast fails.
        Activity us = SignedIn.tab(SignedIn.signIn(account, PASSWORD), "TAG3");
        us.findViewById(R.id.rel_3).performClick();
        return (ThirdManageActivity) Screens.follow(us);
    }

    private static AudioSetActivity settings(ThirdManageActivity assistants) {
        // Each call starts a new AudioSetActivity from the given list, which the second test uses
        // to reload the names from the cloud.
        assistants.findViewById(R.id.img_set).performClick();
        return (AudioSetActivity) Screens.follow(assistants);
    }

    @Test
    public void theFirstFourServicesOpenTheirHelpPages() {
        Hosts.cloud.addAccount("13630000001", PASSWORD);
        ThirdManageActivity assistants = assistants("13630000001");
        GridView grid = assistants.findViewById(R.id.services1);
        // The order is the grid's display order; only the first four have help pages.
        List<String> services = List.of("Tmall Genie", "Amazon Alexa", "Google Assistant", "Xiaodu", "DingDong",
                "Xiaowei", "Rokid");
        assertEquals(services, SignedIn.rows(grid));

        String[] pages = {"tmallHelpEN", "alexaHelpEN", "googleHelpEN", "xiaoduHelpEN"};
        for (int i = 0; i < pages.length; i++) {
            SignedIn.tap(grid, services.get(i));
            WebActivity page = (WebActivity) Screens.follow(assistants);
            assertFalse(page.isFinishing());
            // The loaded URL must be the app.cloud.url property followed directly by
            // SSM/accessDoc/ and the page name.
            assertEquals(System.getProperty("app.cloud.url") + "SSM/accessDoc/" + pages[i],
                    shadowOf((WebView) page.findViewById(R.id.web)).getLastLoadedUrl());
        }
        SignedIn.tap(grid, "DingDong");
        // DingDong, fifth in the grid, starts no screen and only shows a toast.
        assertNull(shadowOf(assistants).getNextStartedActivity());
        assertEquals("This feature is not available yet", Screens.toast());
    }

    @Test
    public void theNameWheelSavesALightsAssistantName() {
        Hosts.cloud.addAccount("13630000002", PASSWORD);
        // The cloud server gives a newly bound light the assistant name Bedroom Light, which its
        // row shows before the mac.
        Hosts.cloud.bindDevice("13630000002", "06:30:00:00:02:01");
        ThirdManageActivity assistants = assistants("13630000002");
        AudioSetActivity settings = settings(assistants);
        ListView devices = settings.findViewById(R.id.list_bind);
        Screens.waitUntil("the account's lights", () -> SignedIn.rows(devices).equals(
                List.of("Bedroom Light 06:30:00:00:02:01")));

        SignedIn.tap(devices, "06:30:00:00:02:01");
        PopAmazon names = (PopAmazon) Screens.follow(settings);
        // One item up the wheel must change Bedroom Light to Living Room Light, as the last wait
        // expects.
        turn(names.findViewById(R.id.myWheelView), 1);
        names.OK.performClick();
        Screens.waitUntil("the screen to close", names::isFinishing);
        assertEquals("Operation successful", Screens.toast());
        // A new settings screen fetches the list again, so the new name appears only if the cloud
        // saved it.
        ListView again = settings(assistants).findViewById(R.id.list_bind);
        Screens.waitUntil("the new name", () -> SignedIn.rows(again).equals(
                List.of("Living Room Light 06:30:00:00:02:01")));
    }

    /**
     * Drags the wheel up by the given number of items, slowly enough not to fling, and draws frames until it
     * settles (Robolectric lays views out but draws no frames, and the wheel settles while drawing).
     */
    private static void turn(WheelView wheel, int items) {
        // Lets layout finish first, because the sizes below are read from the laid-out wheel.
        Screens.idle(100);
        // A fifth of the wheel's height is taken as one item: with a 500-pixel wheel and items 1,
        // the finger moves 100 pixels up.
        float item = wheel.getHeight() / 5f, x = wheel.getWidth() / 2f, y = wheel.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 50 ms apart cover the distance in half a second, 10 pixels per step in that
        // example.
        for (int k = 1; k <= 10; k++) {
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * k, MotionEvent.ACTION_MOVE, x,
                    y - items * item * k / 10, 0));
        }
        // A last move at the same spot 1.5 s later makes the finger rest before release, so the
        // release carries almost no speed.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_MOVE, x, y - items * item, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x, y - items * item, 0));
        View screen = wheel.getRootView();
        Canvas frame = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        // Thirty frames with 20 ms of idling between them give the wheel time to finish settling.
        for (int k = 0; k < 30; k++) {
            screen.draw(frame);
            Screens.idle(20);
        }
    }
}
