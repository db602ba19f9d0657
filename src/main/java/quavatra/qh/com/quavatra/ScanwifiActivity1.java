/*
 * Shows a simulated scan progress counter and then opens KongzActivity. Each press of rel_start
 * queues mRunnable, which raises num by 1 every 60 ms and shows "num/100". When num reaches 100 it
 * shows the finish text and opens KongzActivity one second later, about 7 s after the press.
 * onDestroy drops any pending steps.
 */
package quavatra.qh.com.quavatra;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import my.ui.MyActivity;

import quavatra.qh.com.quavatra.ui.wifi.KongzActivity;

public class ScanwifiActivity1 extends MyActivity {

    private TextView tv_peiz;
    private RelativeLayout rel_start;
    private ImageView img_back;
    /**
     * This is never reset, so a press after the counter has finished goes straight to the finish
     * branch and opens KongzActivity again.
     */
    private int num = 0;
    private Handler mHandler = new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanwifi);

        tv_peiz = findViewById(R.id.tv_peiz);
        rel_start = findViewById(R.id.rel_start);
        img_back = findViewById(R.id.img_back);
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        rel_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rel_start.setBackgroundResource(R.drawable.btn_bg2);
                satrt();
            }
        });
    }

    private Runnable mRunnable = new Runnable(){

        @Override
        public void run() {
            if(num == 100){
                tv_peiz.setText("" + getResources().getString(R.string.finish));
                rel_start.setBackgroundResource(R.drawable.btn_bg1);
                // A new anonymous runnable each time; removeCallbacks(mRunnable) in satrt does not
                // cancel it, but onDestroy does.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(ScanwifiActivity1.this,KongzActivity.class);
                        startActivity(intent);
                    }
                },1000);
            }else{
                num++;
                tv_peiz.setText( getResources().getString(R.string.start_scan_ing) + num + "/100");
                mHandler.postDelayed(mRunnable, 60);
            }
        }
    };

    @Override
    protected void onDestroy() {
        // The user left: no more steps, and no KongzActivity opened for a screen that is gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void satrt(){
        // Removing the pending step first keeps repeated presses from running two chains of steps
        // at double speed.
        mHandler.removeCallbacks(mRunnable);
        tv_peiz.setVisibility(View.VISIBLE);
        mHandler.postDelayed(mRunnable, 1);
    }
}
