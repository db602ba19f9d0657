/*
 * Drives BindActivity against Hosts.cloud and, where the light's own reply matters, a Light client
 * connected to Hosts.broker. Each test uses its own account numbers and macs, which keeps its data
 * in the shared hosts apart from the others. It signs in through SignedIn and opens the detail
 * from the drawer with detail. It then acts through SignedIn.press and confirm, and checks the
 * toast, the screen closing, and what the cloud holds. Lights made by light() are collected, so
 * the @After method disconnects them.
 */
package quavatra.qh.com.quavatra;

import android.view.View;
import android.widget.EditText;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import light.Light;
import quavatra.qh.com.quavatra.ui.wifi.BindActivity;
import quavatra.qh.com.quavatra.ui.wifi.KongzActivity;
import quavatra.qh.com.quavatra.ui.wifi.ShareOtherActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static quavatra.qh.com.quavatra.SignedIn.PASSWORD;

/** The device detail screen (BindActivity) opened from a light's row in the drawer. */
@RunWith(RobolectricTestRunner.class)
public class DeviceDetailTest {
    /**
     * Filled by light() and emptied by nothing; JUnit builds a new instance per test, so it only
     * holds that test's lights.
     */
    private final List<Light> lights = new ArrayList<>();

    @After
    public void disconnectLights() {
        lights.forEach(Light::disconnect);
    }

    /** An account owning the lights, each named after the end of its mac. */
    private static void owner(String account, String... macs) {
        Hosts.cloud.addAccount(account, PASSWORD);
        for (String mac : macs) {
            // substring(12) keeps the last five characters of a colon-separated mac, so
            // 06:10:00:00:01:01 becomes "Lamp 01:01"; the light goes into group id 0.
            Hosts.cloud.bindDevice(account, mac, "Lamp " + mac.substring(12), 0);
        }
    }

    private Light light(String mac, int firmware) throws MqttException {
        Light light = new Light(mac, 0xF5);
        // Set before connect, so the firmware value is in place before the light talks to the
        // broker.
        light.setFirmware(firmware);
        light.connect("127.0.0.1", Hosts.broker.getPort());
        lights.add(light);
        return light;
    }

    /** Opens BindActivity from the drawer row of the light and waits until the accounts using it are listed. */
    private static BindActivity detail(KongzActivity kongz, String mac) {
        // Taps the drawer row by the same name owner built from the mac's ending.
        SignedIn.tap(SignedIn.drawer(kongz), "Lamp " + mac.substring(12));
        BindActivity bind = (BindActivity) Screens.follow(kongz);
        // The accounts list fills asynchronously; returning any earlier would let a test read an
        // empty adapter.
        Screens.waitUntil("the accounts using " + mac, () -> bind.list_bind.getAdapter().getCount() > 0);
        return bind;
    }

    private static boolean shown(BindActivity bind, int id) {
        return bind.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Types the account on the share screen and taps share. */
    private static void share(ShareOtherActivity share, String account) {
        ((EditText) share.findViewById(R.id.et_num)).setText(account);
        share.findViewById(R.id.btn_share).performClick();
    }

    private static void finished(BindActivity bind, String toast) {
        // Waits for the screen to finish, then compares only the latest toast.
        Screens.waitUntil("the screen to close", bind::isFinishing);
        assertEquals(toast, Screens.toast());
    }

    @Test
    public void showsNameMacAndTheAccountsUsingTheLight() {
        owner("13610000001", "06:10:00:00:01:01");
        Hosts.cloud.addAccount("guest101@example.com", PASSWORD);
        Hosts.cloud.shareDevice("06:10:00:00:01:01", "guest101@example.com");
        BindActivity bind = detail(SignedIn.lights("13610000001"), "06:10:00:00:01:01");

        assertEquals("Name: Lamp 01:01", bind.tv_name.getText().toString());
        assertEquals("MAC: 06:10:00:00:01:01", bind.tv_mac.getText().toString());
        assertEquals(List.of("13610000001", "guest101@example.com"), SignedIn.rows(bind.list_bind));
    }

    @Test
    public void renameShowsTheNewNameInTheDrawer() {
        owner("13610000002", "06:10:00:00:02:01");
        KongzActivity kongz = SignedIn.lights("13610000002");
        BindActivity bind = detail(kongz, "06:10:00:00:02:01");

        SignedIn.press(bind.rel_resetname);
        SignedIn.confirm("Desk lamp");
        finished(bind, "Operation successful");
        // The drawer reloads after the detail closes, so the new name is polled for rather than
        // checked at once.
        Screens.waitUntil("the new name in the drawer", () -> SignedIn.rows(SignedIn.drawer(kongz)).contains("Desk lamp"));
    }

    @Test
    public void shareGivesTheLightToAnotherAccount() {
        owner("13610000003", "06:10:00:00:03:01");
        Hosts.cloud.addAccount("13610000103", PASSWORD);
        BindActivity bind = detail(SignedIn.lights("13610000003"), "06:10:00:00:03:01");

        SignedIn.press(bind.rel_share);
        ShareOtherActivity share = (ShareOtherActivity) Screens.follow(bind);
        share(share, "13610000103");
        Screens.waitUntil("the share reply", () -> "Shared successfully".equals(Screens.toast()));
        assertEquals(List.of("06:10:00:00:03:01"), Hosts.cloud.devicesOf("13610000103"));
    }

    @Test
    public void shareRefusesUnknownAlreadyUsingAndOwnAccounts() {
        owner("13610000004", "06:10:00:00:04:01");
        Hosts.cloud.addAccount("13610000104", PASSWORD);
        Hosts.cloud.shareDevice("06:10:00:00:04:01", "13610000104");
        BindActivity bind = detail(SignedIn.lights("13610000004"), "06:10:00:00:04:01");
        SignedIn.press(bind.rel_share);
        ShareOtherActivity share = (ShareOtherActivity) Screens.follow(bind);

        share(share, "13610000904");
        Screens.waitUntil("unknown account", () -> "This account does not exist".equals(Screens.toast()));
        share(share, "13610000104");
        Screens.waitUntil("already using", () -> "This user already has this device".equals(Screens.toast()));
        // The first two refusals need the cloud's reply and are waited for. Sharing with the
        // signed-in account is refused at once, so the toast is read directly and the progress
        // overlay must still be hidden.
        share(share, "13610000004");
        assertEquals("You cannot share a device with your own account", Screens.toast());
        assertEquals(View.GONE, share.findViewById(R.id.rel_pg).getVisibility());
    }

    @Test
    public void ownerStopsEverySharing() {
        owner("13610000005", "06:10:00:00:05:01");
        Hosts.cloud.addAccount("13610000105", PASSWORD);
        Hosts.cloud.shareDevice("06:10:00:00:05:01", "13610000105");
        BindActivity bind = detail(SignedIn.lights("13610000005"), "06:10:00:00:05:01");

        SignedIn.press(bind.rel_unshare);
        SignedIn.confirm(null);
        finished(bind, "Operation successful");
        // Stopping sharing takes the device from the guest while the owner keeps it.
        assertEquals(List.of(), Hosts.cloud.devicesOf("13610000105"));
        assertEquals(List.of("06:10:00:00:05:01"), Hosts.cloud.devicesOf("13610000005"));
    }

    @Test
    public void sharedUserCanOnlyLeaveTheShare() {
        owner("13610000006", "06:10:00:00:06:01");
        Hosts.cloud.addAccount("13610000106", PASSWORD);
        Hosts.cloud.shareDevice("06:10:00:00:06:01", "13610000106");
        BindActivity bind = detail(SignedIn.lights("13610000106"), "06:10:00:00:06:01");

        // A shared user sees none of the owner's actions; only the unshare row remains usable.
        for (int id : new int[]{R.id.rel_resetname, R.id.rel_resetdevcie, R.id.rel_unbind, R.id.rel_share}) {
            assertFalse(shown(bind, id));
        }
        SignedIn.press(bind.rel_unshare);
        SignedIn.confirm(null);
        finished(bind, "Operation successful");
        assertEquals(List.of(), Hosts.cloud.devicesOf("13610000106"));
        assertEquals(List.of("06:10:00:00:06:01"), Hosts.cloud.devicesOf("13610000006"));
    }

    @Test
    public void unbindRemovesALightThatIsNotRead() {
        owner("13610000007", "06:10:00:00:07:01");
        KongzActivity kongz = SignedIn.lights("13610000007");
        BindActivity bind = detail(kongz, "06:10:00:00:07:01");
        // With no Light connected, the reset row stays hidden, and unbind is the way to remove it.
        assertFalse(shown(bind, R.id.rel_resetdevcie));

        SignedIn.press(bind.rel_unbind);
        SignedIn.confirm(null);
        finished(bind, "Operation successful");
        assertEquals(List.of(), Hosts.cloud.devicesOf("13610000007"));
        // Gives the drawer a second to reload before checking that the light's name is gone.
        Screens.idle(1000);
        assertFalse(String.join("|", SignedIn.rows(SignedIn.drawer(kongz))).contains("Lamp 07:01"));
    }

    @Test
    public void resetSendsBaF1AndUnbindsOnTheLightsReply() throws Exception {
        owner("13610000008", "06:10:00:00:08:01");
        Light light = light("06:10:00:00:08:01", 0x51);
        BindActivity bind = detail(SignedIn.lights("13610000008", light.mac), light.mac);
        // With the light connected, unbind is hidden and reset takes its place.
        assertFalse(shown(bind, R.id.rel_unbind));

        SignedIn.press(bind.rel_resetdevcie);
        SignedIn.confirm(null);
        // The light must receive a frame with these two bytes within ten seconds; the cloud
        // unbinding is then expected after the light's reply.
        assertNotNull(light.awaitFrame(0xBA, 0xF1, 10_000));
        Screens.waitUntil("unbound", () -> Hosts.cloud.devicesOf("13610000008").isEmpty());
        // Extra idle time lets work delayed after the reply run before the finish check.
        Screens.idle(2000);
        finished(bind, "Operation successful");
    }

    @Test
    public void failedResetKeepsTheLight() throws Exception {
        owner("13610000009", "06:10:00:00:09:01");
        Light light = light("06:10:00:00:09:01", 0x51);
        // Makes the light answer the reset with failure, so the device must stay bound and the
        // screen open with its progress hidden.
        light.resetOk = false;
        BindActivity bind = detail(SignedIn.lights("13610000009", light.mac), light.mac);

        SignedIn.press(bind.rel_resetdevcie);
        SignedIn.confirm(null);
        Screens.waitUntil("the failure", () -> "Operation failed".equals(Screens.toast()));
        assertFalse(bind.isFinishing());
        assertFalse(shown(bind, R.id.rel_pg));
        assertEquals(List.of(light.mac), Hosts.cloud.devicesOf("13610000009"));
    }

    @Test
    public void newerFirmwareIsOfferedAndUpgradedWithOneMessage() throws Exception {
        owner("13610000010", "06:10:00:00:10:01");
        Light light = light("06:10:00:00:10:01", 0x59);
        Hosts.cloud.setLightVersion(light.mac, "1.0.a");
        BindActivity bind = detail(SignedIn.lights("13610000010", light.mac), light.mac);
        // The prompt only appears after the cloud's version has been fetched and compared with the
        // light's firmware, hence the wait.
        Screens.waitUntil("the upgrade prompt", () -> shown(bind, R.id.rel_msg));
        assertTrue(shown(bind, R.id.tv_upgrade));

        // Confirms from the prompt itself, with no confirm dialog, unlike the upgrade row used in
        // the failure test.
        SignedIn.press(bind.tv_s);
        assertNotNull(light.awaitFrame(0xA9, 0xF0, 10_000));
        finished(bind, "Firmware upgraded successfully");
        // Idling 16 s, past the 15 s timeout named in the assertion message, shows that no late
        // toast replaces the result.
        Screens.idle(16_000);
        assertEquals("the 15 s timeout is cleared", "Firmware upgraded successfully", Screens.toast());
    }

    @Test
    public void failedUpgradeStaysOpenWithOneMessage() throws Exception {
        owner("13610000011", "06:10:00:00:11:01");
        Light light = light("06:10:00:00:11:01", 0x51);
        light.upgradeOk = false;
        Hosts.cloud.setLightVersion(light.mac, "1.0.3");
        BindActivity bind = detail(SignedIn.lights("13610000011", light.mac), light.mac);
        Screens.waitUntil("the upgrade offer", () -> shown(bind, R.id.tv_upgrade));

        SignedIn.press(bind.tv_upgrade);
        SignedIn.confirm(null);
        Screens.waitUntil("the failure", () -> "Firmware upgrade failed".equals(Screens.toast()));
        assertFalse(bind.isFinishing());
        Screens.idle(16_000);
        assertEquals("the 15 s timeout is cleared", "Firmware upgrade failed", Screens.toast());
    }

    @Test
    public void upgradeIsNotOfferedForTheSameLastDigitNorAnUnreadLight() throws Exception {
        owner("13610000012", "06:10:00:00:12:01", "06:10:00:00:12:02");
        Light same = light("06:10:00:00:12:01", 0x53);
        Hosts.cloud.setLightVersion(same.mac, "2.0.3");
        Hosts.cloud.setLightVersion("06:10:00:00:12:02", "1.0.9");
        // Only the first mac has a connected Light; the second is bound but never read, so even a
        // cloud version for it must offer nothing.
        KongzActivity kongz = SignedIn.lights("13610000012", same.mac);

        assertFalse(offered(kongz, same.mac));
        assertFalse("a light not read has no known firmware", offered(kongz, "06:10:00:00:12:02"));
    }

    @Test
    public void anEmptyFirmwareVersionOffersNoUpgrade() throws Exception {
        owner("13610000013", "06:10:00:00:13:01");
        Light light = light("06:10:00:00:13:01", 0x51);
        Hosts.cloud.setLightVersion(light.mac, "");
        BindActivity bind = detail(SignedIn.lights("13610000013", light.mac), light.mac);
        // Waits until the cloud has been asked for this light's version, matched by the
        // hardwareMacIp field of the last form.
        Screens.waitUntil("the version asked", () -> Hosts.cloud.lastForm("SSM/accessDoc/lightVersion") != null
                && light.mac.equals(Hosts.cloud.lastForm("SSM/accessDoc/lightVersion").get("hardwareMacIp")));
        // Then allows two seconds of wall-clock time for the answer to be handled, because the
        // bind.version wait used in offered() would not end for an empty answer.
        long answered = System.currentTimeMillis() + 2000;
        Screens.waitUntil("the empty version to be compared", () -> System.currentTimeMillis() > answered);
        assertFalse(shown(bind, R.id.rel_msg));
        assertFalse(shown(bind, R.id.tv_upgrade));
    }

    /** Opens the light's detail, waits for the cloud's version to be compared, and closes it again. */
    private static boolean offered(KongzActivity kongz, String mac) {
        BindActivity bind = detail(kongz, mac);
        // Polls bind.version until it holds the cloud's answer; the short idle then lets the
        // comparison update the views.
        Screens.waitUntil("the cloud's version", () -> !bind.version.isEmpty());
        Screens.idle(10);
        boolean offered = shown(bind, R.id.rel_msg) || shown(bind, R.id.tv_upgrade);
        // Goes back, so the next call can open another light's detail from the same KongzActivity.
        SignedIn.press(bind.rel_back);
        return offered;
    }
}
