/*
 * Shows the name of the Wi-Fi network the phone is on, lets the user type the password and toggle
 * whether it is visible, and on confirmation stores the network name, BSSID and password in the
 * shared MyApplication object before signalling the host SetWIFIActivity. onCreate captures the
 * context, the EspWifiAdminSimple helper and the activity. Both the polling runnable and is5G
 * depend on these. A Handler loop started in onResume refreshes the network label every 500 ms.
 * is5G reads that label to decide whether to warn about a 5 GHz network. The password saved under
 * "wifipwd" is restored into the field each time the view is created.
 */
package quavatra.qh.com.quavatra.ui.wifi.MyFragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import my.ui.MyDialog;

import quavatra.qh.com.quavatra.MyApplication;
import quavatra.qh.com.quavatra.R;
import quavatra.qh.com.quavatra.ui.wifi.PopErrorMsg;
import quavatra.qh.com.quavatra.ui.wifi.PopMsg;
import quavatra.qh.com.quavatra.ui.wifi.SetWIFIActivity;
import quavatra.qh.com.quavatra.ui.wifi.espressif.iot.esptouch.demo_activity.EspWifiAdminSimple;

import tools.Tool;

public class SetWIFIFragment1 extends Fragment {
    /**
     * Application-wide object through which the chosen wifi_name, BSSID and wifi_pwd are passed to
     * the rest of the flow, and whose settings hold the saved password.
     */
    public MyApplication mMyApplication;
    public TextView tv_wifi_name;
    public EditText et_pwd;
    public ImageView img_open_pwd;
    public TextView tv_ok;
    private TextView tv_next, tv_lookHelp;
    private TextView tv_openwifi, tv_msg4, tv_msg5;
    /**
     * True means the password field shows plain text; it starts true to match the open-eye icon
     * set in setListener.
     */
    public boolean isShowPWD = true;
    public EspWifiAdminSimple mWifiAdmin;
    public Context mContext;
    public Resources mResources;
    /**
     * Host activity cast in onCreate; its nul() and mHandler receive the result of the confirm
     * button.
     */
    public SetWIFIActivity mSetWIFIActivity;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        Log.e("onCrView", "onCreateView Fragment1");
        View v = inflater.inflate(R.layout.fra_setwifi1, container, false);

        // The cast assumes the app's Application class is MyApplication; otherwise it throws
        // ClassCastException here.
        mMyApplication = (MyApplication) getActivity().getApplication();
        tv_wifi_name = v.findViewById(R.id.tv_wifi_name);
        et_pwd = v.findViewById(R.id.edtApPassword);
        tv_openwifi = v.findViewById(R.id.tv_openwifi);
        img_open_pwd = v.findViewById(R.id.img_open_pwd);
        tv_ok = v.findViewById(R.id.tv_ok);
        mResources = getResources();
        tv_msg4 = v.findViewById(R.id.tv_msg4);
        tv_msg5 = v.findViewById(R.id.tv_msg5);

        tv_msg4.setVisibility(View.GONE);
        tv_msg5.setVisibility(View.GONE);

        setListener();
        // Restores the password last written by the confirm button under "wifipwd"; the default is
        // empty on first use.
        String wifipwd = mMyApplication.settings.getString("wifipwd", "");
        et_pwd.setText(wifipwd);

        return v;
    }

    /**
     * Polls the connected SSID every 500 ms and shows it
     */
    public Handler mHandler1 = new Handler();
    /**
     * Reads the current SSID, writes it to tv_wifi_name and reschedules itself. Because the
     * reschedule sits inside the try, any exception ends the loop until the next onResume restarts
     * it.
     */
    public Runnable mRunnable1 = new Runnable() {
        @Override
        public void run() {
            try {
                String ssid = mWifiAdmin.getWifiConnectedSsid();
                String bssid = mWifiAdmin.getWifiConnectedBssid();

                // Fall back to another lookup when the SSID is reported as unknown
                if (ssid != null && ssid.contains("unknown ssid")) {
                    // Tool.getssid is the second source consulted when the admin helper cannot
                    // name the network.
                    ssid = Tool.getssid(mContext);
                }

                if (ssid != null) {
                    tv_wifi_name.setText(ssid);
                } else {
                    // A null SSID is shown as the literal "unknown ssid", so the label never stays
                    // on stale text.
                    ssid = "unknown ssid";
                    tv_wifi_name.setText(ssid);
                }

                mHandler1.postDelayed(mRunnable1, 500);
            } catch (Exception e) {
            }
        }
    };


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mContext and mWifiAdmin are set here, before onCreateView, because the click handlers,
        // the runnable and is5G all use them.
        mContext = getContext();
        mWifiAdmin = new EspWifiAdminSimple(mContext);
        mSetWIFIActivity = (SetWIFIActivity) getActivity();


    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    public void setListener() {
        tv_openwifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });

        // Sets the field to plain text on creation, matching isShowPWD = true; each tap on the eye
        // icon flips both the flag and the transformation.
        et_pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance()); //View password
        img_open_pwd.setImageResource(R.mipmap.ic_look_open);
        img_open_pwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                isShowPWD = !isShowPWD;
                if (isShowPWD) {
                    et_pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance()); //View password
                    img_open_pwd.setImageResource(R.mipmap.ic_look_open);
                } else {
                    et_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance()); //Symbol display
                    img_open_pwd.setImageResource(R.mipmap.ic_look_close);
                }

            }
        });

        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                //Hide soft keyboard
                //关软键盘
                imm.hideSoftInputFromWindow(et_pwd.getWindowToken(), 0); //强制隐藏键盘

                // Checks run in a fixed order: Wi-Fi connection, the Tool.checkNETisTECHorError
                // test, location on API 26+, then the 5 GHz warning. The first failing check shows
                // its prompt and returns, so nothing is saved.
                if (!Tool.isWifiConn(mContext)) {
                    Intent intent = new Intent(mSetWIFIActivity, PopMsg.class);
                    startActivity(intent);
                    return;
                }
                //check ssid
                if (Tool.checkNETisTECHorError(mContext)) {
                    Intent intent = new Intent(mSetWIFIActivity, PopErrorMsg.class);
                    startActivity(intent);
                    return;
                }
                //Check is open GPS
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (!Tool.isOPen(mContext)) {
                        Toast.makeText(mContext, mResources.getString(R.string.open_gps), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                // On a 5 GHz network the save runs only if the user presses the continue button.
                // The back button just closes the dialog, and tv_ok stays clickable.
                if (is5G()) {
                    final MyDialog dialog = new MyDialog(mContext, R.style.MyDialog, R.layout.activity_pop1, getResources().getString(R.string.is5gnet));
                    dialog.setBtnText(getResources().getString(R.string.gcontinue), getResources().getString(R.string.gbcak));
                    dialog.setOkListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.e("--", "OkListener");
                            mMyApplication.wifi_name = Tool.getssid(mSetWIFIActivity);
                            String bssid = mWifiAdmin.getWifiConnectedBssid();
                            //去掉双引号
                            bssid = bssid.replace("\"", "");
                            mMyApplication.BSSID = bssid;
                            mMyApplication.wifi_pwd = et_pwd.getText().toString();

                            // An empty password calls nul() and returns before message 2 is sent
                            // or anything is saved. If the activity reference is null, the code
                            // falls through and saves the empty password.
                            if ("".equals(mMyApplication.wifi_pwd)) {//用户密码为空
                                //Jump to prompt user information page
                                if (mSetWIFIActivity != null) {
                                    mSetWIFIActivity.nul();
                                    return;//弹出空密码提示框
                                }
                            }
                            if (mSetWIFIActivity != null) {
                                mSetWIFIActivity.mHandler.sendEmptyMessage(2);
                            }
                            SharedPreferences.Editor edit = mMyApplication.settings.edit();
                            edit.putString("wifipwd", mMyApplication.wifi_pwd);
                            edit.commit();
                            // Disabling the button stops a second submission; nothing in this
                            // class makes it clickable again.
                            tv_ok.setClickable(false);
                            dialog.dismiss();//Close the pop-up window
                        }
                    });
                    dialog.setCancleListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    return;
                }

                // Same save sequence as the dialog's OK handler, run directly when the network was
                // not judged to be 5 GHz.
                mMyApplication.wifi_name = Tool.getssid(mSetWIFIActivity);
                String bssid = mWifiAdmin.getWifiConnectedBssid();
                //去掉双引号
                bssid = bssid.replace("\"", "");
                mMyApplication.BSSID = bssid;
                mMyApplication.wifi_pwd = et_pwd.getText().toString();
                // Empty password: the fields are written again and nul() shows the empty-password
                // prompt before returning.
                if ("".equals(mMyApplication.wifi_pwd)) {//用户密码为空
                    mMyApplication.wifi_name = Tool.getssid(mSetWIFIActivity);
                    mWifiAdmin.getWifiConnectedBssid();
                    //去掉双引号
                    bssid = bssid.replace("\"", "");
                    mMyApplication.BSSID = bssid;
                    mMyApplication.wifi_pwd = "";

                    //Jump to prompt user information page
                    if (mSetWIFIActivity != null) {
                        mSetWIFIActivity.nul();
                        return;//弹出空密码提示框
                    }
                }
                if (mSetWIFIActivity != null) {
                    mSetWIFIActivity.mHandler.sendEmptyMessage(2);
                }
                // commit writes the preference synchronously, so the next onCreateView finds the
                // new password.
                SharedPreferences.Editor edit = mMyApplication.settings.edit();
                edit.putString("wifipwd", mMyApplication.wifi_pwd);
                edit.commit();
                tv_ok.setClickable(false);
            }
        });
    }

    /**
     * Get the current connected WIFI information, determine whether connected 5G network
     */
    public boolean is5G() {
        try {
            String ssid = tv_wifi_name.getText().toString();
            List<ScanResult> mScanResults = new ArrayList<>();
            WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            // Get all the received SSID wifi
            mScanResults = wifiManager.getScanResults();

            if (mScanResults != null) {
                if (mScanResults.size() > 0) {
                    for (int i = 0; i < mScanResults.size(); i++) {
                        ScanResult scanResult = mScanResults.get(i);
                        if (ssid.equals(scanResult.SSID)) {
                            Log.e("--", "---" + scanResult.SSID + " " + scanResult.frequency);
                            if (scanResult.SSID.contains("5G") || scanResult.SSID.contains("5g")) {
                                return true;
                            }
                            if (scanResult.frequency > 4900 && scanResult.frequency < 5900) {
                                return true;
                            } else {
                                return false;
                            }
                        }
                    }
                }

            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Removing first means repeated onResume calls never leave two chains running, which would
        // double the refresh rate.
        mHandler1.removeCallbacks(mRunnable1);
        mHandler1.post(mRunnable1);

    }

    @Override
    public void onDestroy() {
        // Stops the 500 ms loop so it does not keep touching the views after the fragment is
        // destroyed.
        mHandler1.removeCallbacks(mRunnable1);
        super.onDestroy();

    }
}
