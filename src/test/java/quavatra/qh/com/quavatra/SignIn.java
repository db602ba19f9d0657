package quavatra.qh.com.quavatra;

import android.Manifest;
import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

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
        Hosts.cloud.addAccount(phone, "secret5");
        for (Light light : lights) {
            Hosts.cloud.bindDevice(phone, light.mac);
            light.connect("127.0.0.1", Hosts.broker.getPort());
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        Activity login = Screens.open(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        ((EditText) login.findViewById(R.id.ed_login_phone)).setText(phone);
        ((EditText) login.findViewById(R.id.ed_login_password)).setText("secret5");
        login.findViewById(R.id.btn_login).performClick();
        Screens.waitUntil("the home screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        TabActivity home = (TabActivity) Screens.follow(login);
        Activity types = Screens.open(shadowOf(shadowOf(home.getTabHost()).getSpecByTag("TAG1")).getContentAsIntent());
        RecyclerView list = types.findViewById(R.id.wifi_recview);
        Screens.waitUntil("the light row", () -> {
            Screens.idle(20);
            return list.getChildCount() > 0;
        });
        list.getChildAt(0).performClick();
        KongzActivity kongz = (KongzActivity) Screens.follow(types);
        MyApplication app = (MyApplication) kongz.getApplication();
        for (Light light : lights) {
            Screens.waitUntil("state of " + light.mac, () -> app.isRead(light.mac));
        }
        return kongz;
    }

    /** Taps a KongzActivity tab and starts the Activity that the tab shows. */
    static Activity tab(KongzActivity kongz, int tabId, String tag) {
        kongz.findViewById(tabId).performClick();
        return Screens.open(shadowOf(shadowOf(kongz.getTabHost()).getSpecByTag(tag)).getContentAsIntent());
    }
}
