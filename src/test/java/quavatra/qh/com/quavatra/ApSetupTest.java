/*
 * Robolectric tests of setting a light up through its own access point, using a NewLight from
 * Phone that records the SSID, password, BSSID, account, frame and acknowledgement it receives.
 * The full test walks from HomeActivity's add tab through AddWIFIActivity, AddAPWIFIActivity and
 * SetAPWIFIActivity's two steps to SetESPWifiActivity, runs that screen in real time until the
 * light answers, then runs it on the home network until it finishes and the cloud lists the light.
 * The other tests cover the two failures, the credentials frame with every field at full length,
 * an account cut to its slot, and how both reply readers parse the light's answer. Each NewLight
 * is closed in finally.
 */
package quavatra.qh.com.quavatra;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import light.NewLight;
import quavatra.qh.com.quavatra.ui.wifi.AddAPWIFIActivity;
import quavatra.qh.com.quavatra.ui.wifi.Fragment2;
import quavatra.qh.com.quavatra.ui.wifi.SetAPWIFIActivity;
import quavatra.qh.com.quavatra.ui.wifi.SetESPWifiActivity;
import quavatra.qh.com.quavatra.ui.wifi.SetNetActivity;
import quavatra.qh.com.quavatra.ui.wifi.MyFragment.SetAPWIFIFragment1;
import quavatra.qh.com.quavatra.ui.wifi.MyFragment.SetAPWIFIFragment2;
import quavatra.qh.com.quavatra.ui.wifi.tcp.TCPClient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Set-up through the light's access point; the credentials frame and the reply. */
@RunWith(RobolectricTestRunner.class)
public class ApSetupTest {

    @Test
    public void apSetUpSendsCredentialsAndBindsTheLight() throws Exception {
        // router is the home network's BSSID and mac the light's own, which later serves as the
        // access point's BSSID.
        String account = "13900080101", mac = "0a:08:01:00:01:01", router = "0a:08:01:00:00:01";
        HomeActivity home = Phone.signIn(account, "secret81");
        Phone.home("Home-81", router);
        NewLight light = Phone.newLight(mac, false, true);
        try {
            Activity add = Phone.addTab(home);
            add.findViewById(R.id.rel_wifi).performClick();
            Activity addWifi = Screens.follow(add);
            // tv_ptp leads from AddWIFIActivity to the access-point route.
            addWifi.findViewById(R.id.tv_ptp).performClick();
            Activity addAp = Screens.follow(addWifi);
            addAp.findViewById(R.id.tv_ok).performClick();
            SetAPWIFIActivity setAp = (SetAPWIFIActivity) Screens.follow(addAp);
            SetAPWIFIFragment1 step1 = Phone.shown(setAp, R.id.fragment_container1);
            // Waits for step 1 to show the home network's name before it is checked.
            Screens.idle(600);
            assertEquals("Home-81", step1.tv_wifi_name.getText().toString());
            step1.et_pwd.setText("pass-81");
            step1.tv_ok.performClick();
            SetAPWIFIFragment2 step2 = Phone.shown(setAp, R.id.fragment_container1);
            // Moving on to step 2 must leave no mRunnable1 queued on step 1's handler.
            assertFalse(step1.mHandler1.hasCallbacks(step1.mRunnable1));
            step2.getView().findViewById(R.id.tv_ok).performClick();
            // Step 2's OK sends the user to the system Wi-Fi settings to join the light.
            assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(setAp).getNextStartedActivity().getAction());

            // Now on the light's access point, whose BSSID is the light's mac.
            Phone.wifi("AP-QuavaTra-81", mac);
            step2.getView().findViewById(R.id.tv_next).performClick();
            Screens.idle(10);
            SetESPWifiActivity esp = (SetESPWifiActivity) Screens.follow(setAp);
            // TCPClient connects 5 s (real time) after the screen opens: run the screen in real time.
            for (int s = 0; s < 15 && light.apAck == null; s++) Phone.live(1000);
            // The light must have received the home network's name, the typed password, the
            // router's BSSID and the signed-in account.
            assertEquals("Home-81", light.ssid);
            assertEquals("pass-81", light.password);
            assertEquals(router, light.bssid);
            assertEquals(account, light.account);
            assertArrayEquals(new byte[]{0x5F, (byte) 0xF0, 0, (byte) 0xF5}, light.apAck);

            // Back on the home Wi-Fi: MQTTAdmin1 (re)connects every second until the light shows up.
            Phone.wifi("Home-81", router);
            // Up to 20 live seconds for the screen to finish.
            for (int s = 0; s < 20 && !esp.isFinishing(); s++) Phone.live(1000);
            // On success SetESPWifiActivity starts HomeActivity and finishes, and the cloud lists
            // the light under the account.
            assertEquals(HomeActivity.class.getName(), shadowOf(esp).getNextStartedActivity().getComponent().getClassName());
            assertTrue(esp.isFinishing());
            assertTrue(Hosts.cloud.devicesOf(account).contains(mac));
            assertTrue(light.isJoined());
        } finally {
            // Closed even when an assertion fails, so later tests don't meet this light.
            light.close();
        }
    }

    @Test
    public void offTheLightsNetworkAndWithASilentLightTheSetUpSaysSo() {
        // No NewLight here: the phone is first on the home network, then on an access point where
        // nothing answers.
        Phone.home("Home-82", "0a:08:02:00:00:01");
        SetAPWIFIActivity setAp = (SetAPWIFIActivity) Screens.open(new Intent(Phone.app(), SetAPWIFIActivity.class));
        SetAPWIFIFragment1 step1 = Phone.shown(setAp, R.id.fragment_container1);
        Screens.idle(600);
        step1.et_pwd.setText("pass-82");
        step1.tv_ok.performClick();
        SetAPWIFIFragment2 step2 = Phone.shown(setAp, R.id.fragment_container1);
        step2.getView().findViewById(R.id.tv_ok).performClick();
        // Pressing next while still on the home network shows the rel_aperror panel instead of
        // moving on.
        step2.getView().findViewById(R.id.tv_next).performClick();
        Screens.idle(10);
        View notOnLight = setAp.findViewById(R.id.rel_aperror);
        assertEquals(View.VISIBLE, notOnLight.getVisibility());
        assertEquals(setAp.getString(R.string.ap_msg),
                ((TextView) notOnLight.findViewById(R.id.tv_title1)).getText().toString());
        // Its OK hides the panel and leaves the user on step 2.
        notOnLight.findViewById(R.id.tv_ap_ok).performClick();
        assertEquals(View.GONE, notOnLight.getVisibility());

        // On the access point, next opens SetESPWifiActivity, but no light answers.
        Phone.wifi("AP-QuavaTra-82", "0a:08:02:00:01:01");
        step2.getView().findViewById(R.id.tv_next).performClick();
        Screens.idle(10);
        Activity esp = Screens.follow(setAp);
        // After Phone.ticks(75_000, 0) the latest dialog must be the failure dialog, whose OK
        // returns to AddAPWIFIActivity.
        Phone.ticks(75_000, 0);
        Dialog failed = ShadowDialog.getLatestDialog();
        assertEquals(esp.getString(R.string.aperrormsgtitle),
                ((TextView) failed.findViewById(R.id.tv_title)).getText().toString());
        failed.findViewById(R.id.tv_ok).performClick();
        assertEquals(AddAPWIFIActivity.class.getName(),
                shadowOf(esp).getNextStartedActivity().getComponent().getClassName());
        assertTrue(esp.isFinishing());
    }

    @Test
    public void credentialsFrameFieldsChecksumAndTheHwMacReply() throws Exception {
        // Fields at full length, and a stored BSSID that is not 17 characters (the fixed bytes go instead).
        MyApplication app = Phone.app();
        Phone.wifi("AP-QuavaTra-83", "0a:08:03:00:01:01");
        // A 32-character SSID and a 64-character password; the login below is 7 + 21 + 8 = 36
        // characters.
        app.wifi_name = "S".repeat(31) + "3";
        app.wifi_pwd = "p".repeat(63) + "3";
        // Twelve characters without colons, not the 17 of the colon form.
        app.BSSID = "0a0803000001";
        app.loginName = "acct83@" + "a".repeat(21) + ".example";
        NewLight light = Phone.newLight("0a:08:03:00:01:01", false, true);
        SetESPWifiActivity esp;
        try {
            esp = (SetESPWifiActivity) Screens.open(new Intent(app, SetESPWifiActivity.class));
            // Up to 15 live seconds for the light's acknowledgement.
            for (int s = 0; s < 15 && light.apAck == null; s++) Phone.live(1000);
        } finally {
            light.close();
        }
        // idle lets the screen handle the reply before esp.mac is read.
        Screens.idle(10);
        assertEquals(app.wifi_name, light.ssid);
        assertEquals(app.wifi_pwd, light.password);
        assertEquals(app.loginName, light.account);
        // The fixed value the light receives in place of the stored BSSID.
        assertEquals("50:64:2b:45:28:2b", light.bssid);
        byte[] f = light.apFrame;
        byte sum = 0;
        // The checksum is the XOR of bytes 1 to 141, so byte 0 and everything from 142 on lie
        // outside it.
        for (int i = 1; i <= 141; i++) sum ^= f[i];
        // Byte 105 holds 1, 142 holds 0xF0, 143 the checksum and 144 0xEF, so the frame is at
        // least 145 bytes long.
        assertArrayEquals(new byte[]{1, (byte) 0xF0, sum, (byte) 0xEF}, new byte[]{f[105], f[142], f[143], f[144]});
        // The MAC taken from the reply is kept lower case with colons.
        assertEquals("0a:08:03:00:01:01", esp.mac);

        // The reply, in both screens that read it: way outside 1..6 is 5, other lengths are dropped.
        SetNetActivity setNet = (SetNetActivity) Screens.open(new Intent(app, SetNetActivity.class));
        // Message 2 brings Fragment2 into fragment_container, and its mReceive is the second
        // reader.
        setNet.mHandler.sendEmptyMessage(2);
        Fragment2 step2 = Phone.shown(setNet, R.id.fragment_container);
        SetESPWifiActivity espScreen = esp;
        // The same reply sequence goes to SetESPWifiActivity's reader and to Fragment2's, each
        // read back through its own screen's mac and way fields.
        readsReplies(esp.mReceive, () -> espScreen.mac, () -> espScreen.way);
        readsReplies(step2.mReceive, () -> setNet.mac, () -> setNet.way);
    }

    /** A long e-mail login: the frame carries its first 36 bytes (the account's slot), and the light answers it. */
    @Test
    public void aLongAccountIsCutToItsSlotInTheFrame() throws Exception {
        String account = "access.point.set-up.8401@mail.example.com";
        // Signed in so the login name comes from the session, not set by hand as in the previous
        // test.
        Phone.signIn(account, "secret84");
        MyApplication app = Phone.app();
        Phone.wifi("AP-QuavaTra-84", "0a:08:04:00:01:01");
        app.wifi_name = "Home-84";
        app.wifi_pwd = "pass-84";
        app.BSSID = "0a:08:04:00:00:01";
        NewLight light = Phone.newLight("0a:08:04:00:01:01", false, true);
        try {
            Screens.open(new Intent(app, SetESPWifiActivity.class));
            for (int s = 0; s < 15 && light.apAck == null; s++) Phone.live(1000);
        } finally {
            light.close();
        }
        assertEquals("pass-84", light.password);
        assertEquals(account.substring(0, 36), light.account);
        assertArrayEquals(new byte[]{0x5F, (byte) 0xF0, 0, (byte) 0xF5}, light.apAck);
    }

    private static void readsReplies(TCPClient.Receive reader, Supplier<String> mac, IntSupplier way) {
        // Type 0xF4 with way '4': the hex becomes the lower-case colon MAC 0a:08:03:00:0a:01 and
        // the way becomes 4.
        reader.receive(reply(0xF4, '4', "0A0803000A01"));
        Screens.idle(10);
        assertEquals("0a:08:03:00:0a:01", mac.get());
        assertEquals(4, way.getAsInt());
        // Way '9' is outside 1 to 6, so the way becomes 5 while the MAC ending 0a:02 is still
        // taken.
        reader.receive(reply(0xF2, '9', "0A0803000A02"));
        // Only eleven hex digits: the whole reply is dropped, so mac and way keep 0a:02 and 5.
        reader.receive(reply(0xF2, '2', "0A0803000A3"));
        // Plain MAC text without the HW: prefix changes nothing either.
        reader.receive("MAC:0A0803000A04HW".getBytes(StandardCharsets.US_ASCII));
        Screens.idle(10);
        assertEquals("0a:08:03:00:0a:02", mac.get());
        assertEquals(5, way.getAsInt());
    }

    /** "HW:" type way "MAC:" hex, as the light writes it. */
    private static byte[] reply(int type, char way, String hex) {
        // Layout: the 3 bytes HW:, the type byte, the way character, then MAC: and the hex, 21
        // bytes for a 12-digit MAC; write keeps the int's low eight bits, so 0xF4 goes out as one
        // byte.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.writeBytes("HW:".getBytes(StandardCharsets.US_ASCII));
        b.write(type);
        b.write(way);
        b.writeBytes(("MAC:" + hex).getBytes(StandardCharsets.US_ASCII));
        return b.toByteArray();
    }
}
