package quavatra.qh.com.quavatra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import quavatra.qh.com.quavatra.ui.wifi.KongzActivity;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Signs in through the real screens and reads and taps lists and dialogs as a user would. */
final class SignedIn {
    static final String PASSWORD = "secret1";

    private SignedIn() {
    }

    /** Signs in with LoginActivity; returns the HomeActivity it opens. */
    static HomeActivity signIn(String account, String password) {
        Activity login = Screens.open(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        ((EditText) login.findViewById(R.id.ed_login_phone)).setText(account);
        ((EditText) login.findViewById(R.id.ed_login_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        Screens.waitUntil("sign-in", () -> shadowOf(login).peekNextStartedActivity() != null);
        return (HomeActivity) Screens.follow(login);
    }

    /** Signs in and opens HomeActivity's first tab, the lights list, once the account's lights are loaded. */
    static Activity home(String account) {
        Activity list = tab(signIn(account, PASSWORD), "TAG1");
        MyApplication app = (MyApplication) list.getApplication();
        Screens.waitUntil("the account's lights", () -> app.mGroup_device.containsKey(0)
                && app.mBindDevDatas.size() == Hosts.cloud.devicesOf(account).size());
        return list;
    }

    /** Starts a tab of a TabActivity (Robolectric starts none). */
    static Activity tab(TabActivity host, String tag) {
        return Screens.open(shadowOf(shadowOf(host.getTabHost()).getSpecByTag(tag)).getContentAsIntent());
    }

    /** Signs in and opens the light screen (KongzActivity) from the list's row, then waits until the given lights are read over MQTT. */
    static KongzActivity lights(String account, String... readMacs) {
        Activity list = home(account);
        RecyclerView rows = list.findViewById(R.id.wifi_recview);
        Screens.waitUntil("the lights row", () -> rows.getChildCount() > 0);
        rows.getChildAt(0).performClick();
        KongzActivity kongz = (KongzActivity) Screens.follow(list);
        MyApplication app = (MyApplication) kongz.getApplication();
        for (String mac : readMacs) {
            Screens.waitUntil("the state of " + mac, () -> app.isRead(mac));
        }
        Screens.idle(100);
        return kongz;
    }

    /** The drawer's list of groups and lights. */
    static ListView drawer(KongzActivity kongz) {
        return ((PullToRefreshListView) kongz.findViewById(R.id.test_deviceListView)).getRefreshableView();
    }

    /** The visible texts of each row of a list, once the screen has laid it out. */
    static List<String> rows(AbsListView list) {
        Screens.idle(50);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(text(list.getChildAt(i)).trim());
        }
        return out;
    }

    /** The row whose texts contain the label. */
    static View row(AbsListView list, String label) {
        List<String> texts = rows(list);
        for (int i = 0; i < texts.size(); i++) {
            if (texts.get(i).contains(label)) {
                return list.getChildAt(i);
            }
        }
        fail("no row " + label + " in " + texts);
        return null;
    }

    /** Taps a list row as the list itself reports it (item click) or, if the row listens itself, on the row. */
    static void tap(AbsListView list, String label) {
        View row = row(list, label);
        if (!row.performClick()) {
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        }
    }

    /** Taps a button, which must be shown. */
    static void press(View button) {
        assertTrue("shown: " + button, button.isShown());
        button.performClick();
    }

    /** Types into the shown dialog's text field, if it has one, and presses its positive button. */
    static void confirm(String typed) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (typed != null) {
            ((EditText) shadowOf(dialog).getView()).setText(typed);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle(10);
    }

    static String text(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (v instanceof TextView) {
            return ((TextView) v).getText() + " ";
        }
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                s.append(text(((ViewGroup) v).getChildAt(i)));
            }
        }
        return s.toString();
    }
}
