package quavatra.qh.com.quavatra;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import cloud.CloudServer;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What a user does on the account screens, shared by the account tests. */
final class Steps {
    static final CloudServer cloud = Hosts.cloud;

    private Steps() {
    }

    static MyApplication app() {
        return (MyApplication) RuntimeEnvironment.getApplication();
    }

    static String str(int id) {
        return app().getString(id);
    }

    static <T extends Activity> T open(Class<T> type) {
        return type.cast(Screens.open(new Intent(app(), type)));
    }

    /** An opened screen whose life cycle the test drives further (pause, come back). */
    static <T extends Activity> ActivityController<T> screen(Class<T> type) {
        return Robolectric.buildActivity(type, new Intent(app(), type)).setup();
    }

    /** The user comes back to a screen that another one covered. */
    static <T extends Activity> T back(ActivityController<T> screen) {
        return screen.pause().stop().restart().start().resume().get();
    }

    /** Typing and tapping forget the toasts shown so far: toast() then waits for what the action shows. */
    static void type(Activity on, int id, String text) {
        ShadowToast.reset();
        ((TextView) on.findViewById(id)).setText(text);
    }

    static void tap(Activity on, int id) {
        ShadowToast.reset();
        assertTrue(on.findViewById(id).performClick());
    }

    static String text(Activity on, int id) {
        return ((TextView) on.findViewById(id)).getText().toString();
    }

    /** Waits until a screen of the given type is started, takes its Intent off the list and returns it. */
    static Intent started(Class<? extends Activity> type) {
        Screens.waitUntil(type.getSimpleName() + " started", () -> {
            Intent next = shadowOf(app()).peekNextStartedActivity();
            return next != null && type.getName().equals(next.getComponent().getClassName());
        });
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Waits until a screen of the given type is started and opens it. */
    static <T extends Activity> T next(Class<T> type) {
        return type.cast(Screens.open(started(type)));
    }

    /** Lets the replies to what was sent arrive (1 s), then asserts that no screen of the given type was started. */
    static void noScreen(Class<? extends Activity> type) {
        long end = System.currentTimeMillis() + 1000;
        Screens.waitUntil("1 s", () -> System.currentTimeMillis() > end);
        Intent next = shadowOf(app()).peekNextStartedActivity();
        assertNull(type.getSimpleName() + " started",
                next != null && type.getName().equals(next.getComponent().getClassName()) ? next : null);
    }

    /** Waits for a toast with the given text, shown since the last typing or tap. */
    static void toast(String text) {
        Screens.waitUntil("toast \"" + text + "\"", () -> ShadowToast.showedToast(text));
    }

    static void toast(int id) {
        toast(str(id));
    }

    /** Signs in on the login screen; HomeActivity's start is taken off the list. */
    static void signIn(String account, String password) {
        Activity login = open(LoginActivity.class);
        type(login, R.id.ed_login_phone, account);
        type(login, R.id.ed_login_password, password);
        tap(login, R.id.btn_login);
        started(HomeActivity.class);
    }

    /** From a screen's button to the code screen: the account typed on ResgterActivity, its code sent. */
    static Activity codeScreen(Activity from, int button, String account) {
        tap(from, button);
        Activity register = next(ResgterActivity.class);
        type(register, R.id.ed_login_phone, account);
        tap(register, R.id.btn_getCode);
        return next(CodeActivity.class);
    }

    /** The code the cloud sent is typed; the password screen opens. */
    static Activity passwordScreen(Activity code, String account) {
        type(code, R.id.et_input, cloud.lastCode(account));
        return next(InputPwdActivity.class);
    }

    static void setPassword(Activity on, String password) {
        type(on, R.id.ed_pwd1, password);
        type(on, R.id.ed_pwd2, password);
        tap(on, R.id.btn_getCode);
    }
}
