/*
 * Sets a new password after an earlier code step, either registering a phone or email account or,
 * when the isf flag arrives in the intent, resetting a forgotten password. onCreate reads the
 * account, code and mode from the launching intent, and the submit button checks both password
 * fields, hides the keyboard and starts one request on a worker thread: PostThread for numeric
 * accounts, SendThread for email. Results come back as Messages to RegsterHandler, msgHandler or
 * forgetHandler, which hide the progress overlay and show a toast. On success close() finishes
 * every activity tracked in MyApplication and stores the account and password there.
 */
package quavatra.qh.com.quavatra;

import quavatra.qh.com.quavatra.constant.Contants;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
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

import tools.MD5Util;
import tools.MacUtils;
import tools.PostThread;
import tools.SendThread;
import tools.Tool;

/**
 * Screen that takes the new password; it joins the shared activity list so that one successful
 * result can finish the whole sign-up or reset flow at once.
 */
public class InputPwdActivity extends MyActivity {
    public Context mContext;
    public Resources mResources;
    public MyApplication myApplication;
    public EditText ed_pwd1, ed_pwd2;//密码
    public TextView btn_getCode;
    /**
     * Account entered on an earlier screen, either digits or an email address; its form decides
     * which request path and which server endpoint are used.
     */
    public String num = "";
    public String type = "";
    /**
     * Passed to the server as received; only the phone registration path checks it, requiring
     * exactly 6 characters.
     */
    public String code = "";//验证码
    /**
     * Set only from the intent; when true every submission goes through setPwd and never reaches
     * the registration branches.
     */
    public boolean isf = false;//是否引用我忘记密码接口
    public RelativeLayout rel_pb;
    public ImageView img_back, img_look1, img_look2;
    /**
     * One flag per eye icon; true means the matching field currently shows plain text.
     */
    public boolean isShowPWD = false, isShowPWD2 = false;
    public String emailtype = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inputpwd);
        mContext = getApplicationContext();
        mResources = getResources();
        myApplication = (MyApplication) getApplication();
        // Registered here so close() can finish this screen together with the earlier screens of
        // the flow.
        myApplication.myActivities.add(this);

        Intent intent = getIntent();
        // Callers must put all four keys in the "data" bundle; Bundle.getString returns null for a
        // missing key, which would replace the empty-string defaults that the click handler reads.
        Bundle dataBundle = intent.getBundleExtra("data");
        if (dataBundle != null) {
            type = dataBundle.getString("type");
            num = dataBundle.getString("num");
            code = dataBundle.getString("code");
            isf = dataBundle.getBoolean("isf");
            Log.e("--", "type=" + type + " num=" + num + " isf=" + isf);
        }
        init();
        setListener();
        // Runs after init() because btn_getCode is only bound there; the relabelled button still
        // uses the same click listener.
        if (isf) {
            btn_getCode.setText(mResources.getString(R.string.comfirmforgetpassword));
        }
    }

    private void init() {
        ed_pwd1 = findViewById(R.id.ed_pwd1);
        ed_pwd2 = findViewById(R.id.ed_pwd2);
        btn_getCode = findViewById(R.id.btn_getCode);
        rel_pb = findViewById(R.id.rel_pb);
        img_back = findViewById(R.id.img_back);
        img_look1 = findViewById(R.id.img_look1);
        img_look2 = findViewById(R.id.img_look2);
    }

    public void setListener() {

        img_look1.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each tap flips the state, switching the field between plain text and masked dots
                // and swapping the icon to match.
                isShowPWD = !isShowPWD;
                if (isShowPWD) {
                    ed_pwd1.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    img_look1.setImageResource(R.mipmap.ic_look_open);
                    // Moves the cursor back to the end of the text after the transformation method
                    // changes, so typing continues after the last character.
                    ed_pwd1.setSelection(ed_pwd1.getText().toString().length());
                } else {
                    ed_pwd1.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    img_look1.setImageResource(R.mipmap.ic_look_close);
                    ed_pwd1.setSelection(ed_pwd1.getText().toString().length());
                }

            }
        });
        img_look2.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                isShowPWD2 = !isShowPWD2;
                if (isShowPWD2) {
                    ed_pwd2.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    img_look2.setImageResource(R.mipmap.ic_look_open);
                    ed_pwd2.setSelection(ed_pwd2.getText().toString().length());
                } else {
                    ed_pwd2.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    img_look2.setImageResource(R.mipmap.ic_look_close);
                    ed_pwd2.setSelection(ed_pwd2.getText().toString().length());
                }

            }
        });
        img_back.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // close(false) finishes all tracked activities without copying the account or
                // password into MyApplication; finish() also ends this one directly.
                close(false);
                finish();
            }
        });
        btn_getCode.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Chooses the path from the account's form: an email match gives "en", otherwise a
                // string accepted by Tool.isNum gives "zh", and anything else stops with an
                // account error toast before any password check.
                String pho = num;
                String lang = "";
                if (isEmail(pho)) {
                    lang = "en";
                } else {
                    if (Tool.isNum(pho)) {
                        lang = "zh";
                    } else {
                        Tool.makeText(mContext, getString(R.string.account_error), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // Shared checks run before the mode split: at least 6 characters in the first
                // field, then an exact match with the second.
                if (ed_pwd1.getText().toString().length() < 6) {
                    Tool.makeText(mContext, mResources.getString(R.string.Passwordminmum), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!ed_pwd1.getText().toString().equals(ed_pwd2.getText().toString())) {
                    Tool.makeText(mContext, mResources.getString(R.string.different_passwords), Toast.LENGTH_SHORT).show();
                    return;
                }


                // Each field is asked separately to hide the soft keyboard, using its own window
                // token, before any request starts.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(ed_pwd1.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                if (imm != null) {
                    imm.hideSoftInputFromWindow(ed_pwd2.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }

                // Forgot-password mode leaves here, so the registration-only checks below, such as
                // the 6-character code, do not apply to it.
                if (isf) {// 忘记密码
                    setPwd();
                    return;
                }

                if (lang.equals("zh")) {

                    // Uses non-short-circuit & so every operand is evaluated, but the result is
                    // the same as with &&; for example a 21-character pair that passed the earlier
                    // checks fails the 20-character limit here and shows the parameters toast.
                    if (!(((new StringSpecification().isNumLegal(num)) || (new StringSpecification().isNumLegal199(num))) & code.length() == 6 & (ed_pwd1.getText().toString().length() >= 6 & ed_pwd1.getText().toString().length() <= 20)
                            & ((ed_pwd2.getText().toString().length() >= 6 & ed_pwd2.getText().toString().length() <= 20)) & ed_pwd1.getText().toString().equals(ed_pwd2.getText().toString()))) {
                        Tool.makeText(mContext, getString(R.string.corresponding_parameters), Toast.LENGTH_SHORT)
                                .show();
                        return;
                    }
                    // The phone path passes the password text unhashed, with 2 as the request
                    // kind, the country code held in MyApplication, and RegsterHandler to receive
                    // the result.
                    new PostThread(Contants.regsterURL, num, ed_pwd1.getText().toString(), code, 2, RegsterHandler, lang, myApplication.countrycode).start();
                    showpg();
                } else {
                    // For email accounts a length outside 6 to 20 returns without a toast; the
                    // mismatch case was already reported above.
                    if (!(((ed_pwd1.getText().toString().length() >= 6 & ed_pwd1.getText().toString().length() <= 20))
                            & (ed_pwd2.getText().toString().length() >= 6 & ed_pwd2.getText().toString().length() <= 20) & ed_pwd1.getText().toString().equals(ed_pwd2.getText().toString()))) {
                        return;
                    }
                    // The email path sends an MD5Util.getNewMD5 hash of the password instead of
                    // the text itself.
                    String md5Pwd = MD5Util.getNewMD5(ed_pwd1.getText()
                            .toString());
                    if (isEmail(pho)) {

                        // The type parameter is passed as null; resgterEmail already calls showpg,
                        // so the second call returns at once because isShow is already true.
                        resgterEmail(pho, code, md5Pwd, null);
                        showpg();
                    } else {
                        Tool.makeText(mContext, getString(R.string.mail_failed_to_send), Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            }
        });

    }

    /**
     * Pattern.matches needs the whole string to fit emailtype, not just a part of it; the account
     * is logged before the test.
     */
    public boolean isEmail(String number) {
        Log.e("email", "email=" + number);
        if (!Pattern.matches(emailtype, number)) {
            return false;
        }
        return true;
    }

    /**
     * Guards showpg so that only one overlay and one timeout are active at a time.
     */
    public boolean isShow = false;

    /**
     * Shows the overlay and arms a 15-second timeout; removing pending callbacks first means at
     * most one timeout runs.
     */
    public void showpg() {
        if (isShow) {
            return;
        }
        rel_pb.setVisibility(View.VISIBLE);
        isShow = true;
        pgHandler.removeCallbacks(pgRunnable);
        pgHandler.postDelayed(pgRunnable, 15 * 1000);
    }

    /**
     * Called first by every result handler, so a reply cancels the pending timeout and the
     * overtime toast never appears.
     */
    public void hidepg() {
        Log.e("--", "hidepg");
        isShow = false;
        rel_pb.setVisibility(View.GONE);
        pgHandler.removeCallbacks(pgRunnable);
    }

    public Handler pgHandler = new Handler();
    /**
     * Runs only if no reply arrived within 15 seconds: it clears the guard and overlay and shows
     * an overtime toast, and a late reply still reaches its handler afterwards.
     */
    public Runnable pgRunnable = new Runnable() {

        @Override
        public void run() {
            isShow = false;
            rel_pb.setVisibility(View.GONE);
            Tool.makeText(mContext, mResources.getString(R.string.overtime), Toast.LENGTH_SHORT).show();
        }
    };
    /**
     * 注册返回结果
     */
    Handler RegsterHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Results of phone registration; msg.what gives the response kind and msg.obj carries
            // a status string that the branches compare through toString(), so senders of 2048,
            // 2049 and 2053 must set obj.
            hidepg();
            // 2048 covers code-sending statuses, 2049 phone registration, 2053 email registration,
            // 2054 and 2055 code errors, and 0x500 a failed send; other values only hide the
            // overlay.
            switch (msg.what) {
                case 2048:

                    if (msg.obj.toString().equals("0")) {
                        Tool.makeText(mContext, getString(R.string.EnterTel), Toast.LENGTH_SHORT).show();
                    } else if (msg.obj.toString().equals("1")) {
                        Tool.makeText(mContext, getString(R.string.Send_successfully), Toast.LENGTH_SHORT).show();
                    } else if (msg.obj.toString().equals("2")) {
                        Tool.makeText(mContext, getString(R.string.illegal_cell_phone_number), Toast.LENGTH_SHORT)
                                .show();
                    } else if (msg.obj.toString().equals("3")) {
                        Tool.makeText(mContext, getString(R.string.send_frequently), Toast.LENGTH_SHORT).show();
                    } else if (msg.obj.toString().equals("4")) {
                        Tool.makeText(mContext, getString(R.string.SMS_failed_to_send), Toast.LENGTH_SHORT).show();
                    } else if (msg.obj.toString().equals("5")) {
                        Tool.makeText(mContext, getString(R.string.user_already_exists), Toast.LENGTH_SHORT).show();
                    }

                    break;
                case 2049:

                    if (msg.obj.toString().equals("0")) {
                        Tool.makeText(mContext, getString(R.string.user_already_exists), Toast.LENGTH_SHORT).show();
                    } else if (msg.obj.toString().equals("1")) {
                        Tool.makeText(mContext, getString(R.string.Verification_code_error), Toast.LENGTH_SHORT)
                                .show();
                    } else if (msg.obj.toString().equals("2")) {
                        Tool.makeText(mContext, getString(R.string.verification_code_timeout), Toast.LENGTH_SHORT)
                                .show();
                    } else if (msg.obj.toString().equals("3")) {
                        Tool.makeText(mContext, getString(R.string.Registration_successful), Toast.LENGTH_SHORT)
                                .show();
                        // Status "3" is the only phone registration success; close() then finishes
                        // the flow and stores num and the first password field in MyApplication.
                        close();
                    } else if (msg.obj.toString().equals("4")) {
                        Tool.makeText(mContext, getString(R.string.Registration_failed), Toast.LENGTH_SHORT)
                                .show();
                    }

                    break;
                case 2053://邮箱

                    if (msg.obj.toString().equals("0")) {
                        Tool.makeText(mContext, getString(R.string.this_email_is_alrealdy_registered), Toast.LENGTH_SHORT)
                                .show();
                    } else if (msg.obj.toString().equals("1")) {
                        Tool.makeText(mContext, getString(R.string.Registration_successful), Toast.LENGTH_SHORT)
                                .show();
                        close();
                    } else if (msg.obj.toString().equals("2")) {
                        Tool.makeText(mContext, getString(R.string.mail_failed_to_send), Toast.LENGTH_SHORT)
                                .show();
                    }
                    break;
                case 2054://邮箱验证码错误
                    Tool.makeText(mContext, getString(R.string.Verification_code_error), Toast.LENGTH_SHORT).show();
                    break;
                case 2055:
                    Tool.makeText(mContext, getString(R.string.code_over), Toast.LENGTH_SHORT).show();
                    break;
                case 0x500://发送超时
                    Tool.makeText(mContext, getString(R.string.sendfailure), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Callback for email registration, invoked by SendThread with the server's response text; it
     * turns the JSON "flag" into a message for msgHandler.
     */
    public SendThread.HttpResponseInterface resgteremail = new SendThread.HttpResponseInterface() {

        @Override
        public String getResult(String result, boolean isRefresh) {
            Log.e("remail", "result=" + result);
            try {
                JSONObject jsonObject = new JSONObject(result);
                String flag = jsonObject.getString("flag");
                String msg = jsonObject.getString("msg");
                // Adds 100 so server flags map to msgHandler cases 100 and above; for example
                // {"flag":"3","msg":"..."} gives 103, which reports success and closes the flow.
                int msgFlag = Integer.parseInt(flag) + 100;
                Message message = new Message();
                message.what = msgFlag;
                msgHandler.sendMessage(message);

            } catch (JSONException e) {
                e.printStackTrace();
                // A response without valid JSON, or missing the "flag" or "msg" key, becomes
                // message 0, shown as a send failure.
                msgHandler.sendEmptyMessage(0);
            } catch (NumberFormatException e) {
                msgHandler.sendEmptyMessage(0);
            }
            return result;
        }
    };
    /**
     * 邮箱注册返回结果
     */
    public Handler msgHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Every email registration result hides the overlay and cancels the timeout, including
            // codes that show no toast.
            hidepg();
            switch (msg.what) {

                case 100:
                    Tool.makeText(mContext, getString(R.string.user_already_exists), Toast.LENGTH_SHORT).show();
                    break;
                // Flag 1 hides the overlay and shows nothing.
                case 101:
                    break;
                case 102:
                    Tool.makeText(mContext, getString(R.string.verification_code_timeout), Toast.LENGTH_SHORT)
                            .show();
                    break;
                case 103:
                    Tool.makeText(mContext, getString(R.string.Registration_successful), Toast.LENGTH_SHORT)
                            .show();
                    close();
                    break;
                case 104:
                    Tool.makeText(mContext, getString(R.string.Registration_failed), Toast.LENGTH_SHORT)
                            .show();
                    break;
                case 106:
                    Tool.makeText(mContext, getString(R.string.Verification_code_error), Toast.LENGTH_SHORT).show();
                    break;
                case 107:
                    Tool.makeText(mContext, getString(R.string.code_over), Toast.LENGTH_SHORT).show();
                    break;
                // Reached from the catch blocks in resgteremail.
                case 0:
                    Tool.makeText(mContext, getString(R.string.sendfailure), Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    Tool.makeText(mContext, getString(R.string.Send_successfully), Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    Tool.makeText(mContext, getString(R.string.mail_failed_to_send), Toast.LENGTH_SHORT).show();
                    break;
                case 5:
                    Tool.makeText(mContext, getString(R.string.user_already_exists), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
            // Returning false lets the Handler's own handleMessage run too; for this plain Handler
            // that does nothing more.
            return false;
        }
    });

    /**
     * 邮箱注册
     */
    public void resgterEmail(String email, String captcha, String password, String registerType) {
        // Builds the form fields for the email registration request; devId is taken from
        // MacUtils.getMac() and a null registerType is still added as a field.
        ArrayList list = new ArrayList();
        list.add(new BasicNameValuePair("email", email));
        list.add(new BasicNameValuePair("captcha", captcha));
        list.add(new BasicNameValuePair("password", password));
        list.add(new BasicNameValuePair("type", registerType));
        list.add(new BasicNameValuePair("devId", MacUtils.getMac()));
        // The reply reaches resgteremail.getResult, which forwards it to msgHandler as described
        // above.
        new SendThread(Contants.sendEmailURL, list, resgteremail).start();
        showpg();
    }

    /**
     * Success path: finishes every tracked activity, this one included since onCreate added it,
     * then stores num and the first password field as the login details.
     */
    public void close() {
        if (myApplication.myActivities != null) {
            for (int i = 0; i < myApplication.myActivities.size(); i++) {
                MyActivity ma = myApplication.myActivities.get(i);
                if (ma != null) {
                    ma.finish();
                }
            }
        }
        // Clearing after the loop keeps indices valid while iterating and stops finished
        // activities from being finished again by a later close.
        myApplication.myActivities.clear();
        myApplication.loginName = num;
        myApplication.pwd = ed_pwd1.getText().toString();
    }

    /**
     * Same shutdown as close(), but the login details are stored only when right is true; the back
     * button passes false.
     */
    public void close(boolean right) {
        if (myApplication.myActivities != null) {
            for (int i = 0; i < myApplication.myActivities.size(); i++) {
                MyActivity ma = myApplication.myActivities.get(i);
                if (ma != null) {
                    ma.finish();
                }
            }
        }
        myApplication.myActivities.clear();
        if (right) {
            myApplication.loginName = num;
            myApplication.pwd = ed_pwd1.getText().toString();
        }
    }

    /**
     * 忘记密码
     */
    public void setPwd() {
        // Numeric accounts are checked for a legal number and 6 to 20 characters in both fields;
        // equality was already checked before this method is called, and the code length is not
        // checked here.
        if (Tool.isNum(num)) {
            if (!(((new StringSpecification().isNumLegal(num)) || (new StringSpecification().isNumLegal199(num))) & (ed_pwd1.getText().toString().length() >= 6 & ed_pwd1.getText().toString().length() <= 20)
                    & (ed_pwd2.getText().toString().length() >= 6 & ed_pwd2.getText().toString().length() <= 20))) {
                Tool.makeText(getApplicationContext(), mResources
                        .getString(R.string.corresponding_parameters), Toast.LENGTH_SHORT).show();
                return;
            }
            // Request kind 4 goes to the reset endpoint with the unhashed password, and
            // forgetHandler receives the result.
            new PostThread(Contants.setpasswordZHURL, num, ed_pwd1.getText().toString(), code, 4, forgetHandler, "zh", myApplication.countrycode).start();
            showpg();
        } else if (isEmail(num)) {
            // Passes the password text; resetPWD hashes it before sending.
            resetPWD(num, code, ed_pwd1.getText().toString());
        } else {
            // Reached when num is neither numeric nor an email address.
            Tool.makeText(getApplicationContext(), getString(R.string.mail_failed_to_send), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * 邮箱重置密码
     */
    public void resetPWD(String email, String code, String pwd) {
        // Hashes with MD5Util.getMD5, not the getNewMD5 call used for email registration.
        String md5 = MD5Util.getMD5(pwd);
        ArrayList list = new ArrayList();
        BasicNameValuePair password = new BasicNameValuePair("password", md5);
        BasicNameValuePair email1 = new BasicNameValuePair("email", email);
        BasicNameValuePair code1 = new BasicNameValuePair("captcha", code);
        list.add(password);
        list.add(email1);
        list.add(code1);
        new SendThread(Contants.CHANGE_EMAIL_PWD_URL, list, new SendThread.HttpResponseInterface() {

            @Override
            public String getResult(String result, boolean isRefresh) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String flag = jsonObject.getString("flag");
                    String msg = jsonObject.getString("msg");
                    // Maps server flags to forgetHandler's 2051 statuses: "1" becomes "0" (reset
                    // complete, closes the flow), "6" becomes "1" (code error), "2" stays "2"
                    // (timeout); any other flag sends nothing, so the overlay stays until the
                    // 15-second timeout.
                    if ("2".equals(flag)) {
                        Message msg1 = new Message();
                        msg1.what = 2051;
                        msg1.obj = "2";
                        forgetHandler.sendMessage(msg1);
                    } else if ("6".equals(flag)) {
                        Message msg1 = new Message();
                        msg1.what = 2051;
                        msg1.obj = "1";
                        forgetHandler.sendMessage(msg1);
                    } else if ("1".equals(flag)) {
                        Message msg1 = new Message();
                        msg1.what = 2051;
                        msg1.obj = "0";
                        forgetHandler.sendMessage(msg1);
                    }
                } catch (Exception e) {
                    forgetHandler.sendEmptyMessage(0x500);
                }
                return result;
            }
        }).start();
        // Shows the overlay while the reset request runs; the later call inside setPwd's other
        // branch does not apply to this path.
        showpg();
    }

    /**
     * 忘记密码返回
     */
    Handler forgetHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Results of the forgot-password requests; every case hides the overlay first, then
            // chooses a toast by msg.what and the status string in msg.obj.
            hidepg();
            switch (msg.what) {
                case 2048:
                    // Status "0" only hides the overlay, with no toast.
                    if (msg.obj.toString().equals("0")) {
                    } else if (msg.obj.toString().equals("1")) {
                        Tool.makeText(getApplicationContext(),
                                getString(R.string.Send_successfully), Toast.LENGTH_SHORT)
                                .show();
                    } else if (msg.obj.toString().equals("2")) {
                        Tool.makeText(getApplicationContext(),
                                        getString(R.string.illegal_cell_phone_number),
                                        Toast.LENGTH_SHORT)
                                .show();
                    } else if (msg.obj.toString().equals("3")) {
                        Tool.makeText(getApplicationContext(),
                                        getString(R.string.send_frequently),
                                        Toast.LENGTH_SHORT).show();
                    } else if (msg.obj.toString().equals("4")) {
                        Tool.makeText(getApplicationContext(),
                                        getString(R.string.SMS_failed_to_send),
                                        Toast.LENGTH_SHORT).show();
                    } else if (msg.obj.toString().equals("5")) {
                        Tool.makeText(getApplicationContext(),
                                        getString(R.string.You_are_not_a_user_yet_please),
                                        Toast.LENGTH_SHORT)
                                .show();
                    }
                    break;
                // Status "0" is the only reset success and the only branch here that calls
                // close(), storing num and the new password in MyApplication.
                case 2051:
                    if (msg.obj.toString().equals("0")) {
                        Tool.makeText(getApplicationContext(),
                                getString(R.string.Password_reset_complete), Toast.LENGTH_SHORT)
                                .show();
                        close();
                    } else if (msg.obj.toString().equals("1")) {// 验证码错误
                        Tool.makeText(getApplicationContext(),
                                getString(R.string.Verification_code_error), Toast.LENGTH_SHORT)
                                .show();
                    } else if (msg.obj.toString().equals("2")) {// 验证码超时
                        Tool.makeText(getApplicationContext(),
                                getString(R.string.verification_code_timeout), Toast.LENGTH_SHORT)
                                .show();
                    } else if (msg.obj.toString().equals("3")) {// 密码更改失败
                        Tool.makeText(getApplicationContext(),
                                        getString(R.string.password_change_failed), Toast.LENGTH_SHORT)
                                .show();
                    } else if (msg.obj.toString().equals("4")) {// 您还不是用户
                        Tool.makeText(getApplicationContext(),
                                getString(R.string.You_are_not_a_user_yet), Toast.LENGTH_SHORT)
                                .show();
                    } else if (msg.obj.toString().equals("6")) {// 验证码错误
                        Tool.makeText(getApplicationContext(),
                                getString(R.string.Verification_code_error), Toast.LENGTH_SHORT)
                                .show();
                    }
                    break;
                // Email-related statuses, each shown as its own toast; statuses other than "0" to
                // "3" show nothing.
                case 2054:
                    if (msg.obj.toString().equals("0")) {
                        Tool.makeText(getApplicationContext(),
                                getString(R.string.this_email_is_not_registered), Toast.LENGTH_SHORT)
                                .show();
                    } else if (msg.obj.toString().equals("1")) {
                        Tool.makeText(getApplicationContext(),
                                getString(R.string.mail_sent_successfully), Toast.LENGTH_SHORT)
                                .show();
                    } else if (msg.obj.toString().equals("2")) {
                        Tool.makeText(getApplicationContext(),
                                getString(R.string.mail_failed_to_send), Toast.LENGTH_SHORT)
                                .show();
                    } else if (msg.obj.toString().equals("3")) {
                        Tool.makeText(getApplicationContext(),
                                        getString(R.string.You_have_not_activated_yet),
                                        Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Sent by resetPWD's catch block; the toast uses a long duration, unlike the other
                // messages.
                case 0x500://发送超时
                    Tool.makeText(getApplicationContext(),
                            getString(R.string.sendfailure), Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };
}
