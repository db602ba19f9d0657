package quavatra.qh.com.quavatra;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import light.Light;
import quavatra.qh.com.quavatra.ui.wifi.KongzActivity;
import quavatra.qh.com.quavatra.ui.wifi.QuavatraActivity;
import quavatra.qh.com.quavatra.ui.wifi.mqtt.MultipleMQTT2;

import static org.robolectric.Shadows.shadowOf;

/** One test's account and light stand-ins, and the steps a user takes from signing in to the light screens. */
final class LightSession {
    static final String PASSWORD = "secret1";

    final String account;
    final String userId;
    final List<Light> lights = new ArrayList<>();
    private int bound;

    /** A new account on the cloud stand-in; a phone number the login screen accepts. */
    LightSession(String account) {
        this.account = account;
        this.userId = Hosts.cloud.addAccount(account, PASSWORD);
    }

    static MyApplication app() {
        return (MyApplication) RuntimeEnvironment.getApplication();
    }

    /** Binds a light to the account, named "L-" and the mac's last 5 characters, in the given group (0 = my device). */
    void bind(String mac, int groupId) {
        Hosts.cloud.bindDevice(account, mac, "L-" + mac.substring(12), groupId);
        bound++;
    }

    /** Connects a light stand-in for a bound mac to the broker. */
    Light connect(String mac, int firmwareType) throws Exception {
        Light light = new Light(mac, firmwareType);
        light.connect("127.0.0.1", Hosts.broker.getPort());
        lights.add(light);
        return light;
    }

    Light light(String mac, int firmwareType, int groupId) throws Exception {
        bind(mac, groupId);
        return connect(mac, firmwareType);
    }

    Light light(String mac, int firmwareType) throws Exception {
        return light(mac, firmwareType, 0);
    }

    /** Types the account and password into the login screen and follows it to HomeActivity. */
    HomeActivity signIn() {
        return SignedIn.signIn(account, PASSWORD);
    }

    /** The Activity of a tab, started from the intent its TabActivity gave the tab. */
    static <T extends Activity> T tab(TabHost host, String tag, Class<T> type) {
        Intent intent = shadowOf(shadowOf(host).getSpecByTag(tag)).getContentAsIntent();
        if (!type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError(tag + " holds " + intent.getComponent().getClassName());
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The home list (HomeActivity tab 0) once it counts every bound light. */
    static QuavatraActivity homeList(HomeActivity home, int bound) {
        QuavatraActivity list = tab(home.mTabHost, "TAG1", QuavatraActivity.class);
        Screens.waitUntil("the light row", () -> lightRowText(list).endsWith("(" + bound + ")"));
        return list;
    }

    /** The text under the home list's light row, "" while there is no row. */
    static String lightRowText(QuavatraActivity list) {
        Screens.idle(20);
        RecyclerView rows = list.findViewById(R.id.wifi_recview);
        return rows.getChildCount() == 0 ? ""
                : ((TextView) rows.getChildAt(0).findViewById(R.id.tv_num)).getText().toString();
    }

    /** Signs in, taps the home list's light row and waits in the drawer until every connected light is read. */
    KongzActivity drawer() {
        QuavatraActivity list = homeList(signIn(), bound);
        ((RecyclerView) list.findViewById(R.id.wifi_recview)).getChildAt(0).performClick();
        KongzActivity kongz = (KongzActivity) Screens.follow(list);
        awaitRead();
        return kongz;
    }

    /** The app's own broker connections for the account, as the drawer opens them, without the screens. */
    void connectApp() {
        app().mUserData.userId = userId;
        app().getBindData(true);
        awaitRead();
    }

    /** Until the app has read the state of every connected light (its state stored, not only marked read). */
    private void awaitRead() {
        lights.forEach(l -> Screens.waitUntil("light " + l.mac + " read",
                () -> app().isRead(l.mac) && app().haveWifiColor(l.mac)));
    }

    /** The drawer list's row showing this name (a group or a light). */
    static View row(KongzActivity kongz, String name) {
        Screens.idle(50);
        ListView list = kongz.test_deviceListView.getRefreshableView();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(R.id.tv_device_name);
            if (label != null && name.contentEquals(label.getText())) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + name);
    }

    /** The names the drawer list shows, top down. */
    static List<String> names(KongzActivity kongz) {
        Screens.idle(50);
        ListView list = kongz.test_deviceListView.getRefreshableView();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(R.id.tv_device_name);
            if (label != null) names.add(label.getText().toString());
        }
        return names;
    }

    /** Draws the window a few times, as the display would: views that animate (scroll) or build on draw need it. */
    static void render(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        for (int i = 0; i < 12; i++) {
            Screens.idle(25);
            decor.draw(new Canvas(Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                    Bitmap.Config.ARGB_8888)));
        }
    }

    /** A tap (down, up) at x, y of a view. */
    static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    static void touch(View view, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A finger put down on a seek bar at percent of its track and lifted. */
    static void slide(SeekBar bar, int percent) {
        Screens.idle(20);
        int track = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        tap(bar, bar.getPaddingLeft() + track * percent / 100f, bar.getHeight() / 2f);
    }

    /** Disconnects this test's light stand-ins and the app's broker connections. */
    void close() {
        lights.forEach(Light::disconnect);
        for (MultipleMQTT2 mq : app().mMultipleMQTT2s.values()) {
            mq.disconnect();
        }
    }
}
