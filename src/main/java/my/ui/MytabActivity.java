/*
 * Base tab activity that hides the title bar, makes the status bar translucent on KitKat and
 * later, and tints the status and navigation bars through SystemBarTintManager. setTintColor
 * changes the tint and relies on the manager created in onCreate.
 */
package my.ui;

import android.app.TabActivity;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.readystatesoftware.systembartint.SystemBarTintManager;

public class MytabActivity extends TabActivity {

    private SystemBarTintManager mTintManager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);    // 透明状态栏
        }
        // The window feature must be requested before any content is added, so this comes ahead of
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);          // 去除标题栏
        super.onCreate(savedInstanceState);
        mTintManager = new SystemBarTintManager(this);
        mTintManager.setStatusBarTintEnabled(true);             // 显示状态栏
        mTintManager.setNavigationBarTintEnabled(true);         // 显示虚拟按键栏
        mTintManager.setTintAlpha(0xff);                        // 系统栏透明度
        // The colour value is ARGB, so 0x50 is its alpha.
        mTintManager.setTintColor(0x50555555);                  // 系统栏颜色
    }

    public void setTintColor(int color){
        mTintManager.setTintColor(color);
    }
}
