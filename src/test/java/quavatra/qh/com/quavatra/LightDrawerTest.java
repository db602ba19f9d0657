package quavatra.qh.com.quavatra;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import light.Light;
import quavatra.qh.com.quavatra.ui.wifi.KongzActivity;
import quavatra.qh.com.quavatra.ui.wifi.mqtt.MultipleMQTT2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static quavatra.qh.com.quavatra.LightSession.app;
import static quavatra.qh.com.quavatra.LightSession.names;
import static quavatra.qh.com.quavatra.LightSession.row;

/** The light drawer (KongzActivity): its group and light list, power, selection, refresh and tabs. */
@RunWith(RobolectricTestRunner.class)
public class LightDrawerTest {
    private LightSession s;

    @After
    public void close() {
        if (s != null) s.close();
    }

    @Test
    public void drawerListsGroupsTogglesOneLightAndGreetsTheFirstLightOnce() throws Exception {
        s = new LightSession("15700042001");
        int kitchen = Hosts.cloud.addGroup(s.account, "Kitchen");
        s.light("04:00:00:00:20:01", 0xF5);
        s.bind("04:00:00:00:20:02", kitchen);

        KongzActivity kongz = s.drawer();
        Screens.waitUntil("the first light's toast", () -> "Device connected".equals(Screens.toast()));
        int toasts = ShadowToast.shownToastCount();
        Light late = s.connect("04:00:00:00:20:02", 0xF5);
        Screens.waitUntil("the late light read", () -> app().isRead(late.mac) && app().haveWifiColor(late.mac));
        Screens.idle(100);
        assertEquals(toasts, ShadowToast.shownToastCount());

        assertEquals(List.of("My Devices", "L-20:01", "Kitchen"), names(kongz));
        row(kongz, "Kitchen").findViewById(R.id.img_open_device).performClick();
        assertEquals(List.of("My Devices", "L-20:01", "Kitchen", "L-20:02"), names(kongz));

        row(kongz, "L-20:02").findViewById(R.id.img_open).performClick();
        Screens.waitUntil("the light on", late::isPower);
        row(kongz, "L-20:02").findViewById(R.id.img_open).performClick();
        Screens.waitUntil("the light off", () -> !late.isPower());
    }

    @Test
    public void groupPowerSkipsTheLightsDeselectedAndKeepsTheChoicePerLight() throws Exception {
        s = new LightSession("15700042002");
        Light kept = s.light("04:00:00:00:20:03", 0xF5);
        Light dropped = s.light("04:00:00:00:20:04", 0xF5);
        KongzActivity kongz = s.drawer();

        CheckBox box = row(kongz, "L-20:04").findViewById(R.id.cb_selected);
        assertTrue(box.isChecked());
        box.performClick();
        row(kongz, "My Devices").findViewById(R.id.img_open).performClick();
        Screens.waitUntil("the kept light on", kept::isPower);
        assertNull(dropped.awaitFrame(0xFA, 1000));

        // collapsing and expanding rebuilds the list from the choice saved for the mac
        row(kongz, "My Devices").findViewById(R.id.img_open_device).performClick();
        row(kongz, "My Devices").findViewById(R.id.img_open_device).performClick();
        box = row(kongz, "L-20:04").findViewById(R.id.cb_selected);
        assertFalse(box.isChecked());
        assertTrue(app().unselectedwifi.containsKey(dropped.mac));

        box.performClick();
        row(kongz, "My Devices").findViewById(R.id.img_open).performClick();
        byte[] off = dropped.awaitFrame(0xFA, 5000);
        assertEquals(0x24, off[1]);
        Screens.waitUntil("the kept light off", () -> !kept.isPower());
    }

    @Test
    public void pullAndRefreshButtonReloadGroupsLightsAndConnectionsAndTabsFollowTheTypes() throws Exception {
        // each animation frame moves Robolectric's clock on by the frame delay; kept at 1 ms, it moves little
        // while the drawer waits for its light (the opening cycle's ticks set the first tabs)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));
        s = new LightSession("15700042003");
        s.light("04:00:00:00:20:05", 0xF2);
        KongzActivity kongz = s.drawer();
        Screens.idle(3000); // the opening scan cycle ends and the tabs are set by the lights read
        View mod = kongz.findViewById(R.id.tab_mod);
        assertEquals(View.GONE, mod.getVisibility());
        assertEquals(View.GONE, kongz.findViewById(R.id.tab_music).getVisibility());
        assertEquals(View.GONE, kongz.findViewById(R.id.tab_microphone).getVisibility());

        int hall = Hosts.cloud.addGroup(s.account, "Hall");
        Light pulled = s.light("04:00:00:00:20:06", 0xF5, hall);
        MultipleMQTT2 before = app().mMultipleMQTT2s.get("127.0.0.1");
        // the pull's refresh cycle sets the tabs on its ticks, a second apart; with the clock held still from the
        // pull until the light's state is stored, those ticks come after it however long the wait takes
        ShadowChoreographer.setPaused(true);
        pull(kongz.test_deviceListView);
        Screens.idle(500); // the release animation, then the cycle's first tick
        assertEquals(1, kongz.refreshNum);
        Screens.waitUntil("the new light read on a new connection", () -> app().isRead(pulled.mac)
                && app().haveWifiColor(pulled.mac) && app().mMultipleMQTT2s.get("127.0.0.1") != before);
        ShadowChoreographer.setPaused(false);
        assertEquals(1, app().mMultipleMQTT2s.size());
        Screens.waitUntil("the old connection closed", () -> !before.isConnected());
        assertTrue(names(kongz).contains("Hall"));
        Screens.idle(3000);
        assertEquals(View.VISIBLE, mod.getVisibility());

        Light pressed = s.light("04:00:00:00:20:07", 0xF5);
        MultipleMQTT2 second = app().mMultipleMQTT2s.get("127.0.0.1");
        kongz.findViewById(R.id.img_refresh).performClick();
        Screens.waitUntil("the light bound since read",
                () -> app().isRead(pressed.mac) && app().mMultipleMQTT2s.get("127.0.0.1") != second);
        assertTrue(names(kongz).contains("L-20:07"));
    }

    @Test
    public void onALaterVisitTheRefreshButtonReloadsAndTheSpinnerEnds() throws Exception {
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));
        s = new LightSession("15700042004");
        Light shown = s.light("04:00:00:00:20:08", 0xF5);
        KongzActivity first = s.drawer();
        Screens.idle(3000);
        first.findViewById(R.id.img_back).performClick();
        Screens.idle(100);
        assertTrue(first.isFinishing());
        // destroyed, as the system does with a finished screen: its network poll ends, the application forgets its handler
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(first);
        assertFalse(first.networkInfoHandler.hasCallbacks(first.mRunnable));
        assertNull(app().opHandler);

        MultipleMQTT2 before = app().mMultipleMQTT2s.get("127.0.0.1");
        KongzActivity again = (KongzActivity) Screens.open(new Intent(app(), KongzActivity.class));
        // coming back reloads once; the light bound after that reload is shown only by the button's reload
        Screens.waitUntil("the reload on coming back",
                () -> app().mMultipleMQTT2s.get("127.0.0.1") != before && app().isRead(shown.mac));
        Light late = s.light("04:00:00:00:20:09", 0xF5);
        again.findViewById(R.id.img_refresh).performClick();
        Screens.waitUntil("the light bound since read", () -> app().isRead(late.mac));
        assertTrue(names(again).contains("L-20:09"));
        Screens.idle(4000);
        assertFalse(again.test_deviceListView.isRefreshing());
    }

    /** A finger drawn down the list from its top, far enough to refresh, and lifted. */
    private static void pull(View list) {
        float x = list.getWidth() / 2f;
        LightSession.touch(list, MotionEvent.ACTION_DOWN, x, 50);
        LightSession.touch(list, MotionEvent.ACTION_MOVE, x, 80);
        LightSession.touch(list, MotionEvent.ACTION_MOVE, x, 90);
        LightSession.touch(list, MotionEvent.ACTION_MOVE, x, 1000);
        LightSession.touch(list, MotionEvent.ACTION_UP, x, 1000);
    }
}
