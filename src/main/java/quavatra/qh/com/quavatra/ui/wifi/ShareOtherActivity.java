/*
 * Lets the user share the device named by the hardwareMacIp extra with another account typed in as
 * text. Pressing share refuses the user's own phone number or email. Otherwise it sends the user
 * id, the account and the device id to shareURL on a SendThread, then shows the progress panel
 * with a 3000 ms timeout. The reply callback maps flag 0, 1 or 2 to a uiHandler message, which
 * shows the matching toast and cancels the timeout. If none of these arrives in time, mRunnable
 * hides the panel and shows the timeout toast.
 */
package quavatra.qh.com.quavatra.ui.wifi;

import quavatra.qh.com.quavatra.constant.Contants;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import my.ui.MyActivity;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import quavatra.qh.com.quavatra.MyApplication;
import quavatra.qh.com.quavatra.R;

import tools.SendThread;

public class ShareOtherActivity extends MyActivity {

    private Context mContext;
    private Resources mResources;

    private RelativeLayout rel_pg, rel_back;
    private Button btn_share;
    private EditText et_num;
    private MyApplication myApplication;
    private String hardwareMacIp = "";

    /**
     * Only flags 0, 1 and 2 post a message. Any other flag, or a reply that is not JSON or lacks
     * flag, posts nothing, so the panel stays up until the timeout fires.
     */
    SendThread.HttpResponseInterface mHttpResponseInterface = new SendThread.HttpResponseInterface() {
        @Override
        public String getResult(String result, boolean isStart) {
            Log.e("share", "" + result);
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(result);
                String flag = jsonObject.getString("flag");
                if ("0".equals(flag)) {
                    uiHandler.sendEmptyMessage(0);//未知用户
                } else if ("1".equals(flag)) {
                    uiHandler.sendEmptyMessage(1);//分享成功
                } else if ("2".equals(flag)) {
                    uiHandler.sendEmptyMessage(2);//已绑定用户
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }


            return result;
        }
    };

    /**
     * Every case logs and shows the same text, then removepg hides the panel and cancels the
     * timeout.
     */
    public Handler uiHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Log.e("share", mResources.getString(R.string.unknownname));
                    showMsg(mResources.getString(R.string.unknownname));
                    removepg();
                    break;
                case 1:
                    Log.e("share", mResources.getString(R.string.share_success));
                    showMsg(mResources.getString(R.string.share_success));
                    removepg();
                    break;
                case 2:
                    Log.e("share", mResources.getString(R.string.isbind));
                    showMsg(mResources.getString(R.string.isbind));
                    removepg();
                    break;
            }
            return false;
        }
    });


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shareother);
        setTintColor(0xff000000);
        mContext = getApplicationContext();
        mResources = getResources();
        // getStringExtra gives null when the extra is absent.
        hardwareMacIp = getIntent().getStringExtra("hardwareMacIp");
        Log.e("macip", "hardwareMacIp=" + hardwareMacIp);
        myApplication = (MyApplication) getApplication();
        // Dereferences mUserData here, so the application must hold user data before this screen
        // opens.
        Log.e("macip", "userId=" + myApplication.mUserData.userId);
        btn_share = findViewById(R.id.btn_share);
        et_num = findViewById(R.id.et_num);
        rel_back = findViewById(R.id.rel_back);
        rel_pg = findViewById(R.id.rel_pg);
        setListener();
    }

    private void setListener() {
        rel_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        btn_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The entry is sent as typed; an empty entry is refused only when the user's phone
                // number or email is also empty.
                String num = et_num.getText().toString();
                // sharing with one's own account is refused
                if (num.equals(myApplication.mUserData.phoneNumber) || num.equals(myApplication.mUserData.email)) {
                    Toast.makeText(mContext, mResources.getString(R.string.share_error), Toast.LENGTH_LONG).show();
                    return;
                } else {
                    et_num.clearFocus();
                    List<NameValuePair> datas = new ArrayList<>();
                    NameValuePair param_userId = new BasicNameValuePair("userId", myApplication.mUserData.userId);
                    NameValuePair param_account = new BasicNameValuePair("account", num);
                    NameValuePair param_hardwareMacIp = new BasicNameValuePair("hardwareMacIp", hardwareMacIp);

                    datas.add(param_userId);
                    datas.add(param_account);
                    datas.add(param_hardwareMacIp);
                    SendThread thread = new SendThread(Contants.shareURL, datas, mHttpResponseInterface);
                    thread.start();
                    showpg();
                }
            }
        });
    }

    long overTime = 3000;
    public Handler mHandler = new Handler();
    /**
     * If a reply comes after the timeout, its toast still appears, because removeCallbacks then
     * has nothing left to remove.
     */
    public Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            rel_pg.setVisibility(View.GONE);
            Toast.makeText(mContext, mResources.getString(R.string.overtime), Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Each press posts another timeout. removeCallbacks in removepg drops every pending post of
     * mRunnable, so after presses at 0 and 1000 ms a reply at 1500 ms cancels both.
     */
    private void showpg() {
        rel_pg.setVisibility(View.VISIBLE);
        mHandler.postDelayed(mRunnable, overTime);
    }

    private void removepg() {
        rel_pg.setVisibility(View.GONE);
        mHandler.removeCallbacks(mRunnable);
    }

    public void showMsg(String msg) {
        Toast.makeText(mContext,msg,Toast.LENGTH_SHORT).show();
    }

}
