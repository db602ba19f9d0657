/*
 * Sets up the window for activities built on this class: on KitKat and later the status bar
 * becomes translucent, the title bar is removed, and a tint manager colours the status and
 * navigation bar areas.
 */
package my.ui;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.readystatesoftware.systembartint.SystemBarTintManager;

/**
 * The Activity twin of MytabActivity: translucent status bar with a tint, no title bar.
 */
public class MyActivity extends Activity {

    private SystemBarTintManager mTintManager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        // Window features must be requested before any content is set, so this comes ahead of
        // super.onCreate and any setContentView a subclass makes.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // Built after the translucent flag is added, because the manager reads the window's flags
        // when it is created.
        mTintManager = new SystemBarTintManager(this);
        mTintManager.setStatusBarTintEnabled(true);
        mTintManager.setNavigationBarTintEnabled(true);
        mTintManager.setTintAlpha(0xff);
        mTintManager.setTintColor(0x50555555);
    }

    /**
     * Works only after onCreate has created mTintManager.
     */
    public void setTintColor(int color){
        mTintManager.setTintColor(color);
    }
}
