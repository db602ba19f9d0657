/*
 * Robolectric tests of deleting an account and of the update prompts, driven through the Steps
 * helpers and the cloud object they share. Deletion is reached from UserInfoActivity and checked
 * both on screen and in the cloud's account list. The about screen and HomeActivity's dialog react
 * to the version, update level and message the cloud is told to announce. After each test the
 * announcement goes back to version 17, level 1 and no message, the state the about test expects
 * at its start.
 */
package quavatra.qh.com.quavatra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import quavatra.qh.com.quavatra.constant.Contants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quavatra.qh.com.quavatra.Steps.*;

/** Deleting the account, and the about screen and updates. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Runs after every test, failed ones included, because cloud is static and its update settings
     * would otherwise carry over into the next test.
     */
    @After
    public void announceNoUpdate() {
        cloud.setAppVersion("17");
        cloud.setUpdateLevel("1");
        cloud.setUpdateMessage("");
    }

    /**
     * Each caller passes its own account so tests don't meet each other's accounts; the password
     * is always secret1, and the screen returned is the DelUserActivity opened from rel_15 of
     * UserInfoActivity.
     */
    private Activity deleteScreen(String account) {
        cloud.addAccount(account, "secret1");
        signIn(account, "secret1");
        tap(open(UserInfoActivity.class), R.id.rel_15);
        return next(DelUserActivity.class);
    }

    @Test
    public void passwordDeletesAPhoneAccount() {
        Activity delete = deleteScreen("13800005001");
        assertEquals("13800005001", text(delete, R.id.tv_acc));
        // A wrong password comes first: the toast shows and the account must survive, so deletion
        // is shown to depend on the password.
        type(delete, R.id.ed_pwd, "secret9");
        tap(delete, R.id.btn_next);
        toast(R.string.login_name_or_password_is_wrong);
        assertTrue(cloud.hasAccount("13800005001"));

        // The same screen is reused; the right password deletes the account and leads to
        // LoginActivity.
        type(delete, R.id.ed_pwd, "secret1");
        tap(delete, R.id.btn_next);
        next(LoginActivity.class);
        assertFalse(cloud.hasAccount("13800005001"));
        noScreen(HomeActivity.class); // no automatic sign-in
    }

    @Test
    public void emailedCodeDeletesAnEmailAccount() {
        Activity delete = deleteScreen("del1@example.com");
        // An e-mail account swaps the password row for a code row.
        assertEquals(View.VISIBLE, delete.findViewById(R.id.re_email).getVisibility());
        assertEquals(View.GONE, delete.findViewById(R.id.re_pwd).getVisibility());
        tap(delete, R.id.btn_send_code);
        toast(R.string.Send_successfully);
        String right = cloud.lastCode("del1@example.com");
        // The wrong code must differ from the one sent: if the cloud sent 000000 the test types
        // 111111, otherwise it types 000000.
        type(delete, R.id.ed_code, right.equals("000000") ? "111111" : "000000");
        tap(delete, R.id.btn_next);
        toast(R.string.Verification_code_error);
        assertTrue(cloud.hasAccount("del1@example.com"));

        type(delete, R.id.ed_code, right);
        tap(delete, R.id.btn_next);
        next(LoginActivity.class);
        assertFalse(cloud.hasAccount("del1@example.com"));
    }

    @Test
    public void aboutShowsTheVersionAndADotForANewerOne() {
        Activity about = open(AboutActivity.class);
        // With the announcement reset, the cloud's version 17 matches the app's own 1.0.17, so no
        // dot shows.
        assertEquals(str(R.string.Version) + "1.0.17", text(about, R.id.tv_version));
        assertEquals(View.GONE, about.findViewById(R.id.tv_dian).getVisibility());

        cloud.setAppVersion("18");
        cloud.addAccount("13800005002", "secret1");
        // The sign-in comes before the screen is reopened, and the dot is asserted only on the
        // reopened screen.
        signIn("13800005002", "secret1");
        about = open(AboutActivity.class);
        assertEquals(View.VISIBLE, about.findViewById(R.id.tv_dian).getVisibility());
        tap(about, R.id.rel_updata);
        Intent download = shadowOf(about).getNextStartedActivity();
        // The update row starts an activity whose data is the download URL.
        assertEquals(Contants.downloadurl, download.getDataString());
    }

    @Test
    public void homeAsksForTheVersionAndShowsTheUpdateDialog() {
        cloud.setAppVersion("20");
        cloud.setUpdateLevel("10");
        cloud.setUpdateMessage("{\"en\":{\"title\":\"Version 20\",\"content\":\"Faster lights\"}}");
        ActivityController<HomeActivity> home = screen(HomeActivity.class);
        // The test waits until the reply has set app().versionCode, then pauses and resumes the
        // screen so it resumes with version 20 already known.
        Screens.waitUntil("the version reply", () -> app().versionCode == 20);
        home.pause().resume();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ShadowAlertDialog shown = shadowOf(dialog);
        assertEquals("Version 20", shown.getTitle().toString());
        assertEquals("Faster lights", shown.getMessage().toString());
        assertFalse(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isShown()); // leavl 10: no way to put it off
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // idle lets the click's work finish before the started activity is read.
        Screens.idle(10);
        assertEquals(Contants.downloadurl, shadowOf(home.get()).getNextStartedActivity().getDataString());
    }

    @Test
    public void putOffUpdateDialogComesBackADayAfterItShowed() {
        cloud.setAppVersion("20");
        cloud.setUpdateLevel("7"); // a day between reminders
        ActivityController<HomeActivity> home = screen(HomeActivity.class);
        Screens.waitUntil("the version reply", () -> app().versionCode == 20);
        home.pause().resume();
        // Putting the dialog off saves the reminder time that hoursPass later moves back.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // Clearing the shadow's record means a null latest dialog afterwards stands for no new
        // dialog.
        ShadowAlertDialog.reset();
        // 23 hours fall short of the day, so resuming shows nothing; after 2 more hours, 25 have
        // passed and the dialog comes back.
        hoursPass(23);
        home.pause().resume();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        hoursPass(2);
        home.pause().resume();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again != null && again.isShowing());
    }

    /** Hours pass since the reminder's saved time (the app reads the real clock): the saved time moves back. */
    private static void hoursPass(long hours) {
        // -1 is read if no reminder time was saved.
        long saved = app().settings.getLong("upgrade_time_a", -1L);
        // 23 hours move the time back by 82,800,000 ms; commit writes synchronously, so the next
        // resume reads the new value.
        app().settings.edit().putLong("upgrade_time_a", saved - hours * 3600_000L).commit();
    }
}
