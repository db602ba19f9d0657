/*
 * Splash screen: it shows full-screen with no title, then after stopTime (2000 ms) starts
 * LoginActivity while isdebug is true, otherwise FristActivity1, and finishes itself. onDestroy
 * drops the pending runnable, so leaving early launches neither screen.
 */
package quavatra.qh.com.quavatra;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

public class FristActivity extends Activity {
    private Handler mHandler = new Handler();
    private int stopTime = 2000;
    private boolean isdebug = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //隐藏状态栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_frist);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);


if (isdebug){

    mHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(FristActivity.this, LoginActivity.class);
            FristActivity.this.startActivity(intent);
            FristActivity.this.finish();
        }
    }, stopTime);




}else{
    mHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(FristActivity.this, FristActivity1.class);
            FristActivity.this.startActivity(intent);
            FristActivity.this.finish();
        }
    }, stopTime);
}


    }

    @Override
    protected void onDestroy() {
        // Passing null removes every pending callback and message on this handler.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
