/*
 * Login screen that checks an email or phone number and a password, then posts them with
 * PostThread to Contants.loginURL and handles the reply on loginHander. A successful 2050 reply
 * does several things. It stores the credentials in SharedPreferences and MyApplication and fills
 * UserData from the JSON. It also reads the version code, leavl, the upgrade message and the topic
 * arrays in Contants, notifies loginHandler and opens HomeActivity. Every request shows a progress
 * overlay that a 15 second timeout hides. When saved credentials exist and autologin is set, init
 * starts a login at once.
 */
package quavatra.qh.com.quavatra;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import my.ui.MyActivity;

import org.json.JSONException;
import org.json.JSONObject;

import quavatra.qh.com.quavatra.constant.Contants;
import quavatra.qh.com.quavatra.data.StringSpecification;
import quavatra.qh.com.quavatra.ui.wifi.WebActivity;
import quavatra.qh.com.quavatra.ui.wifi.data.UserData;

import tools.PostThread;
import tools.Tool;

/**
 * 登录类
 *
 */
public class LoginActivity extends MyActivity {
    public TextView btn_login;
    public TextView btn_create_account;
    public TextView btn_setpassword;
    public EditText ed_phone;
    public EditText ed_password;
    public Context mContext;
    public Resources mResources;
    public MyApplication myApplication;
    public String name = "";
    public RelativeLayout rel_pb;
    /**
     * True while the progress overlay is up. It keeps showpg from stacking a second overlay and a
     * second timeout.
     */
    public boolean isShow=false;
    public TextView tv_ra2;
    public TextView tv_ra4;

    public Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            return false;
        }
    });

    private FragmentManager manager;
    private FragmentTransaction transaction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login1);
        setTintColor(0);
        mContext = getApplicationContext();
        myApplication = (MyApplication) getApplication();
        mResources = getResources();
        init();
        setLisetener();
    }

    private void init() {
        btn_login = findViewById(R.id.btn_login);
        btn_create_account = findViewById(R.id.btn_create_account);
        btn_setpassword = findViewById(R.id.btn_setpassword);
        ed_phone = findViewById(R.id.ed_login_phone);
        ed_password = findViewById(R.id.ed_login_password);

        rel_pb=findViewById(R.id.rel_pb);

        tv_ra2= findViewById(R.id.tv_ra2);
        tv_ra4= findViewById(R.id.tv_ra4);


        if (!"".equals(myApplication.loginName)) {
            ed_phone.setText(myApplication.loginName);
        }
        if (!"".equals(myApplication.pwd)) {
            ed_password.setText(myApplication.pwd);
        }
        // Auto-login runs only when autologin is set and at least one of name and password is
        // non-empty. Example: name "a@b", an empty password and autologin true still call
        // autLogin, with an empty password.
        if (("".equals(myApplication.loginName)&&"".equals(myApplication.pwd))||!myApplication.autologin)
            return;
        autLogin();
    }

    /**
     * 设置按钮事件
     */
    private void setLisetener() {
        btn_create_account.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(mContext, ResgterActivity.class);
                startActivity(intent);

            }
        });

        tv_ra2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page address is Contants.URL followed by a localized path string, and it is
                // handed to WebActivity in the "URL" extra.
                String path=Contants.URL+LoginActivity.this.getResources().getString(R.string.serviceAgreemenPro);

                Intent intent = new Intent(mContext, WebActivity.class);
                intent.putExtra("URL", path);
                LoginActivity.this.startActivity(intent);
            }
        });
        tv_ra4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String path=Contants.URL+LoginActivity.this.getResources().getString(R.string.privacyPolicyPro);
                Intent intent = new Intent(mContext, WebActivity.class);
                intent.putExtra("URL", path);

                LoginActivity.this.startActivity(intent);
            }
        });

        btn_setpassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(mContext, ResgterActivity.class);
                // Opens the same activity as account creation, but with isf set to true.
                intent.putExtra("isf", true);
                startActivity(intent);

            }
        });

        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("login", "btn_login");
                // An "@" anywhere in the input selects the email branch and sends "en" as the
                // language. Otherwise the input is checked as a phone number and "zh" is sent.
                if (ed_phone.getText().toString().contains("@")) {
                    // The password must be 6 to 20 characters inclusive: 5 is rejected, 6 and 20
                    // are accepted, 21 is rejected.
                    if (ed_password.getText().toString().length() >= 6 & !(ed_password.getText().toString().length() > 20)) {
                        // The request runs on its own thread and reports back through loginHander
                        // on the main thread.
                        new PostThread(Contants.loginURL, ed_phone.getText().toString(), ed_password.getText().toString(), "", 3, loginHander, "en", myApplication.countrycode).start();
                        Log.e("--","--en---");
                        showpg();

                    } else {
                        Tool.makeText(mContext, mResources.getString(R.string.corresponding_parameters), Toast.LENGTH_SHORT).show();
                    }

                } else {
                    // The number passes if either StringSpecification check accepts it, and the
                    // result is then combined with the same 6 to 20 password length rule.
                    boolean valid = new StringSpecification().isNumLegal(ed_phone.getText().toString()) ||
                            new StringSpecification().isNumLegal199(ed_phone.getText().toString());
                    valid=valid&(ed_password.getText().toString().length() >= 6 )&!(ed_password.getText().toString().length() > 20);

                    if (valid) {
                        new PostThread(Contants.loginURL, ed_phone.getText().toString(), ed_password.getText().toString(), "", 3, loginHander, "zh", myApplication.countrycode).start();
                        showpg();
                    } else {
                        Tool.makeText(mContext, mResources.getString(R.string.corresponding_parameters), Toast.LENGTH_SHORT).show();
                    }

                }

            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!"".equals(myApplication.loginName)) {
            ed_phone.setText(myApplication.loginName);
        }

        // Unlike the name, the password field is always overwritten, even with an empty string.
        ed_password.setText(myApplication.pwd);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // Back launches the home screen instead of finishing, so this activity stays in its
            // task, and returning true consumes the key.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }


    /**
     * 展示等待动画
     */
    public void showpg(){
        Log.e("showpg","showpg()");
        if (isShow){
            return;
        }
        rel_pb.setVisibility(View.VISIBLE);
        isShow=true;

        // Schedules the timeout 15 * 1000 = 15000 ms ahead. If no reply arrives in time,
        // pgRunnable hides the overlay and shows the overtime toast.
        pgHandler.postDelayed(pgRunnable,15*1000);

    }
    public void hidepg(){
        isShow=false;
        rel_pb.setVisibility(View.GONE);
        // Removing the pending runnable keeps a late timeout from showing the overtime toast after
        // a reply has already arrived.
        pgHandler.removeCallbacks(pgRunnable);
    }

    public Handler pgHandler=new Handler();
    public Runnable pgRunnable=new Runnable() {
        @Override
        public void run() {
            isShow=false;
            rel_pb.setVisibility(View.GONE);
            Tool.makeText(mContext,mResources.getString(R.string.overtime),Toast.LENGTH_SHORT).show();
        }
    };



    Handler loginHander = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Shows an error toast without calling hidepg, so the overlay stays until the
                // timeout or a later reply.
                case 2051:
                    Tool.makeText(mContext, mResources.getString(R.string.error_login1), Toast.LENGTH_SHORT).show();
                    break;
                case 2050:
                    hidepg();
                    // The reply code arrives in msg.obj as text: "0", "1", "2" or "3".
                    if (msg.obj.toString().equals("0")) {
                        Tool.makeText(mContext, getString(R.string.Please_enter_phone_number), Toast.LENGTH_SHORT).show();
                    } else if (msg.obj.toString().equals("1")) {
                        Tool.makeText(mContext, getString(R.string.Login_successful), Toast.LENGTH_SHORT).show();
                        myApplication.isLogin=true;
                        SharedPreferences.Editor pEdit = myApplication.settings.edit();
                        // The credentials are committed before the reply body is parsed, so they
                        // are saved even if the parsing below fails.
                        pEdit.putString("login_name", "" + ed_phone.getText().toString());
                        pEdit.putString("login_pwd", "" + ed_password.getText().toString());
                        pEdit.commit();


                        Bundle extra=msg.getData();
                        if(extra==null){
                            return;
                        }
                        // A missing json entry defaults to an empty string, which makes the
                        // JSONObject constructor throw, so the code jumps straight to the finally
                        // block.
                        String json=extra.getString("json","");
                        Log.e("json","json123="+json);
                        try {
                            JSONObject jsonObject=new JSONObject(json);
                            JSONObject dataJson=jsonObject.getJSONObject("data");
                            String clientId=dataJson.getString("clientId");
                            String phoneNumber=dataJson.getString("phoneNumber");
                            String devId=dataJson.getString("devId");
                            String email=dataJson.getString("email");
                            String hardwareId=dataJson.getString("hardwareId");
                            String hardwareMacIp=dataJson.getString("hardwareMacIp");
                            String onlineStatus=dataJson.getString("onlineStatus");
                            String topic=dataJson.getString("topic");
                            String userId=dataJson.getString("userId");

                            // UserData is replaced only after all nine data fields have been read.
                            // A missing field throws first and leaves the previous object in
                            // place.
                            myApplication.mUserData=new UserData();
                            myApplication.mUserData.clientId=clientId;
                            myApplication.mUserData.phoneNumber=phoneNumber;
                            myApplication.mUserData.devId=devId;
                            myApplication.mUserData.email=email;
                            myApplication.mUserData.hardwareId=hardwareId;
                            myApplication.mUserData.hardwareMacIp=hardwareMacIp;
                            myApplication.mUserData.onlineStatus=onlineStatus;
                            myApplication.mUserData.topic=topic;
                            myApplication.mUserData.userId=userId;

                            try {
                                // A non-numeric type falls back to 1. A missing type throws
                                // JSONException into the outer catch, which skips leavl, message
                                // and ip.
                                myApplication.versionCode=Integer.parseInt(jsonObject.getString("type"));
                            }catch (NumberFormatException e){
                                myApplication.versionCode=1;
                            }

                            try {
                                myApplication.leavl=Integer.parseInt(jsonObject.getString("leavl"));
                            }catch (NumberFormatException e){
                                myApplication.leavl=1;
                            }
                            try {
                                // The message field holds JSON text. If it cannot be parsed,
                                // msgJSONObject is set to null and HomeActivity.upgrade falls back
                                // to its string resources.
                                myApplication.msgJSONObject=new JSONObject(jsonObject.getString("message"));
                            } catch (JSONException e) {
                                Log.e("==","09090"+e.getMessage());
                                myApplication.msgJSONObject=null;
                            }


                            String ip=jsonObject.getString("ip");
                            // Both arrays are replaced with a single entry each: the server ip
                            // with "#" appended for onlines, and the bare ip for checktpcs.
                            Contants.onlines=new String[]{ip+"#"};
                            Contants.checktpcs=new String[]{ip};


                        } catch (JSONException e) {
                            // a malformed response still continues to the home screen below
                        }finally {
                            // The finally block runs whether parsing succeeded or not, so a
                            // successful login always notifies loginHandler and opens
                            // HomeActivity.
                            if ( myApplication != null) {
                                if(myApplication.loginHandler != null) {
                                    myApplication.loginHandler.sendEmptyMessage(0);
                                }
                            }
                            // These in-memory copies are what onResume and autLogin read on later
                            // visits.
                            myApplication.loginName = ed_phone.getText().toString();
                            myApplication.pwd = ed_password.getText().toString();

                            Intent intent = new Intent(mContext, HomeActivity.class);
                            startActivity(intent);
                            // Finishing removes the login screen from the back stack once
                            // HomeActivity starts.
                            finish();
                        }


                    } else if (msg.obj.toString().equals("2")) {
                            Tool.makeText(mContext, getString(R.string.login_name_or_password_is_wrong),Toast.LENGTH_SHORT).show();
                     } else if (msg.obj.toString().equals("3")) {
                            Tool.makeText(mContext,getString(R.string.You_have_not_activated_account),  Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 2055:
                    hidepg();
                    if (msg.obj.toString().equals("0")) {
                        Tool.makeText(mContext, getString(R.string.Request_parameter_exception), Toast.LENGTH_SHORT).show();
                    } else if (msg.obj.toString().equals("1")) {
                        Tool.makeText(mContext, getString(R.string.Login_successful), Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(mContext, HomeActivity.class);
                        startActivity(intent);
                        finish();
                    } else if (msg.obj.toString().equals("2")) {
                        Tool.makeText(mContext, getString(R.string.Please_bind_the_phone_number_or_mailbox), Toast.LENGTH_SHORT).show();
                    }
                    break;
                // A transport failure from PostThread hides the overlay and shows a long
                // send-failure toast.
                case 1280:
                    hidepg();
                    Tool.makeText(mContext, getString(R.string.sendfailure), Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    /**
     * 自动登录
     */
    public void autLogin() {
            // Auto-login skips the length and format checks and picks "zh" or "en" only by whether
            // the stored name contains "@".
            if (!myApplication.loginName.contains("@")) {

                new PostThread(Contants.loginURL, myApplication.loginName,  myApplication.pwd, "", 3, loginHander, "zh", myApplication.countrycode).start();
            } else {
                new PostThread(Contants.loginURL, myApplication.loginName,  myApplication.pwd, "", 3, loginHander, "en", myApplication.countrycode).start();

            }
            // Called after the thread starts, so a very fast reply can call hidepg before the
            // overlay is shown. If that happens, the overlay then stays up until the 15 second
            // timeout.
            showpg();
    }







}
