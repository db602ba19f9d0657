package quavatra.qh.com.quavatra;

import android.Manifest;
import android.app.Activity;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import light.Light;
import quavatra.qh.com.quavatra.ui.wifi.KongzActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Signs an account in through the login, home and device-type screens into KongzActivity, with its
 * lights bound on the cloud, connected to the broker and read by the app.
 */
final class SignIn {
    private SignIn() {
    }

    static KongzActivity kongz(String phone, Light... lights) throws Exception {
        Hosts.cloud.addAccount(phone, SignedIn.PASSWORD);
        for (Light light : lights) {
            Hosts.cloud.bindDevice(phone, light.mac);
            light.connect("127.0.0.1", Hosts.broker.getPort());
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        return SignedIn.lights(phone, Arrays.stream(lights).map(light -> light.mac).toArray(String[]::new));
    }

    /** Taps a KongzActivity tab and starts the Activity that the tab shows. */
    static Activity tab(KongzActivity kongz, int tabId, String tag) {
        kongz.findViewById(tabId).performClick();
        return SignedIn.tab(kongz, tag);
    }
}
