/*
 * Checks the splash screen's timing on Robolectric's paused main looper: nothing starts within 1.9
 * s, and by 2.1 s LoginActivity has started and the splash is finishing.
 */
package quavatra.qh.com.quavatra;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashLeadsToLoginAfterTwoSeconds() {
        Activity splash = Robolectric.buildActivity(FristActivity.class).setup().get();
        // idleFor runs delayed posts that fall due within the time; 1900 ms and then 200 more,
        // 2100 ms in all, bracket the splash's delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(splash).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        Activity login = Screens.open(next);
        assertTrue(login.getWindow().getDecorView().isShown());
    }
}
