/*
 * Runs the first page of the access-point Wi-Fi setup, where the user sees the phone's current
 * network name and types its password. A handler re-posts a polling runnable every 500 ms while
 * the fragment lives, so the displayed SSID follows network changes. The confirm button runs a
 * chain of checks: Wi-Fi connected, network type, location on API 26+, and a 5 GHz warning dialog.
 * After that it stores the password, SSID and BSSID on the shared MyApplication and sends message
 * 2 to the host activity's handler. The password is also persisted under "wifipwd", so
 * onCreateView can prefill it next time.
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

import java.util.List;

import my.ui.MyDialog;

import quavatra.qh.com.quavatra.MyApplication;
import quavatra.qh.com.quavatra.R;
import quavatra.qh.com.quavatra.ui.wifi.PopErrorMsg;
import quavatra.qh.com.quavatra.ui.wifi.PopMsg;
import quavatra.qh.com.quavatra.ui.wifi.SetAPWIFIActivity;
import quavatra.qh.com.quavatra.ui.wifi.espressif.iot.esptouch.demo_activity.EspWifiAdminSimple;

import tools.Tool;

public class SetAPWIFIFragment1 extends Fragment {

    private TextView tv_next;
    public EditText et_pwd;
    public TextView tv_wifi_name;
    public TextView tv_ok;
    private TextView tv_openwifi;
    /**
     * Starts true because setListener first puts the field in plain-text mode; the eye icon flips
     * this flag and the transformation together.
     */
    public boolean isShowPWD = true;
    public ImageView img_open_pwd;

    private TextView tv_lookHelp;

    public Context mContext;
    public EspWifiAdminSimple mWifiAdmin;
    public SetAPWIFIActivity mSetAPWIFIActivity;
    public Resources mResources;
    public MyApplication mMyApplication;

    /**
     * Needs onCreate to have run first, because setListener, the polling runnable and the confirm
     * flow use mContext, mWifiAdmin and mSetAPWIFIActivity, which are set there.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        Log.e("onCrView", "onCreateView Fragment1");
        View view = inflater.inflate(R.layout.fra_setwifi1, container, false);
        mMyApplication = (MyApplication) this.getActivity().getApplication();
        tv_wifi_name = view.findViewById(R.id.tv_wifi_name);
        et_pwd = view.findViewById(R.id.edtApPassword);
        tv_openwifi = view.findViewById(R.id.tv_openwifi);
        img_open_pwd = view.findViewById(R.id.img_open_pwd);
        tv_ok = view.findViewById(R.id.tv_ok);
        mResources = getResources();

        setListener();

        // Prefills the last password saved by the confirm button, or an empty field on first use.
        String wifipwd = mMyApplication.settings.getString("wifipwd", "");
        et_pwd.setText(wifipwd);
        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getContext();
        // The Wi-Fi helper is built once here and shared by the polling runnable and the confirm
        // flow.
        mWifiAdmin = new EspWifiAdminSimple(mContext);
        mSetAPWIFIActivity = (SetAPWIFIActivity) getActivity();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Removing before posting keeps at most one polling chain alive, even when onResume runs
        // several times.
        mHandler1.removeCallbacks(mRunnable1);
        mHandler1.post(mRunnable1);

    }

    @Override
    public void onDestroy() {
        // Stops the self-rescheduling runnable so it no longer touches this fragment's views after
        // destruction.
        mHandler1.removeCallbacks(mRunnable1);
        super.onDestroy();
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment,
     * normally the main thread, so the runnable can update views.
     */
    public Handler mHandler1 = new Handler();
    public Runnable mRunnable1 = new Runnable() {
        @Override
        public void run() {
            try {
                String ssid = mWifiAdmin.getWifiConnectedSsid();
                String bssid = mWifiAdmin.getWifiConnectedBssid();


                // When the helper reports a placeholder containing "unknown ssid", it asks
                // Tool.getssid for a second reading of the name.
                if (ssid != null && ssid.contains("unknown ssid")) {
                    ssid = Tool.getssid(mContext);
                }
                if (ssid != null) {
                    tv_wifi_name.setText(ssid);
                } else {
                    tv_wifi_name.setText("unknown ssid");
                }

                mHandler1.postDelayed(mRunnable1, 500);
            } catch (Exception ee) {
            }
        }
    };


    /**
     * Binds all click handlers; it is called from onCreateView once the views are found.
     */
    public void setListener() {
        tv_openwifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivity(intent);
            }
        });

        // Plain text to start with, matching isShowPWD = true and the open-eye icon.
        et_pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        img_open_pwd.setImageResource(R.mipmap.ic_look_open);
        img_open_pwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isShowPWD = !isShowPWD;
                if (isShowPWD) {
                    et_pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    img_open_pwd.setImageResource(R.mipmap.ic_look_open);
                } else {
                    et_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    img_open_pwd.setImageResource(R.mipmap.ic_look_close);
                }
            }
        });

        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard before any dialog or new screen opens over it.
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(et_pwd.getWindowToken(), 0);

                // The checks run in order and each failure stops the flow: no Wi-Fi opens PopMsg,
                // a failing network check opens PopErrorMsg, and on API 26+ a false Tool.isOPen
                // shows the open_gps toast.
                boolean bConn = Tool.isWifiConn(mContext);
                if (!bConn) {
                    Intent intent = new Intent(mSetAPWIFIActivity, PopMsg.class);
                    startActivity(intent);
                } else {
                    boolean bTech = Tool.checkNETisTECHorError(mContext);
                    if (bTech) {
                        Intent intent = new Intent(mSetAPWIFIActivity, PopErrorMsg.class);
                        startActivity(intent);
                    } else {
                        boolean isOk = true;
                        if (android.os.Build.VERSION.SDK_INT >= 26) {
                            isOk = Tool.isOPen(mContext);
                        }
                        if (!isOk) {
                            Toast.makeText(mContext, mResources.getString(R.string.open_gps), Toast.LENGTH_SHORT).show();
                        } else {

                            // A 5 GHz network only asks for confirmation. Continue runs the same
                            // saving steps as the plain path, and Back just closes the dialog. The
                            // return stops the plain path from also running in the background.
                            boolean is5g = is5G();
                            if (is5g) {
                                final MyDialog dialog = new MyDialog(mContext, R.style.MyDialog, R.layout.activity_pop1, getResources().getString(R.string.is5gnet));
                                dialog.setBtnText(getResources().getString(R.string.gcontinue), getResources().getString(R.string.gbcak));
                                dialog.setOkListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Log.e("--", "OkListener");
                                        mMyApplication.wifi_pwd = et_pwd.getText().toString();
                                        // An empty password hands off to the activity's nul() and
                                        // stops. If the activity reference is null, the flow goes
                                        // on and saves the empty password.
                                        if ("".equals(mMyApplication.wifi_pwd)) {
                                            if (mSetAPWIFIActivity != null) {
                                                mSetAPWIFIActivity.nul();
                                                return;
                                            }
                                        }
                                        mMyApplication.wifi_name = Tool.getssid(mContext);

                                        String wifiBssid = mWifiAdmin.getWifiConnectedBssid();
                                        // Quote characters are removed before the BSSID is stored
                                        // on MyApplication.
                                        wifiBssid = wifiBssid.replace("\"", "");
                                        mMyApplication.BSSID = wifiBssid;

                                        if (mSetAPWIFIActivity != null) {
                                            mSetAPWIFIActivity.mHandler.sendEmptyMessage(2);
                                        }

                                        SharedPreferences.Editor editor = mMyApplication.settings.edit();
                                        editor.putString("wifipwd", mMyApplication.wifi_pwd);
                                        editor.commit();
                                        tv_ok.setClickable(false);

                                        dialog.dismiss();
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


                            // Plain path for networks that are not flagged as 5 GHz.
                            mMyApplication.wifi_pwd = et_pwd.getText().toString();
                            // With an empty password the SSID and BSSID are still recorded before
                            // nul() takes over, unlike the dialog path, which returns first.
                            if ("".equals(mMyApplication.wifi_pwd)) {
                                mMyApplication.wifi_name = Tool.getssid(mContext);

                                String wifiBssid = mWifiAdmin.getWifiConnectedBssid();
                                wifiBssid = wifiBssid.replace("\"", "");
                                mMyApplication.BSSID = wifiBssid;
                                mMyApplication.wifi_pwd = "";
                                if (mSetAPWIFIActivity != null) {
                                    mSetAPWIFIActivity.nul();
                                    return;
                                }
                            }

                            mMyApplication.wifi_name = Tool.getssid(mContext);

                            String wifiBssid = mWifiAdmin.getWifiConnectedBssid();
                            wifiBssid = wifiBssid.replace("\"", "");
                            mMyApplication.BSSID = wifiBssid;
                            if (mSetAPWIFIActivity != null) {
                                mSetAPWIFIActivity.mHandler.sendEmptyMessage(2);
                            }

                            // commit writes synchronously. The saved password is what onCreateView
                            // reads back later.
                            SharedPreferences.Editor editor = mMyApplication.settings.edit();
                            editor.putString("wifipwd", mMyApplication.wifi_pwd);
                            editor.commit();
                            // Disables the button so a second tap cannot send message 2 again.
                            tv_ok.setClickable(false);
                        }
                    }
                }
            }
        });
    }

    /**
     * First checks the displayed name for "5G" or "5g". Otherwise it finds the first scan result
     * with the same SSID and tests whether its frequency lies strictly between 4900 and 5900 MHz.
     * For example, 5180 gives true and 2437 gives false. Having no match, no scan results, or an
     * exception all give false.
     */
    public boolean is5G() {
        try {
            boolean is5g = false;
            String SSID = tv_wifi_name.getText().toString();
            if (SSID.contains("5G") || SSID.contains("5g")) {
                return true;
            }
            WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            List<ScanResult> scanResults = wifiManager.getScanResults();
            if (scanResults != null && scanResults.size() > 0) {
                for (int i = 0; i < scanResults.size(); i++) {
                    ScanResult s = scanResults.get(i);
                    if (SSID.equals(s.SSID)) {
                        Log.e("--", "---" + s.SSID + " " + s.frequency);
                        if (s.frequency > 4900 && s.frequency < 5900) {
                            is5g = true;
                        }
                        // Only the first scan entry with this SSID is checked, even if the same
                        // name also appears on another band.
                        break;
                    }
                }
            }
            return is5g;
        } catch (Exception ee) {
        }
        return false;
    }

}
