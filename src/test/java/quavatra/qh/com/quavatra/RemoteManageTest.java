package quavatra.qh.com.quavatra;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Set;

import quavatra.qh.com.quavatra.ui.wifi.RemoteManageActivity;
import quavatra.qh.com.quavatra.ui.wifi.ShareActivity;

import static org.junit.Assert.assertEquals;
import static quavatra.qh.com.quavatra.SignedIn.PASSWORD;

/** Issue 6, job 4: the bound-device list (RemoteManageActivity, started by no screen) and ShareActivity. */
@RunWith(RobolectricTestRunner.class)
public class RemoteManageTest {

    /** Signs in as an account owning the lights and opens the bound-device list. */
    private static ListView boundLights(String account, String... macs) {
        Hosts.cloud.addAccount(account, PASSWORD);
        for (String mac : macs) {
            Hosts.cloud.bindDevice(account, mac);
        }
        Activity home = SignedIn.home(account);
        return Screens.open(new Intent(home, RemoteManageActivity.class)).findViewById(R.id.list_bind);
    }

    private static ShareActivity open(ListView lights, String mac) {
        SignedIn.tap(lights, mac);
        ShareActivity share = (ShareActivity) Screens.follow((Activity) lights.getContext());
        assertEquals(mac, share.tv_name.getText().toString());
        return share;
    }

    @Test
    public void listsTheBoundLightsAndSharesOne() {
        Hosts.cloud.addAccount("13640000101", PASSWORD);
        ListView lights = boundLights("13640000001", "06:40:00:00:01:01", "06:40:00:00:01:02");
        assertEquals(Set.of("06:40:00:00:01:01", "06:40:00:00:01:02"), Set.copyOf(SignedIn.rows(lights)));

        ShareActivity share = open(lights, "06:40:00:00:01:02");
        SignedIn.press(share.rel_share);
        Activity other = Screens.follow(share);
        ((EditText) other.findViewById(R.id.et_num)).setText("13640000101");
        other.findViewById(R.id.btn_share).performClick();
        Screens.waitUntil("the share reply", () -> "Shared successfully".equals(Screens.toast()));
        assertEquals(List.of("06:40:00:00:01:02"), Hosts.cloud.devicesOf("13640000101"));
    }

    @Test
    public void deleteUnbindsTheLight() {
        ListView lights = boundLights("13640000002", "06:40:00:00:02:01");
        ShareActivity share = open(lights, "06:40:00:00:02:01");

        SignedIn.press(share.rel_delect);
        SignedIn.confirm(null);
        Screens.waitUntil("the screen to close", share::isFinishing);
        assertEquals("Operation successful", Screens.toast());
        assertEquals(List.of(), Hosts.cloud.devicesOf("13640000002"));
    }
}
