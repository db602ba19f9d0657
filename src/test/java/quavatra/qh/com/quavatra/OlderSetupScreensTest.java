package quavatra.qh.com.quavatra;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import light.NewLight;
import quavatra.qh.com.quavatra.constant.Contants;
import quavatra.qh.com.quavatra.ui.wifi.Fragment1;
import quavatra.qh.com.quavatra.ui.wifi.Fragment2;
import quavatra.qh.com.quavatra.ui.wifi.KongzActivity;
import quavatra.qh.com.quavatra.ui.wifi.SetNetActivity;
import quavatra.qh.com.quavatra.ui.wifi.aperror.AperrorActivity;
import quavatra.qh.com.quavatra.ui.wifi.espressif.iot.esptouch.demo_activity.EsptouchDemoActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 7, job 4: the older set-up screens, started directly. */
@RunWith(RobolectricTestRunner.class)
public class OlderSetupScreensTest {

    @Test
    public void esptouchDemoSetsUpAndBindsALightInOneScreen() throws Exception {
        String account = "13900090101", mac = "0a:09:01:00:01:01";
        Phone.signIn(account, "secret91");
        Phone.home("Home-91", "0a:09:01:00:00:01");
        NewLight light = Phone.newLight(mac, true, false);
        try {
            Activity demo = Screens.open(new Intent(Phone.app(), EsptouchDemoActivity.class));
            assertEquals("Home-91", ((TextView) demo.findViewById(R.id.tvApSssidConnected)).getText().toString());
            ((EditText) demo.findViewById(R.id.edtApPassword)).setText("pass-91");
            demo.findViewById(R.id.rel_start).performClick();
            TextView count = demo.findViewById(R.id.tv_bindnun);
            String bound = demo.getString(R.string.quantity_completed) + 1;
            for (int tick = 0; tick < 40 && !bound.equals(count.getText().toString()); tick++) {
                Phone.ticks(1000, 150);
            }
            assertEquals(bound, count.getText().toString());
            assertEquals("pass-91", light.password);
            assertTrue(Hosts.cloud.devicesOf(account).contains(mac));
            Phone.ticks(50_000, 0);
            assertEquals(demo.getString(R.string.finish), ((TextView) demo.findViewById(R.id.tv_peiz)).getText());
            assertTrue(demo.isFinishing());
        } finally {
            light.close();
        }
    }

    @Test
    public void setNetSendsTheCredentialsToTheLightAndBindsIt() throws Exception {
        String account = "13900090201", mac = "0a:09:02:00:01:01", router = "0a:09:02:00:00:01";
        Phone.signIn(account, "secret92");
        Phone.home("Home-92", router);
        Phone.scan("Home-92", router, 2437);
        NewLight light = Phone.newLight(mac, false, true);
        try {
            SetNetActivity setNet = (SetNetActivity) Screens.open(new Intent(Phone.app(), SetNetActivity.class));
            Fragment1 step1 = Phone.shown(setNet, R.id.fragment_container);
            assertEquals("Home-92", step1.tv_wifi_name.getText().toString());
            step1.et_pwd.setText("pass-92");
            step1.getView().findViewById(R.id.tv_next).performClick();
            Fragment2 step2 = Phone.shown(setNet, R.id.fragment_container);
            Phone.wifi("AP-QuavaTra-92", mac);
            step2.tv_fin.performClick();
            // TCPClient connects 5 s (real time) after it starts: run the screen in real time.
            for (int s = 0; s < 12 && light.apFrame == null; s++) Phone.live(1000);
            assertEquals("Home-92", light.ssid);
            assertEquals("pass-92", light.password);
            assertEquals(router, light.bssid);
            assertEquals(account, light.account);

            Phone.wifi("Home-92", router);
            for (int s = 0; s < 10 && !setNet.isFinishing(); s++) Phone.ticks(1000, 200);
            assertEquals(setNet.getString(R.string.confirmok), Screens.toast());
            assertTrue(setNet.isFinishing());
            assertTrue(Hosts.cloud.devicesOf(account).contains(mac));
        } finally {
            light.close();
        }
    }

    @Test
    public void aperrorLinksBothHelpsAndTheFirstScreenScans() {
        Activity aperror = Screens.open(new Intent(Phone.app(), AperrorActivity.class));
        int[] links = {R.id.tv_ap, R.id.tv_esp}, buttons = {R.string.add_ap_wifi_device_msg1, R.string.add_wifi_device_msg1};
        String[] pages = {"compatibleConnectEN", "easyConnectEN"};
        for (int i = 0; i < 2; i++) {
            aperror.findViewById(links[i]).performClick();
            Intent page = shadowOf(aperror).getNextStartedActivity();
            assertEquals(Contants.URL + "SSM/accessDoc/" + pages[i], page.getStringExtra("URL"));
            Activity web = Screens.open(page);
            assertFalse(web.isFinishing());
            assertEquals(web.getString(buttons[i]), ((TextView) web.findViewById(R.id.tv_openwifi)).getText().toString());
        }

        Activity first = Screens.open(new Intent(Phone.app(), FristActivity1.class));
        first.findViewById(R.id.tab_add).performClick();
        assertEquals(View.GONE, first.findViewById(R.id.rel_main1).getVisibility());
        assertEquals(View.VISIBLE, first.findViewById(R.id.rel_main2).getVisibility());
        first.findViewById(R.id.rel_wifi).performClick();
        Activity scan = Screens.follow(first);
        scan.findViewById(R.id.rel_start).performClick();
        Screens.idle(3000);
        assertEquals(scan.getString(R.string.start_scan_ing) + "50/100",
                ((TextView) scan.findViewById(R.id.tv_peiz)).getText().toString());
        Screens.idle(5000);
        assertEquals(scan.getString(R.string.finish), ((TextView) scan.findViewById(R.id.tv_peiz)).getText());
        assertEquals(KongzActivity.class.getName(), shadowOf(scan).getNextStartedActivity().getComponent().getClassName());
    }
}
