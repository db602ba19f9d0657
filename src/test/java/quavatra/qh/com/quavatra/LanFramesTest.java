package quavatra.qh.com.quavatra;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import light.Light;
import quavatra.qh.com.quavatra.data.WifiColor;
import quavatra.qh.com.quavatra.ui.wifi.KongzActivity;
import quavatra.qh.com.quavatra.ui.wifi.tcp.SocketServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The phone's LAN parsers, fed over loopback by the test in a light's place: MyUDP's scan answers (UDP 54321) and
 * SocketServer's reader (TCP 18266; the first application's server serves every test of the JVM).
 */
@RunWith(RobolectricTestRunner.class)
public class LanFramesTest {
    static final String IP = "127.0.0.1";

    /** MyUDP takes an answer only with 55 at [0], 02 at [11] and FF at [15]; the MAC, bytes 5..10, is lowercase. */
    @Test
    public void aScanAnswerCountsOnlyWith55And02AndFF() throws IOException {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        app.loginName = "13800000091";
        Robolectric.buildActivity(KongzActivity.class).setup();   // no known light: it scans, MyUDP listens
        try (DatagramSocket light = new DatagramSocket()) {
            for (int[] bytes : new int[][]{{0x54, 0x02, 0xFF, 1}, {0x55, 0x03, 0xFF, 2}, {0x55, 0x02, 0xFE, 3},
                    {0x55, 0x02, 0xFF, 4}}) {
                byte[] a = {(byte) bytes[0], 127, 0, 0, 1, (byte) 0xFA, 0x0B, (byte) 0xC0, 0, 0x4E, (byte) bytes[3],
                        (byte) bytes[1], 0, 0, 0, (byte) bytes[2]};
                light.send(new DatagramPacket(a, a.length, InetAddress.getByName(IP), 54321));
            }
        }
        Screens.waitUntil("the answer", () -> app.scanningip.containsKey("fa:0b:c0:00:4e:04"));
        assertEquals(Map.of("fa:0b:c0:00:4e:04", IP), app.scanningip);
        assertEquals(Map.of(IP, "fa:0b:c0:00:4e:04"), app.scanningmac);
    }

    /** With the scan's client port (UDP 4000) taken, a scan sends nothing and no thread dies. The app makes its scan
     *  sockets once, so this runs first (JUnit orders by the names' hashes); the port is free until then. */
    @Test
    public void aScanFromATakenPortThrowsNothing() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        app.loginName = "13800000092";
        List<Throwable> thrown = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(e));
        try (DatagramSocket taken = new DatagramSocket(4000)) {
            app.scanwifi(true);
            Screens.idle(10);
            Thread.sleep(1000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals(List.of(), thrown);
    }

    /** After the phone asks a light's state, the light's frames fill the tables under its ip: the state (all
     *  channels 0 at 30 % on an F4 light reads as full warm white), the timer table and the 0x12 MAC answer (here as
     *  "dev_sub_" + MAC); a byte that starts no frame is skipped; when the light goes, its entries go. */
    @Test
    public void aLightsFramesFillTheTablesUnderItsIpUntilItGoes() throws Exception {
        RuntimeEnvironment.getApplication();
        try (Socket light = connect(IP)) {
            byte[] query = new byte[16];
            new DataInputStream(light.getInputStream()).readFully(query);
            assertEquals("FC F0 00 00 00 00 00 00 00 00 00 00 00 00 F0 FD", Light.hex(query));

            byte[] state = new byte[23];
            state[0] = 0x11;
            state[11] = 30;
            state[18] = 0x51;
            state[19] = 0x23;
            state[20] = (byte) 0xF4;
            byte[] table = new byte[178];
            table[0] = (byte) 0xCC;
            table[2] = (byte) 0xF0;
            table[177] = (byte) 0xDD;
            byte[] mac = new byte[42];
            mac[0] = 0x12;
            mac[1] = (byte) 0xF4;
            mac[2] = 0x44;
            mac[3] = 25;
            System.arraycopy("dev_sub_0a:1b:2c:3d:4e:91".getBytes(), 0, mac, 4, 25);
            OutputStream out = light.getOutputStream();
            for (byte[] f : new byte[][]{{0x00}, state, table, mac}) out.write(f);
            out.flush();
            Screens.waitUntil("the MAC answer", () -> SocketServer.deviccemacs.containsKey(IP));
            WifiColor w = SocketServer.mWifiColor.get(IP);
            assertEquals(10000, w.ww);
            assertEquals(0xF4, w.firmwareytpe);
            assertTrue(w.isOpen);
            assertArrayEquals(table, SocketServer.timmings.get(IP));
            assertEquals("0a:1b:2c:3d:4e:91", SocketServer.deviccemacs.get(IP));
        }
        Screens.waitUntil("the light to go", () -> !SocketServer.mServerThreads.containsKey(IP));
        assertFalse(SocketServer.mWifiColor.containsKey(IP));
        assertFalse(SocketServer.timmings.containsKey(IP));
        assertFalse(SocketServer.deviccemacs.containsKey(IP));
    }

    /** A colour for every light reaches each light with RGB (F4) even when one without RGB (F1) comes first in the
     *  server's table, and only the F4 light's cached colour changes. */
    @Test
    public void aColourForEveryLightSkipsOneWithoutRgbAndReachesTheNext() throws Exception {
        RuntimeEnvironment.getApplication();
        try (Socket a = connect("127.0.0.2"); Socket b = connect("127.0.0.3")) {
            Screens.waitUntil("both lights", () -> SocketServer.mServerThreads.size() == 2);
            String first = SocketServer.mServerThreads.keySet().iterator().next();
            Socket plain = first.equals("127.0.0.2") ? a : b, rgb = plain == a ? b : a;
            for (Socket light : new Socket[]{plain, rgb}) {
                new DataInputStream(light.getInputStream()).readFully(new byte[16]);
                byte[] state = new byte[23];
                state[0] = 0x11;
                state[20] = (byte) (light == plain ? 0xF1 : 0xF4);
                light.getOutputStream().write(state);
            }
            Screens.waitUntil("both states", () -> SocketServer.mWifiColor.size() == 2);
            SocketServer.sendRGB(0x12, 0x34, 0x56);
            byte[] frame = new byte[16];
            rgb.setSoTimeout(10_000);
            new DataInputStream(rgb.getInputStream()).readFully(frame);
            assertEquals("28 00 12 00 34 00 56 00 00 00 00 00 00 0F 7F 29", Light.hex(frame));
            String rgbIp = rgb.getLocalAddress().getHostAddress();
            Screens.waitUntil("the F4 light's colour", () -> SocketServer.colors.get(rgbIp).r == 0x12);
            assertEquals(0, SocketServer.colors.get(first).r);
        }
    }

    /** The app's server, reached from the given address; the first application of this JVM may still be starting it. */
    private static Socket connect(String from) throws InterruptedException {
        for (int i = 0; ; i++) {
            try {
                return new Socket(InetAddress.getByName(IP), 18266, InetAddress.getByName(from), 0);
            } catch (IOException e) {
                if (i == 100) throw new AssertionError("no LAN server on " + IP + ":18266", e);
                Thread.sleep(50);
            }
        }
    }
}
