/*
 * Resets passwords on the cloud in Hosts along two routes. The login screen's "forgot" link runs
 * the code screen and then the password screen. ForgetThePasswordAtivity takes the account, code
 * and new password on one screen. A reset is proved by signing in with the new password. A refusal
 * is proved by its toast, the screen staying open and the old password still signing in. Codes
 * come from cloud.lastCode, so a code must be requested before it can be typed.
 */
package quavatra.qh.com.quavatra;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import quavatra.qh.com.quavatra.ui.wifi.mysidebar.ContactViewActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static quavatra.qh.com.quavatra.Steps.*;

/** Resetting a password through "forgot" and through ForgetThePasswordAtivity, and the refusals. */
@RunWith(RobolectricTestRunner.class)
public class PasswordResetTest {

    /** Resets through the login screen's "forgot" and signs in with the new password it leaves filled in. */
    private void resetFromLogin(String account, String path) {
        // The account must exist on the cloud, or "forgot" refuses to send a code.
        cloud.addAccount(account, "secret1");
        // The controller is kept so that back(login) returns to this same login screen afterwards.
        ActivityController<LoginActivity> login = screen(LoginActivity.class);
        Activity code = codeScreen(login.get(), R.id.btn_setpassword, account);
        Activity password = passwordScreen(code, account);
        // The password screen's button carries the forgot-password label, which shows the wizard
        // is resetting and not registering.
        assertEquals(str(R.string.comfirmforgetpassword), text(password, R.id.btn_getCode));
        setPassword(password, "secret4");
        toast(R.string.Password_reset_complete);
        assertTrue(code.isFinishing() && password.isFinishing());
        // The form's path depends on the account kind: phone numbers post to SSM/user/forgetPwd,
        // e-mails to SSM/user/changeEmailPwd.
        assertNotNull(cloud.lastForm(path));

        Activity back = back(login);
        // The login screen comes back filled with the account and the new password.
        assertEquals(account, text(back, R.id.ed_login_phone));
        assertEquals("secret4", text(back, R.id.ed_login_password));
        tap(back, R.id.btn_login);
        started(HomeActivity.class);
    }

    @Test
    public void phoneNumberResetsThroughForgot() {
        resetFromLogin("13800003001", "SSM/user/forgetPwd");
    }

    @Test
    public void emailResetsThroughForgot() {
        resetFromLogin("reset1@example.com", "SSM/user/changeEmailPwd");
    }

    /** On ForgetThePasswordAtivity: types the account and asks for a code, which the cloud sends. */
    private void askCodeOnOneScreen(Activity forget, String account) {
        type(forget, R.id.ed_forget_phone, account);
        tap(forget, R.id.btn_forget_verification_Code);
        toast(R.string.Send_successfully);
    }

    /** On ForgetThePasswordAtivity: asks for a code, types it and the new password, and signs in with it. */
    private void resetOnOneScreen(ActivityController<ForgetThePasswordAtivity> screen, String account) {
        Activity forget = screen.get();
        askCodeOnOneScreen(forget, account);
        // The code typed is the one the cloud just sent for this account.
        type(forget, R.id.ed_forget_verification_Code, cloud.lastCode(account));
        type(forget, R.id.ed_forget_password, "secret5");
        type(forget, R.id.ed_forget_confirmcode, "secret5");
        tap(forget, R.id.btn_forget);
        toast(R.string.Password_reset_complete);
        assertTrue(forget.isFinishing());
        // Signing in with secret5 proves the cloud holds the new password.
        signIn(account, "secret5");
    }

    @Test
    public void phoneNumberResetsOnOneScreen() {
        cloud.addAccount("13800003002", "secret1");
        resetOnOneScreen(screen(ForgetThePasswordAtivity.class), "13800003002");
    }

    @Test
    public void emailResetsOnOneScreenAfterPickingEmail() {
        cloud.addAccount("reset2@example.com", "secret1");
        ActivityController<ForgetThePasswordAtivity> screen = screen(ForgetThePasswordAtivity.class);
        // rel_country opens ContactViewActivity; choosing e-mail there sets the field label to
        // R.string.em.
        tap(screen.get(), R.id.rel_country);
        tap(next(ContactViewActivity.class), R.id.tv_email);
        assertEquals(str(R.string.em), text(back(screen), R.id.tv_country));
        resetOnOneScreen(screen, "reset2@example.com");
    }

    @Test
    public void noResetCodeForAStrangerOrABadNumber() {
        Activity login = open(LoginActivity.class);
        tap(login, R.id.btn_setpassword);
        // On the login screen, "forgot" opens ResgterActivity with the forgot-password title.
        Activity forgot = next(ResgterActivity.class);
        assertEquals(str(R.string.Forgetpassword), text(forgot, R.id.tvRegist));
        // This number has no account, so the stranger refusal comes first; the number typed next
        // starts with 12 and is refused as bad parameters.
        type(forgot, R.id.ed_login_phone, "13800003003");
        tap(forgot, R.id.btn_getCode);
        toast(R.string.You_are_not_a_user_yet_please);
        type(forgot, R.id.ed_login_phone, "12800003003");
        tap(forgot, R.id.btn_getCode);
        toast(R.string.corresponding_parameters);
        noScreen(CodeActivity.class);
    }

    @Test
    public void differentConfirmationOnOneScreenChangesNothing() {
        cloud.addAccount("13800003005", "secret1");
        Activity forget = open(ForgetThePasswordAtivity.class);
        askCodeOnOneScreen(forget, "13800003005");
        type(forget, R.id.ed_forget_verification_Code, cloud.lastCode("13800003005"));
        type(forget, R.id.ed_forget_password, "secret5");
        // The confirmation differs from the new password, so the cloud is never asked to change
        // it.
        type(forget, R.id.ed_forget_confirmcode, "secret6");
        tap(forget, R.id.btn_forget);
        toast(R.string.different_passwords);
        assertFalse(forget.isFinishing());
        // The old password still signs in.
        signIn("13800003005", "secret1");
    }

    @Test
    public void wrongCodeOnOneScreenChangesNothing() {
        cloud.addAccount("13800003004", "secret1");
        Activity forget = open(ForgetThePasswordAtivity.class);
        askCodeOnOneScreen(forget, "13800003004");
        String right = cloud.lastCode("13800003004");
        // Picks a code that must differ from the real one: "000000", or "111111" if the real code
        // happens to be "000000".
        type(forget, R.id.ed_forget_verification_Code, right.equals("000000") ? "111111" : "000000");
        type(forget, R.id.ed_forget_password, "secret5");
        type(forget, R.id.ed_forget_confirmcode, "secret5");
        tap(forget, R.id.btn_forget);
        toast(R.string.Verification_code_error);
        assertFalse(forget.isFinishing());
        signIn("13800003004", "secret1");
    }
}
