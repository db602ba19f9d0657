package quavatra.qh.com.quavatra;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import light.Light;
import quavatra.qh.com.quavatra.data.WifiColor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static quavatra.qh.com.quavatra.LightSession.app;

/** The rules the light jobs rest on: frames, firmware-type gates, deselected lights, the state parse. */
@RunWith(RobolectricTestRunner.class)
public class LightFramesTest {
    /**
     * The running test's session, closed after each test so that its lights and the app's broker
     * connections do not carry into the next test.
     */
    private LightSession s;

    @After
    public void close() {
        if (s != null) s.close();
    }

    /**
     * Waits up to 5 s for the light's next frame with this first byte and compares its hex form. A
     * missing frame compares as "none", so a failure shows both strings instead of a null pointer.
     */
    private static void frame(Light light, int header, String expected) {
        byte[] f = light.awaitFrame(header, 5000);
        assertEquals(expected, f == null ? "none" : Light.hex(f));
    }

    @Test
    public void eachCommandGoesOutAsItsFrame() throws Exception {
        s = new LightSession("15700045001");
        Light light = s.light("04:00:00:00:50:01", 0xF5);
        s.connectApp();
        // This is the first frame the light gets once the app connects, before any command is
        // sent.
        frame(light, 0xFC, "FC F0 00 00 00 00 00 00 00 00 00 00 00 00 F0 FD");

        app().open(true, true);
        // open(true, …) and open(false, …) differ only in byte 1 (23 against 24), which is
        // repeated in byte 14.
        frame(light, 0xFA, "FA 23 00 00 00 00 00 00 00 00 00 00 00 00 23 FB");
        app().open(false, true);
        frame(light, 0xFA, "FA 24 00 00 00 00 00 00 00 00 00 00 00 00 24 FB");
        app().sendRGB(10000, 0, 0, 100, true);
        // Channel values go out as 16-bit little-endian pairs: 10000 is 0x2710, so bytes 1-2 read
        // 10 27. Byte 11 holds the brightness 0x64 = 100, and byte 13 is 0F for colour.
        frame(light, 0x28, "28 10 27 00 00 00 00 00 00 00 00 64 00 0F 5C 29");
        app().sendPro(50, false);
        // sendPro 50 puts 0x1388 = 5000 in the first channel and 0x32 = 50 in the brightness byte.
        frame(light, 0x28, "28 88 13 00 00 00 00 00 00 00 00 32 00 0F A6 29");
        app().setWW(255, 0, 100, true);
        // White frames carry F0 in byte 13. setWW's 255 becomes 10000 in bytes 7-8, and the level
        // 100 goes into byte 12.
        frame(light, 0x28, "28 00 00 00 00 00 00 10 27 00 00 00 64 F0 A3 29");
        app().setWW(0, 255, 0, 50, true);
        frame(light, 0x28, "28 00 00 00 00 00 00 00 00 88 13 00 00 F0 6B 29");
        app().sendmod(38, 16, 100);
        // The mode frame carries mode 38 (0x26), speed 16 (0x10) and brightness 100 (0x64).
        frame(light, 0x66, "66 26 00 10 00 64 00 00 00 00 00 00 00 00 52 99");
    }

    /** RGB and mode only to F3/F4/F5, white never to F3 (F4: cold 0, warm = level x 100), nothing to a deselected light. */
    @Test
    public void commandsReachOnlyTheFirmwareTypesTheyFitAndNoDeselectedLight() throws Exception {
        s = new LightSession("15700045002");
        Light[] lights = new Light[6];
        // Lights 0 to 4 get types F1 to F5, and light 5 is a second F5, which is then deselected.
        for (int k = 0; k < 6; k++) lights[k] = s.light("04:00:00:00:50:1" + k, k < 5 ? 0xF1 + k : 0xF5);
        s.connectApp();
        app().unselectedwifi.put(lights[5].mac, lights[5].mac);

        app().sendRGB(0, 10000, 0, 100, true);
        app().sendmod(40, 10, 100);
        app().setWW(255, 255, 60, true);
        app().open(true, true);

        String white = "white 10000/10000 x60";
        Map<Light, Set<String>> expected = Map.of(lights[0], Set.of(white, "power"), lights[1], Set.of(white, "power"),
                lights[2], Set.of("rgb", "mode", "power"), lights[3], Set.of("rgb", "mode", "white 6000/0 x60", "power"),
                lights[4], Set.of("rgb", "mode", white, "power"), lights[5], Set.of());
        // Waits until each light has collected at least as many kinds as expected. The pause after
        // it lets late frames arrive, so the exact comparison also catches a kind that should not
        // be there.
        Screens.waitUntil("the commands", () -> expected.entrySet().stream()
                .allMatch(e -> kinds(e.getKey()).size() >= e.getValue().size()));
        Thread.sleep(500);
        expected.forEach((light, kinds) -> assertEquals(light.mac, new TreeSet<>(kinds), kinds(light)));
    }

    private static Set<String> kinds(Light light) {
        Set<String> kinds = new TreeSet<>();
        for (byte[] f : light.frames()) {
            if (f[0] == 0x66) kinds.add("mode");
            if (f[0] == (byte) 0xFA) kinds.add("power");
            // A 0x28 frame counts as colour when byte 13 is 0F. Otherwise it is white, shown by
            // its two little-endian channel pairs and byte 12; for example, an F4 light at level
            // 60 reads "white 6000/0 x60".
            if (f[0] == 0x28) kinds.add(f[13] == 0x0F ? "rgb" : "white " + ((f[7] & 0xff) | (f[8] & 0xff) << 8)
                    + "/" + ((f[9] & 0xff) | (f[10] & 0xff) << 8) + " x" + (f[12] & 0xff));
        }
        return kinds;
    }

    @Test
    public void stateFrameIsReadIntoTheLightsState() throws Exception {
        s = new LightSession("15700045003");
        Light dark4 = s.light("04:00:00:00:50:21", 0xF4);
        Light dark3 = s.light("04:00:00:00:50:22", 0xF3);
        Light bright = s.light("04:00:00:00:50:23", 0xF5);
        dark4.setRgb(0, 0, 0, 30); // every channel 0, RGB brightness 30
        dark3.setRgb(0, 0, 0, 30);
        bright.setWhite(12000, 0, 80);
        bright.setPower(true);
        s.connectApp();

        // dark4 is F4 with every colour channel 0, and its state reads as warm white 10000. The
        // same state on the F3 light reads 0.
        assertEquals(10000, app().getWifiColor(dark4.mac).ww); // shown as full warm white
        assertEquals(0, app().getWifiColor(dark3.mac).ww);
        WifiColor state = app().getWifiColor(bright.mac);
        assertEquals(10000, state.ww); // clamped
        assertEquals(80, state.cwp);
        assertEquals(0xF5, state.firmwareytpe);
        assertEquals(0x51, state.firmware);
        assertTrue(state.isOpen);
        assertTrue(!app().getWifiColor(dark4.mac).isOpen);

        // brightness follows the parsed state: white for the dark F4 light, colour for the dark F3 one
        app().sendPro(50, false);
        // sendPro 50 on a light whose parsed state is white sets warm to 5000 (half of 10000) and
        // cold to 0. On the F3 light it sets colour brightness to 50 instead.
        Screens.waitUntil("half white on the F4 light", () -> dark4.getWW() == 5000 && dark4.getCW() == 0);
        Screens.waitUntil("colour brightness 50 on the F3 light", () -> dark3.getRgbBrightness() == 50);
    }
}
