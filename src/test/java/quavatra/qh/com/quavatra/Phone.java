package quavatra.qh.com.quavatra;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;

import light.Light;
import light.NewLight;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's side that Robolectric's shadows play: its Wi-Fi (SSID, router BSSID, connected or
 * not, scan results), location services and permissions; and signing in through the login screen.
 */
final class Phone {
    private Phone() {
    }

    static MyApplication app() {
        return (MyApplication) RuntimeEnvironment.getApplication();
    }

    /** Connected to the Wi-Fi ssid through the router bssid. */
    static void wifi(String ssid, String bssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        network(info, true);
    }

    /** Off Wi-Fi; the SSID reads as unknown. */
    static void noWifi() {
        network(ShadowWifiInfo.newInstance(), false);
    }

    private static void network(WifiInfo info, boolean connected) {
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        NetworkInfo net = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                        : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, net);
        shadowOf(cm).setActiveNetworkInfo(net);
    }

    /** What a Wi-Fi scan finds: this network on this frequency (MHz). */
    static void scan(String ssid, String bssid, int mhz) {
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setScanResults(
                Arrays.asList(ShadowScanResult.newInstance(ssid, bssid, "[WPA2-PSK-CCMP][ESS]", -50, mhz)));
    }

    static void location(boolean on) {
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(on);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }

    static void grantLocation() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** A home phone: on ssid, location on and allowed. */
    static void home(String ssid, String bssid) {
        wifi(ssid, bssid);
        location(true);
        grantLocation();
    }

    /** Creates the account on the cloud, signs in on the login screen; returns the home screen. */
    static HomeActivity signIn(String account, String password) {
        Hosts.cloud.addAccount(account, password);
        return SignedIn.signIn(account, password);
    }

    /** Opens HomeActivity's "add" tab (the shadowed TabHost starts no tab Activity itself). */
    static AddActivity addTab(HomeActivity home) {
        home.findViewById(R.id.tab_add).performClick();
        return (AddActivity) SignedIn.tab(home, "TAG2");
    }

    /** The fragment that a support-library screen shows in the container. */
    @SuppressWarnings("unchecked")
    static <T> T shown(android.support.v7.app.AppCompatActivity screen, int container) {
        Screens.idle(10);
        return (T) screen.getSupportFragmentManager().findFragmentById(container);
    }

    /** A new light (firmware F5) on this machine, answering SmartConfig and/or the access point. */
    static NewLight newLight(String mac, boolean smartConfig, boolean accessPoint) throws Exception {
        NewLight l = new NewLight(new Light(mac, 0xF5), "127.0.0.1", Hosts.broker.getPort());
        if (smartConfig) l.listenSmartConfig("127.0.0.1");
        if (accessPoint) l.listenAccessPoint("127.0.0.1");
        return l;
    }

    /** Lets the looper's clock run ms in 1-s steps while real threads get realMsPerStep each. */
    static void ticks(long ms, long realMsPerStep) {
        for (long t = 0; t < ms; t += 1000) {
            Screens.idle(Math.min(1000, ms - t));
            sleep(realMsPerStep);
        }
    }

    /** Runs the looper's clock in step with real time (for screens that race real threads). */
    static void live(long ms) {
        for (long t = 0; t < ms; t += 100) {
            Screens.idle(100);
            sleep(100);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
