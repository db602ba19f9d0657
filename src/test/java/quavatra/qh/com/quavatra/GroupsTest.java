/*
 * Tests group management on DragListActivity, opened from the drawer of a signed-in KongzActivity,
 * and checks that each change also reaches the drawer. The setup helpers create the account only
 * if absent, so group and account can be called in either order for one account. The touch helpers
 * send synthetic MotionEvents in the list's coordinates, to drag a row by its handle or to
 * long-press it. shows waits for the reply toast and then for the reloaded rows.
 */
package quavatra.qh.com.quavatra;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Set;

import quavatra.qh.com.quavatra.ui.wifi.KongzActivity;
import quavatra.qh.com.quavatra.ui.wifi.managegroup.DragListActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static quavatra.qh.com.quavatra.SignedIn.PASSWORD;

/** Groups (DragListActivity, from the drawer's group-setting button). */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

    /** The account with one light, named "Lamp" plus the end of its mac, in the given group (0 = my devices). */
    private static void account(String account, String mac, int groupId) {
        // Creating the account on demand lets a test add a group first and bind lights afterwards,
        // or the reverse.
        if (!Hosts.cloud.hasAccount(account)) {
            Hosts.cloud.addAccount(account, PASSWORD);
        }
        Hosts.cloud.bindDevice(account, mac, "Lamp " + mac.substring(12), groupId);
    }

    private static int group(String account, String name) {
        if (!Hosts.cloud.hasAccount(account)) {
            Hosts.cloud.addAccount(account, PASSWORD);
        }
        // Returns the id the cloud assigned, which account() then takes as a light's group.
        return Hosts.cloud.addGroup(account, name);
    }

    private static DragListActivity groups(KongzActivity kongz) {
        SignedIn.press(kongz.findViewById(R.id.img_group_setting));
        return (DragListActivity) Screens.follow(kongz);
    }

    private static ListView list(DragListActivity groups) {
        return groups.findViewById(R.id.other_drag_list);
    }

    /** The rows' texts after the screen's reply and reload (the list's rename buttons read "Rename"). */
    private static void shows(ListView list, String toast, String... rows) {
        // The toast is the screen's reply; the rows are only compared after it.
        Screens.waitUntil(toast, () -> toast.equals(Screens.toast()));
        try {
            Screens.waitUntil("the list reloaded", () -> SignedIn.rows(list).equals(List.of(rows)));
        } catch (AssertionError e) {
            assertEquals(List.of(rows), SignedIn.rows(list));
        }
    }

    /** The drawer's groups and lights, without the pull-to-refresh header and footer. */
    private static List<String> drawer(KongzActivity kongz) {
        List<String> rows = SignedIn.rows(SignedIn.drawer(kongz));
        // Drops the first and last rows, the pull-to-refresh header and footer; this needs at
        // least two rows.
        return rows.subList(1, rows.size() - 1);
    }

    /** Drags a light's row by its handle and drops it on another row. */
    private static void drag(ListView list, String light, String onto) {
        View row = SignedIn.row(list, light), target = SignedIn.row(list, onto);
        View handle = row.findViewById(R.id.dragImgView);
        // The row's position in the list plus the handle's offset in the row gives the handle's
        // centre in the list's coordinates, which dispatchTouchEvent expects.
        float x = row.getLeft() + handle.getLeft() + handle.getWidth() / 2f;
        float y = row.getTop() + handle.getTop() + handle.getHeight() / 2f;
        float dropY = target.getTop() + target.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Two moves, to halfway and then onto the target's centre, spread over 300 ms before the
        // up event drops the row on the target.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, (y + dropY) / 2, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, x, dropY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, dropY, 0));
    }

    private static void longPress(ListView list, String label) {
        View row = SignedIn.row(list, label);
        // Presses at one third of the row's width and half its height.
        float x = row.getLeft() + row.getWidth() / 3f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Idles a second between down and up so the press lasts long enough to count as a
        // long-press; the up event's time matches.
        Screens.idle(1000);
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void addedGroupShowsInTheListAndTheDrawer() {
        account("13620000001", "06:20:00:00:01:01", 0);
        KongzActivity kongz = SignedIn.lights("13620000001");
        DragListActivity groups = groups(kongz);

        SignedIn.press(groups.findViewById(R.id.rel_add));
        SignedIn.confirm("Kitchen");
        // A group row's text includes its Rename button, so the list reads "Kitchen Rename" while
        // the drawer shows just "Kitchen".
        shows(list(groups), "Group added", "My Devices", "Lamp 01:01", "Kitchen Rename");
        assertEquals(List.of("My Devices", "Lamp 01:01", "Kitchen"), drawer(kongz));
    }

    @Test
    public void renamedGroupShowsInTheListAndTheDrawer() {
        group("13620000002", "Den");
        account("13620000002", "06:20:00:00:02:01", 0);
        KongzActivity kongz = SignedIn.lights("13620000002");
        ListView list = list(groups(kongz));

        SignedIn.press(SignedIn.row(list, "Den").findViewById(R.id.reset));
        SignedIn.confirm("Study");
        shows(list, "Group renamed", "My Devices", "Lamp 02:01", "Study Rename");
        assertEquals(List.of("My Devices", "Lamp 02:01", "Study"), drawer(kongz));
    }

    @Test
    public void deletedGroupGivesItsLightBackToMyDevices() {
        int attic = group("13620000003", "Attic");
        account("13620000003", "06:20:00:00:03:01", attic);
        KongzActivity kongz = SignedIn.lights("13620000003");
        ListView list = list(groups(kongz));
        // A light in a named group is listed after that group's row.
        assertEquals(List.of("My Devices", "Attic Rename", "Lamp 03:01"), SignedIn.rows(list));

        // The long-press reveals the delete button on the group's row.
        longPress(list, "Attic");
        SignedIn.press(SignedIn.row(list, "Attic").findViewById(R.id.tx_delete));
        shows(list, "Group deleted", "My Devices", "Lamp 03:01");
        assertEquals(List.of("My Devices", "Lamp 03:01"), drawer(kongz));
    }

    @Test
    public void draggingALightOntoAGroupMovesItThere() {
        group("13620000004", "Porch");
        account("13620000004", "06:20:00:00:04:01", 0);
        KongzActivity kongz = SignedIn.lights("13620000004");
        ListView list = list(groups(kongz));

        drag(list, "Lamp 04:01", "Porch");
        shows(list, "Device moved", "My Devices", "Porch Rename", "Lamp 04:01");
        // Porch is shown collapsed in the drawer; opening it with img_open_device lists the light
        // beneath it.
        assertEquals(List.of("My Devices", "Porch"), drawer(kongz));
        SignedIn.press(SignedIn.row(SignedIn.drawer(kongz), "Porch").findViewById(R.id.img_open_device));
        assertEquals(List.of("My Devices", "Porch", "Lamp 04:01"), drawer(kongz));
    }

    @Test
    public void myDevicesAndEmptyNamesAreRefused() {
        group("13620000005", "Shed");
        account("13620000005", "06:20:00:00:05:01", 0);
        DragListActivity groups = groups(SignedIn.lights("13620000005"));
        // Baseline toast count; neither refused name may add any toast.
        int toasts = ShadowToast.shownToastCount();

        for (String name : new String[]{"", "My Devices"}) {
            SignedIn.press(groups.findViewById(R.id.rel_add));
            SignedIn.confirm(name);
            SignedIn.press(SignedIn.row(list(groups), "Shed").findViewById(R.id.reset));
            SignedIn.confirm(name);
        }
        // Waits 7 s, long enough for a request's timeout toast to appear had a request been sent.
        Screens.idle(7000);
        assertEquals("no request, no timeout", toasts, ShadowToast.shownToastCount());
        assertEquals(View.GONE, groups.findViewById(R.id.rel_pg).getVisibility());
        assertEquals(List.of("My Devices", "Lamp 05:01", "Shed Rename"), SignedIn.rows(list(groups)));
    }

    @Test
    public void deletingALightsRowMovesItToMyDevices() {
        int loft = group("13620000006", "Loft");
        account("13620000006", "06:20:00:00:06:01", 0);
        account("13620000006", "06:20:00:00:06:02", loft);
        KongzActivity kongz = SignedIn.lights("13620000006");
        ListView list = list(groups(kongz));

        longPress(list, "Lamp 06:01");
        // Only a light in a named group gets a delete button, and pressing it moves the light back
        // to My Devices.
        assertFalse("a light in my devices has no delete button",
                SignedIn.row(list, "Lamp 06:01").findViewById(R.id.tx_delete).isShown());
        longPress(list, "Lamp 06:02");
        SignedIn.press(SignedIn.row(list, "Lamp 06:02").findViewById(R.id.tx_delete));
        Screens.waitUntil("Device moved", () -> "Device moved".equals(Screens.toast()));
        // Loft at index 3 means both lights now sit at 1 and 2 under My Devices in either order,
        // hence the set comparisons.
        Screens.waitUntil("the list reloaded", () -> SignedIn.rows(list).indexOf("Loft Rename") == 3);
        Set<String> both = Set.of("Lamp 06:01", "Lamp 06:02");
        assertEquals(both, Set.copyOf(SignedIn.rows(list).subList(1, 3)));
        // Indexes are taken after drawer() has already dropped the header, so index 0 is My
        // Devices here too.
        assertEquals(both, Set.copyOf(drawer(kongz).subList(1, 3)));
        assertEquals("Loft", drawer(kongz).get(3));
    }
}
