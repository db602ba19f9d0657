/*
 * Exercises Wi-Fi set-up on Robolectric: SmartConfig from the add tab through SetWIFIActivity's
 * two steps, the questions for 5 GHz and empty passwords, and the AP fallback when nothing
 * answers. It also covers EsptouchTask's UTF-8 sending against a NewLight on loopback, and the
 * MQTT bind handshake. For the handshake a Paho client with the light's mac as its id subscribes
 * to dev_sub_<router> before connectBindClient connects the app's mqttAdmin. Replies then go out
 * on dev_pub_<router> through publish, and each frame the app sends is taken from a queue by next
 * and checked by assertFrame.
 */
package quavatra.qh.com.quavatra;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import light.NewLight;
import quavatra.qh.com.quavatra.ui.wifi.AddAPWIFIActivity;
import quavatra.qh.com.quavatra.ui.wifi.SetWIFIActivity;
import quavatra.qh.com.quavatra.ui.wifi.MyFragment.SetWIFIFragment1;
import quavatra.qh.com.quavatra.ui.wifi.MyFragment.SetWIFIFragment2;
import quavatra.qh.com.quavatra.ui.wifi.espressif.iot.esptouch.EsptouchTask;
import quavatra.qh.com.quavatra.ui.wifi.espressif.iot.esptouch.IEsptouchResult;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SmartConfig set-up and the MQTT bind handshake; its encoding and frames. */
@RunWith(RobolectricTestRunner.class)
public class SmartConfigTest {

    @Test
    public void smartConfigBindsANewLightAndReturnsHome() throws Exception {
        String account = "13900070201", mac = "0a:07:02:00:01:01", router = "0a:07:02:00:00:01";
        HomeActivity home = Phone.signIn(account, "secret72");
        Phone.home("Home-72", router);
        NewLight light = Phone.newLight(mac, true, false);
        try {
            Activity add = Phone.addTab(home);
            add.findViewById(R.id.rel_wifi).performClick();
            Activity addWifi = Screens.follow(add);
            addWifi.findViewById(R.id.tv_ok).performClick();
            SetWIFIActivity setWifi = (SetWIFIActivity) Screens.follow(addWifi);
            SetWIFIFragment1 step1 = Phone.shown(setWifi, R.id.fragment_container1);
            // Runs 600 ms of the main looper, delayed posts included, before step one's network
            // name is read.
            Screens.idle(600);
            assertEquals("Home-72", step1.tv_wifi_name.getText().toString());
            step1.et_pwd.setText("pass-72");
            step1.tv_ok.performClick();

            SetWIFIFragment2 step2 = Phone.shown(setWifi, R.id.fragment_container1);
            // Leaving step one must also remove its pending runnable from mHandler1.
            assertFalse(step1.mHandler1.hasCallbacks(step1.mRunnable1));
            TextView count = step2.getView().findViewById(R.id.tv_bindnun);
            // The int 1 is appended as text, so the expected count is the quantity_completed
            // string followed by "1".
            String bound = setWifi.getString(R.string.quantity_completed) + 1;
            // At most 40 passes of Phone.ticks, stopping as soon as the count reads one bound
            // light; if it never does, the assert after the loop reports the text.
            for (int tick = 0; tick < 40 && !bound.equals(count.getText().toString()); tick++) {
                Phone.ticks(1000, 150);
            }
            assertEquals(bound, count.getText().toString());
            // The progress ring's private progress field, read by reflection, must have moved past
            // 0 without reaching 44.
            int ring = ReflectionHelpers.getField(step2.getView().findViewById(R.id.myprogress), "progress");
            assertTrue("ring at " + ring, ring > 0 && ring < 44);
            // What the new light decoded from SmartConfig must match the network name, the typed
            // password, the router's mac and the signed-in account.
            assertEquals("Home-72", light.ssid);
            assertEquals("pass-72", light.password);
            assertEquals(router, light.bssid);
            assertEquals(account, light.account);
            assertTrue(Hosts.cloud.devicesOf(account).contains(mac));

            // A further minute of ticks must close the set-up screen and leave HomeActivity's
            // rel_msg view visible.
            Phone.ticks(60_000, 0);
            assertTrue(setWifi.isFinishing());
            assertEquals(View.VISIBLE, home.findViewById(R.id.rel_msg).getVisibility());
            // The device list and the broker fill from other threads, so both are awaited rather
            // than asserted at once.
            Screens.waitUntil("the new light in the device list", () -> Phone.app().mBindDevDatas.containsKey(mac));
            Screens.waitUntil("the new light on the broker", light::isJoined);
        } finally {
            // Closed in finally so a failed assert does not leave the light running into later
            // tests.
            light.close();
        }
    }

    @Test
    public void fiveGhzAndEmptyPasswordAskFirstAndASilentLightOffersApSetUp() {
        Phone.home("Home-73", "0a:07:03:00:00:01");
        // 5180 MHz lies in the 5 GHz band, so the network scanned for Home-73 counts as 5 GHz.
        Phone.scan("Home-73", "0a:07:03:00:00:01", 5180);
        SetWIFIActivity setWifi = (SetWIFIActivity) Screens.open(new Intent(Phone.app(), SetWIFIActivity.class));
        SetWIFIFragment1 step1 = Phone.shown(setWifi, R.id.fragment_container1);
        Screens.idle(600);
        // With an empty password on a 5 GHz network the user is asked twice, first in the 5 GHz
        // dialog and then in the rel_finish panel; confirming both opens step two.
        step1.et_pwd.setText("");
        step1.tv_ok.performClick();

        Dialog fiveGhz = ShadowDialog.getLatestDialog();
        assertEquals(setWifi.getString(R.string.is5gnet),
                ((TextView) fiveGhz.findViewById(R.id.tv_title)).getText().toString());
        fiveGhz.findViewById(R.id.tv_ok).performClick();
        View ask = setWifi.findViewById(R.id.rel_finish);
        assertEquals(View.VISIBLE, ask.getVisibility());
        assertEquals(setWifi.getString(R.string.nul_title),
                ((TextView) ask.findViewById(R.id.tv_title)).getText().toString());
        ask.findViewById(R.id.tv_ok).performClick();
        assertTrue(Phone.shown(setWifi, R.id.fragment_container1) instanceof SetWIFIFragment2);

        // No light is created in this test, so nothing answers; after 105 s of ticks the AP error
        // panel shows esp_error1.
        Phone.ticks(105_000, 0);
        View error = setWifi.findViewById(R.id.rel_aperror);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(setWifi.getString(R.string.esp_error1),
                ((TextView) error.findViewById(R.id.tv_title1)).getText().toString());
        error.findViewById(R.id.tv_ap_ok).performClick();
        // The error panel's button starts AddAPWIFIActivity, and the app's bind flag is false
        // afterwards.
        assertEquals(AddAPWIFIActivity.class.getName(),
                shadowOf(setWifi).getNextStartedActivity().getComponent().getClassName());
        assertFalse(Phone.app().bind);
    }

    /** Wi-Fi lost as the second step opens (no active network): the step opens all the same. */
    @Test
    public void theSecondStepOpensWithNoActiveNetwork() {
        Phone.home("Home-76", "0a:07:06:00:00:01");
        ActivityController<SetWIFIActivity> screen = Steps.screen(SetWIFIActivity.class);
        // With no active network, message 2 sent straight to SetWIFIActivity's handler must still
        // put step two in the container.
        shadowOf((ConnectivityManager) Phone.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        screen.get().mHandler.sendEmptyMessage(2);
        assertTrue(Phone.shown(screen.get(), R.id.fragment_container1) instanceof SetWIFIFragment2);
        screen.pause().stop().destroy(); // ends its SmartConfig sending
    }

    /** A long e-mail login: the bind handshake's account frame carries its first 36 bytes, all the frame holds. */
    @Test
    public void aLongAccountIsCutToTheHandshakeFrame() throws Exception {
        // The account is 41 characters, and the frame has room for 36 text bytes, positions 4 to
        // 39, before the checksum at 40.
        String account = "smart.config.set-up.7701@mail.example.com", mac = "0a:07:07:00:01:01", router = "0a:07:07:00:00:01";
        Phone.signIn(account, "secret77");
        MyApplication app = Phone.app();
        BlockingQueue<byte[]> heard = new LinkedBlockingQueue<>();
        MqttClient light = lightOn(router, mac, heard);
        try {
            connectBindClient(app, router);
            next(heard); // connService's own read, once connected
            // The 66 answer carries the light's mac as six bytes, the same as mac above; the app
            // replies with the account frame.
            publish(light, router, 0xF5, 0x66, new byte[]{0x0a, 7, 7, 0, 1, 1});
            // Pattern.quote stops the dots in the account from matching any character in
            // assertFrame's regex.
            assertFrame(next(heard), 0x88, java.util.regex.Pattern.quote(account.substring(0, 36)));
        } finally {
            app.mqttAdmin.disconnect();
            light.disconnect();
            light.close();
        }
    }

    /** N counts bytes: a light answering with another length (here the characters') is not taken. */
    @Test
    public void smartConfigSendsUtf8AndTakesOnlyAnswersOfItsLength() throws Exception {
        // The UTF-8 lengths differ from the character counts: the SSID is 6 characters but 9
        // bytes, and the password 8 characters but 10 bytes.
        String ssid = "Café-家", password = "pässwörd";
        NewLight light = Phone.newLight("0a:07:04:00:01:01", true, false);
        EsptouchTask task = new EsptouchTask(ssid, "0A:07:04:00:00:01", password, Phone.app());
        List<IEsptouchResult> results = new ArrayList<>();
        // executeForResults(2) waits for up to two answers on its own thread; results is read only
        // after join, which makes that thread's writes visible.
        Thread phone = new Thread(() -> results.addAll(task.executeForResults(2)));
        // A wrong 11-byte answer: length 6 + 8 + 9 = 23 from character counts (in bytes it would
        // be 9 + 10 + 9 = 28), another mac ending 02:02, then 127.0.0.1.
        byte[] wrong = {(byte) (ssid.length() + password.length() + 9), 0x0a, 7, 4, 0, 2, 2, 127, 0, 0, 1};
        try (DatagramSocket other = new DatagramSocket()) {
            phone.start();
            long end = System.currentTimeMillis() + 10_000;
            // Wrong answers are sent until the light has decoded the network (at most 10 s), and
            // then 30 more, so they fall on both sides of the light's own answer.
            while (light.ssid == null && System.currentTimeMillis() < end) {
                other.send(new DatagramPacket(wrong, 11, InetAddress.getLoopbackAddress(), NewLight.ANSWER_PORT));
                Thread.sleep(10);
            }
            for (int i = 0; i < 30; i++) {
                other.send(new DatagramPacket(wrong, 11, InetAddress.getLoopbackAddress(), NewLight.ANSWER_PORT));
                Thread.sleep(10);
            }
            // Only one valid answer comes, so the task waiting for two is interrupted and joined
            // for up to 5 s.
            phone.interrupt();
            phone.join(5000);
        } finally {
            light.close();
        }
        assertEquals(ssid, light.ssid);
        assertEquals(password, light.password);
        assertEquals("0a:07:04:00:00:01", light.bssid);
        // Exactly one result, carrying the light's own mac without colons: none of the wrong
        // answers was taken.
        assertEquals(1, results.size());
        assertEquals("0a0704000101", results.get(0).getBssid());
        assertEquals("127.0.0.1", results.get(0).getInetAddress().getHostAddress());
    }

    @Test
    public void bindHandshakeFramesAndTheLightsOtherAnswers() throws Exception {
        String account = "13900070501", mac = "0a:07:05:00:01:01", router = "0a:07:05:00:00:01";
        Phone.signIn(account, "secret75");
        MyApplication app = Phone.app();
        BlockingQueue<byte[]> heard = new LinkedBlockingQueue<>();
        MqttClient light = lightOn(router, mac, heard);
        try {
            connectBindClient(app, router);
            // The first read the app sends: 34 F0 11, then zeros, then the checksum F0 XOR 11 = E1
            // of bytes 1 to 39, and 23 at the end.
            byte[] read = new byte[42];
            read[0] = 0x34;
            read[1] = (byte) 0xF0;
            read[2] = 0x11;
            read[40] = (byte) 0xE1;
            read[41] = 0x23;
            // connService sends the first read itself, once connected
            assertArrayEquals(read, next(heard));

            // 77 (the light's topic) asks for a client id: 13-digit time + 8 characters.
            publish(light, router, 0xF5, 0x77, ("dev_pub_" + mac).getBytes(StandardCharsets.US_ASCII));
            // The regex accepts only lowercase hex for the 8 characters.
            assertFrame(next(heard), 0x66, "\\d{13}[0-9a-f]{8}");
            // 66 and 11 carry the light's mac: the phone answers with the account.
            publish(light, router, 0xF5, 0x66, new byte[]{0x0a, 7, 5, 0, 1, 1});
            assertFrame(next(heard), 0x88, account);
            // A length past the frame is dropped; 44 with the mac as text ends the bind, way from the type.
            byte[] tooLong = new byte[39];
            // The payload is 39 bytes, one more than the 38 that fit after the header: publish
            // copies 38 bytes but writes 39 as the length.
            tooLong[0] = 0x0b;
            publish(light, router, 0xF3, 0x88, tooLong);
            publish(light, router, 0xF3, 0x44, ("dev_sub_" + mac).getBytes(StandardCharsets.US_ASCII));
            // The 44 goes out with type F3, and the listed light's way is awaited as "3".
            Screens.waitUntil("the light listed with way 3",
                    () -> app.mBindDevDatas.containsKey(mac) && "3".equals(app.mBindDevDatas.get(mac).way));
            assertEquals(List.of(mac), Hosts.cloud.devicesOf(account));
            // Neither the oversized frame nor the closing 44 draws another frame within 300 ms.
            assertNull(heard.poll(300, TimeUnit.MILLISECONDS));
        } finally {
            // Both clients are disconnected even if an assert fails, so neither stays connected to
            // the shared broker.
            app.mqttAdmin.disconnect();
            light.disconnect();
            light.close();
        }
    }

    /** The light's 42-byte answer 12 <type> <code> <len> <payload> on dev_pub_<router>. */
    private static void publish(MqttClient light, String router, int type, int code, byte[] payload)
            throws Exception {
        // The header is 12 <type> <code> <len>, with the payload from byte 4. A 6-byte mac gives
        // length 6 and fills bytes 4 to 9, and the rest stays zero. A longer payload is cut to 38
        // bytes, while byte 3 keeps its full length.
        byte[] f = new byte[42];
        f[0] = 0x12;
        f[1] = (byte) type;
        f[2] = (byte) code;
        f[3] = (byte) payload.length;
        System.arraycopy(payload, 0, f, 4, Math.min(payload.length, 38));
        // Sent at QoS 1 and not retained, so only clients already subscribed hear it.
        light.publish("dev_pub_" + router, f, 1, false);
    }

    /** A light, as an MQTT client with the given mac, that hears the bind handshake on dev_sub_<router>. */
    private static MqttClient lightOn(String router, String mac, BlockingQueue<byte[]> heard) throws MqttException {
        // The light's mac is used as the MQTT client id.
        MqttClient light = new MqttClient("tcp://127.0.0.1:" + Hosts.broker.getPort(), mac, new MemoryPersistence());
        light.setCallback(new MqttCallback() {
            public void connectionLost(Throwable cause) { }
            // messageArrived runs on Paho's thread, and the queue hands each payload over to the
            // test thread.
            public void messageArrived(String topic, MqttMessage m) { heard.add(m.getPayload()); }
            public void deliveryComplete(IMqttDeliveryToken token) { }
        });
        light.connect();
        // Subscribing before connectBindClient runs makes sure the read the app sends on
        // connecting is heard.
        light.subscribe("dev_sub_" + router, 1);
        return light;
    }

    /** The app's bind client, connected to the broker for the light behind router. */
    private static void connectBindClient(MyApplication app, String router) {
        // Connects with the signed-in user's id; waitUntil idles the main looper while it polls
        // isConnected, for up to 20 s.
        app.mqttAdmin.setService("127.0.0.1", Hosts.broker.getPort(), app.mUserData.userId);
        app.mqttAdmin.setApBssid(router);
        app.mqttAdmin.setTopic();
        app.mqttAdmin.connService();
        Screens.waitUntil("bind client connected", app.mqttAdmin::isConnected);
    }

    private static byte[] next(BlockingQueue<byte[]> heard) throws InterruptedException {
        // Waits up to 10 s for the next frame; null means the app sent nothing, and the test
        // fails.
        byte[] f = heard.poll(10, TimeUnit.SECONDS);
        assertTrue("nothing on dev_sub_", f != null);
        return f;
    }

    /** 34 0F <code> <len> <text> 00.. <XOR 1..39> 45. */
    private static void assertFrame(byte[] f, int code, String text) {
        // The length at byte 3 must be at most 38, or new String reads past the array and throws.
        // String.matches needs the whole text to match. For an 11-digit account the text fills
        // bytes 4 to 14, and bytes 15 to 39 must be zero.
        assertEquals(42, f.length);
        assertEquals(0x34, f[0]);
        assertEquals(0x0F, f[1]);
        assertEquals(code, f[2] & 0xFF);
        String got = new String(f, 4, f[3], StandardCharsets.US_ASCII);
        assertTrue(got, got.matches(text));
        byte x = 0;
        // The checksum is the XOR of bytes 1 to 39, compared as a signed byte with byte 40.
        for (int i = 1; i <= 39; i++) x ^= f[i];
        assertEquals(x, f[40]);
        assertEquals(0x45, f[41]);
        for (int i = 4 + f[3]; i < 40; i++) assertEquals(0, f[i]);
    }
}
