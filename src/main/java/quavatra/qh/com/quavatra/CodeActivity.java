/*
 * Collects a verification code for a phone number or email passed in by the launching screen,
 * checks it with the server, and on success opens InputPwdActivity with the type, number, code and
 * forgot-password flag. Characters typed into the input field are mirrored into six
 * single-character boxes. Reaching six characters sends the check through SendThread, whose
 * callback posts a result code to msgHandler. The resend button restarts a 60-second countdown and
 * calls sendCode, which chooses the forgot-password, email or SMS route. Each route's replies land
 * in its own handler, which hides the shared progress overlay and shows a toast. showpg and hidepg
 * share the isShow flag and a 15-second timeout runnable, so every request that shows the overlay
 * relies on a reply or that timeout to clear it.
 */
package quavatra.qh.com.quavatra;

import quavatra.qh.com.quavatra.constant.Contants;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import my.ui.MyActivity;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import quavatra.qh.com.quavatra.data.StringSpecification;

import tools.PostThread;
import tools.SendThread;
import tools.Tool;

public class CodeActivity extends MyActivity {
    public ImageView ic_back;
    public RelativeLayout rel_pb;
    public TextView tv_ss;
    public TextView tv_num;

    public EditText et_input;

    public TextView tv_1;
    public TextView tv_2;
    public TextView tv_3;
    public TextView tv_4;
    public TextView tv_5;
    public TextView tv_6;

    public TextView tv_error;

    public Context mContext;
    public Resources mResources;
    public MyApplication myApplication;
    /**
     * Target phone number or email from the launch bundle; sent as "phone" in the check request
     * and used by sendCode to pick the route.
     */
    public String num = "";
    /**
     * Prefix shown before a numeric num; forwarded to InputPwdActivity with a space appended.
     */
    public String type = "";
    /**
     * When true, resend goes through getCode_f_pwd instead of the registration routes, and the
     * flag is forwarded with the code.
     */
    public boolean isf = false;

    /**
     * Posted to only by checkcode: 0 means the code was accepted, 1 wrong code, 2 expired code, 3
     * any other server flag. Messages run on the main thread that builds the activity, so views
     * can be touched here.
     */
    public Handler msgHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    // The code is rebuilt from the six boxes before clearCode empties them;
                    // exceptions while reading are ignored and leave whatever was read so far.
                    String code = "";
                    try {
                        for (int i = 0; i < 6; i++) {
                            code += tvs[i].getText().toString();
                        }
                    } catch (Exception e) {

                    }
                    // Emptying the input here also resets the boxes, so returning to this screen
                    // shows a blank code.
                    clearCode();
                    hidepg();
                    Intent intent = new Intent(CodeActivity.this, InputPwdActivity.class);
                    Bundle bundle = new Bundle();
                    // The type gets a trailing space before it is forwarded, e.g. "+1" becomes "+1
                    // ".
                    bundle.putString("type", type + " ");
                    bundle.putString("num", num);
                    bundle.putString("code", code);
                    bundle.putBoolean("isf", isf);
                    intent.putExtra("data", bundle);
                    startActivity(intent);
                    break;
                }
                // Wrong code: show the error label, empty the input and force the keyboard back so
                // the user can retype at once; the label hides again on the first typed character.
                case 1: {
                    tv_error.setVisibility(View.VISIBLE);
                    clearCode();
                    et_input.setText("");
                    et_input.setFocusable(true);
                    et_input.setFocusableInTouchMode(true);
                    et_input.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.showSoftInput(et_input, InputMethodManager.SHOW_FORCED);
                    }
                    Tool.showToast(mContext, mResources.getString(R.string.Verification_code_error), Toast.LENGTH_SHORT);
                    hidepg();
                    break;
                }
                // Expired code: same reset as case 1 but without the error label, only a timeout
                // toast.
                case 2: {
                    clearCode();
                    et_input.setText("");
                    et_input.setFocusable(true);
                    et_input.setFocusableInTouchMode(true);
                    et_input.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.showSoftInput(et_input, InputMethodManager.SHOW_FORCED);
                    }
                    Tool.showToast(mContext, mResources.getString(R.string.verification_code_timeout), Toast.LENGTH_SHORT);
                    hidepg();
                    break;
                }
                case 3:
                    Tool.showToast(mContext, "error!", Toast.LENGTH_SHORT);
                    hidepg();
                    break;
                default:
                    break;
            }
            // Returning false lets the Handler fall back to its own handleMessage, which does
            // nothing on a plain Handler.
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code);

        // When no bundle is passed, type and num stay empty strings.
        Bundle bundle = getIntent().getBundleExtra("data");

        mContext = getApplicationContext();
        mResources = getResources();
        myApplication = (MyApplication) getApplication();
        init();
        setListener();
        // Registers this screen in the application's activity list.
        myApplication.myActivities.add(this);

        if (bundle != null) {
            type = bundle.getString("type");
            num = bundle.getString("num");
            isf = bundle.getBoolean("isf");
            // A numeric num is shown after the type, e.g. AlreadySend + "+1" + "5550100"; anything
            // else is shown after the email label and a space.
            if(Tool.isNum(num)){
                tv_num.setText(mResources.getString(R.string.AlreadySend) + type + num);
            }else{
                String em = mResources.getString(R.string.email) + " ";
                tv_num.setText(mResources.getString(R.string.AlreadySend) + em + num);
            }

        }

        // Focus the input and force the keyboard open so the user can type the code without
        // tapping.
        et_input.setFocusable(true);
        et_input.setFocusableInTouchMode(true);
        et_input.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(et_input, InputMethodManager.SHOW_FORCED);
        }

    }

    @Override
    protected void onDestroy() {
        // Close the keyboard before the window goes away.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(et_input.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        super.onDestroy();
    }

    /**
     * Must run after setContentView, because it looks up views, and before setListener, which
     * attaches listeners to those views.
     */
    public void init() {
        ic_back = findViewById(R.id.img_back);
        rel_pb = findViewById(R.id.rel_pb);
        tv_ss = findViewById(R.id.tv_ss);
        tv_num = findViewById(R.id.tv_num);

        et_input = findViewById(R.id.et_input);

        tv_1 = findViewById(R.id.tv_1);
        tv_2 = findViewById(R.id.tv_2);
        tv_3 = findViewById(R.id.tv_3);
        tv_4 = findViewById(R.id.tv_4);
        tv_5 = findViewById(R.id.tv_5);
        tv_6 = findViewById(R.id.tv_6);

        tv_error = findViewById(R.id.tv_error);

        // Array index is the digit position, so tvs[0] shows the first typed character.
        tvs[0] = tv_1;
        tvs[1] = tv_2;
        tvs[2] = tv_3;
        tvs[3] = tv_4;
        tvs[4] = tv_5;
        tvs[5] = tv_6;

        // Runs before the text watcher is attached, so only the direct setText calls clear the
        // boxes here.
        clearCode();
    }
    /**
     * Makes onResume start the countdown only on the first resume, so coming back from
     * InputPwdActivity does not restart it.
     */
    private boolean isfrist = true;

    @Override
    protected void onResume() {
        if (isfrist) {
            isfrist = false;
            start();
        }
        super.onResume();
    }

    /**
     * Once the watcher is attached, the final setText("") also triggers onTextChanged, which
     * clears the boxes a second time and hides nothing else.
     */
    public void clearCode() {
        tv_1.setText("");
        tv_2.setText("");
        tv_3.setText("");
        tv_4.setText("");
        tv_5.setText("");
        tv_6.setText("");
        et_input.setText("");
    }

    public void setListener() {
        ic_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_ss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The countdown restarts only after it has reached 0, but a send request goes out
                // on every tap, including taps during the countdown.
                if(n == 0){
                    start();
                }
                sendCode();
            }
        });
        et_input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                Log.e("==","" + s.toString());
                String newstr = s.toString();
                // Boxes are updated only for up to six characters, e.g. "12" gives tvs[0]="1",
                // tvs[1]="2" and the rest empty; longer text leaves the boxes and codeNum as they
                // were.
                if (newstr.length() <= 6) {
                    for (int i = 0; i < 6; i++) {
                        if (i >= newstr.length()) {
                            tvs[i].setText("");
                        } else {
                            String display = newstr.substring(i,
                                    i + 1);
                            tvs[i].setText(display);
                        }

                    }
                    codeNum = newstr.length();
                }

                // The error label from a wrong code disappears as soon as anything is typed.
                if (newstr.length() > 0) {
                    tv_error.setVisibility(View.INVISIBLE);
                }
                // Every change that leaves six or more characters hides the keyboard and sends a
                // fresh check request.
                if (newstr.length() >= 6) {
                    InputMethodManager imm = (InputMethodManager) CodeActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(et_input.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    checkCode();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }


    /**
     * Removing pending callbacks before posting keeps a single countdown chain, so repeated calls
     * do not make it tick faster.
     */
    public void start() {
        n = 60;
        mHandler.removeCallbacks(mRunnable);
        mHandler.post(mRunnable);
    }

    /**
     * Six boxes, filled by init; indexing follows typing order.
     */
    public TextView tvs[] = new TextView[6];
    /**
     * Number of characters currently mirrored, 0 to 6.
     */
    public int codeNum = 0;
    /**
     * Seconds left on the resend countdown; 0 means the countdown has finished and the resend tap
     * may restart it.
     */
    public int n = 60;
    public Handler mHandler = new Handler();
    /**
     * Decrements before drawing, so the first tick right after start shows 59s; it re-posts itself
     * every 1000 ms, and after 60 ticks n is 0 and the resend label appears.
     */
    public Runnable mRunnable = new Runnable() {

        @Override
        public void run() {
            n--;
            String countdownTxt = mResources.getString(R.string.sended);
            countdownTxt += "(" + n + "s)";
            tv_ss.setText(countdownTxt);

            if (n <= 0) {
                tv_ss.setText(mResources.getString(R.string.resended));
                // stays at 0 so that tapping resend restarts the countdown
                n = 0;
                mHandler.removeCallbacks(mRunnable);
            } else {
                mHandler.postDelayed(mRunnable, 1000);
            }
        }
    };

    /**
     * Reads the six boxes, so only the mirrored first six characters are sent even if the field
     * holds more.
     */
    public void checkCode() {
        String code = "";
        try {
            for (int i = 0; i < 6; i++) {
                code += tvs[i].getText().toString();
            }
        } catch (Exception e) {

        }

        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        // num goes under the key "phone" whether it is a number or an email address.
        NameValuePair phonePair = new BasicNameValuePair("phone", num);
        NameValuePair codePair = new BasicNameValuePair("code", code);
        pairs.add(phonePair);
        pairs.add(codePair);

        Log.e("--", "pairs=" + pairs.toString());

        // The thread is started before the overlay is shown; the reply goes to checkcode.
        SendThread send = new SendThread(Contants.checkCode, pairs, checkcode);
        send.start();
        showpg();
    }

    /**
     * Maps the reply's "flag" to msgHandler codes: "5" to 0, "6" to 1, "7" to 2, anything else to
     * 3. Unparsable JSON or a missing flag posts nothing, so the overlay stays until the 15-second
     * timeout hides it and shows the overtime toast.
     */
    SendThread.HttpResponseInterface checkcode = new SendThread.HttpResponseInterface() {

        @Override
        public String getResult(String result, boolean isRefresh) {
            Log.e("result", "result=" + result);
            try {
                JSONObject jObject = new JSONObject(result);
                String flag = jObject.getString("flag");
                if ("5".equals(flag)) {
                    msgHandler.sendEmptyMessage(0);
                } else if ("6".equals(flag)) {
                    msgHandler.sendEmptyMessage(1);
                } else if ("7".equals(flag)) {
                    msgHandler.sendEmptyMessage(2);
                } else {
                    msgHandler.sendEmptyMessage(3);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return result;
        }
    };

    /**
     * Set while the progress overlay is visible; shared by showpg, hidepg and pgRunnable.
     */
    public boolean isShow = false;

    /**
     * A second call while the overlay is visible returns at once, so the timeout keeps counting
     * from the first call.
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
     * Cancelling pgRunnable stops the overtime toast from appearing after a reply has arrived.
     */
    public void hidepg() {
        Log.e("--", "hidepg");
        isShow = false;
        rel_pb.setVisibility(View.GONE);
        pgHandler.removeCallbacks(pgRunnable);
    }

    public Handler pgHandler = new Handler();
    /**
     * Fires 15000 ms after showpg unless hidepg cancels it; it hides the overlay and reports the
     * overtime.
     */
    public Runnable pgRunnable = new Runnable() {

        @Override
        public void run() {
            isShow = false;
            rel_pb.setVisibility(View.GONE);
            Tool.showToast(mContext,
                    mResources.getString(R.string.overtime),
                    Toast.LENGTH_SHORT);
        }
    };
    public String emailtype = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";//邮箱验证
    /**
     * The forgot-password route takes priority; otherwise the email test runs before the numeric
     * test, and input that is neither only shows an account error toast without sending.
     */
    public void sendCode() {
        String num = this.num;
        if(isf){
            getCode_f_pwd();
            return;
        }
        // Country code from the application, passed with the SMS request.
        int countrycode = myApplication.countrycode;
        if (isEmail(num)) {//email
            getEmailCode(num);
            showpg();
        } else if (Tool.isNum(num)) {
            // Replies for this SMS request arrive at RegsterHandler.
            PostThread thread = new PostThread(Contants.sendMessageURL, num, "",  "", 1, RegsterHandler,
					"zh", countrycode);
            thread.start();
            showpg();
        } else {
            Tool.showToast(mContext,
                    getString(R.string.account_error),
                    Toast.LENGTH_SHORT);
        }
    }
    /**
     * Pattern.matches requires the whole string to match and compiles the pattern on every call.
     */
    public boolean isEmail(String email) {
        return Pattern.matches(emailtype, email);
    }

    /**
     * Receives email-send results from resendemailcode; it hides the overlay for every message
     * code before choosing a toast.
     */
    public Handler msgcodeHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            hidepg();
            switch (msg.what) {
                case 1:
                    Tool.showToast(mContext, getString(R.string.Send_successfully),
                            Toast.LENGTH_SHORT);

                    break;
                case 2:
                    Tool.showToast(mContext, getString(R.string.mail_failed_to_send),
                            Toast.LENGTH_SHORT);
                    break;
                case 5:
                    Tool.showToast(mContext, getString(R.string.user_already_exists),
                            Toast.LENGTH_SHORT);
                    break;
                case 100:
                    Tool.showToast(mContext, getString(R.string.user_already_exists),
                            Toast.LENGTH_SHORT);
                    break;
                case 101:
                    break;
                case 102:
                    Tool.showToast(mContext, getString(R.string.verification_code_timeout),
                            Toast.LENGTH_SHORT);
                    break;
                // Code 103 also closes this screen after the success toast.
                case 103:
                    Tool.showToast(mContext, getString(R.string.Registration_successful),
                            Toast.LENGTH_SHORT);
                    finish();
                    break;
                // Code 104 shows two toasts in a row, the failure one and then the code error one.
                case 104:
                    Tool.showToast(mContext, getString(R.string.Registration_failed),
                            Toast.LENGTH_SHORT);
                    // falls through to the code error toast
                case 106:
                    Tool.showToast(mContext, getString(R.string.Verification_code_error),
                            Toast.LENGTH_SHORT);
                    break;
                case 107:
                    Tool.showToast(mContext, getString(R.string.code_over),
                            Toast.LENGTH_SHORT);
                    break;
                case 0:
                    Tool.showToast(mContext, getString(R.string.sendfailure),
                            Toast.LENGTH_SHORT);
                    break;
                default:
                    break;
            }
            return false;
        }
    });
    /**
     * Handles replies for the SMS route. Every message hides the overlay first; within each what,
     * msg.obj is compared as a string, and values not listed show no toast.
     */
    Handler RegsterHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            hidepg();
            switch (msg.what) {
                // 2048 maps obj "0" to "5" onto the send-result toasts.
                case 2048:
                    if (msg.obj.toString().equals("0")) {
                        Tool.showToast(mContext, getString(R.string.EnterTel),
                                Toast.LENGTH_SHORT);
                    } else if (msg.obj.toString().equals("1")) {
                        Tool.showToast(mContext, getString(R.string.Send_successfully),
                                Toast.LENGTH_SHORT);
                    } else if (msg.obj.toString().equals("2")) {
                        Tool.showToast(mContext, getString(R.string.illegal_cell_phone_number),
                                Toast.LENGTH_SHORT);
                    } else if (msg.obj.toString().equals("3")) {
                        Tool.showToast(mContext, getString(R.string.send_frequently),
                                Toast.LENGTH_SHORT);
                    } else if (msg.obj.toString().equals("4")) {
                        Tool.showToast(mContext, getString(R.string.SMS_failed_to_send),
                                Toast.LENGTH_SHORT);
                    } else if (msg.obj.toString().equals("5")) {
                        Tool.showToast(mContext, getString(R.string.user_already_exists),
                                Toast.LENGTH_SHORT);
                    }
                    break;
                // 2049 maps obj "0" to "4"; "3" also closes this screen.
                case 2049:
                    if (msg.obj.toString().equals("0")) {
                        Tool.showToast(mContext, getString(R.string.user_already_exists),
                                Toast.LENGTH_SHORT);
                    } else if (msg.obj.toString().equals("1")) {
                        Tool.showToast(mContext, getString(R.string.Verification_code_error),
                                Toast.LENGTH_SHORT);
                    } else if (msg.obj.toString().equals("2")) {
                        Tool.showToast(mContext, getString(R.string.verification_code_timeout),
                                Toast.LENGTH_SHORT);
                    } else if (msg.obj.toString().equals("3")) {
                        Tool.showToast(mContext, getString(R.string.Registration_successful),
                                Toast.LENGTH_SHORT);
                        finish();
                    } else if (msg.obj.toString().equals("4")) {
                        Tool.showToast(mContext, getString(R.string.Registration_failed),
                                Toast.LENGTH_SHORT);
                    }
                    break;
                // 2053: obj "1" also closes this screen.
                case 2053:
                    if (msg.obj.toString().equals("0")) {
                        Tool.showToast(mContext, getString(R.string.this_email_is_alrealdy_registered),
                                Toast.LENGTH_SHORT);
                    } else if (msg.obj.toString().equals("1")) {
                        Tool.showToast(mContext, getString(R.string.Registration_successful),
                                Toast.LENGTH_SHORT);
                        finish();
                    } else if (msg.obj.toString().equals("2")) {
                        Tool.showToast(mContext, getString(R.string.mail_failed_to_send),
                                Toast.LENGTH_SHORT);

                    }
                    break;
                case 2054:
                    Tool.showToast(mContext, getString(R.string.Verification_code_error),
                            Toast.LENGTH_SHORT);
                    break;
                case 2055:
                    Tool.showToast(mContext, getString(R.string.code_over),
                            Toast.LENGTH_SHORT);
                    break;
                // 1280 gets a general send-failure toast.
                case 1280:
                    Tool.showToast(mContext, getString(R.string.sendfailure),
                            Toast.LENGTH_SHORT);
                    break;
                default:
                    break;
            }
        }

        ;
    };

    /**
     * Sends only the email address; the caller shows the overlay and resendemailcode handles the
     * reply.
     */
    public void getEmailCode(String email) {
        List<NameValuePair> pairs = new ArrayList<>();
        NameValuePair emaiPair = new BasicNameValuePair("email", email);
        pairs.add(emaiPair);
        SendThread send = new SendThread(Contants.sendEmailCodeURL, pairs, resendemailcode);
        send.start();
    }

    /**
     * Parses the email-send reply and posts its result code to msgcodeHandler.
     */
    public SendThread.HttpResponseInterface resendemailcode = new SendThread.HttpResponseInterface() {

        @Override
        public String getResult(String result, boolean isRefresh) {
            Log.e("code ", "result = " + result);

            try {
                JSONObject jObject = new JSONObject(result);
                String flag = jObject.getString("flag");
                // "msg" is required: a reply without it throws here, posts nothing, and leaves the
                // overlay to the 15-second timeout.
                String msg = jObject.getString("msg");
                // Flags "5" and "2" post their own message; any flag but "5", "2" and "1" posts 0.
                if (flag.equals("5")) {
                    msgcodeHandler.sendEmptyMessage(5);
                } else if (flag.equals("2")) {
                    msgcodeHandler.sendEmptyMessage(2);
                } else if (flag.equals("1")) {
                    Log.e("--", "send ok");
                    msgcodeHandler.sendEmptyMessage(1);
                } else {
                    Log.e("--", "send false");
                    msgcodeHandler.sendEmptyMessage(0);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return result;
        }
    };
    /**
     * Forgot-password send. A numeric num must also pass one of the two StringSpecification checks
     * or only a parameter toast is shown. An email uses the email endpoint. Anything else shows
     * the mail-failed toast. Both requests report to forgetHandler.
     */
    public void getCode_f_pwd(){
        String emailurl = Contants.sendEmailByforgetPwd_URL;
        String numurl = Contants.verificationZHURL;
        if (Tool.isNum(num)) {
            Boolean isNUm = new StringSpecification().isNumLegal(num);
            Boolean isNUm199 = new StringSpecification().isNumLegal199(num);
            // Either check is enough; the number must pass at least one of them.
            if (isNUm || isNUm199) {
                PostThread thread = new PostThread(numurl, num,
                        "", "",
                        1, forgetHandler, "zh",
                        myApplication.countrycode);
                thread.start();
                showpg();
            } else {
                Tool.showToast(getApplicationContext(), mResources.getString(R.string.corresponding_parameters), Toast.LENGTH_SHORT);
            }

        } else if (isEmail(num)) {
            PostThread thread = new PostThread(emailurl, num,
                    "", "",
                    1, forgetHandler, "en",
                    myApplication.countrycode);
            thread.start();
            showpg();

        } else {
            Tool.showToast(getApplicationContext(), getString(R.string.mail_failed_to_send),
                    Toast.LENGTH_SHORT);

        }
    }
    /**
     * Handles forgot-password replies; it hides the overlay first, and unmatched obj values show
     * nothing.
     */
    Handler forgetHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            hidepg();
            switch (msg.what) {
                case 2048:
                    if (msg.obj.toString().equals("1")) {
                        Tool.showToast(getApplicationContext(), getString(R.string.Send_successfully),
                                Toast.LENGTH_SHORT);
                    } else if (msg.obj.toString().equals("2")) {
                        Tool.showToast(getApplicationContext(), getString(R.string.illegal_cell_phone_number),
                                Toast.LENGTH_SHORT);
                    } else if (msg.obj.toString().equals("3")) {
                        Tool.showToast(getApplicationContext(), getString(R.string.send_frequently),
                                Toast.LENGTH_SHORT);
                    } else if (msg.obj.toString().equals("4")) {
                        Tool.showToast(getApplicationContext(), getString(R.string.SMS_failed_to_send),
                                Toast.LENGTH_SHORT);
                    } else if (msg.obj.toString().equals("5")) {
                        Tool.showToast(getApplicationContext(), getString(R.string.You_are_not_a_user_yet_please),
                                Toast.LENGTH_SHORT);
                    }

                    break;
                // 2051 with obj "0" closes this screen after the reset-complete toast; "1" and "6"
                // show the same code error toast.
                case 2051:
                    if (msg.obj.toString().equals("0")) {
                        Tool.showToast(getApplicationContext(), getString(R.string.Password_reset_complete),
                                Toast.LENGTH_SHORT);
                        finish();
                    } else if (msg.obj.toString().equals("1")) {
                        Tool.showToast(getApplicationContext(), getString(R.string.Verification_code_error),
                                Toast.LENGTH_SHORT);
                    } else if (msg.obj.toString().equals("2")) {
                        Tool.showToast(getApplicationContext(), getString(R.string.verification_code_timeout),
                                Toast.LENGTH_SHORT);
                    } else if (msg.obj.toString().equals("3")) {
                        Tool.showToast(getApplicationContext(), getString(R.string.password_change_failed),
                                Toast.LENGTH_SHORT);
                    } else if (msg.obj.toString().equals("4")) {
                        Tool.showToast(getApplicationContext(), getString(R.string.You_are_not_a_user_yet),
                                Toast.LENGTH_SHORT);
                    } else if (msg.obj.toString().equals("6")) {
                        Tool.showToast(getApplicationContext(), getString(R.string.Verification_code_error),
                                Toast.LENGTH_SHORT);
                    }
                    break;
                // 2054 maps obj "0" to "3" onto the email send toasts.
                case 2054:
                    if (msg.obj.toString().equals("0")) {
                        Tool.showToast(getApplicationContext(), getString(R.string.this_email_is_not_registered),
                                Toast.LENGTH_SHORT);
                    } else if (msg.obj.toString().equals("1")) {
                        Tool.showToast(getApplicationContext(), getString(R.string.mail_sent_successfully),
                                Toast.LENGTH_SHORT);
                    } else if (msg.obj.toString().equals("2")) {
                        Tool.showToast(getApplicationContext(), getString(R.string.mail_failed_to_send),
                                Toast.LENGTH_SHORT);
                    } else if (msg.obj.toString().equals("3")) {
                        Tool.showToast(getApplicationContext(), getString(R.string.You_have_not_activated_yet),
                                Toast.LENGTH_SHORT);
                    }
                    break;
                // 1280 uses a long toast here, unlike the short one in RegsterHandler.
                case 1280:
                    Tool.showToast(getApplicationContext(), getString(R.string.sendfailure),
                            Toast.LENGTH_LONG);
                    break;

                default:
                    break;
            }
        }
    };
}
