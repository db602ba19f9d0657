/*
 * Opens RemoteManageActivity, which no screen starts, by building it directly with Robolectric
 * after binding lights to an account on the cloud in Hosts. Tapping a row opens ShareActivity for
 * that MAC. From there one test shares the light with a second account and the other deletes it.
 * Results are awaited with Screens.waitUntil on a condition rather than a fixed clock step.
 */
package quavatra.qh.com.quavatra;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Set;

import quavatra.qh.com.quavatra.ui.wifi.RemoteManageActivity;
import quavatra.qh.com.quavatra.ui.wifi.ShareActivity;

import static org.junit.Assert.assertEquals;
import static quavatra.qh.com.quavatra.SignedIn.PASSWORD;

/** The bound-device list (RemoteManageActivity, started by no screen) and ShareActivity. */
@RunWith(RobolectricTestRunner.class)
public class RemoteManageTest {

    /** Signs in as an account owning the lights and opens the bound-device list. */
    private static ActivityController<RemoteManageActivity> boundLights(String account, String... macs) {
        // The bindings are made on the cloud before sign-in, so the list has them to fetch.
        Hosts.cloud.addAccount(account, PASSWORD);
        for (String mac : macs) {
            Hosts.cloud.bindDevice(account, mac);
        }
        Activity home = SignedIn.home(account);
        // setup() runs create, start and resume, so the list is loaded before the test reads it.
        return Robolectric.buildActivity(RemoteManageActivity.class, new Intent(home, RemoteManageActivity.class))
                .setup();
    }

    private static ShareActivity open(ListView lights, String mac) {
        SignedIn.tap(lights, mac);
        ShareActivity share = (ShareActivity) Screens.follow((Activity) lights.getContext());
        // ShareActivity's title field shows the MAC of the tapped row.
        assertEquals(mac, share.tv_name.getText().toString());
        return share;
    }

    @Test
    public void listsTheBoundLightsAndSharesOne() {
        // The receiving account must exist before anything can be shared with it.
        Hosts.cloud.addAccount("13640000101", PASSWORD);
        ListView lights = boundLights("13640000001", "06:40:00:00:01:01", "06:40:00:00:01:02").get()
                .findViewById(R.id.list_bind);
        // Compared as sets because the row order is not checked.
        assertEquals(Set.of("06:40:00:00:01:01", "06:40:00:00:01:02"), Set.copyOf(SignedIn.rows(lights)));

        ShareActivity share = open(lights, "06:40:00:00:01:02");
        SignedIn.press(share.rel_share);
        Activity other = Screens.follow(share);
        ((EditText) other.findViewById(R.id.et_num)).setText("13640000101");
        other.findViewById(R.id.btn_share).performClick();
        Screens.waitUntil("the share reply", () -> "Shared successfully".equals(Screens.toast()));
        // The receiver gets only the shared light, not the owner's other one.
        assertEquals(List.of("06:40:00:00:01:02"), Hosts.cloud.devicesOf("13640000101"));
    }

    @Test
    public void deleteUnbindsTheLightAndTheListDropsItOnComingBack() {
        ActivityController<RemoteManageActivity> screen =
                boundLights("13640000002", "06:40:00:00:02:01", "06:40:00:00:02:02");
        ListView lights = screen.get().findViewById(R.id.list_bind);
        ShareActivity share = open(lights, "06:40:00:00:02:01");
        // The list screen is paused and stopped while ShareActivity is in front.
        screen.pause().stop();

        SignedIn.press(share.rel_delect);
        SignedIn.confirm(null);
        Screens.waitUntil("the screen to close", share::isFinishing);
        assertEquals("Operation successful", Screens.toast());
        assertEquals(List.of("06:40:00:00:02:02"), Hosts.cloud.devicesOf("13640000002"));

        // Restarting the list must reload it from the cloud, dropping the deleted light.
        screen.restart().start().resume();
        Screens.waitUntil("the list without the deleted light",
                () -> List.of("06:40:00:00:02:02").equals(SignedIn.rows(lights)));
    }
}
