/*
 * Registers accounts by phone number and by e-mail through the login screen's create-account
 * wizard. The wizard runs a code screen, then a password screen, then returns to login with the
 * new credentials filled in. The other tests check the refusals on that path: an existing account
 * gets no code, a wrong or expired code stops at the code screen, and a short or mismatched
 * password registers nothing. Codes are read with cloud.lastCode, and cloud.expireCodes is called
 * before a code is used to test the timeout.
 */
package quavatra.qh.com.quavatra;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static quavatra.qh.com.quavatra.Steps.*;

/** Jobs 2 and 3: registration by phone number and by e-mail, and the code and password rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    /** Registers through the wizard from the login screen and signs in with what it leaves filled in. */
    private void register(String account) {
        // The controller is kept so that back(login) returns to the same login screen at the end.
        ActivityController<LoginActivity> login = screen(LoginActivity.class);
        Activity code = codeScreen(login.get(), R.id.btn_create_account, account);
        Activity password = passwordScreen(code, account);
        setPassword(password, "secret2");
        toast(R.string.Registration_successful);
        assertTrue(code.isFinishing() && password.isFinishing());
        // The cloud holds the account only after the password step succeeds.
        assertTrue(cloud.hasAccount(account));

        Activity back = back(login);
        assertEquals(account, text(back, R.id.ed_login_phone));
        assertEquals("secret2", text(back, R.id.ed_login_password));
        tap(back, R.id.btn_login);
        started(HomeActivity.class);
    }

    @Test
    public void phoneNumberRegistersAndSignsIn() {
        register("13800002001");
        assertNull(cloud.lastForm("SSM/message/sendMessage").get("id")); // China (86) sends no country code
    }

    @Test
    public void emailRegistersAndSignsIn() {
        register("reg1@example.com");
        // For an e-mail account the code request posts the address as the email field of
        // SSM/message/sendEmail.
        assertEquals("reg1@example.com", cloud.lastForm("SSM/message/sendEmail").get("email"));
    }

    @Test
    public void existingUserGetsNoCode() {
        cloud.addAccount("13800002002", "secret1");
        cloud.addAccount("reg2@example.com", "secret1");
        Activity register = open(ResgterActivity.class);
        type(register, R.id.ed_login_phone, "13800002002");
        tap(register, R.id.btn_getCode);
        toast(R.string.user_already_exists);
        type(register, R.id.ed_login_phone, "reg2@example.com");
        tap(register, R.id.btn_getCode);
        toast(R.string.user_already_exists);
        noScreen(CodeActivity.class);
    }

    @Test
    public void wrongCodeIsRefusedAndCanBeTypedAgain() {
        Activity code = codeScreen(open(LoginActivity.class), R.id.btn_create_account, "13800002003");
        String right = cloud.lastCode("13800002003");
        // The wrong code is "000000", or "111111" if the real code is "000000".
        type(code, R.id.et_input, right.equals("000000") ? "111111" : "000000");
        toast(R.string.Verification_code_error);
        assertEquals(View.VISIBLE, code.findViewById(R.id.tv_error).getVisibility());
        // The refused code is cleared from the field so it can be typed again.
        assertEquals("", text(code, R.id.et_input));
        noScreen(InputPwdActivity.class);

        // Typing the right code on the same screen still reaches the password screen.
        passwordScreen(code, "13800002003");
    }

    @Test
    public void resendAfterTheCountdownSendsACodeThatWorks() {
        Activity code = codeScreen(open(LoginActivity.class), R.id.btn_create_account, "13800002006");
        String first = cloud.lastCode("13800002006");
        // Sixty simulated seconds run out the countdown, and the resend label appears.
        Screens.idle(60000);
        assertEquals(str(R.string.resended), text(code, R.id.tv_ss));
        tap(code, R.id.tv_ss);
        toast(R.string.Send_successfully);
        // The resent code differs from the first, and the new code is the one that works.
        assertNotEquals(first, cloud.lastCode("13800002006"));
        passwordScreen(code, "13800002006");
    }

    @Test
    public void expiredCodeIsRefusedAndTheSpinnerHides() {
        Activity code = codeScreen(open(LoginActivity.class), R.id.btn_create_account, "reg3@example.com");
        cloud.expireCodes();
        type(code, R.id.et_input, cloud.lastCode("reg3@example.com"));
        toast(R.string.verification_code_timeout);
        assertEquals(View.GONE, code.findViewById(R.id.rel_pb).getVisibility());
        // Another 16 simulated seconds show that the refusal leaves no later overtime toast.
        Screens.idle(16000);
        assertFalse(ShadowToast.showedToast(str(R.string.overtime)));
        noScreen(InputPwdActivity.class);
    }

    @Test
    public void codeExpiredBeforeThePasswordIsSetRegistersNothing() {
        Activity code = codeScreen(open(LoginActivity.class), R.id.btn_create_account, "13800002004");
        Activity password = passwordScreen(code, "13800002004");
        cloud.expireCodes();
        setPassword(password, "secret2");
        toast(R.string.verification_code_timeout);
        assertFalse(password.isFinishing());
        assertFalse(cloud.hasAccount("13800002004"));
    }

    @Test
    public void passwordMustBeLongEnoughAndTypedTwice() {
        Activity code = codeScreen(open(LoginActivity.class), R.id.btn_create_account, "13800002005");
        Activity password = passwordScreen(code, "13800002005");
        // "abc12" has five characters and is refused as too short; the next pair is long enough
        // but does not match.
        setPassword(password, "abc12");
        toast(R.string.Passwordminmum);
        type(password, R.id.ed_pwd1, "secret2");
        type(password, R.id.ed_pwd2, "secret3");
        tap(password, R.id.btn_getCode);
        toast(R.string.different_passwords);
        assertFalse(cloud.hasAccount("13800002005"));
    }
}
