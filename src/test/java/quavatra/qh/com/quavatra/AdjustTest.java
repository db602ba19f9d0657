package quavatra.qh.com.quavatra;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import light.Light;
import quavatra.qh.com.quavatra.ui.wifi.AdjustActivity;
import quavatra.qh.com.quavatra.ui.wifi.KongzActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static quavatra.qh.com.quavatra.LightSession.row;
import static quavatra.qh.com.quavatra.LightSession.slide;
import static quavatra.qh.com.quavatra.LightSession.tap;

/** Colour and light (AdjustActivity, tab 0 of the drawer). */
@RunWith(RobolectricTestRunner.class)
public class AdjustTest {
    private LightSession s;

    @After
    public void close() {
        if (s != null) s.close();
    }

    private static AdjustActivity adjust(KongzActivity kongz) {
        return LightSession.tab(kongz.mTabHost, "TAG1", AdjustActivity.class);
    }

    private static void rgb(Light light, int r, int g, int b, int brightness) {
        Screens.waitUntil("colour " + r + "," + g + "," + b + " at " + brightness, () -> light.getR() == r
                && light.getG() == g && light.getB() == b && light.getRgbBrightness() == brightness);
    }

    private static void white(Light light, int ww, int cw, int level) {
        Screens.waitUntil("white " + ww + "/" + cw + " level " + level,
                () -> light.getWW() == ww && light.getCW() == cw && light.getCwBrightness() == level);
    }

    @Test
    public void powerRingWheelSwatchesAndBrightnessReachTheSelectedLights() throws Exception {
        s = new LightSession("15700043001");
        Light light = s.light("04:00:00:00:30:01", 0xF5);
        Light other = s.light("04:00:00:00:30:02", 0xF5);
        light.setPower(true);
        other.setPower(true);
        KongzActivity kongz = s.drawer();
        row(kongz, "L-30:02").findViewById(R.id.cb_selected).performClick();
        AdjustActivity adjust = adjust(kongz);

        TextView sun = adjust.findViewById(R.id.tv_off);
        sun.performClick();
        assertEquals("OFF", sun.getText().toString());
        Screens.waitUntil("the selected light off", () -> !light.isPower());

        View ring = adjust.findViewById(R.id.color_dian);
        tap(ring, ring.getWidth() / 2f - 50, ring.getHeight() / 2f); // left of the centre: magenta
        rgb(light, 10000, 0, 10000, 100);

        adjust.findViewById(R.id.img_color2).performClick(); // green
        rgb(light, 0, 10000, 0, 100);

        adjust.findViewById(R.id.img_rgb).performClick();
        Screens.idle(50);
        View wheel = adjust.findViewById(R.id.my_wheel);
        tap(wheel, wheel.getWidth() / 2f, wheel.getHeight() / 2f + 50); // below the centre: 0, 128, 255
        rgb(light, 0, 5019, 10000, 100);

        slide(adjust.findViewById(R.id.sb_pro), 50);
        rgb(light, 0, 2509, 5000, 50);

        // swatch 2 keeps the wheel's colour picked while it was selected, also on the next opening
        adjust(kongz).findViewById(R.id.img_color2).performClick();
        rgb(light, 0, 5019, 10000, 100);

        assertTrue(other.isPower());
        assertTrue(other.frames().stream().noneMatch(f -> f[0] == 0x28 || f[0] == (byte) 0xFA));
    }

    @Test
    public void whiteLightShowsTheWhitePanelAndTakesTemperatureBarAndPresets() throws Exception {
        s = new LightSession("15700043002");
        Light light = s.light("04:00:00:00:30:03", 0xF2);
        AdjustActivity adjust = adjust(s.drawer());
        assertEquals(View.VISIBLE, adjust.findViewById(R.id.rel_ww_all).getVisibility());
        assertEquals(View.GONE, adjust.findViewById(R.id.rel_rgb_all).getVisibility());

        View bar = adjust.findViewById(R.id.mywsb);
        try { // the bar builds its bitmaps on its first draw, as shown on screen
            bar.draw(new Canvas(Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888)));
        } catch (ArrayIndexOutOfBoundsException legacyCanvas) {
            // Robolectric's canvas ignores translate() and cannot place a bitmap left of 0; the bitmaps are built
        }
        tap(bar, bar.getWidth() / 4f, bar.getHeight() / 2f); // 25 %: warm 192, cold 63 of 255
        white(light, 7529, 2470, 100);

        adjust.findViewById(R.id.img_ww_color3).performClick(); // warm 127, cold 128
        white(light, 4980, 5019, 100);
    }

    @Test
    public void singleWhiteLightShowsTheWPanelAndTakesItsLevel() throws Exception {
        s = new LightSession("15700043003");
        Light light = s.light("04:00:00:00:30:04", 0xF1);
        AdjustActivity adjust = adjust(s.drawer());
        assertEquals(View.VISIBLE, adjust.findViewById(R.id.rel_w_all).getVisibility());

        slide(adjust.findViewById(R.id.sb_w_pro), 50);
        white(light, 4980, 0, 50);
    }

    /** F4: the first classic swatch is white; above 50 % brightness its white byte is negative as a Java byte. */
    @Test
    public void whiteSwatchOfAnF4LightSendsItsLevelAboveHalf() throws Exception {
        s = new LightSession("15700043004");
        Light light = s.light("04:00:00:00:30:05", 0xF4);
        AdjustActivity adjust = adjust(s.drawer());
        assertEquals(View.VISIBLE, adjust.findViewById(R.id.img_is4).getVisibility());

        light.clearFrames();
        slide(adjust.findViewById(R.id.sb_pro), 60);
        // the drag and the release each send from a thread of their own; the swatch's frame is to come after both
        assertNotNull(light.awaitFrame(0x28, 5000));
        assertNotNull(light.awaitFrame(0x28, 5000));
        adjust.findViewById(R.id.img_color1c).performClick();
        white(light, 6000, 0, 0);
    }

    /** The panels by firmware type, here from the types saved by an earlier session (no light read). */
    @Test
    public void panelsFollowTheFirmwareType() {
        int[] ids = {R.id.rel_w_all, R.id.rel_ww_all, R.id.rel_rgb_all, R.id.img_ww_rgb2, R.id.img_rgb_ww1,
                R.id.tv_ww_open, R.id.img_is4};
        int v = View.VISIBLE, g = View.GONE, i = View.INVISIBLE;
        int[][] shown = {
                {v, g, v, v, v, v, g},  // F1 alone: the W panel over the page
                {g, v, g, i, v, v, g},  // F2: white panel, switch to colour hidden
                {g, g, v, v, i, g, g},  // F3: colour panel, no switch to white
                {g, g, v, v, i, g, v},  // F4: colour panel with the white swatch
                {g, g, v, v, v, g, g},  // F5: both switches
        };
        for (int type = 0; type < 5; type++) {
            SharedPreferences.Editor saved = LightSession.app().settings.edit();
            for (int k = 0; k < 5; k++) saved.putBoolean("way" + k, k == type);
            saved.commit();
            AdjustActivity adjust = Robolectric.buildActivity(AdjustActivity.class).setup().get();
            for (int k = 0; k < ids.length; k++) {
                assertEquals("F" + (type + 1) + " view " + k, shown[type][k],
                        adjust.findViewById(ids[k]).getVisibility());
            }
            if (type == 3) { // F4's first classic swatch is white
                assertEquals(Color.WHITE, ((PorterDuffColorFilter) adjust.<ImageView>findViewById(R.id.img_color1c)
                        .getColorFilter()).getColor());
            }
        }
    }
}
