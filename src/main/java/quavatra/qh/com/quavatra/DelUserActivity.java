/*
 * Lets the signed-in user delete their account, proving identity with either an emailed
 * verification code or their password. Which proof is used is fixed once in initview by whether
 * the stored user has an email, and that choice is kept in haveEmil. The send-code button posts
 * the email and starts a 60-second countdown on the button. The delete button checks the active
 * field and posts the form. Both replies reach the view only as Handler messages, and a progress
 * overlay covers each request until a reply arrives or a 4000 ms timeout expires.
 */
package quavatra.qh.com.quavatra;

import quavatra.qh.com.quavatra.constant.Contants;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import my.ui.MyActivity;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import tools.MD5Util;
import tools.SendThread;

public class DelUserActivity extends MyActivity {

    private RelativeLayout re_pwd, re_email;//密码输入，验证码输入

    private Button btn_send_code;//发送验证码
    private Button btn_next;//删除账号

    private EditText ed_pwd;//密码
    private EditText ed_code;//验证码

    public Resources mResources;
    public Context mContext;

    private RelativeLayout rel_pb;//加载动画

    private MyApplication myApplication;

    /**
     * True selects code mode and request type "0"; false selects password mode and type "1".
     */
    private  boolean haveEmil;
    private TextView tv_acc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_del_user);

            mContext = getApplicationContext();
        myApplication = (MyApplication) getApplication();

        mResources = getResources();
        initview();
    }

    private void initview() {
        re_pwd = findViewById(R.id.re_pwd);
        ed_pwd = findViewById(R.id.ed_pwd);

        re_email = findViewById(R.id.re_email);
        btn_send_code = findViewById(R.id.btn_send_code);
        ed_code = findViewById(R.id.ed_code);

        btn_next = findViewById(R.id.btn_next);
        rel_pb = findViewById(R.id.rel_pb);
        tv_acc = findViewById(R.id.tv_acc);

        // A non-empty email shows the code row and hides the password row. If the application, its
        // user data or the email is missing, the else branch runs: password mode, with the phone
        // number shown as the account.
        if (myApplication != null && myApplication.mUserData != null && !TextUtils.isEmpty(myApplication.mUserData.email)) {
            haveEmil = true;
            re_email.setVisibility(View.VISIBLE);
            re_pwd.setVisibility(View.GONE);
            if (myApplication != null && myApplication.mUserData != null && !TextUtils.isEmpty(myApplication.mUserData.email)) {
                tv_acc.setText(myApplication.mUserData.email);
            }
        }else {
            if (myApplication != null && myApplication.mUserData != null && !TextUtils.isEmpty(myApplication.mUserData.phoneNumber)) {
                tv_acc.setText(myApplication.mUserData.phoneNumber);
            }
            re_pwd.setVisibility(View.VISIBLE);
            re_email.setVisibility(View.GONE);
            haveEmil = false;
        }

        btn_send_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This line reads mUserData.email without the null checks used above, so it needs
                // user data to be present. The countdown starts only when n is at its idle value
                // of 60.
                if (!TextUtils.isEmpty(myApplication.mUserData.email)) {
                    getEmailCode(myApplication.mUserData.email);
                    if (n == 60) {
                        start();
                    }
                    showpg();
                    // The button stays disabled until the countdown runs out and enables it again.
                    btn_send_code.setEnabled(false);
                }
            }
        });

        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Del();
            }
        });

    }

    /**
     * Only the field for the active mode must be filled in. Even so, the code, the password hash,
     * the email and the type are always posted together.
     */
    private void Del(){
        if (haveEmil){
            if (TextUtils.isEmpty(ed_code.getText())) {
                Toast.makeText(mContext, getString(R.string.code), Toast.LENGTH_SHORT).show();
                return;
            }
        }else {
            if (TextUtils.isEmpty(ed_pwd.getText())) {
                Toast.makeText(mContext, getString(R.string.inputnum), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        String userId = myApplication.mUserData.userId;
        String email = myApplication.mUserData.email;
        String pwd = ed_pwd.getText().toString();
        String code = ed_code.getText().toString();
        String type = "1";
        if (haveEmil){
            type = "0";
        }else {
            type = "1";
        }
        String md5psw = "";
        // The password is hashed only in password mode. In code mode md5psw keeps its initial
        // value and is posted as it is.
        if (!haveEmil && !TextUtils.isEmpty(pwd)){
            md5psw = MD5Util.getMD5(pwd);
        }

        ArrayList<NameValuePair> postParams = new ArrayList<>();
        NameValuePair userIdPair = new BasicNameValuePair("userId", userId);
        NameValuePair emailPair = new BasicNameValuePair("email", email);
        NameValuePair codePair = new BasicNameValuePair("captcha", code);
        NameValuePair typePair = new BasicNameValuePair("type",type);
        NameValuePair pwdPair = new BasicNameValuePair("password",md5psw);
        postParams.add(userIdPair);
        postParams.add(emailPair);
        postParams.add(codePair);
        postParams.add(typePair);
        postParams.add(pwdPair);
        // The reply goes to the del callback. The overlay stays up until a handler hides it or the
        // overtime runnable fires.
        SendThread sendThread = new SendThread(Contants.delEmail, postParams, del);
        sendThread.start();
        showpg();

    }

    /*******************************
     * 倒计时显示时间
     ************************************/
    public int n = 60;
    public Handler mHandler = new Handler();
    /**
     * Each tick lowers n and shows it, then schedules the next tick one second later. The first
     * tick runs at once and shows "59s". When n reaches 0, the button is enabled again, its label
     * is restored, and n is reset to 60, which marks the countdown as idle.
     */
    public Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            n--;
            btn_send_code.setText(n + "s");
            if (n <= 0) {
                btn_send_code.setEnabled(true);
                btn_send_code.setText(getString(R.string.getcode));
                n = 60;
                mHandler.removeCallbacks(mRunnable);
            } else {
                mHandler.postDelayed(mRunnable, 1000);
            }
        }
    };

    /**
     * Removing any pending tick before posting stops two tick chains from counting down at once.
     */
    public void start() {
        n = 60;
        mHandler.removeCallbacks(mRunnable);
        mHandler.post(mRunnable);
    }

    /**
     * Only the email is posted. The reply is handled by sendemailcode.
     */
    public void getEmailCode(String email) {
        ArrayList<NameValuePair> postParams = new ArrayList<>();
        NameValuePair emailPair = new BasicNameValuePair("email", email);
        postParams.add(emailPair);
        SendThread sendThread = new SendThread(Contants.sendEmailByforgetPwd_URL, postParams, sendemailcode);
        sendThread.start();
    }

    /**
     * Flag "5" becomes message 5, flag "1" becomes message 1, and any other flag becomes message
     * 0. If "flag" or "msg" is missing, or the JSON does not parse, the exception is only printed
     * and no message is sent. In that case the overlay stays until its timeout.
     */
    public SendThread.HttpResponseInterface sendemailcode = new SendThread.HttpResponseInterface() {
        @Override
        public String getResult(String result, boolean isRefresh) {
            Log.e("code ", "result = " + result);
            try {
                JSONObject jsonObject = new JSONObject(result);
                String flag = jsonObject.getString("flag");
                jsonObject.getString("msg");
                if (flag.equals("5")) {
                    msgHandler.sendEmptyMessage(5);
                } else if (flag.equals("1")) {
                    Log.e("--", "send ok");
                    msgHandler.sendEmptyMessage(1);
                } else {
                    Log.e("--", "send false");
                    msgHandler.sendEmptyMessage(0);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }

    };

    public SendThread.HttpResponseInterface del = new SendThread.HttpResponseInterface() {
        @Override
        public String getResult(String result, boolean isRefresh) {
            Log.e("code ", "result = " + result);

            try {
                JSONObject jsonObject = new JSONObject(result);
                String flag = jsonObject.getString("flag");
                jsonObject.getString("msg");
                // The server flag is used directly as the message number, so flag "1" becomes what
                // 1, which is success in msgHandler1.
                msgHandler1.sendEmptyMessage(Integer.parseInt(flag));
            } catch (JSONException e) {
                e.printStackTrace();
                // A parse failure is reported through msgHandler, whose case 0 shows the
                // send-failure toast.
                msgHandler.sendEmptyMessage(0);
            }
            return result;
        }

    };

    /**
     * Interprets the results of a delete request; every message first hides the overlay. On 1,
     * autologin is cleared, LoginActivity is opened and this screen finishes. Codes with no case
     * only hide the overlay.
     */
    public Handler msgHandler1 = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            hidepg();
            switch (msg.what) {
                case 0:
                    Toast.makeText(mContext, getString(R.string.user_already_exists), Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    Toast.makeText(mContext, getString(R.string.wifiop_ok), Toast.LENGTH_SHORT).show();
                    myApplication.autologin = false;
                    Intent intent1 = new Intent(DelUserActivity.this, LoginActivity.class);
                    startActivity(intent1);
                    finish();
                    break;
                case 2:
                    Toast.makeText(mContext, getString(R.string.login_name_or_password_is_wrong), Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    Toast.makeText(mContext, getString(R.string.code), Toast.LENGTH_SHORT).show();
                    break;
                case 6:
                    Toast.makeText(mContext, getString(R.string.Verification_code_error), Toast.LENGTH_SHORT).show();
                    break;
                case 7:
                    Toast.makeText(mContext, getString(R.string.code_over), Toast.LENGTH_SHORT).show();
                    break;
            }
            return false;
        }
    });

    /**
     * Handles send-code results and also the 0 that del sends after a parse failure. Each message
     * hides the overlay before showing its toast.
     */
    public Handler msgHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            hidepg();
            switch (msg.what) {
                case 0:

                    Toast.makeText(getApplicationContext(), getString(R.string.sendfailure), Toast.LENGTH_SHORT).show();

                    break;
                case 1:

                    Toast.makeText(getApplicationContext(), getString(R.string.Send_successfully), Toast.LENGTH_SHORT).show();
                    break;
                case 100:
                    Toast.makeText(getApplicationContext(), getString(R.string.user_already_exists), Toast.LENGTH_SHORT).show();
                    break;
                case 103:
                    Toast.makeText(getApplicationContext(), getString(R.string.Registration_successful), Toast.LENGTH_SHORT).show();

                    break;
                case 104:
                    Toast.makeText(getApplicationContext(), getString(R.string.Registration_failed), Toast.LENGTH_SHORT).show();
                    // falls through to the verification code error message
                case 106:
                    Toast.makeText(getApplicationContext(), getString(R.string.Verification_code_error), Toast.LENGTH_SHORT).show();
                    break;
                case 5:
                    Toast.makeText(getApplicationContext(), getString(R.string.user_already_exists), Toast.LENGTH_SHORT).show();
                    break;
                case 102:
                    Toast.makeText(getApplicationContext(), getString(R.string.verification_code_timeout), Toast.LENGTH_SHORT).show();
                    break;
            }
            return false;
        }

    });

    /***********************************************
     * 等待动画显示
     ************************************/
    public boolean isShow = false;
    /**
     * Milliseconds after which the overlay hides itself if no reply has hidden it.
     */
    public long overtime = 4000;
    public Handler pgHandler = new Handler();

    public void showpg() {
        // The guard stops repeated calls from queuing extra timeouts while the overlay is already
        // visible.
        if (isShow) {
            return;
        }
        rel_pb.setVisibility(View.VISIBLE);
        isShow = true;
        pgHandler.postDelayed(pgRunnable, overtime);
    }

    public void hidepg() {
        isShow = false;
        rel_pb.setVisibility(View.GONE);
        // Cancelling the pending timeout stops an old runnable from hiding an overlay that a later
        // request has shown.
        pgHandler.removeCallbacks(pgRunnable);
    }

    /**
     * Runs only when no reply arrived within overtime. It hides the overlay but leaves the
     * send-code button and the countdown as they are.
     */
    public Runnable pgRunnable = new Runnable() {
        @Override
        public void run() {
            isShow = false;
            rel_pb.setVisibility(View.GONE);
        }

    };
}
