/*
 * Covers the home screen: the device list tab loaded from Hosts.cloud, and HomeActivity's bottom
 * bar. A test that needs data builds a LightSession for its own account and binds lights into
 * groups. LightSession.homeList, given the expected number of lights, yields the list tab. The
 * checks then read the MyApplication caches mGroups and mGroup_device. The session is closed after
 * the test when one was created.
 */
package quavatra.qh.com.quavatra;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

import quavatra.qh.com.quavatra.ui.wifi.KongzActivity;
import quavatra.qh.com.quavatra.ui.wifi.QuavatraActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The home list (HomeActivity tab 0, QuavatraActivity) and HomeActivity's bottom bar. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
    /**
     * Left null by tests that build no session, so close checks it first.
     */
    private LightSession s;

    @After
    public void close() {
        if (s != null) s.close();
    }

    @Test
    public void signedInHomeListLoadsGroupsAndLightsAndOpensTheDrawer() {
        s = new LightSession("15700041001");
        // addGroup returns the new group's id, which is then used as the bind target for the
        // second light.
        int kitchen = Hosts.cloud.addGroup(s.account, "Kitchen");
        s.bind("04:00:00:00:10:01", 0);
        s.bind("04:00:00:00:10:02", kitchen);

        QuavatraActivity list = LightSession.homeList(s.signIn(), 2);

        assertEquals("Bound devices(2)", LightSession.lightRowText(list));
        MyApplication app = LightSession.app();
        // The group list starts with the default "My Devices" entry, ahead of the cloud's groups.
        assertEquals(List.of("My Devices", "Kitchen"),
                app.mGroups.stream().map(g -> g.gruopname).collect(Collectors.toList()));
        assertEquals("04:00:00:00:10:02", app.mGroup_device.get(kitchen).get(0).addr);
        ((RecyclerView) list.findViewById(R.id.wifi_recview)).getChildAt(0).performClick();
        assertEquals(KongzActivity.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    /** A light bound into a group that the group list lacks (deleted since) is kept under that group id. */
    @Test
    public void aLightInAGroupNotListedIsKeptUnderItsGroupId() {
        s = new LightSession("15700041004");
        s.bind("04:00:00:00:10:05", 0);
        // Group id 999 is never created, so this light's group is missing from the group list.
        s.bind("04:00:00:00:10:06", 999);

        LightSession.homeList(s.signIn(), 2);

        assertEquals("04:00:00:00:10:06", LightSession.app().mGroup_device.get(999).get(0).addr);
    }

    /** Reopened without the account data (the process came back with HomeActivity): signs in with the saved login. */
    @Test
    public void homeListSignsInSilentlyWhenTheAccountDataIsMissing() {
        s = new LightSession("15700041002");
        s.bind("04:00:00:00:10:03", 0);
        // commit writes synchronously, so the saved login is in place before HomeActivity is built
        // without account data.
        LightSession.app().settings.edit().putString("login_name", s.account)
                .putString("login_pwd", LightSession.PASSWORD).commit();

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        QuavatraActivity list = LightSession.homeList(home, 1);

        assertEquals("Bound devices(1)", LightSession.lightRowText(list));
        // The silent sign-in must fill mUserData with the same user id the session got.
        assertEquals(s.userId, LightSession.app().mUserData.userId);
    }

    @Test
    public void bottomBarSwitchesTheThreeTabs() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        int selected = home.getResources().getColor(R.color.tab_select);

        home.findViewById(R.id.tab_add).performClick();
        assertEquals("TAG2", home.mTabHost.getCurrentTabTag());
        assertEquals(selected, ((TextView) home.findViewById(R.id.tx_add)).getCurrentTextColor());
        LightSession.tab(home.mTabHost, "TAG2", AddActivity.class);

        home.findViewById(R.id.tab_us).performClick();
        assertEquals("TAG3", home.mTabHost.getCurrentTabTag());
        assertEquals(selected, ((TextView) home.findViewById(R.id.tx_us)).getCurrentTextColor());
        LightSession.tab(home.mTabHost, "TAG3", UsActivity.class);

        // The first tab is reached through the adjust_activity view and checked last, which shows
        // that switching back from another tab works.
        home.findViewById(R.id.adjust_activity).performClick();
        assertEquals("TAG1", home.mTabHost.getCurrentTabTag());
        assertEquals(selected, ((TextView) home.findViewById(R.id.tx_adjust)).getCurrentTextColor());
    }
}
