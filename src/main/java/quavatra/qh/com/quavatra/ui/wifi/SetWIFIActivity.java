/*
 * Hosts the Wi-Fi set-up steps and swaps between SetWIFIFragment1 and SetWIFIFragment2. mHandler
 * is registered in the application as setWIFIHandler, so other code can post numbered messages to
 * switch steps, close the screen or raise the access-point error overlay. rel_finish is a shared
 * confirmation overlay. Both exit and nul rebind its tv_cancel and tv_ok listeners each time they
 * show it, so the buttons act for whichever dialog was shown last.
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
import quavatra.qh.com.quavatra.ui.wifi.MyFragment.SetWIFIFragment1;
import quavatra.qh.com.quavatra.ui.wifi.MyFragment.SetWIFIFragment2;

public class SetWIFIActivity extends AppCompatActivity {

    private ImageView img_back;
    public MyApplication mMyApplication;
    private RelativeLayout rel_finish, rel_aperror;

    private TextView tv_ap_ok, tv_cancel, tv_ok, tv_title, tv_title1, title_all;
    /**
     * 1 and 2 switch fragments, 4 notifies the home screen and closes, 5 shows the access-point
     * error overlay, and 6 closes.
     */
    public Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    showFragment(1);
                    break;
                case 2:
                    showFragment(2);
                    break;


                case 4:
                    if (mMyApplication.homeHandler != null) {
                        // Message 0 goes to homeHandler only when a home screen has registered
                        // one; this screen closes either way.
                        mMyApplication.homeHandler.sendEmptyMessage(0);

                    }
                    finish();
                    break;
                case 5:
                    error();
                    break;
                case 6:
                    finish();
                    break;

                default:
                    break;
            }
            return false;
        }
    });
    private FragmentManager manager;
    private FragmentTransaction transaction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setwifi);
        mMyApplication = (MyApplication) getApplication();
        // onDestroy clears this registration only while it still points to this handler.
        mMyApplication.setWIFIHandler = mHandler;
        manager = getSupportFragmentManager();
        img_back = this.findViewById(R.id.img_back);
        rel_finish = this.findViewById(R.id.rel_finish);
        rel_aperror = this.findViewById(R.id.rel_aperror);
        title_all = this.findViewById(R.id.title_all);
        title_all.setText(getResources().getString(R.string.scaning));
        tv_cancel = this.findViewById(R.id.tv_cancel);
        tv_ok = this.findViewById(R.id.tv_ok);
        tv_title = this.findViewById(R.id.tv_title);
        tv_title1 = this.findViewById(R.id.tv_title1);
        tv_ap_ok = this.findViewById(R.id.tv_ap_ok);
        showFragment(1);
        setListener();
    }

    @Override
    protected void onDestroy() {
        // A newer set-up screen may have put its own handler there already.
        if (mMyApplication.setWIFIHandler == mHandler) mMyApplication.setWIFIHandler = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key always asks for confirmation, whichever fragment is shown, and
        // returning true consumes the key.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            exit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    public void setListener() {
// 返回按钮
        img_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // On the first step, or before any step is shown, the back arrow closes at once;
                // on the second step it asks first.
                if (ftype <= 1) finish();
                else if (ftype == 2) exit();
            }
        });
    }

    public int ftype = 0;

    /**
     * Type 2 shows SetWIFIFragment2 and any other value shows SetWIFIFragment1. If commit throws
     * IllegalStateException after the state is saved, the catch retries with a fresh transaction
     * that allows state loss.
     */
    private void showFragment(int type) {

        ftype = type;
        Fragment viewContent = new SetWIFIFragment1();
        if (type == 2)
            viewContent = new SetWIFIFragment2();
        try {
            transaction = manager.beginTransaction();
            transaction.replace(R.id.fragment_container1, viewContent);
            transaction.commit();

        } catch (IllegalStateException ise) {
            Log.e("Exception", "IllegalStateException");
            transaction = manager.beginTransaction();
            transaction.replace(R.id.fragment_container1, viewContent);
            transaction.commitAllowingStateLoss();

        }

    }

    /**
     * Shows the quit confirmation: cancel only hides the overlay, and OK hides it and closes the
     * screen.
     */
    public void exit() {
        rel_finish.setVisibility(View.VISIBLE);
        tv_title.setText(R.string.finish_title);
        tv_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                rel_finish.setVisibility(View.GONE);
            }
        });
        tv_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                rel_finish.setVisibility(View.GONE);
                finish();
            }
        });
    }

    /**
     * Reuses the same overlay with its own title: OK moves to the second step and clears the
     * stored Wi-Fi password.
     */
    public void nul() {
        rel_finish.setVisibility(View.VISIBLE);
        tv_title.setText(R.string.nul_title);
        tv_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                rel_finish.setVisibility(View.GONE);


            }
        });
        tv_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                rel_finish.setVisibility(View.GONE);
                showFragment(2);
                mMyApplication.wifi_pwd = "";

            }
        });
    }

    /**
     * Shows the access-point error overlay; its button opens AddAPWIFIActivity and closes this
     * screen.
     */
    public void error() {

        rel_aperror.setVisibility(View.VISIBLE);
        tv_title1.setText(getResources().getString(R.string.esp_error1));
        tv_ap_ok.setText(getResources().getString(R.string.go_ap));
        tv_ap_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                rel_aperror.setVisibility(View.VISIBLE);
                Intent intent = new Intent(
                        SetWIFIActivity.this, AddAPWIFIActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }


}
