package quavatra.qh.com.quavatra;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import light.Light;
import quavatra.qh.com.quavatra.ui.wifi.BindActivity;
import quavatra.qh.com.quavatra.ui.wifi.KongzActivity;
import quavatra.qh.com.quavatra.ui.wifi.SetWIFIActivity;
import quavatra.qh.com.quavatra.ui.wifi.ShareActivity;
import quavatra.qh.com.quavatra.ui.wifi.tcp.SocketServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The LAN side with a light on another host: the light stand-in's LAN side (light.LanLight) runs in the network
 * namespace that -Dlan.netns names (build/lan-netns.sh), at the address the scan goes to (app.lan.broadcast); this
 * JVM is the phone at lan.phone.ip. Runs in the pom's profile "lan" only.
 */
@RunWith(RobolectricTestRunner.class)
public class LanTest {
    static final String LIGHT_IP = System.getProperty("app.lan.broadcast"), PHONE_IP = System.getProperty("lan.phone.ip");
    final List<String> heard = Collections.synchronizedList(new ArrayList<>());
    static int lights;
    Process lightProcess;
    MyApplication app;
    String mac;

    /** The phone's Wi-Fi has the address of the test JVM's side; a light of its own for each test. */
    @Before
    public void phoneAndLight() throws Exception {
        assertNotNull("needs -Dlan.netns (README, LAN test)", System.getProperty("lan.netns"));
        app = (MyApplication) RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(PHONE_IP));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        mac = String.format("0a:1b:2c:3d:4e:%02x", 0x80 + ++lights);
        lightProcess = new ProcessBuilder("ip", "netns", "exec", System.getProperty("lan.netns"),
                System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "light.LanLight", mac + ":F5").redirectErrorStream(true).start();
        Process p = lightProcess;
        List<String> h = heard;
        Thread t = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                for (String l; (l = r.readLine()) != null; ) h.add(l);
            } catch (Exception e) {
                // the light ended
            }
        });
        t.setDaemon(true);
        t.start();
        for (long end = System.currentTimeMillis() + 20000; said("listening").isEmpty(); sleep(50)) {
            if (System.currentTimeMillis() > end) fail("the light did not start: " + said(""));
        }
    }

    @After
    public void stopLight() throws InterruptedException {
        lightProcess.destroy();
        lightProcess.waitFor();
    }

    /** KongzActivity starts with no known light and scans; the light's answer gives the light's ip, which
     *  the drawer's row takes into BindActivity. */
    @Test
    public void startScansAndTheDrawerRowTakesTheFoundIpToBindActivity() {
        login("13800000081", true);
        KongzActivity k = Robolectric.buildActivity(KongzActivity.class).setup().get();
        until("the light's answer", () -> LIGHT_IP.equals(app.scanningip.get(mac)));
        assertEquals(mac, app.scanningmac.get(LIGHT_IP));
        until("the light's row", () -> row(k) >= 0);
        k.mOpenDeviceAdapter.getView(row(k), null, k.test_deviceListView.getRefreshableView()).performClick();
        Intent next = shadowOf(k).getNextStartedActivity();
        assertEquals(BindActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(LIGHT_IP, next.getBundleExtra("data").getString("ip"));
    }

    /** The set-up screen answers a light at an address SmartConfig reported with 0xAA; the light connects and
     *  the phone asks its state; BindActivity, opened from the drawer, binds, upgrades, resets and unbinds over that
     *  connection and shows the light's answers (a reset or unbind also unbinds on the cloud), and ShareActivity
     *  hides "delete" while the connection lasts. */
    @Test
    public void aLightFoundAtABindIpConnectsAndTheScreensUseTheConnection() throws Exception {
        String account = login("13800000082", false);
        SetWIFIActivity setup = Robolectric.buildActivity(SetWIFIActivity.class).setup().get();
        setup.mHandler.sendEmptyMessage(2);
        Screens.idle(100);
        app.bindip.put(LIGHT_IP, LIGHT_IP);   // as SmartConfig's listener does with the light's answer
        Screens.idle(24000);                  // the screen scans from its tick 24
        until("the light's state", () -> SocketServer.mWifiColor.containsKey(LIGHT_IP));
        assertFalse(said("udp <- AA " + hex(PHONE_IP) + " " + hex(LIGHT_IP) + " 01").isEmpty());
        assertEquals(1, said("tcp <- FC F0").size());

        BindActivity bind = bindScreen();
        bind.findViewById(R.id.rel_bind).performClick();
        confirm();
        until("the local bind on the cloud", () -> Hosts.cloud.devicesOf(account).contains(mac));
        assertEquals(1, said("tcp <- 34 F0 11").size());
        assertEquals(View.GONE, shareScreen().findViewById(R.id.rel_delect).getVisibility());

        until("the light in the device list as ours", () -> app.mBindDevDatas.containsKey(mac)
                && "1".equals(app.mBindDevDatas.get(mac).ishost));
        Robolectric.buildActivity(KongzActivity.class).setup();
        until("the light's mac from the scan", () -> mac.equals(app.scanningmac.get(LIGHT_IP)));
        operate(R.id.tv_upgrade, "Firmware upgraded successfully", true);
        assertEquals(1, said("tcp <- A9 F0").size());
        operate(R.id.rel_resetdevcie, "Operation successful", true);
        assertFalse(Hosts.cloud.devicesOf(account).contains(mac));

        Hosts.cloud.bindDevice(account, mac);
        lightProcess.getOutputStream().write("fail reset\n".getBytes());
        lightProcess.getOutputStream().flush();
        operate(R.id.rel_resetdevcie, "Operation failed", false);   // before the 15 s timeout: the clock stands
        assertEquals(2, said("tcp <- BA F1").size());
        operate(R.id.rel_unbind, "Operation successful", true);
        assertFalse(Hosts.cloud.devicesOf(account).contains(mac));
        until("the connection to close", () -> said("tcp closed").size() > 0);
        assertEquals(1, said("tcp <- BA F0").size());
        until("the light's entries to go", () -> !SocketServer.mWifiColor.containsKey(LIGHT_IP));
        assertEquals(View.VISIBLE, shareScreen().findViewById(R.id.rel_delect).getVisibility());
    }

    /** On a new BindActivity, taps an operation and confirms it; the toast comes without the clock moving on. */
    private void operate(int button, String toast, boolean closes) {
        ShadowToast.reset();
        BindActivity bind = bindScreen();
        bind.findViewById(button).performClick();
        confirm();
        Screens.waitUntil(toast, () -> toast.equals(Screens.toast()));
        assertEquals(closes, bind.isFinishing());
    }

    /** A series is 30 scans; the refresh button and Wi-Fi coming up each start another. */
    @Test
    public void aSeriesIsThirtyScansAndRefreshOrWifiComingUpStartsAnother() {
        login("13800000083", false);
        wifi(false);
        KongzActivity k = Robolectric.buildActivity(KongzActivity.class).setup().get();
        assertEquals(30, scansIn(60000));
        heard.clear();
        k.findViewById(R.id.img_refresh).performClick();
        assertEquals(30, scansIn(60000));
        heard.clear();
        wifi(true);
        assertEquals(30, scansIn(60000));
    }

    /** The scan: 55, the phone's IPv4, 01, port 54321 little-endian, the login name zero-padded to 36 bytes, the
     *  XOR of bytes 0..43, FF; a login name over 36 bytes sends none. */
    @Test
    public void theScanCarriesPhoneIpPortAndLoginNameWithItsChecksum() {
        login("13800000084", false);
        app.scanwifi(true);
        assertEquals(1, scansIn(100));
        byte[] f = new byte[46];
        f[0] = 0x55;
        System.arraycopy(ipv4(PHONE_IP), 0, f, 1, 4);
        f[5] = 1;
        f[6] = 0x31;
        f[7] = (byte) 0xD4;
        System.arraycopy("13800000084".getBytes(), 0, f, 8, 11);
        for (int i = 0; i < 44; i++) f[44] ^= f[i];
        f[45] = (byte) 0xFF;
        assertEquals(1, said("udp <- " + Light.hex(f)).size());

        heard.clear();
        app.loginName = "x".repeat(37);   // logged in again, under a longer name
        app.scanwifi(true);
        assertEquals(0, scansIn(100));
    }

    // ---- helpers ----

    /** An account on the cloud, logged in on the phone; the light bound to it if asked. */
    private String login(String account, boolean bound) {
        app.mUserData.userId = Hosts.cloud.addAccount(account, "secret1");
        if (bound) Hosts.cloud.bindDevice(account, mac);
        app.loginName = account;
        return account;
    }

    private void wifi(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /** Runs the phone for that long (simulated), then counts the scans the light has got. */
    private int scansIn(long millis) {
        Screens.idle(millis);
        sleep(1000);
        return said("udp <- 55").size();
    }

    private int row(KongzActivity k) {
        for (int i = 0; i < k.mOpenDeviceAdapter.items.size(); i++) {
            KongzActivity.OpenItemData item = k.mOpenDeviceAdapter.items.get(i);
            if (!item.isGroup && mac.equals(item.mac)) return i;
        }
        return -1;
    }

    private BindActivity bindScreen() {
        Bundle b = new Bundle();
        b.putString("ip", LIGHT_IP);
        b.putString("mac", mac);
        return (BindActivity) Screens.open(new Intent(app, BindActivity.class).putExtra("data", b));
    }

    private ShareActivity shareScreen() {
        Bundle b = new Bundle();
        b.putString("hardwareMacIp", mac);
        return (ShareActivity) Screens.open(new Intent(app, ShareActivity.class).putExtra("data", b));
    }

    private static void confirm() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle(100);
    }

    private List<String> said(String prefix) {
        List<String> out = new ArrayList<>();
        synchronized (heard) {
            for (String l : heard) if (l.startsWith(prefix)) out.add(l);
        }
        return out;
    }

    /** Lets the phone run (its clock in 50 ms steps) until the condition holds, at most 20 s. */
    private static void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Screens.idle(50);
            sleep(20);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static byte[] ipv4(String ip) {
        try {
            return InetAddress.getByName(ip).getAddress();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String hex(String ip) {
        return Light.hex(ipv4(ip));
    }
}
