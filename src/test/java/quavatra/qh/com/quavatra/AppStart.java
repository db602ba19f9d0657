/*
 * Boots the app under Robolectric once a light is connected to the local broker and an account on
 * the cloud host owns it, then reports the screen a user would land on. The light is connected and
 * bound before the launcher activity is built. Idle time then lets the splash hand over to the
 * next screen, Screens.follow resolves that screen, and printTexts walks its view tree.
 */
package quavatra.qh.com.quavatra;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import light.Light;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: starts the stand-ins (cloud, broker and a light bound to an account), runs the app in Robolectric against them from
 * the launcher screen through the splash, and prints the screen that shows and its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Light light = new Light("0a:1b:2c:3d:4e:5f", 0xF5);
        light.connect("127.0.0.1", Hosts.broker.getPort());
        Hosts.cloud.addAccount("13800000001", "secret1");
        Hosts.cloud.bindDevice("13800000001", light.mac);
        System.out.println("Stand-ins: cloud on port " + Hosts.cloud.port() + ", broker on port "
                + Hosts.broker.getPort() + ", light " + light.mac + " bound to 13800000001 (password secret1)");
        Activity splash = Robolectric.buildActivity(FristActivity.class).setup().get();
        // Advances the main looper by three simulated seconds, so delayed splash work posted to it
        // runs before the next screen is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Activity shown = Screens.follow(splash);
        System.out.println("Showing: " + shown.getClass().getSimpleName());
        printTexts(shown.getWindow().getDecorView());
        light.disconnect();
    }

    /**
     * Depth-first walk that prints each visible TextView's text, or its hint when the text is
     * empty. A hidden view is skipped with its whole subtree, because isShown is false for it.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            // Skips views with neither text nor hint, such as an empty field that has no hint.
            if (shown != null && shown.length() > 0) {
                System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
