/*
 * Robolectric tests of the add-device path from HomeActivity's add tab, with the Phone helper
 * setting sign-in, Wi-Fi and location state between taps on rel_wifi. Each tap is checked by the
 * dialog or activity it leads to: the permission request, the app's settings, the location
 * settings, PopMsg, then AddWIFIActivity, its help page and SetWIFIActivity. A second test reaches
 * PopErrorMsg both from AddWIFIActivity with no readable SSID and from SetWIFIActivity's first
 * step while on the light's own access point. clickLatestDialog presses a dialog's positive button
 * and returns its title, so the caller can tell which dialog it was.
 */
package quavatra.qh.com.quavatra;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import quavatra.qh.com.quavatra.constant.Contants;
import quavatra.qh.com.quavatra.ui.wifi.AddWIFIActivity;
import quavatra.qh.com.quavatra.ui.wifi.PopErrorMsg;
import quavatra.qh.com.quavatra.ui.wifi.PopMsg;
import quavatra.qh.com.quavatra.ui.wifi.SetWIFIActivity;
import quavatra.qh.com.quavatra.ui.wifi.WebActivity2;
import quavatra.qh.com.quavatra.ui.wifi.MyFragment.SetWIFIFragment1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The add-device entry from HomeActivity's "add" tab. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest {

    @Test
    public void addTabAsksForLocationThenWifiAndOpensSetUp() {
        // A fresh account for this test; Wi-Fi is up and location services are off from the start.
        HomeActivity home = Phone.signIn("13900070101", "secret71");
        AddActivity add = Phone.addTab(home);
        Phone.wifi("Home-71", "0a:07:01:00:00:01");
        Phone.location(false);

        // No location permission: asked for; refused, the permission dialog leads to the app's settings.
        add.findViewById(R.id.rel_wifi).performClick();
        // Only the presence of coarse location in the request is checked, not the full list.
        ShadowActivity.PermissionsRequest asked = shadowOf(add).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.ACCESS_COARSE_LOCATION));
        // Drained so that the next getNextStartedActivity returns what the refusal starts, not the
        // system prompt.
        shadowOf(add).getNextStartedActivity(); // the system's permission prompt
        // The refusal is delivered by hand, using the request's own code and permission list.
        add.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(add.getString(R.string.open_permission_title), clickLatestDialog());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(add).getNextStartedActivity().getAction());

        // Allowed, location services off: the location dialog leads to the location settings.
        Phone.grantLocation();
        add.findViewById(R.id.rel_wifi).performClick();
        // Permission granted but location off: the GPS dialog shows, and its button opens the
        // location settings.
        assertEquals(add.getString(R.string.open_gps_title), clickLatestDialog());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(add).getNextStartedActivity().getAction());

        // Location on, not on Wi-Fi: PopMsg; on Wi-Fi: AddWIFIActivity.
        Phone.location(true);
        // With location on but no Wi-Fi, the tap ends in PopMsg instead of AddWIFIActivity.
        Phone.noWifi();
        add.findViewById(R.id.rel_wifi).performClick();
        assertEquals(PopMsg.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());
        Phone.wifi("Home-71", "0a:07:01:00:00:01");
        add.findViewById(R.id.rel_wifi).performClick();
        // Screens.follow opens the activity that the add screen just started.
        Activity addWifi = Screens.follow(add);

        // The help page, then on to SmartConfig.
        addWifi.findViewById(R.id.tv_help).performClick();
        Intent help = shadowOf(addWifi).getNextStartedActivity();
        // The help intent carries the page's address in its URL extra.
        assertEquals(Contants.URL + "SSM/accessDoc/easyConnectEN", help.getStringExtra("URL"));
        Activity web = Screens.open(help);
        // Opening the help page must not make the web screen close itself.
        assertFalse("help page refused", web.isFinishing());
        assertEquals(web.getString(R.string.add_wifi_device_msg1),
                ((TextView) web.findViewById(R.id.tv_openwifi)).getText().toString());
        assertEquals(WebActivity2.class, web.getClass());

        addWifi.findViewById(R.id.tv_ok).performClick();
        assertEquals(SetWIFIActivity.class.getName(),
                shadowOf(addWifi).getNextStartedActivity().getComponent().getClassName());
        // OK also finishes AddWIFIActivity after starting SetWIFIActivity.
        assertTrue(addWifi.isFinishing());
    }

    @Test
    public void unreadableSsidOrTheLightsNetworkShowPopErrorMsg() {
        // Phone.home sets up a home network; Wi-Fi is then dropped so that the SSID can't be read.
        Phone.home("Home-72", "0a:07:02:00:00:01");
        Activity addWifi = Screens.open(new Intent(Phone.app(), AddWIFIActivity.class));
        Phone.noWifi();
        addWifi.findViewById(R.id.tv_ok).performClick();
        // Both of this test's cases, an unreadable SSID and the light's access-point name, are the
        // ones for which Tool.checkNETisTECHorError returns true.
        assertEquals(PopErrorMsg.class.getName(),
                shadowOf(addWifi).getNextStartedActivity().getComponent().getClassName());

        Phone.wifi("AP-QuavaTra-72", "0a:07:02:00:00:02");
        // Opened directly rather than through AddWIFIActivity, while the phone is on the light's
        // access point.
        SetWIFIActivity setWifi = (SetWIFIActivity) Screens.open(new Intent(Phone.app(), SetWIFIActivity.class));
        SetWIFIFragment1 step1 = Phone.shown(setWifi, R.id.fragment_container1);
        // The wait gives the fragment time to show the current network's name before it is read.
        Screens.idle(600);
        assertEquals("AP-QuavaTra-72", step1.tv_wifi_name.getText().toString());
        step1.et_pwd.setText("secret");
        step1.tv_ok.performClick();
        assertEquals(PopErrorMsg.class.getName(),
                shadowOf(setWifi).getNextStartedActivity().getComponent().getClassName());
    }

    /** Presses the positive button of the latest AlertDialog; returns its title. */
    private static String clickLatestDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Fails unless the dialog is actually showing.
        assertTrue(dialog.isShowing());
        String title = shadowOf(dialog).getTitle().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle lets the button's work, such as starting a settings screen, run before the caller
        // looks for it.
        Screens.idle(10);
        return title;
    }
}
