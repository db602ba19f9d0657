/*
 * Runs the first step of the network setup inside SetNetActivity. It shows the Wi-Fi name the
 * phone is on and a password field. A 2 s polling loop started in onResume reads the connected
 * SSID. Unless the phone is already on an AP-QuavaTra hotspot, it copies that name into
 * myApplication.wifi_name and the name label, and copies the matching scan result into
 * SetNetActivity.mScanResult. The Next button gives the typed password to SetNetActivity.pwd,
 * sends message 2 to the activity's handler and saves the password in settings, where onCreateView
 * reads it back. onAttach must run before onCreateView and onResume, since both use
 * mSetNetActivity.
 */
package quavatra.qh.com.quavatra.ui.wifi;

import quavatra.qh.com.quavatra.constant.Contants;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import quavatra.qh.com.quavatra.MyApplication;
import quavatra.qh.com.quavatra.R;
import quavatra.qh.com.quavatra.ui.wifi.espressif.iot.esptouch.demo_activity.EspWifiAdminSimple;

import tools.Tool;

public class Fragment1 extends Fragment {

    private TextView tv_openwifi;
    public TextView tv_wifi_name;
    private TextView tv_next;
    public EditText et_pwd;
    public MyApplication myApplication;
    /**
     * Host activity, cast in onAttach. It receives the password, the chosen scan result and the
     * handler messages from this step.
     */
    public SetNetActivity mSetNetActivity;
    public EspWifiAdminSimple mWifiAdmin;
    public Context mContext;
    private TextView tv_lookHelp;//frgment1布局查看使用帮助布局

    /**
     * Filled by getdata from getWifiList.
     */
    public List<ScanResult> wifis;



    /**
     * Bound to the looper of the thread that constructs the fragment. mRunnable is posted and
     * reposted on it, so the loop's view updates run on that thread.
     */
    public Handler mHandler = new Handler();
    /**
     * Polling loop that runs every 2 s while the fragment lives. A pass that throws is rescheduled
     * as well.
     */
    public Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            try {

                // Created lazily on the first pass and reused on every later pass.
                if (mWifiAdmin == null) {
                    mWifiAdmin = new EspWifiAdminSimple(getContext());

                }

                //检测网络wifi是否是techlife 设备热点
                String ssid = mWifiAdmin.getWifiConnectedSsid();
                if (ssid != null) {
                    // When the admin reports an unknown SSID, Tool.getssid is asked instead. A
                    // null SSID stays null and skips the update below.
                    if (ssid.contains("unknown ssid")) {
                        ssid = Tool.getssid(mContext);
                    }
                }

                // The name and scan result are only refreshed while the phone is not on an
                // AP-QuavaTra hotspot. This keeps the home network's name on screen after
                // switching to the device hotspot.
                if (myApplication != null && !checkNETisTECH()) {

                    if (!"".equals(ssid) && ssid != null){

                    myApplication.wifi_name = ssid;

                    if (ssid != null) {

                        tv_wifi_name.setText(ssid);
                    } else {
                        tv_wifi_name.setText("121");
                    }

                    WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

                    List<ScanResult> wifiList = wifiManager.getScanResults();

                    if (wifiList != null && wifiList.size() > 0) {
                        for (int i = 0; i < wifiList.size(); i++) {
                            ScanResult result = wifiList.get(i);

                            // The loop has no break, so when several scan entries share the name
                            // (a 2.4 GHz and a 5 GHz access point, say), the last one in the list
                            // is kept.
                            if (ssid.equals(result.SSID)) {
                                mSetNetActivity.mScanResult = result;
                            }

                        }
                    }
                }
                }

                // Rescheduling at the end keeps exactly one pass pending, and onDestroy removes it
                // to stop the loop.
                mHandler.postDelayed(mRunnable, 2000);
            } catch (Exception e) {
                mHandler.postDelayed(mRunnable, 2000);

            }
        }
    };


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        Log.e("onCrView", "onCreateView Fragment1");
        View view = inflater.inflate(R.layout.activity_fre1, container, false);

        tv_openwifi = view.findViewById(R.id.tv_msg_wait);

        tv_openwifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));


            }
        });

        myApplication = (MyApplication) getActivity().getApplication();

        // Password saved by the Next button on an earlier visit, or empty the first time.
        String pwd = myApplication.settings.getString("wifipwd", "");

        tv_wifi_name = view.findViewById(R.id.tv_wifi_name);

        Log.e("--", "wifi_name =" + myApplication.wifi_name);
        // The application's stored name is shown first. A scan result already chosen in
        // SetNetActivity replaces it on the label.
        tv_wifi_name.setText(myApplication.wifi_name);

        if (mSetNetActivity.mScanResult != null) {
            tv_wifi_name.setText(mSetNetActivity.mScanResult.SSID);
        }
        et_pwd = view.findViewById(R.id.et_pwd);


        et_pwd.setText(pwd);
        tv_next = view.findViewById(R.id.tv_next);

        tv_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (mSetNetActivity != null) {
                    // The password is stored on the activity before message 2 is sent, so it is in
                    // place when that message is handled.
                    mSetNetActivity.pwd = et_pwd.getText().toString();
                    mSetNetActivity.mHandler.sendEmptyMessage(2);
                }
                //保存wifi密码
                SharedPreferences.Editor ed = myApplication.settings.edit();
                ed.putString("wifipwd", mSetNetActivity.pwd);
                // commit writes synchronously, so the password is stored before the click handler
                // returns.
                ed.commit();
            }
        });


        tv_lookHelp = view.findViewById(R.id.tv_lookHelp);
        tv_lookHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = "";
                Configuration config = getResources().getConfiguration();
                String language =    config.locale.getLanguage();
                // Only a Chinese locale gets the CN help page; every other language gets the EN
                // page.
                if("zh".equals(language)){
                     url = Contants.URL + "SSM/accessDoc/compatibleConnectCN";
                }else{
                    url = Contants.URL + "SSM/accessDoc/compatibleConnectEN";
                }
                Intent intent = new Intent(mContext,WebActivity.class);
                intent.putExtra("URL",url);
                startActivity(intent);
            }
        });

        setListener();
        return view;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached here for the polling loop, checkNETisTECH, getWifiList and is5G.
        mContext = getContext();

        Log.e("onCreate", "onCreate Fragment1");
    }

    @Override
    public void onAttach(Context context) {


        super.onAttach(context);
        // onAttach runs before onCreate and onCreateView, so mSetNetActivity is set before they
        // read it.
        mSetNetActivity = (SetNetActivity) getActivity();
    }

    @Override
    public void onResume() {


        super.onResume();
        Log.e("onResume", "onResume Fragment1");
        // Removing first keeps a single loop running when the fragment resumes more than once.
        mHandler.removeCallbacks(mRunnable);
        mHandler.post(mRunnable);

        // is5G answers from the current scan results. If the stored network name is on 5 GHz, the
        // activity receives message 108.
        if (is5G(myApplication.wifi_name)) {
            if (mSetNetActivity.mHandler != null) {
                mSetNetActivity.mHandler.sendEmptyMessage(108);

            }
        }


    }


    @Override
    public void onDestroy() {

        Log.e("onResume", "onDestroy Fragment1");
        // Without this removal the runnable would keep reposting itself after the fragment is
        // gone.
        mHandler.removeCallbacks(mRunnable);
        super.onDestroy();
    }

    public void setListener() {

    }

    /**
     * 检查网络是否连接techlife热点
     */
    public boolean checkNETisTECH() {
        // Returns true when the active network's extra info, or Tool.getssid when that is null,
        // contains "AP-QuavaTra". It returns false when there is no connectivity service or no
        // active network.
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo == null) {
            return false;
        } else {
            String ssid = activeNetworkInfo.getExtraInfo();
            if (ssid == null) {
                ssid = Tool.getssid(mContext);
            }
            // contains is used instead of equals, so a name with surrounding quotes or extra text
            // still matches.
            if (ssid.contains("AP-QuavaTra")) {
                return true;
            } else {
                return false;
            }
        }
    }


    /**
     * Refreshes wifis from getWifiList and copies each SSID into an array in the same order. A
     * null list leaves the method with nothing done.
     */
    public void getdata() {
        wifis = getWifiList();
        if (wifis != null) {
            String[] ssids = new String[wifis.size()];
            for (int i = 0; i < wifis.size(); i++) {
                ScanResult result = wifis.get(i);
                ssids[i] = result.SSID;
                if (myApplication.wifi_name.equals(result.SSID)) {

                }
            }
            ArrayAdapter adapter = new ArrayAdapter(mContext, R.layout.item_select, ssids);
        }

    }


    /**
     * Returns scan results with hidden (empty) SSIDs and AP-QuavaTra hotspots removed. Entries are
     * deduplicated on SSID plus capabilities, and the first one is kept. Example: two "Home"
     * entries with equal WPA2 capabilities give one item, while "Home" open and "Home" WPA2 give
     * two.
     */
    public List<ScanResult> getWifiList() {

        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

        List<ScanResult> wifiList = wifiManager.getScanResults();


        List<ScanResult> myApList = new ArrayList<>();

        if (wifiList != null && wifiList.size() > 0) {

            HashMap<String, Integer> firstIndex = new HashMap<>();

            for (int i = 0; i < wifiList.size(); i++) {
                ScanResult result = wifiList.get(i);
                if (result.SSID.isEmpty()) {
                    continue;
                }
                String key = result.SSID + " " + result.capabilities;
                if (!firstIndex.containsKey(key) && !result.SSID.contains("AP-QuavaTra")) {
                    firstIndex.put(key, i);
                    myApList.add(result);
                }
            }
        }
        return myApList;

    }


    /**
     * True for a name that is exactly "5G". Otherwise it finds the first scan result with the same
     * SSID and checks that its frequency in MHz lies strictly between 4900 and 5900. For example,
     * 5180 gives true and 2437 gives false. It also returns false when no entry matches, when
     * there are no results, or when anything throws.
     */
    public boolean is5G(String ssid) {
        if (ssid == null) {
            return false;
        }
        if(ssid.contentEquals("5G")){
            return true;
        }
        try {

            WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

            List<ScanResult> wifiList = wifiManager.getScanResults();

            if (wifiList != null && wifiList.size() > 0) {
                for (int i = 0; i < wifiList.size(); i++) {
                    ScanResult result = wifiList.get(i);
                    if (ssid.equals(result.SSID)) {
                        Log.e("--", "---" + result.SSID + " " + result.frequency);
                        return (result.frequency > 4900 && result.frequency < 5900)
                                ? true : false;
                    }
                }
            }
            return false;

        } catch (Exception ex) {
            return false;
        }
    }
}
