package quavatra.qh.com.quavatra;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The older set-up screens, started directly. */
@RunWith(RobolectricTestRunner.class)
public class OlderSetupScreensTest {

    @Test
    public void esptouchDemoSetsUpAndBindsALightInOneScreen() throws Exception {
        // The MAC identifies the light; the test later checks that the cloud lists it under this
        // account.
        String account = "13900090101", mac = "0a:09:01:00:01:01";
        Phone.signIn(account, "secret91");
        Phone.home("Home-91", "0a:09:01:00:00:01");
        // The light listens only for SmartConfig and not on an access point, so the bind checked
        // below has to come through that path.
        NewLight light = Phone.newLight(mac, true, false);
        try {
            Activity demo = Screens.open(new Intent(Phone.app(), EsptouchDemoActivity.class));
            // The screen shows the SSID that Phone.home set on the shadowed WifiManager.
            assertEquals("Home-91", ((TextView) demo.findViewById(R.id.tvApSssidConnected)).getText().toString());
            ((EditText) demo.findViewById(R.id.edtApPassword)).setText("pass-91");
            demo.findViewById(R.id.rel_start).performClick();
            TextView count = demo.findViewById(R.id.tv_bindnun);
            // The expected counter text is the completed label with the digit 1 appended, meaning
            // one light is bound.
            String bound = demo.getString(R.string.quantity_completed) + 1;
            // Runs up to 40 one-second clock steps, giving real threads 150 ms in each, and stops
            // as soon as the counter shows one bound light.
            for (int tick = 0; tick < 40 && !bound.equals(count.getText().toString()); tick++) {
                Phone.ticks(1000, 150);
            }
            assertEquals(bound, count.getText().toString());
            // The password typed on the screen is the one the light received.
            assertEquals("pass-91", light.password);
            assertTrue(Hosts.cloud.devicesOf(account).contains(mac));
            // Another 50 simulated seconds with no real sleep lets the screen end its run, show
            // the finish label and close itself.
            Phone.ticks(50_000, 0);
            assertEquals(demo.getString(R.string.finish), ((TextView) demo.findViewById(R.id.tv_peiz)).getText());
            assertTrue(demo.isFinishing());
        } finally {
            light.close();
        }
    }

    /**
     * Walks SetNetActivity through both fragments: step 1 picks the network and password, and step
     * 2 sends them to the light over its access point.
     */
    @Test
    public void setNetSendsTheCredentialsToTheLightAndBindsIt() throws Exception {
        String account = "13900090201", mac = "0a:09:02:00:01:01", router = "0a:09:02:00:00:01";
        Phone.signIn(account, "secret92");
        Phone.home("Home-92", router);
        // The scan result is what step 1 offers as the network; 2437 MHz is in the 2.4 GHz band.
        Phone.scan("Home-92", router, 2437);
        // This light answers only on the access point, which is where SetNetActivity sends its
        // frame.
        NewLight light = Phone.newLight(mac, false, true);
        try {
            SetNetActivity setNet = (SetNetActivity) Screens.open(new Intent(Phone.app(), SetNetActivity.class));
            Fragment1 step1 = Phone.shown(setNet, R.id.fragment_container);
            assertEquals("Home-92", step1.tv_wifi_name.getText().toString());
            step1.et_pwd.setText("pass-92");
            step1.getView().findViewById(R.id.tv_next).performClick();
            Fragment2 step2 = Phone.shown(setNet, R.id.fragment_container);
            // The phone must be on the light's access point before finish is tapped.
            Phone.wifi("AP-QuavaTra-92", mac);
            step2.tv_fin.performClick();
            // TCPClient connects 5 s (real time) after it starts: run the screen in real time.
            for (int s = 0; s < 12 && light.apFrame == null; s++) Phone.live(1000);
            // The frame carried the home SSID, the password, the router's BSSID and the signed-in
            // account.
            assertEquals("Home-92", light.ssid);
            assertEquals("pass-92", light.password);
            assertEquals(router, light.bssid);
            assertEquals(account, light.account);

            // Back on the home network, the screen can reach the cloud to record the bind; the
            // loop allows up to 10 simulated seconds, with 200 ms of real time in each.
            Phone.wifi("Home-92", router);
            for (int s = 0; s < 10 && !setNet.isFinishing(); s++) Phone.ticks(1000, 200);
            assertEquals(setNet.getString(R.string.confirmok), Screens.toast());
            assertTrue(setNet.isFinishing());
            assertTrue(Hosts.cloud.devicesOf(account).contains(mac));
        } finally {
            light.close();
        }
    }

    /** A long e-mail login: the frame carries its first 36 bytes, the account's slot. */
    @Test
    public void setNetCutsALongAccountToItsSlot() throws Exception {
        // The account is longer than 36 characters, so only its prefix fits the frame's account
        // slot.
        String account = "older.set-up.screens.9501@mail.example.com", mac = "0a:09:05:00:01:01";
        Phone.signIn(account, "secret95");
        NewLight light = Phone.newLight(mac, false, true);
        try {
            // stepTwo leaves the phone on the light's access point, so tapping finish starts the
            // send.
            stepTwo("95", mac).tv_fin.performClick();
            for (int s = 0; s < 12 && light.apFrame == null; s++) Phone.live(1000);
            assertEquals("pass-95", light.password);
            // Taking 36 characters matches 36 bytes only because this account is all ASCII.
            assertEquals(account.substring(0, 36), light.account);
        } finally {
            light.close();
        }
    }

    /** The light takes the frame and drops the link unanswered: back to step 1, the link down. */
    @Test
    public void setNetReportsALinkTheLightDrops() throws Exception {
        // A plain ServerSocket on NewLight.AP_PORT accepts the screen's connection in place of a
        // NewLight.
        try (ServerSocket light = new ServerSocket()) {
            // Address reuse lets the bind succeed while a socket from an earlier test on the same
            // port is still closing.
            light.setReuseAddress(true);
            light.bind(new InetSocketAddress("127.0.0.1", NewLight.AP_PORT));
            new Thread(() -> {
                try (Socket c = light.accept()) {
                    // Reads up to 145 bytes of the frame, then try-with-resources closes the
                    // socket without any reply.
                    c.getInputStream().readNBytes(145);
                } catch (IOException e) {
                    // closed with the test
                }
            }).start();
            Fragment2 step2 = stepTwo("96", "0a:09:06:00:01:01");
            SetNetActivity setNet = (SetNetActivity) step2.getActivity();
            step2.tv_fin.performClick();
            // Waits up to 15 real-time seconds for step 2 to be removed from its activity.
            for (int s = 0; s < 15 && step2.isAdded(); s++) Phone.live(1000);
            assertTrue(Phone.shown(setNet, R.id.fragment_container) instanceof Fragment1);
            assertEquals(setNet.getString(R.string.confirmfail), Screens.toast());
            // After the drop, the fragment's client reports that it is not connected.
            assertFalse(step2.mTCPClient.isconn());
        }
    }

    /** Leaving the second step before its send is due: nothing is sent, the screen stays. */
    @Test
    public void leavingSetNetsSecondStepBeforeTheSend() {
        Fragment2 step2 = stepTwo("97", "0a:09:07:00:01:01");
        SetNetActivity setNet = (SetNetActivity) step2.getActivity();
        // Back is tapped straight after finish, before the delayed send can start.
        step2.tv_fin.performClick();
        setNet.findViewById(R.id.img_back).performClick();
        // Seven simulated seconds pass; the screen must still be on step 1 and not finishing.
        Screens.idle(7000);
        assertTrue(Phone.shown(setNet, R.id.fragment_container) instanceof Fragment1);
        assertFalse(setNet.isFinishing());
    }

    /** SetNetActivity at step 2 (home network "Home-n" chosen, password "pass-n"), the phone on the light's access point. */
    private static Fragment2 stepTwo(String n, String mac) {
        // The router BSSID is built from n; for n "95" it is "0a:09:00:00:00:95".
        Phone.home("Home-" + n, "0a:09:00:00:00:" + n);
        Phone.scan("Home-" + n, "0a:09:00:00:00:" + n, 2437);
        SetNetActivity setNet = (SetNetActivity) Screens.open(new Intent(Phone.app(), SetNetActivity.class));
        Fragment1 step1 = Phone.shown(setNet, R.id.fragment_container);
        step1.et_pwd.setText("pass-" + n);
        step1.getView().findViewById(R.id.tv_next).performClick();
        Fragment2 step2 = Phone.shown(setNet, R.id.fragment_container);
        // The light's access point is named after n, e.g. "AP-QuavaTra-95".
        Phone.wifi("AP-QuavaTra-" + n, mac);
        return step2;
    }

    /** Back before the count is done: the counting stops, and no screen opens afterwards. */
    @Test
    public void leavingTheScanBeforeItEndsOpensNothing() {
        // The controller is kept so the test can drive the lifecycle itself.
        ActivityController<ScanwifiActivity1> scan = Steps.screen(ScanwifiActivity1.class);
        scan.get().findViewById(R.id.rel_start).performClick();
        Screens.idle(1000);
        scan.get().findViewById(R.id.img_back).performClick();
        // The screen is destroyed before the clock runs, so any count still pending would have to
        // fire after destroy.
        scan.pause().stop().destroy();
        Screens.idle(10_000);
        // Nothing was started from the scan screen, even after 10 simulated seconds.
        assertNull(shadowOf(scan.get()).getNextStartedActivity());
    }

    /** No light answers: the demo screen fails, and no bind is recorded. */
    @Test
    public void esptouchDemoWithNoLightRecordsNoBind() {
        // No NewLight is created and no one signs in, so nothing can answer the SmartConfig
        // broadcast.
        Phone.home("Home-98", "0a:09:08:00:00:01");
        Activity demo = Screens.open(new Intent(Phone.app(), EsptouchDemoActivity.class));
        ((EditText) demo.findViewById(R.id.edtApPassword)).setText("pass-98");
        demo.findViewById(R.id.rel_start).performClick();
        // Sixty simulated seconds with no real sleep; the screen must then show the bind-failure
        // label.
        Phone.ticks(60_000, 0);
        assertEquals(demo.getString(R.string.bindfalse), ((TextView) demo.findViewById(R.id.tv_peiz)).getText().toString());
        // MyApplication's bind flag stays false.
        assertFalse(Phone.app().bind);
    }

    /**
     * AperrorActivity's two help links each open a page at Contants.URL + "SSM/accessDoc/" + the
     * page name. Each page's button shows the label that matches it. Then FristActivity1's add tab
     * leads to the scan screen, which counts to finish and starts KongzActivity.
     */
    @Test
    public void aperrorLinksBothHelpsAndTheFirstScreenScans() {
        Activity aperror = Screens.open(new Intent(Phone.app(), AperrorActivity.class));
        // links, buttons and pages are parallel arrays indexed by i.
        int[] links = {R.id.tv_ap, R.id.tv_esp}, buttons = {R.string.add_ap_wifi_device_msg1, R.string.add_wifi_device_msg1};
        String[] pages = {"compatibleConnectEN", "easyConnectEN"};
        for (int i = 0; i < 2; i++) {
            aperror.findViewById(links[i]).performClick();
            // getNextStartedActivity consumes the intent, so each pass sees only the intent its
            // own link started.
            Intent page = shadowOf(aperror).getNextStartedActivity();
            assertEquals(Contants.URL + "SSM/accessDoc/" + pages[i], page.getStringExtra("URL"));
            Activity web = Screens.open(page);
            assertFalse(web.isFinishing());
            assertEquals(web.getString(buttons[i]), ((TextView) web.findViewById(R.id.tv_openwifi)).getText().toString());
        }

        Activity first = Screens.open(new Intent(Phone.app(), FristActivity1.class));
        first.findViewById(R.id.tab_add).performClick();
        // The add tab hides the first panel and shows the second, which holds rel_wifi.
        assertEquals(View.GONE, first.findViewById(R.id.rel_main1).getVisibility());
        assertEquals(View.VISIBLE, first.findViewById(R.id.rel_main2).getVisibility());
        first.findViewById(R.id.rel_wifi).performClick();
        Activity scan = Screens.follow(first);
        scan.findViewById(R.id.rel_start).performClick();
        // After 3 simulated seconds the counter reads 50/100; after 5 more it shows the finish
        // label.
        Screens.idle(3000);
        assertEquals(scan.getString(R.string.start_scan_ing) + "50/100",
                ((TextView) scan.findViewById(R.id.tv_peiz)).getText().toString());
        Screens.idle(5000);
        assertEquals(scan.getString(R.string.finish), ((TextView) scan.findViewById(R.id.tv_peiz)).getText());
        assertEquals(KongzActivity.class.getName(), shadowOf(scan).getNextStartedActivity().getComponent().getClassName());
    }
}
