/*
 * Runs an access-point Wi-Fi setup flow in one container by swapping between two fragments, driven
 * by messages posted to a handler that is stored on the application object. Messages 1 and 2 swap
 * the fragment, 3 moves on to SetESPWifiActivity, 4 notifies homeHandler and closes, and 5 shows
 * an error panel. The confirm panel rel_finish is shared by exit() and nul(), each giving it its
 * own title and button actions. ftype records which fragment is shown and decides what the back
 * icon does.
 */
package quavatra.qh.com.quavatra.ui.wifi;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import quavatra.qh.com.quavatra.MyApplication;
import quavatra.qh.com.quavatra.R;
import quavatra.qh.com.quavatra.ui.wifi.MyFragment.SetAPWIFIFragment1;
import quavatra.qh.com.quavatra.ui.wifi.MyFragment.SetAPWIFIFragment2;

public class SetAPWIFIActivity extends AppCompatActivity {
    private FragmentManager manager;
    private FragmentTransaction transaction;
    private MyApplication myApplication;
    private TextView tv_cancel, tv_ok, tv_title, tv_title1, tv_ap_ok;
    private RelativeLayout rel_finish, rel_aperror;
    private ImageView img_back;
    /**
     * Returning false lets the Handler's own handleMessage run as well, which does nothing for a
     * plain Handler.
     */
    public Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(final Message msg) {
            switch (msg.what) {
                case 1:
                    showFragment(1);    //SetAPWIFIFragment1
                    break;
                case 2:
                    showFragment(2);    //SetAPWIFIFragment2
                    break;
                case 3:
                    Intent intent = new Intent(SetAPWIFIActivity.this, SetESPWifiActivity.class);
                    startActivity(intent);
                    finish();
                    break;
                case 4:
                    // homeHandler may be unset, so the notice is skipped in that case, but the
                    // screen still closes.
                    if (myApplication.homeHandler != null) {
                        myApplication.homeHandler.sendEmptyMessage(0);
                    }
                    finish();
                    break;
                case 5:
                    tv_title1.setText(getResources().getString(R.string.ap_msg));
                    rel_aperror.setVisibility(View.VISIBLE);
                    break;
            }
            return false;
        }
    });
    /**
     * Stays 0 until the first showFragment call, then holds 1 or 2.
     */
    public int ftype = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setwifi);
        manager = getSupportFragmentManager();

        myApplication = (MyApplication) getApplication();
        // Stored so the handler can be reached through the application; onDestroy clears it only
        // if it still points at this instance.
        myApplication.mSetAPWIFIHandler = mHandler;
        img_back = findViewById(R.id.img_back);
        rel_finish = findViewById(R.id.rel_finish);
        tv_cancel = findViewById(R.id.tv_cancel);
        tv_ok = findViewById(R.id.tv_ok);
        tv_title = findViewById(R.id.tv_title);
        tv_title1 = findViewById(R.id.tv_title1);
        tv_ap_ok = findViewById(R.id.tv_ap_ok);
        rel_aperror = findViewById(R.id.rel_aperror);
        // This local shadows the field tv_title: the field is the confirm panel's title, while
        // this one is the screen header.
        TextView tv_title = findViewById(R.id.title_all);
        tv_title.setText(R.string.ptp);
        showFragment(1);
        setListener();
    }

    @Override
    protected void onDestroy() {
        // A newer set-up screen may have put its own handler there already.
        if (myApplication.mSetAPWIFIHandler == mHandler) myApplication.mSetAPWIFIHandler = null;
        super.onDestroy();
    }

    public void setListener() {
        // Registering a listener makes the error panel clickable, so taps on it are consumed
        // instead of reaching the views beneath.
        rel_aperror.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        img_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.e("ftype", "ftype=" + ftype);
                // With ftype 0 or 1 the screen closes at once; on the second fragment the user
                // must confirm first. Any other value does nothing.
                if (ftype <= 1) {
                    finish();
                } else if (ftype == 2) {
                    exit();
                }
            }
        });
        tv_ap_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rel_aperror.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Unlike the back icon, the hardware back key always asks for confirmation, whatever ftype
        // is; returning true stops the default finish.
        if (KeyEvent.KEYCODE_BACK == keyCode) {        //确定按下退出键
            exit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Each call builds a new fragment instance. Any index other than 2 gives SetAPWIFIFragment1,
     * so showFragment(0) also shows the first step, though ftype becomes 0.
     */
    private void showFragment(int index) {
        ftype = index;
        Fragment fragment = new SetAPWIFIFragment1();
        if (index == 2)
            fragment = new SetAPWIFIFragment2();
        try {
            transaction = manager.beginTransaction();
            transaction.replace(R.id.fragment_container1, fragment);
            transaction.commit();
        } catch (IllegalStateException exception) {
            Log.e("Exception", "IllegalStateException");
            transaction = manager.beginTransaction();
            transaction.replace(R.id.fragment_container1, fragment);
            transaction.commitAllowingStateLoss();

        }
    }

    /**
     * The listeners are set again on every call because nul() reuses the same buttons. Whichever
     * method ran last decides what OK does.
     */
    public void exit() {
        rel_finish.setVisibility(View.VISIBLE);
        tv_title.setText(R.string.finish_title);
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rel_finish.setVisibility(View.GONE);
            }
        });
        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rel_finish.setVisibility(View.GONE);
                finish();
            }
        });
    }

    /**
     * Same panel as exit(), but here OK advances to the second fragment and clears the stored
     * wifi_pwd instead of closing.
     */
    public void nul() {
        rel_finish.setVisibility(View.VISIBLE);
        tv_title.setText(R.string.nul_title);
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rel_finish.setVisibility(View.GONE);
            }
        });
        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rel_finish.setVisibility(View.GONE);
                showFragment(2);
                myApplication.wifi_pwd = "";
            }
        });
    }
}
