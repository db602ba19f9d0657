/*
 * Checks the mode tab in two ways. For an F3 light reached through the drawer, a drag on the mode
 * wheel and a slide of the speed bar must each send a mode frame. For saved firmware-type flags
 * with no light read, a freshly built ModActivity must pick the matching mode set and label array.
 */
package quavatra.qh.com.quavatra;

import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import light.Light;
import quavatra.qh.com.quavatra.ui.wifi.ModActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/** Modes (ModActivity, tab 2 of the drawer). */
@RunWith(RobolectricTestRunner.class)
public class ModTest {
    private LightSession s;

    @After
    public void close() {
        if (s != null) s.close();
    }

    @Test
    public void wheelAndSpeedBarSendTheModeFrameFromTheLightsModeSet() throws Exception {
        s = new LightSession("15700044001");
        Light light = s.light("04:00:00:00:40:01", 0xF3);
        ModActivity mod = LightSession.tab(s.drawer().mTabHost, "TAG3", ModActivity.class);
        // An F3 light makes the tab use its F3 mode set.
        assertSame(mod.mods3, mod.mods);

        View wheel = mod.myWheelView;
        // A row is taken as a third of the wheel's height. The drag moves one row down in two
        // steps, then lifts.
        float x = wheel.getWidth() / 2f, y = wheel.getHeight() / 2f, row = wheel.getHeight() / 3f;
        LightSession.touch(wheel, MotionEvent.ACTION_DOWN, x, y);
        LightSession.touch(wheel, MotionEvent.ACTION_MOVE, x, y + row / 2);
        LightSession.touch(wheel, MotionEvent.ACTION_MOVE, x, y + row);
        LightSession.touch(wheel, MotionEvent.ACTION_UP, x, y + row);
        LightSession.render(mod); // the wheel settles on a drawn frame
        // one row down from the first of the F3 set wraps to its last mode
        Screens.waitUntil("mode 56", () -> light.getMode() == 56 && light.getSpeed() == 16
                && light.getModeBrightness() == 100);

        // Sliding the bar to the right end of its track sets the speed to 1, down from the 16 the
        // wheel's frame carried.
        LightSession.slide(mod.seekbar_speed, 100);
        Screens.waitUntil("mode 56 at speed 1", () -> light.getMode() == 56 && light.getSpeed() == 1);
    }

    /** The mode set by firmware type, here from the types saved by an earlier session (no light read). */
    @Test
    public void modeSetFollowsTheFirmwareType() {
        boolean t = true, f = false;
        // Each row sets the five saved flags way0 to way4. way1 alone gives modes 81..87 (7
        // modes), and way3 alone gives 37..56 (20). way1 with way2 also gives 37..56, while way1
        // with way4 gives 27 modes from 37 to 87.
        boolean[][] types = {{f, t, f, f, f}, {f, f, f, t, f}, {f, t, t, f, f}, {f, t, f, f, t}};
        int[][] firstLastCount = {{81, 87, 7}, {37, 56, 20}, {37, 56, 20}, {37, 87, 27}};
        for (int k = 0; k < types.length; k++) {
            SharedPreferences.Editor saved = LightSession.app().settings.edit();
            for (int i = 0; i < 5; i++) saved.putBoolean("way" + i, types[k][i]);
            // commit writes synchronously, so the activity built next reads the flags just saved.
            saved.commit();
            ModActivity mod = Robolectric.buildActivity(ModActivity.class).setup().get();
            int[] set = mod.mods;
            assertEquals("case " + k, firstLastCount[k][0], set[0]);
            assertEquals("case " + k, firstLastCount[k][1], set[set.length - 1]);
            assertEquals("case " + k, firstLastCount[k][2], set.length);
            // The label array must hold one entry per mode.
            assertEquals("case " + k + " labels", set.length, mod.data.length);
        }
    }
}
