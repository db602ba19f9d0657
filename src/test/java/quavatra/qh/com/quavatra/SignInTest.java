/*
 * Drives LoginActivity through the Steps helpers against the shared test cloud. Each test adds
 * accounts with cloud.addAccount, types the credentials, taps login, then waits for a toast or for
 * HomeActivity to start. The tests check the form the cloud received and the user data kept on the
 * application. They also check that refused sign-ins and rejected input never start HomeActivity,
 * and that saved credentials sign in by themselves after the application is created again.
 */
package quavatra.qh.com.quavatra;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static quavatra.qh.com.quavatra.Steps.*;

/** Sign in, autologin and log out, with the replies sign-in rests on. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Typing and tapping through Steps reset the recorded toasts, so a toast() check after this
     * call matches only what this attempt showed; the login screen is returned without waiting for
     * any reply.
     */
    private Activity typeAndSignIn(String account, String password) {
        Activity login = open(LoginActivity.class);
        type(login, R.id.ed_login_phone, account);
        type(login, R.id.ed_login_password, password);
        tap(login, R.id.btn_login);
        return login;
    }

    @Test
    public void phoneNumberSignsInToHome() {
        String userId = cloud.addAccount("13800001001", "secret1");
        Activity login = typeAndSignIn("13800001001", "secret1");
        Activity home = next(HomeActivity.class);
        toast(R.string.Login_successful);
        assertTrue(login.isFinishing());
        assertTrue(home.getWindow().getDecorView().isShown());
        assertEquals(userId, app().mUserData.userId);
        assertEquals("13800001001", cloud.lastForm("SSM/user/login").get("phoneNumber"));
    }

    @Test
    public void emailSignsInToHome() {
        String userId = cloud.addAccount("signin1@example.com", "secret1");
        typeAndSignIn("signin1@example.com", "secret1");
        started(HomeActivity.class);
        assertEquals(userId, app().mUserData.userId);
        assertEquals("signin1@example.com", app().mUserData.email);
    }

    @Test
    public void refusedSignInsStayOnLogin() {
        cloud.addAccount("13800001002", "secret1");
        cloud.addAccount("13800001003", "secret1");
        cloud.setActivated("13800001003", false);

        // A wrong password and a deactivated account each draw their own toast, and each attempt
        // opens a fresh LoginActivity.
        typeAndSignIn("13800001002", "secret9");
        toast(R.string.login_name_or_password_is_wrong);
        typeAndSignIn("13800001003", "secret1");
        toast(R.string.You_have_not_activated_account);
        noScreen(HomeActivity.class);
    }

    @Test
    public void badNumberOrShortPasswordIsNotSent() {
        // Neither account exists on the cloud, so the test shows only the toast and that
        // HomeActivity never starts, both for this number and for the five-character password
        // below.
        typeAndSignIn("12800001004", "secret1");
        toast(R.string.corresponding_parameters);
        typeAndSignIn("signin2@example.com", "short");
        toast(R.string.corresponding_parameters);
        noScreen(HomeActivity.class);
    }

    @Test
    public void unreachableCloudShowsSendFailureAndHidesTheSpinner() throws Exception {
        // The cloud is the shared Hosts.cloud, so the finally block restarts it for the tests that
        // follow.
        cloud.stop();
        try {
            Activity login = typeAndSignIn("13800001007", "secret1");
            toast(R.string.sendfailure);
            assertEquals(View.GONE, login.findViewById(R.id.rel_pb).getVisibility());
        } finally {
            cloud.start();
        }
    }

    @Test
    public void savedCredentialsSignInOnNextStart() {
        cloud.addAccount("13800001005", "secret1");
        signIn("13800001005", "secret1");
        app().onCreate(); // the next start: the application reads what sign-in saved

        // Nothing is typed here: HomeActivity starting and the phone number in the last login form
        // show that the saved credentials were sent.
        Activity login = open(LoginActivity.class);
        started(HomeActivity.class);
        assertEquals("13800001005", cloud.lastForm("SSM/user/login").get("phoneNumber"));
        assertTrue(login.isFinishing());
    }

    @Test
    public void logOutOpensLoginWithoutSigningIn() {
        cloud.addAccount("13800001006", "secret1");
        signIn("13800001006", "secret1");
        Activity us = open(UsActivity.class);
        assertEquals("13800001006", text(us, R.id.tv_name));
        tap(us, R.id.rel_user);
        Activity account = next(UserInfoActivity.class);
        tap(account, R.id.rel_switch);

        Activity login = next(LoginActivity.class);
        assertTrue(account.isFinishing()); // not left under the login screen
        // The login screen comes up filled with the signed-out account's phone number.
        assertEquals("13800001006", text(login, R.id.ed_login_phone));
        noScreen(HomeActivity.class);
    }
}
