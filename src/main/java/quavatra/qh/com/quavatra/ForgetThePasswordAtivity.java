/*
 * Resets a forgotten password by phone when myApplication.countrycode is non-zero, or by email
 * when it is zero. The code button asks for a verification code through PostThread, and the
 * confirm button checks the password length and match before submitting. Phone resets go through
 * PostThread, and email resets go through resetPWD, which MD5-hashes the password and posts it
 * with SendThread. Replies reach forgetHandler as Messages keyed by what (2048, 2051, 2054, 1280),
 * which show toasts, and a completed reset closes the screen. Because onResume re-reads the
 * country on every resume, the mode in use is whatever was last chosen in the country picker.
 */
package quavatra.qh.com.quavatra;

import quavatra.qh.com.quavatra.constant.Contants;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.regex.Pattern;

import my.ui.MyActivity;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import quavatra.qh.com.quavatra.data.StringSpecification;
import quavatra.qh.com.quavatra.ui.wifi.mysidebar.ContactViewActivity;

import tools.MD5Util;
import tools.PostThread;
import tools.SendThread;

/**
 * The same four fields serve both modes: ed_phone holds a phone number or an email address
 * depending on countrycode at the moment a button is clicked.
 */
public class ForgetThePasswordAtivity extends MyActivity {

    private TextView tv_country;
    private TextView tv_country_code;
    private RelativeLayout rel_country;
    private EditText ed_phone,ed_verification,ed_password,ed_password_again;
    private Button btn_confim,btn_login,btn_getCode;
    private ImageView img_lock1,img_lock2,img_code,img_phone,img_showSetPassword,imge_showSetPasswordAgain;

    /**
     * flag1 and flag2 record each password field's last toggle; every tap on the right-hand icon
     * flips the flag and swaps the transformation method.
     */
    private boolean flag1 = false;
    private boolean flag2 = false;

    /**
     * countrycode and countryname are read from here both in onResume and inside the click
     * handlers, so the mode is decided at click time.
     */
    private MyApplication myApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgetpassword);
        myApplication=(MyApplication)getApplication();
        // initView must run before clickAction: the listeners use the fields it fills, and the
        // touch listeners read the compound drawables as soon as they are created.
        initView();

        clickAction();


    }


    @Override
    protected void onResume() {
        // getCountryCode is called before countryname is read, so the label set on this resume
        // uses the refreshed value.
        myApplication.getCountryCode();

        tv_country.setText(myApplication.countryname);

        if (myApplication.countrycode!=0){
            tv_country_code.setText("");

        }else {
            tv_country_code.setText("");

        }
        super.onResume();
    }


    private void clickAction(){
        rel_country.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // No result is requested; the picked country is read back in onResume when this
                // screen returns to the front.
                Intent i=new Intent(ForgetThePasswordAtivity.this,ContactViewActivity.class);

                startActivity(i);

            }
        });


        btn_confim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The password must be 6 to 20 characters inclusive: lengths 6 and 20 pass, while
                // 5 or 21 fall to the outer else and show corresponding_parameters.
                if (!(ed_password.getText().toString().length() < 6 || ed_password.getText().toString().length() > 20)) {
                    // The match check comes before the mode switch, so both the phone and email
                    // paths reject differing passwords.
                    if (!ed_password.getText().toString().equals(ed_password_again.getText().toString())) {
                        Toast.makeText(getApplicationContext(), R.string.different_passwords, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (myApplication.countrycode != 0) {
                        // The single & operators evaluate every check. The phone must satisfy
                        // isNumLegal or isNumLegal199, the code must be exactly 6 characters and
                        // both passwords must be 6 to 20. For example, a 5-character code such as
                        // "12345" fails and shows the parameter toast.
                        if ((new StringSpecification().isNumLegal(ed_phone.getText().toString()) || new StringSpecification().isNumLegal199(ed_phone.getText().toString())) & !(ed_password.getText().toString().length() < 6 || ed_password.getText().toString().length() > 20) & !(ed_verification.getText().toString().length() != 6) & !(ed_password_again.getText().toString().length() < 6 || ed_password_again.getText().toString().length() > 20)) {
                            // forgetHandler is handed to the thread, and the reset outcome is
                            // expected back on it; the country code travels with the phone number.
                            new PostThread(Contants.setpasswordZHURL, ed_phone.getText().toString(), ed_password.getText().toString(), ed_verification.getText().toString(), 4, forgetHandler, "zh",myApplication.countrycode).start();
                        } else {

                            Toast.makeText(getApplicationContext(), R.string.corresponding_parameters, Toast.LENGTH_SHORT).show();

                        }
                    } else {

                        // On the email path only the outer password-length and match checks apply.
                        // The code is sent exactly as typed.
                        if (isEmail(ed_phone.getText().toString())) {
                            // The arguments follow resetPWD's own order: email, captcha, password.
                            resetPWD(ed_phone.getText().toString(),ed_verification.getText().toString(),  ed_password.getText().toString());


                        } else {


                            // An address that fails isEmail gets the mail_failed_to_send toast,
                            // although nothing was sent.
                            Toast.makeText(getApplicationContext(), getString(R.string.mail_failed_to_send), Toast.LENGTH_SHORT).show();




                        }


                    }
                }
                else{


                    Toast.makeText(getApplicationContext(), R.string.corresponding_parameters, Toast.LENGTH_SHORT).show();


                }


            }
        });




        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // This button only closes this screen; no login activity is started, so the user
                // returns to whatever screen lies beneath it.
                finish();

            }
        });

        btn_getCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {





                // This uses the same countrycode switch as confirm: non-zero requests an SMS code
                // for the phone number, and zero requests an email for the address.
                if (myApplication.countrycode != 0) {


                    if ((new StringSpecification().isNumLegal(ed_phone.getText().toString())) || new StringSpecification().isNumLegal199(ed_phone.getText().toString())) {
                        // The password and code slots are empty because a code request needs only
                        // the phone number and country code.
                        new PostThread(Contants.verificationZHURL, ed_phone.getText().toString(), "", "", 1, forgetHandler, "zh",myApplication.countrycode).start();
                    } else {

                        Toast.makeText(getApplicationContext(), R.string.corresponding_parameters, Toast.LENGTH_SHORT).show();
                    }

                } else {
                    if (isEmail(ed_phone.getText().toString())) {
                        // The email request passes "en" where the phone request passes "zh".
                        new PostThread(Contants.sendEmailByforgetPwd_URL, ed_phone.getText().toString(), "", "", 1, forgetHandler, "en",myApplication.countrycode).start();


                    } else {


                        Toast.makeText(getApplicationContext(), getString(R.string.mail_failed_to_send), Toast.LENGTH_SHORT).show();


                    }

                }

            }
        });



        ed_password.setOnTouchListener(new View.OnTouchListener() {
            // Index 2 is the right-hand compound drawable. It is captured once, when the listener
            // is built, so a drawable set later is not seen.
            Drawable drawable = ed_password.getCompoundDrawables()[2];

            //如果右边没有图片，不再处理
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (drawable == null)
                    return false;
                // Only ACTION_UP toggles, so one tap flips the state once instead of on both down
                // and up.
                if (event.getAction() != MotionEvent.ACTION_UP)
                    return false;
                // Hit test for the icon area: with width 600, right padding 20 and an icon 48
                // wide, a touch only toggles when x > 532.
                if (event.getX() > ed_password.getWidth()
                        - ed_password.getPaddingRight()
                        - drawable.getIntrinsicWidth()) {


                    if (flag1) {
                        flag1 = false;

                        ed_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());

                    } else {
                        flag1 = true;

                        ed_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    }

                }


                // Returning false lets the EditText still handle the touch, so the cursor and
                // keyboard behave normally.
                return false;
            }
        });




        ed_password_again.setOnTouchListener(new View.OnTouchListener() {
            Drawable drawable = ed_password_again.getCompoundDrawables()[2];

            //如果右边没有图片，不再处理
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (drawable == null)
                    return false;
                if (event.getAction() != MotionEvent.ACTION_UP)
                    return false;
                if (event.getX() > ed_password_again.getWidth()
                        - ed_password_again.getPaddingRight()
                        - drawable.getIntrinsicWidth()) {


                    // Here flag2 true means the text is shown, whereas in the first field flag1
                    // true means masked; the two fields use opposite conventions.
                    if (flag2) {
                        flag2 = false;
                        ed_password_again.setTransformationMethod(
                                PasswordTransformationMethod.getInstance());

                    } else {
                        flag2 = true;
                        ed_password_again
                                .setTransformationMethod(HideReturnsTransformationMethod
                                        .getInstance());
                    }

                }


                return false;
            }
        });




    }

    private void initView(){

        tv_country=findViewById(R.id.tv_country);
        tv_country_code=findViewById(R.id.tv_country_code);

        rel_country=findViewById(R.id.rel_country);

        btn_confim=findViewById(R.id.btn_forget);
        btn_login=findViewById(R.id.btn_forgettologin);
        btn_getCode=findViewById(R.id.btn_forget_verification_Code);


        ed_phone=findViewById(R.id.ed_forget_phone);
        ed_verification=findViewById(R.id.ed_forget_verification_Code);
        ed_password=findViewById(R.id.ed_forget_password);
        ed_password_again=findViewById(R.id.ed_forget_confirmcode);
        img_showSetPassword=findViewById(R.id.img_forget_setshowpassword);
        imge_showSetPasswordAgain=findViewById(R.id.img_forget_setshowpasswordagain);
        img_lock1=findViewById(R.id.img_lock1);
        img_lock2=findViewById(R.id.img_lock2);
        img_code=findViewById(R.id.img_forget_code);
        img_phone=findViewById(R.id.img_forget_phone);



        String phoneLanguage = "zh";

        if (!"zh".equals(phoneLanguage)) {
            img_lock1.setVisibility(View.GONE);
            img_lock2.setVisibility(View.GONE);

            img_code.setVisibility(View.GONE);
            btn_getCode.setVisibility(View.GONE);
            img_showSetPassword.setVisibility(View.GONE);
            imge_showSetPasswordAgain.setVisibility(View.GONE);

            img_phone.setVisibility(View.GONE);
            ed_password.setVisibility(View.GONE);
            ed_password_again.setVisibility(View.GONE);
            ed_verification.setVisibility(View.GONE);


            new StringSpecification().setEditTextHintSize(ed_phone, getString(R.string.EnterTel), 13);

        }


    }

    /**
     * The no-argument Handler binds to the looper of the thread creating the activity, the main
     * thread, so worker-thread replies are handled where toasts and finish() are allowed.
     */
    Handler forgetHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Replies to a phone code request: "0" shows nothing, "1" to "5" map to their
                // toasts, and any other value is ignored.
                case 2048:
                    if (!msg.obj.toString().equals("0")) {
                        if (msg.obj.toString().equals("1")) {
                            Toast.makeText(getApplicationContext(), getString(R.string.Send_successfully), Toast.LENGTH_SHORT).show();
                        } else if (msg.obj.toString().equals("2")) {
                            Toast.makeText(getApplicationContext(), getString(R.string.illegal_cell_phone_number), Toast.LENGTH_SHORT).show();
                        } else if (msg.obj.toString().equals("3")) {
                            Toast.makeText(getApplicationContext(), getString(R.string.send_frequently), Toast.LENGTH_SHORT).show();
                        } else if (msg.obj.toString().equals("4")) {
                            Toast.makeText(getApplicationContext(), getString(R.string.SMS_failed_to_send), Toast.LENGTH_SHORT).show();
                        } else if (msg.obj.toString().equals("5")) {
                            Toast.makeText(getApplicationContext(), getString(R.string.You_are_not_a_user_yet_please), Toast.LENGTH_SHORT).show();
                        }
                    }

                    break;
                // Reset outcomes: only "0" closes the screen. resetPWD maps server flag 1 to "0",
                // 6 to "1" and 2 to "2", so the "6" branch here is reached only by values sent
                // directly as "6".
                case 2051:

                    if (msg.obj.toString().equals("0")) {
                        Toast.makeText(getApplicationContext(), getString(R.string.Password_reset_complete), Toast.LENGTH_SHORT).show();
                        finish();
                    } else if (msg.obj.toString().equals("1")) {
                        Toast.makeText(getApplicationContext(), getString(R.string.Verification_code_error), Toast.LENGTH_SHORT).show();
                    } else if (msg.obj.toString().equals("2")) {
                        Toast.makeText(getApplicationContext(), getString(R.string.verification_code_timeout), Toast.LENGTH_SHORT).show();
                    } else if (msg.obj.toString().equals("3")) {
                        Toast.makeText(getApplicationContext(), getString(R.string.password_change_failed), Toast.LENGTH_SHORT).show();
                    } else if (msg.obj.toString().equals("4")) {
                        Toast.makeText(getApplicationContext(), getString(R.string.You_are_not_a_user_yet), Toast.LENGTH_SHORT).show();
                    }

                    else if(msg.obj.toString().equals("6")) {
                        Toast.makeText(getApplicationContext(), getString(R.string.Verification_code_error), Toast.LENGTH_SHORT).show();
                    }


                    break;

                // The raw reply is always toasted first, so a known code produces two toasts: the
                // raw value, then its mapped message.
                case 2054:


                    Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_LONG).show();


                    if (msg.obj.toString().equals("0")) {

                        Toast.makeText(getApplicationContext(), getString(R.string.this_email_is_not_registered), Toast.LENGTH_SHORT).show();

                    } else if (msg.obj.toString().equals("1")) {
                        Toast.makeText(getApplicationContext(), getString(R.string.mail_sent_successfully), Toast.LENGTH_SHORT).show();

                    } else if (msg.obj.toString().equals("2")) {
                        Toast.makeText(getApplicationContext(), getString(R.string.mail_failed_to_send), Toast.LENGTH_SHORT).show();
                    } else if (msg.obj.toString().equals("3")) {
                        Toast.makeText(getApplicationContext(), getString(R.string.You_have_not_activated_yet), Toast.LENGTH_SHORT).show();
                    }


                    break;

                // Nothing in obj is read here, which is why resetPWD can send this as an empty
                // message.
                case 1280:


                    Toast.makeText(getApplicationContext(), getString(R.string.sendfailure), Toast.LENGTH_LONG).show();

                    break;
            }
        }
    };


    public String emailtype="^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";


    /**
     * Pattern.matches compiles the expression on each call and requires the whole string to match,
     * so surrounding spaces make it fail.
     */
    public boolean isEmail(String str){

        return Pattern.matches(emailtype,str);

    }


    //设置密码
    public void resetPWD(String email,String captcha,String password) {
        // Only the password is hashed; the email and captcha are sent as given.
        password = MD5Util.getMD5(password);
        ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        BasicNameValuePair passwordbpv = new BasicNameValuePair("password", password);
        BasicNameValuePair emailbpv = new BasicNameValuePair("email", email);
        BasicNameValuePair captchabpv = new BasicNameValuePair("captcha",captcha);
        params.add(passwordbpv);
        params.add(emailbpv);
        params.add(captchabpv );




        // The callback reports back only by posting Messages to forgetHandler, which keeps the UI
        // work on the main thread.
        SendThread setPwd = new SendThread(Contants.CHANGE_EMAIL_PWD_URL, params, new SendThread.HttpResponseInterface() {


            @Override
            public String getResult(String result, boolean b) {
                try {
                    // Both "flag" and "msg" must be present. A missing key or a non-JSON reply
                    // throws, and the catch below shows the send failure (1280).
                    JSONObject jsonObject = new JSONObject(result);
                    String flag=jsonObject.getString("flag");
                    String msg=jsonObject.getString("msg");

                    // Example: {"flag":"1","msg":"ok"} posts 2051 with "0", so the user sees
                    // Password_reset_complete and the screen closes. Any flag other than 1, 2 or 6
                    // posts nothing.
                    if ("2".equals(flag)) {
                        Message message=new Message();
                        message.what=2051;
                        message.obj="2";
                        forgetHandler.sendMessage(message);

                    } else if ("6".equals(flag)) {

                        Message message=new Message();
                        message.what=2051;
                        message.obj="1";
                        forgetHandler.sendMessage(message);


                    }

                    else if ("1".equals(flag)) {

                        Message message=new Message();
                        message.what=2051;
                        message.obj="0";
                        forgetHandler.sendMessage(message);



                    }


                }catch (Exception e){
                    forgetHandler.sendEmptyMessage(1280);

                }

                return result;
            }
        });

        // resetPWD returns immediately; the outcome arrives later through forgetHandler.
        setPwd.start();

    }



}
