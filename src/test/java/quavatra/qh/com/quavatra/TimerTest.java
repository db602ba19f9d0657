/*
 * Drives the timer tab against a test Light under Robolectric. Each test loads a timer table into
 * the light, signs in, and waits until the app's MQTT client holds that table. It then checks the
 * rows the list shows and the frames the app sends back to the light. The table has a CC F0
 * header, six 29-byte slots from byte 2, an XOR checksum at byte 176 and DD at 177. slot and
 * written build the bytes a test expects, row and shown read the list, and tapSlot and pick drive
 * it.
 */
package quavatra.qh.com.quavatra;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Calendar;

import light.Light;
import my.ui.WheelView.WheelView;
import quavatra.qh.com.quavatra.ui.wifi.KongzActivity;
import quavatra.qh.com.quavatra.ui.wifi.TimingActivity1;
import quavatra.qh.com.quavatra.ui.wifi.mqtt.MultipleMQTT2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TimerTest {
    /**
     * Day bits of a slot's day mask as the list reads them: Monday is bit 1 and Sunday bit 7, so
     * 254 sets all seven days and shows EVERYDAY, while 255 also sets bit 0 and shows the seven
     * names.
     */
    private static final int MON = 2, TUE = 4, WED = 8, SAT = 64, SUN = 128;
    /**
     * Each test creates its own light here; the helpers load tables into it and wait for its
     * frames.
     */
    private Light light;
    private Activity timing;

    @After
    public void disconnect() {
        // Runs after each test, passed or failed, closing the light that test created.
        light.disconnect();
    }

    /** Signs in with the light holding this timer table, opens the timer tab and, if asked, picks the light. */
    private void open(String phone, byte[] table, boolean pick) throws Exception {
        // Loaded before sign-in; the wait below holds until the client for this light's broker has
        // a timings entry under its mac.
        light.setTimerTable(table);
        KongzActivity kongz = SignIn.kongz(phone, light);
        MyApplication app = (MyApplication) kongz.getApplication();
        // Finds the light's MQTT client through the app's map from mac to broker key.
        MultipleMQTT2 mqtt = app.mMultipleMQTT2s.get(app.mqtt_mac_ip.get(light.mac));
        Screens.waitUntil("the timer table", () -> mqtt.timings.containsKey(light.mac));
        timing = SignIn.tab(kongz, R.id.tab_timing, "TAG5");
        if (pick) {
            // Cleared so the CC 0F frame awaited below can only come from this pick.
            light.clearFrames();
            timing.findViewById(R.id.tv_select).performClick();
            ListView devices = timing.findViewById(R.id.device_list);
            assertEquals(1, devices.getCount());
            // Picking the only listed light must send it a frame beginning CC 0F within three
            // seconds.
            devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
            assertNotNull(light.awaitFrame(0xCC, 0x0F, 3000));
        }
    }

    /**
     * Slot k starts at 2 + 29k, so slot 0 is at byte 2 and slot 1 at byte 31. It puts the flag at
     * b, the hour and minute at b+5 and b+6, the day mask at b+8 and the action at b+9. The array
     * is changed in place and returned for chaining.
     */
    private static byte[] slot(byte[] table, int k, int flag, int hour, int minute, int days, int action) {
        int b = 2 + 29 * k;
        table[b] = (byte) flag;
        table[b + 5] = (byte) hour;
        table[b + 6] = (byte) minute;
        table[b + 8] = (byte) days;
        table[b + 9] = (byte) action;
        return table;
    }

    /** A table as the app writes it: header CC F0, today's date in the slot, b+7 0, b+28 0F, checksum, DD. */
    private static byte[] written(byte[] table, int k) {
        Calendar now = Calendar.getInstance();
        int b = 2 + 29 * k;
        table[0] = (byte) 0xCC;
        table[1] = (byte) 0xF0;
        // The year is kept modulo 100, and the month gets + 1 because Calendar counts months from
        // 0.
        table[b + 1] = (byte) (now.get(Calendar.YEAR) % 100);
        table[b + 2] = 0;
        table[b + 3] = (byte) (now.get(Calendar.MONTH) + 1);
        table[b + 4] = (byte) now.get(Calendar.DAY_OF_MONTH);
        table[b + 7] = 0;
        table[b + 28] = 0x0F;
        byte check = 0;
        // XOR of bytes 1 through 175: it leaves out the leading CC but covers F0 and all six
        // slots, and never its own byte or the DD.
        for (int i = 1; i < 176; i++) {
            check ^= table[i];
        }
        table[176] = check;
        table[177] = (byte) 0xDD;
        return table;
    }

    private View row(int i) {
        // Lets pending work run first, then builds a fresh row view so it reflects the adapter's
        // current data.
        Screens.idle(1);
        ListView list = timing.findViewById(R.id.time_list);
        return list.getAdapter().getView(i, null, list);
    }

    /** A slot row as shown: time, action, days and whether its switch is on. */
    private String shown(int i) {
        View row = row(i);
        // The switch counts as on only when its drawable was created from ic_open1; any other
        // image reads as disabled.
        boolean on = shadowOf(((ImageView) row.findViewById(R.id.time_open)).getDrawable()).getCreatedFromResId()
                == R.mipmap.ic_open1;
        // The day text is trimmed, so an empty day mask leaves two spaces between the action and
        // the state.
        return text(row, R.id.tx_timing) + " " + text(row, R.id.operation_switch) + " "
                + text(row, R.id.tx_day).trim() + " " + (on ? "enabled" : "disabled");
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private String names(int... ids) {
        Resources r = timing.getResources();
        StringBuilder s = new StringBuilder();
        for (int id : ids) {
            // Names are joined by single spaces, which is the form the row's day text takes once
            // trimmed.
            s.append(s.length() > 0 ? " " : "").append(r.getString(id));
        }
        return s.toString();
    }

    private ShadowActivity.IntentForResult tapSlot(int i) {
        // Drains intents started earlier so the one returned belongs to this tap; null means the
        // tap started no screen.
        while (shadowOf(timing).getNextStartedActivityForResult() != null) {
            // screens started before
        }
        timing.<ListView>findViewById(R.id.time_list).performItemClick(row(i), i, i);
        return shadowOf(timing).getNextStartedActivityForResult();
    }

    @Test
    public void slotsAreReadSwitchedAndEditedOnTheLight() throws Exception {
        light = new Light("0a:05:03:00:00:01", 0xF5);
        byte[] table = light.getTimerTable();
        for (int i = 12; i < 30; i++) {
            table[i] = 0x5A; // slot 0's b+10..b+27, which the app leaves as they are
        }
        // Slot 0 is enabled (F0) at 07:30 on Monday and Wednesday, with action 23, which the list
        // shows as NO.
        slot(table, 0, 0xF0, 7, 30, MON | WED, 0x23);
        // Slot 1 is disabled (0F) at 22:05 every day (254), with action 24, which the list shows
        // as OFF.
        open("13905000004", slot(table, 1, 0x0F, 22, 5, 254, 0x24), true);
        String on = timing.getString(R.string.NO), off = timing.getString(R.string.OFF);
        assertEquals("07:30 " + on + " " + names(R.string.MON, R.string.WED) + " enabled", shown(0));
        assertEquals("22:05 " + off + " " + timing.getString(R.string.EVERYDAY) + " disabled", shown(1));

        // Switching row 1 on must write the whole table back, with slot 1's flag at F0, today's
        // date in that slot and a new checksum; every other byte, the 5A filler included, stays as
        // loaded.
        row(1).findViewById(R.id.time_open).performClick();
        assertArrayEquals(written(slot(table.clone(), 1, 0xF0, 22, 5, 254, 0x24), 1), light.awaitFrame(0xCC, 0xF0, 3000));
        assertNotNull(light.awaitFrame(0xB0, 3000));
        assertTrue(shown(1).endsWith(" enabled"));

        light.clearFrames();
        ShadowActivity.IntentForResult edit = tapSlot(0);
        // Opening the editor must send a B0 frame, after which the light's clock holds today's
        // date and weekday; clock[6] counts Sunday as 0, one below Calendar's DAY_OF_WEEK.
        assertNotNull(light.awaitFrame(0xB0, 3000));
        Calendar now = Calendar.getInstance();
        int[] clock = light.getClock();
        assertArrayEquals(new int[]{now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH),
                now.get(Calendar.DAY_OF_WEEK) - 1}, new int[]{clock[0], clock[1], clock[2], clock[6]});

        Activity pop = Screens.open(edit.intent);
        WheelView hour = pop.findViewById(R.id.hour_wheelview), minute = pop.findViewById(R.id.minute_wheelview);
        // The editor opens on slot 0's own values: hour item 7, minute item 30, action on.
        assertEquals(7, hour.getCurrentItem());
        assertEquals(30, minute.getCurrentItem());
        assertTrue(pop.<RadioButton>findViewById(R.id.rb_on).isChecked());
        hour.setCurrentItem(21);
        minute.setCurrentItem(45);
        // Monday was set, so its box clears it, while Saturday and Sunday get set, giving 8|64|128
        // = 200; rb_off picks action 24.
        for (int day : new int[]{R.id.cb_mon, R.id.cb_sat, R.id.cb_sun, R.id.rb_off}) {
            pop.findViewById(day).performClick();
        }
        // Read after the slot 1 write, so the expected frame carries slot 1 as the light now holds
        // it.
        byte[] before = light.getTimerTable();
        pop.findViewById(R.id.OK).performClick();
        assertTrue(pop.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pop).getResultCode());
        assertArrayEquals(written(slot(before, 0, 0xF0, 21, 45, WED | SAT | SUN, 0x24), 0),
                light.awaitFrame(0xCC, 0xF0, 3000));
        // Hands the editor's OK result back to the timer tab, which then shows the edited slot.
        shadowOf(timing).receiveResult(edit.intent, Activity.RESULT_OK, null);
        assertEquals("21:45 " + off + " " + names(R.string.WED, R.string.SAT, R.string.SUN) + " enabled", shown(0));
    }

    /** Out-of-range times, the day masks 255 and 0, unknown flag and action bytes; no light picked; Cancel. */
    @Test
    public void oddSlotsUnpickedLightSwitchOffAndCancel() throws Exception {
        light = new Light("0a:05:03:00:00:02", 0xF5);
        byte[] table = slot(light.getTimerTable(), 0, 0xF0, 24, 59, 255, 0x23);
        // Slot 1 gets flag 00, 25:60, no days and action 00; with pick false, no light is chosen
        // yet.
        open("13905000005", slot(table, 1, 0x00, 25, 60, 0, 0x00), false);
        // Without a picked light, tapping a slot starts nothing and only toasts select_device.
        assertNull(tapSlot(0));
        assertEquals(timing.getString(R.string.select_device), Screens.toast());

        light.clearFrames();
        timing.findViewById(R.id.tv_select).performClick();
        ListView devices = timing.findViewById(R.id.device_list);
        devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
        assertNotNull(light.awaitFrame(0xCC, 0x0F, 3000));
        String all = names(R.string.MON, R.string.TUE, R.string.WED, R.string.THU, R.string.FRI, R.string.SAT,
                R.string.SUN);
        // Hour 24 and mask 255 show as loaded, the mask as all seven day names rather than
        // EVERYDAY.
        assertEquals("24:59 " + timing.getString(R.string.NO) + " " + all + " enabled", shown(0));
        // For flag 00, 25:60, mask 0 and action 00, the row shows 00:00, OFF, no days and
        // disabled.
        assertEquals("00:00 " + timing.getString(R.string.OFF) + "  disabled", shown(1));

        row(0).findViewById(R.id.time_open).performClick();
        // Switching the enabled slot off writes flag 0F and keeps hour 24 and mask 255 as loaded.
        assertArrayEquals(written(slot(table.clone(), 0, 0x0F, 24, 59, 255, 0x23), 0), light.awaitFrame(0xCC, 0xF0, 3000));

        Activity pop = Screens.open(tapSlot(1).intent);
        pop.findViewById(R.id.rb_on).performClick();
        pop.findViewById(R.id.Cancel).performClick();
        assertTrue(pop.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pop).getResultCode());
        // Cancel must send no table within a second, even though rb_on was clicked first.
        assertNull(light.awaitFrame(0xCC, 0xF0, 1000));
    }

    /** Picked after a light with timers, a light whose table has not come yet shows empty slots. */
    @Test
    public void aLightWithoutItsTableYetShowsNoSlotsOfTheLightBefore() throws Exception {
        light = new Light("0a:05:03:00:00:03", 0xF5);
        Light other = new Light("0a:05:03:00:00:04", 0xF5);
        try {
            light.setTimerTable(slot(light.getTimerTable(), 0, 0xF0, 7, 30, MON, 0x23));
            KongzActivity kongz = SignIn.kongz("13905000006", light, other);
            MyApplication app = (MyApplication) kongz.getApplication();
            MultipleMQTT2 mqtt = app.mMultipleMQTT2s.get(app.mqtt_mac_ip.get(light.mac));
            Screens.waitUntil("the timer tables",
                    () -> mqtt.timings.containsKey(light.mac) && mqtt.timings.containsKey(other.mac));
            mqtt.timings.remove(other.mac); // as before its answer has come
            timing = SignIn.tab(kongz, R.id.tab_timing, "TAG5");
            pick(light.mac);
            assertEquals("07:30 " + timing.getString(R.string.NO) + " " + names(R.string.MON) + " enabled", shown(0));
            pick(other.mac);
            // The second light's row shows the empty-slot form, so the tab does not carry over the
            // first light's 07:30 slot.
            assertEquals("00:00 " + timing.getString(R.string.OFF) + "  disabled", shown(0));
        } finally {
            // Closed here because the @After method closes only the light field.
            other.disconnect();
        }
    }

    private void pick(String mac) {
        timing.findViewById(R.id.tv_select).performClick();
        ListView devices = timing.findViewById(R.id.device_list);
        for (int i = 0; i < devices.getCount(); i++) {
            View row = devices.getAdapter().getView(i, null, devices);
            // Rows are matched by the TimeDeviceItem kept as each view's tag, not by their
            // position.
            if (mac.equals(((TimingActivity1.TimeDeviceItem) row.getTag()).mac)) {
                devices.performItemClick(row, i, i);
                return;
            }
        }
        throw new AssertionError(mac + " not listed");
    }
}
