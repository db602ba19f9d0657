/*
 * Handles the first step of registration or password recovery: the user types a phone number or
 * email, picks a country and asks for a verification code. The isf intent extra picks the mode.
 * Register mode sends email through SendThread, whose sendemailcode callback feeds msgHandler, and
 * sends phone numbers through PostThread to RegsterHandler. Forgot mode goes through getCode_f_pwd
 * to forgetHandler. Every request shows the progress overlay through showpg, and each handler
 * calls hidepg before turning the status code into a toast. A success code opens CodeActivity
 * through openCode with the country name, the typed text and the mode.
 */
package quavatra.qh.com.quavatra;

import quavatra.qh.com.quavatra.constant.Contants;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.regex.Pattern;

import my.ui.MyActivity;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import quavatra.qh.com.quavatra.data.StringSpecification;
import quavatra.qh.com.quavatra.ui.wifi.WebActivity;
import quavatra.qh.com.quavatra.ui.wifi.mysidebar.ContactViewActivity;

import tools.PostThread;
import tools.SendThread;
import tools.Tool;

public class ResgterActivity extends MyActivity {
    public MyApplication myApplication;
    public Context mContext;
    public Resources mResources;

    public ImageView img_back;
    public TextView tv_ra2, tv_ra4;
    public RelativeLayout rel_country,rel_pb;
    public TextView tv_country,tvRegist;
    public TextView btn_getCode;
    public EditText ed_phone;
    /**
     * True when the caller passed the "isf" extra; it switches the title, sends requests through
     * getCode_f_pwd instead of the register branches, and is handed on to CodeActivity.
     */
    public boolean isf=false;
    public String emailtype = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regster);
        myApplication = (MyApplication)getApplication();
        mContext = getApplicationContext();
        mResources = getResources();
        // Registers this screen in the application's shared activity list.
        myApplication.myActivities.add(this);
        isf = getIntent().getBooleanExtra("isf",false);
        init();
        setListener();
        // This must come after init, because tvRegist is only bound there.
        if(isf)tvRegist.setText(mResources.getString(R.string.Forgetpassword));
    }

    public void init(){
        img_back = findViewById(R.id.img_back);
        tv_ra2 = findViewById(R.id.tv_ra2);
        tv_ra4 = findViewById(R.id.tv_ra4);
        rel_country = findViewById(R.id.rel_country);
        tv_country = findViewById(R.id.tv_country);
        btn_getCode = findViewById(R.id.btn_getCode);
        ed_phone =findViewById(R.id.ed_login_phone);
        rel_pb=findViewById(R.id.rel_pb);
        tvRegist=findViewById(R.id.tvRegist);
    }

    public void setListener(){
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tv_ra2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strUrl =  Contants.URL + getResources().getString(R.string.serviceAgreemenPro);
                Intent intent = new Intent(mContext, WebActivity.class);
                intent.putExtra("URL", strUrl);
                startActivity(intent);
            }
        });

        tv_ra4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strUrl = Contants.URL + getResources().getString(R.string.privacyPolicyPro);
                Intent intent = new Intent(mContext, WebActivity.class);
                intent.putExtra("URL", strUrl);
                startActivity(intent);
            }
        });

        rel_country.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ContactViewActivity.class);
                startActivity(intent);
            }
        });

        btn_getCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phonenum=ed_phone.getText().toString();
                // The request only goes ahead when the text is not a plain number, or when the
                // application already holds a non-zero country code. A bare number with country
                // code 0 goes straight to the toast in the else branch.
                if (!Tool.isNum(phonenum)||myApplication.countrycode!=0){
                    if(isf){
                        getCode_f_pwd();
                    }else {
                        // Email is checked before number, so a string that passes the email
                        // pattern always takes the email route, even in register mode.
                        if (isEmail(phonenum)) {
                            getEmailCode(phonenum);
                            showpg();
                        } else if (Tool.isNum(phonenum)) {
                            Log.e("get","isNum "+phonenum);
                            // This is the phone registration request. Its reply arrives on
                            // RegsterHandler, and the country code stored in the application is
                            // sent along with the typed number.
                            new PostThread(Contants.sendMessageURL,
                                    ed_phone.getText().toString(),
                                    "", "", 1, RegsterHandler,"zh",myApplication.countrycode).start();
                            showpg();
                        } else {
                            Tool.showToast(mContext, getString(R.string.account_error));
                        }
                    }
                }else {
                    Tool.showToast(mContext,mResources.getString(R.string.mail_failed_to_send));
                }
            }
        });
    }

    @Override
    protected void onResume() {
        // Refreshes the shared country fields before reading countryname, so the label also
        // updates after returning from the country screen that rel_country opens.
        myApplication.getCountryCode();
        tv_country.setText(myApplication.countryname);
        super.onResume();
    }

    public boolean isEmail(String email) {
        // Pattern.matches needs the whole string to match the pattern, not just a substring.
        return Pattern.matches(emailtype, email);
    }

    /**
     * Parses the JSON reply to the email request and maps its "flag" to msgHandler's what codes:
     * "5" to 5, "2" to 2, "1" to 1, and any other value to 0.
     */
    public SendThread.HttpResponseInterface sendemailcode = new SendThread.HttpResponseInterface() {
        @Override
        public String getResult(String result, boolean isRefresh) {
            Log.e("code ", "result = " + result);
            try {
                JSONObject jsonObject = new JSONObject(result);
                String flag = jsonObject.getString("flag");
                // The value is thrown away, but getString still throws when "msg" is missing. That
                // reply then posts no message, so the overlay stays up until pgRunnable's 15 s
                // timeout.
                jsonObject.getString("msg");
                if (flag.equals("5")) {
                    msgHandler.sendEmptyMessage(5);
                } else if (flag.equals("2")) {
                    msgHandler.sendEmptyMessage(2);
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

    /**
     * Sends a single "email" form parameter, and sendemailcode handles the reply.
     */
    public void getEmailCode(String email){
        Log.e("get","getEmailCode "+email);
        ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("email", email));
        new SendThread(Contants.sendEmailCodeURL, params, sendemailcode).start();
    }

    /**
     * Created during field initialisation on the main thread, so its messages run on the UI thread
     * and may touch views. Every message first clears the overlay through hidepg.
     */
    public Handler msgHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            hidepg();
            switch (msg.what) {
                case 0:
                    Tool.showToast(mContext, getString(R.string.sendfailure));
                    break;
                case 1:
                    Tool.showToast(mContext, getString(R.string.Send_successfully));
                    // Opens the code entry screen with whatever the edit box holds at reply time,
                    // not the text that was sent.
                    openCode(myApplication.countryname, ed_phone.getText().toString());
                    break;
                case 5:
                    Tool.showToast(mContext, getString(R.string.user_already_exists));
                    break;
                case 2:
                    Tool.showToast(mContext, getString(R.string.mail_failed_to_send));
                    break;
                case 100:
                    //手机/邮箱已注册
                    Tool.showToast(mContext, getString(R.string.user_already_exists));
                    break;
                case 101:
                    break;
                case 102:
                    //验证码超时
                    Tool.showToast(mContext, getString(R.string.verification_code_timeout));
                    break;
                case 103:
                    //注册成功
                    Tool.showToast(mContext, getString(R.string.Registration_successful));
                    break;
                case 104:
                    //注册失败
                    Tool.showToast(mContext, getString(R.string.Registration_failed));
                    break;
                case 106:
                    //验证码错误
                    Tool.showToast(mContext, getString(R.string.Verification_code_error));
                    break;
                case 107:
                    //验证码过时
                    Tool.showToast(mContext, getString(R.string.code_over));
                    break;
            }
            // Returning false lets Handler's own handleMessage run as well, and this Handler does
            // not override it.
            return false;
        }
    });

    /**
     * Here msg.what names the operation (2048 SMS send, 2049 code check, 2053 email registration,
     * 1280 request failure) and msg.obj carries a status that is compared as a string.
     */
    Handler RegsterHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            hidepg();
            switch (msg.what) {
                case 2048://发送服务器注册短信
                    // A status of "1" is the only one here that moves on to the code screen;
                    // unlisted values just hide the overlay.
                    if (msg.obj.toString().equals("0")) {
                        Tool.showToast(mContext, getString(R.string.EnterTel));
                    } else if (msg.obj.toString().equals("1")) {
                        Tool.showToast(mContext, getString(R.string.Send_successfully));
                        openCode(myApplication.countryname,ed_phone.getText().toString());
                    } else if (msg.obj.toString().equals("2")) {
                        Tool.showToast(mContext, getString(R.string.illegal_cell_phone_number));
                    } else if (msg.obj.toString().equals("3")) {
                        Tool.showToast(mContext, getString(R.string.send_frequently));
                    } else if (msg.obj.toString().equals("4")) {
                        Tool.showToast(mContext, getString(R.string.SMS_failed_to_send));
                    } else if (msg.obj.toString().equals("5")) {
                        Tool.showToast(mContext, getString(R.string.user_already_exists));
                    }
                    break;
                case 2049://确认验证码
                    // In this branch "3" means success and closes the screen with finish.
                    if (msg.obj.toString().equals("0")) {
                        Tool.showToast(mContext, getString(R.string.user_already_exists));
                    } else if (msg.obj.toString().equals("1")) {
                        Tool.showToast(mContext, getString(R.string.Verification_code_error));
                    } else if (msg.obj.toString().equals("2")) {
                        Tool.showToast(mContext, getString(R.string.verification_code_timeout));
                    } else if (msg.obj.toString().equals("3")) {
                        Tool.showToast(mContext, getString(R.string.Registration_successful));
                        finish();
                    } else if (msg.obj.toString().equals("4")) {
                        Tool.showToast(mContext, getString(R.string.Registration_failed));
                    }
                    break;
                case 2053://邮箱注册结果
                    // For email registration, "1" alone counts as success and finishes the
                    // activity.
                    if (msg.obj.toString().equals("0")) {
                        Tool.showToast(mContext, getString(R.string.this_email_is_alrealdy_registered));
                    } else if (msg.obj.toString().equals("1")) {
                        Tool.showToast(mContext, getString(R.string.Registration_successful));
                        finish();
                    } else if (msg.obj.toString().equals("2")) {
                        Tool.showToast(mContext, getString(R.string.mail_failed_to_send));
                    }
                    break;
                case 1280://请求失败
                    Tool.showToast(mContext, getString(R.string.sendfailure));
                    break;
                case 2054:
                    Tool.showToast(mContext, getString(R.string.Verification_code_error));
                    break;
                case 2055:
                    Tool.showToast(mContext, getString(R.string.code_over));
                    break;
            }
        }
    };
    /**
     * Stops showpg from stacking; true while the overlay is visible and a timeout is pending.
     */
    public boolean isShow = false;
    public Handler pgHandler = new Handler();
    public void showpg() {
        // A second request while one is pending keeps the first timeout and does not restart the
        // 15 s window.
        if (isShow)
            return;
        rel_pb.setVisibility(View.VISIBLE);
        isShow = true;
        // The old callback is removed first so that at most one timeout is ever queued.
        pgHandler.removeCallbacks(pgRunnable);
        // After 15000 ms with no handler reply, pgRunnable hides the overlay and shows the timeout
        // toast.
        pgHandler.postDelayed(pgRunnable, 15000);
    }

    public void hidepg() {
        Log.e("--", "hidepg");
        isShow = false;
        rel_pb.setVisibility(View.GONE);
        // Cancelling here means a reply that arrives in time also suppresses the later timeout
        // toast.
        pgHandler.removeCallbacks(pgRunnable);
    }

    /**
     * Mirrors hidepg, but also tells the user that the request timed out.
     */
    public Runnable pgRunnable = new Runnable() {
        @Override
        public void run() {
            isShow = false;
            rel_pb.setVisibility(View.GONE);
            Tool.showToast(mContext, mResources.getString(R.string.overtime));
        }
    };

    public void openCode(String type,String num){
        Intent intent = new Intent(this, CodeActivity.class);
        Bundle bundle = new Bundle();
        // A space is appended to the country name, so "China" is stored as "China ".
        bundle.putString("type", type+" ");
        bundle.putString("num", num);
        bundle.putBoolean("isf",isf);
        // The values are nested in one Bundle under the "data" extra instead of being put as
        // separate extras.
        intent.putExtra("data", bundle);
        startActivity(intent);
    }

    /**
     * Receives forgot-mode replies from both getCode_f_pwd routes: 2048 for the SMS code, 2054 for
     * the email code, 2051 for the reset result and 1280 for a failed request. As in
     * RegsterHandler, msg.obj is compared as a status string.
     */
    Handler forgetHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            hidepg();
            switch (msg.what) {
                case 2048://发送服务器注册短长信
                    // Status "0" only hides the overlay and shows nothing.
                    if (msg.obj.toString().equals("0")) {
                    } else if (msg.obj.toString().equals("1")) {
                        Tool.showToast(getApplicationContext(), getString(R.string.Send_successfully));
                        openCode(myApplication.countryname,ed_phone.getText().toString());
                    } else if (msg.obj.toString().equals("2")) {
                        Tool.showToast(getApplicationContext(), getString(R.string.illegal_cell_phone_number),Toast.LENGTH_SHORT);
                    } else if (msg.obj.toString().equals("3")) {
                        Tool.showToast(getApplicationContext(), getString(R.string.send_frequently),Toast.LENGTH_SHORT);
                    } else if (msg.obj.toString().equals("4")) {
                        Tool.showToast(getApplicationContext(), getString(R.string.SMS_failed_to_send),Toast.LENGTH_SHORT);
                    } else if (msg.obj.toString().equals("5")) {
                        Tool.showToast(getApplicationContext(), getString(R.string.You_are_not_a_user_yet_please),Toast.LENGTH_SHORT);
                    }
                    break;
                case 2054://邮箱是否已注册
                    // Status "1" is the only one that opens the code screen; the others explain
                    // why the email could not be used.
                    if (msg.obj.toString().equals("0")) {
                        Tool.showToast(getApplicationContext(), getString(R.string.this_email_is_not_registered),Toast.LENGTH_SHORT);
                    } else if (msg.obj.toString().equals("1")) {
                        Tool.showToast(getApplicationContext(), getString(R.string.mail_sent_successfully),Toast.LENGTH_SHORT);
                        openCode(myApplication.countryname,ed_phone.getText().toString());
                    } else if (msg.obj.toString().equals("2")) {
                        Tool.showToast(getApplicationContext(), getString(R.string.mail_failed_to_send),Toast.LENGTH_SHORT);
                    } else if (msg.obj.toString().equals("3")) {
                        Tool.showToast(getApplicationContext(), getString(R.string.You_have_not_activated_yet),Toast.LENGTH_SHORT);
                    }
                    break;
                case 1280:
                    Tool.showToast(getApplicationContext(), getString(R.string.sendfailure),Toast.LENGTH_LONG);
                    break;

                case 2051:
                    // In this reset reply "0" means success, which closes the screen, while "1"
                    // and "6" both report a wrong code.
                    if (msg.obj.toString().equals("0")) {
                        Tool.showToast(getApplicationContext(), getString(R.string.Password_reset_complete),Toast.LENGTH_SHORT);
                        finish();
                    } else if (msg.obj.toString().equals("1")) {
                        Tool.showToast(getApplicationContext(), getString(R.string.Verification_code_error),Toast.LENGTH_SHORT);
                    } else if (msg.obj.toString().equals("2")) {
                        Tool.showToast(getApplicationContext(), getString(R.string.verification_code_timeout),Toast.LENGTH_SHORT);
                    } else if (msg.obj.toString().equals("3")) {//该用户没有激活
                        // Both toasts are queued, so the user sees the failure first and then the
                        // not-activated notice.
                        Tool.showToast(getApplicationContext(), getString(R.string.password_change_failed),Toast.LENGTH_SHORT);
                        Tool.showToast(getApplicationContext(), getString(R.string.You_are_not_a_user_yet),Toast.LENGTH_SHORT);
                    }else if (msg.obj.toString().equals("6")) {
                        Tool.showToast(getApplicationContext(), getString(R.string.Verification_code_error),Toast.LENGTH_SHORT);
                    }
                    break;
            }
        }
    };

    /**
     * Checks the same edit box twice: a number must pass one of the two StringSpecification
     * checks, and any other text must match the email pattern. Anything else gets a toast and
     * sends nothing.
     */
    public void getCode_f_pwd(){
        if (Tool.isNum(ed_phone.getText().toString())) {
            if (new StringSpecification().isNumLegal(ed_phone.getText().toString())||new StringSpecification().isNumLegal199(ed_phone.getText().toString())) {
                // The phone route sends "zh" to PostThread and the email route below sends "en".
                // Both use forgetHandler and the application's country code.
                new PostThread(Contants.verificationZHURL,
                        ed_phone.getText().toString(),
                        "", "", 1, forgetHandler,"zh",myApplication.countrycode).start();
                showpg();
            } else {
                Tool.showToast(getApplicationContext(), mResources.getString(R.string.corresponding_parameters));
            }
        } else {
            if (isEmail(ed_phone.getText().toString())) {
                new PostThread(Contants.sendEmailByforgetPwd_URL,
                        ed_phone.getText().toString(),
                        "", "", 1, forgetHandler,"en",myApplication.countrycode).start();
                showpg();
            }else {
                Tool.showToast(getApplicationContext(), getString(R.string.mail_failed_to_send));
            }
        }
    }
}
