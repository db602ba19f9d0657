/*
 * Runs the second setup step. Once the phone is on an AP-QuavaTra hotspot, the finish button opens
 * a TCPClient and sends the device one 145-byte frame. The frame carries the chosen network's
 * SSID, password and BSSID plus the user's account. The SSID, BSSID and password come from
 * SetNetActivity (mScanResult and pwd, filled in the first step), and the account comes from
 * MyApplication.loginName. TCPClient callbacks go through mReceive, which turns connection states,
 * errors and a MAC/HW reply into messages 101, 102, 104 and 105 on SetNetActivity's handler. send
 * reports failure with message 100.
 */
package quavatra.qh.com.quavatra.ui.wifi;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import quavatra.qh.com.quavatra.MyApplication;
import quavatra.qh.com.quavatra.R;
import quavatra.qh.com.quavatra.ui.wifi.espressif.iot.esptouch.demo_activity.EspWifiAdminSimple;
import quavatra.qh.com.quavatra.ui.wifi.tcp.TCPClient;

import tools.Tool;

public class Fragment2 extends Fragment {


    /**
     * Created on the first finish click that finds no open connection, and reused while isconn
     * stays true.
     */
    public TCPClient mTCPClient;

    public EspWifiAdminSimple mWifiAdmin;

    public SetNetActivity mSetNetActivity;
    public List<ScanResult> wifis;
    public TextView tv_openwifi, tv_fin;
    public Context mContext;
    public MyApplication myApplication;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        Log.e("onCrView", "onCreateView Fragment2");
        View view = inflater.inflate(R.layout.activity_fre2, container, false);

        tv_openwifi = view.findViewById(R.id.tv_msg_wait);
        tv_fin = view.findViewById(R.id.tv_fin);
        // mContext is set here rather than in onCreate, so send and checkNETisTECH depend on the
        // view having been created.
        mContext = getContext();
        myApplication = (MyApplication) getActivity().getApplication();
        setListener();
        return view;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.e("onCreate", "onCreate Fragment2");
    }

    @Override
    public void onAttach(Context context) {


        super.onAttach(context);

        // Set before onCreateView, so the listeners and callbacks can reach the activity's handler
        // and fields.
        mSetNetActivity = (SetNetActivity) getActivity();
    }

    @Override
    public void onResume() {


        super.onResume();
        Log.e("onResume", "onResume Fragment2");


    }

    @Override
    public void onDestroy() {


        Log.e("onResume", "onDestroy Fragment2");
        super.onDestroy();
    }

    public void setListener() {

        tv_openwifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));


            }
        });


        tv_fin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("--", "-onClick-");
                // Nothing is sent unless the phone is on an AP-QuavaTra hotspot.
                if (!checkNETisTECH()) {
                    Toast.makeText(mContext, getResources().getString(R.string.ptpmsgw5), Toast.LENGTH_SHORT).show();
                } else {

                    // An existing open connection sends the frame at once, with no 6 s wait.
                    if (mTCPClient != null && mTCPClient.isconn()) {
                        send();
                    } else {

                        // The client is created off the main thread. send runs after a fixed 6
                        // s (if this step is still shown), not on a connect callback. If the
                        // connection is slower than that, send sees isconn false and reports
                        // message 100. The delay has to cover the 5 s TCPClient waits before
                        // connecting.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                mTCPClient = new TCPClient();
                                // mReceive is attached before start, so callbacks raised once the
                                // client runs reach it.
                                mTCPClient.receive = mReceive;
                                mTCPClient.start();


                                Log.e("--", "-start-");
                            }
                        }).start();
                        mSetNetActivity.mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (isAdded()) send();
                                Log.e("--", "-send-");
                            }
                        }, 6000);


                    }

                }
            }
        });


    }


    /**
     * Translates TCPClient events into SetNetActivity handler messages. A callback that finds no
     * activity or handler sends nothing.
     */
    public TCPClient.Receive mReceive = new TCPClient.Receive() {
        @Override
        public void receive(byte[] array) {
            if (array != null && array.length > 0) {
                int len = array.length;
                String hex = "";
                // The hex dump is only logged. For example, bytes 0x4d and 0x0a become " 4d 0a".
                for (int i = 0; i < len; i++) {
                    int value = (array[i] & 0xff);
                    hex = hex + " " + String.format("%02x", value);
                }

                Log.e("tcpc", "receive =" + hex);

                // new String decodes with the platform default charset.
                String smsg = new String(array);

                Log.e("tcpc", "smsg =" + smsg);

                // Only a reply containing both "MAC:" and "HW:" is parsed. Once both tags are
                // removed, the rest must be exactly 14 characters long, or the reply is ignored.
                if (smsg.contains("MAC:") && smsg.contains("HW:")) {
                    String macstr = smsg.replace("MAC:", "");
                    macstr = macstr.replace("HW:", "");
                    if (macstr != null) {
                        if (macstr.length() == 14) {
                            // type is byte 3 read unsigned, giving 0..255. way is the low 4 bits
                            // of byte 4, and any value outside 1..6 falls back to 5; for example,
                            // 0x27 gives 7, which becomes 5.
                            int type = array[3] & 0x000000ff;
                            int way = array[4] & 0x0000000f;
                            if (way < 1 || way > 6) {
                                way = 5;
                            }
                            // Drops the first two characters and joins the remaining twelve in
                            // pairs. For example, "xxa1b2c3d4e5f6" becomes "a1:b2:c3:d4:e5:f6".
                            macstr = macstr.substring(2, 4) +
                                    ":" + macstr.substring(4, 6) + ":" + macstr.substring(6, 8) + ":" + macstr.substring(8, 10) + ":" +
                                    macstr.substring(10, 12) + ":" + macstr.substring(12, 14);

                            if (mSetNetActivity != null && mSetNetActivity.mHandler != null) {
                                Message msg = new Message();
                                msg.what = 105;
                                Bundle data = new Bundle();
                                data.putString("MAC", macstr);
                                data.putInt("type", type);
                                data.putInt("way", way);
                                msg.setData(data);
                                mSetNetActivity.mHandler.sendMessage(msg);

                            }

                        }
                    }
                }

            }
        }


        @Override
        public void connection_state(final boolean is, final int flag) {
            // flag 1 sends 101 whatever is says, while flag 2 sends 102 only when is is true.
            if (flag == 1) {
                ///连接中...
                if (mSetNetActivity != null && mSetNetActivity.mHandler != null) {
                    mSetNetActivity.mHandler.sendEmptyMessage(101);
                }

            } else if (is && flag == 2) {
                ///连接成功
                if (mSetNetActivity != null && mSetNetActivity.mHandler != null) {
                    mSetNetActivity.mHandler.sendEmptyMessage(102);
                }

            } else if (!is && flag == 0) {
                //未连接
                if (mSetNetActivity != null) {
                    Handler handler = mSetNetActivity.mHandler;
                }
            }
        }

        @Override
        public void error(String erro) {
            ///连接异常

            if (mSetNetActivity != null && mSetNetActivity.mHandler != null) {
                // Every error maps to message 104, and the error text is not passed on.
                mSetNetActivity.mHandler.sendEmptyMessage(104);
            }
        }
    };


    /**
     * Builds the setup frame from the chosen scan result, the stored password and the login name,
     * then writes it through mTCPClient.
     */
    public void send() {


        ScanResult mScanResult = mSetNetActivity.mScanResult;
        // With no network chosen, it returns without a toast or a message.
        if (mScanResult == null) {
            //未选择wifi
            return;
        }
        String wifiname = mScanResult.SSID;

        String wifiMAC = mScanResult.BSSID;

        Log.e("--==", "mScanResult.SSID=" + mScanResult.SSID);

        //账号
        String account = myApplication.loginName;
        byte[] ssidb = wifiname.getBytes();
        byte[] accountb = account.getBytes();
        String accountHex = "";
        for (int i = 0; i < accountb.length; i++) {

            accountHex = accountHex + " " + String.format("%02x", accountb[i]);
        }

        byte[] passb = mSetNetActivity.pwd.getBytes();

        //先写死wifi mac
        byte[] macb = {0x50, 0x64, 0x2B, 0x45, 0x28, 0x2b};

        // Only a BSSID of the form "aa:bb:cc:dd:ee:ff" (17 characters, 12 hex digits once the
        // colons go) replaces the fixed default bytes. Any other form keeps the defaults.
        if (wifiMAC.length() == 17) {
            wifiMAC = wifiMAC.replace(":", "");
            wifiMAC = wifiMAC.toLowerCase();
            if (wifiMAC.length() == 12) {
                macb = Tool.hexStringToByte(wifiMAC);
            }
        }


        String passwordHex = "";

        for (int i = 0; i < passb.length; i++) {
            passwordHex = passwordHex + " " + String.format("%02x", passb[i]);
        }


        //获取到password

        if (mTCPClient != null) {
            // Frame layout: byte 0 is 0xff, 1..33 the SSID, 34..98 the password, 99..104 the MAC,
            // 105 a 0x01 flag, 106..141 the account, then 0xf0, the checksum and 0xef at 142..144.
            int sendLen = 145;
            byte checksum = (byte) 00;
            byte[] sendDate = new byte[sendLen];
            // Each field must fit its slot. The check only compares against the frame length, so a
            // longer value runs into the next field; the account alone is cut to its 36 bytes.
            for (int i = 0; i < ssidb.length; i++) {
                if (sendDate.length > 0 + i) {
                    sendDate[1 + i] = ssidb[i];
                }
            }
            for (int i = 0; i < passb.length; i++) {
                if (sendDate.length > 0 + i) {
                    sendDate[34 + i] = passb[i];
                }
            }
            for (int i = 0; i < macb.length; i++) {
                if (sendDate.length > 0 + i) {
                    sendDate[99 + i] = macb[i];
                }
            }
            // The start byte is written after the field copies; the SSID begins at index 1, so
            // nothing overwrites it.
            sendDate[0] = (byte) 0xff;
            //如果用wifi
            sendDate[105] = (byte) 0x01;
            for (int i = 0; i < accountb.length; i++) {
                if (i < 36) {
                    sendDate[106 + i] = accountb[i];
                }
            }
            // XORs bytes 1 through 142. Byte 142 is still zero at this point, so the result covers
            // the fields and the flag. For example, an SSID "AB" (0x41, 0x42) with every other
            // field zero gives 0x41 ^ 0x42 ^ 0x01 = 0x02.
            for (int i = 1; i < sendDate.length - 2; i++) {
                checksum = (byte) (checksum ^ sendDate[i]);
            }

            sendDate[142] = (byte) 0xf0;
            sendDate[143] = (byte) (checksum & 0x000000ff);
            sendDate[144] = (byte) 0xef;


            mTCPClient.sendData(sendDate);
            Log.e("isconn", "isconn =" + mTCPClient.isconn());
            // isconn is checked right after sendData. False gives the same error toast and message
            // 100 as when there is no client at all.
            if (mTCPClient.isconn() == false) {
                Toast.makeText(mContext, getResources().getString(R.string.apbinderror), Toast.LENGTH_SHORT).show();
                if (mSetNetActivity.mHandler != null) {
                    mSetNetActivity.mHandler.sendEmptyMessage(100);
                }
            }

        } else {
            Toast.makeText(mContext, getResources().getString(R.string.apbinderror), Toast.LENGTH_SHORT).show();
            if (mSetNetActivity.mHandler != null) {
                mSetNetActivity.mHandler.sendEmptyMessage(100);
            }
        }


    }


    /**
     * Same as Fragment1's list, but AP-QuavaTra hotspots are kept.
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
                if (!firstIndex.containsKey(key)) {
                    firstIndex.put(key, i);
                    myApList.add(result);
                }
            }
        }
        return myApList;

    }


    /**
     * Uses the same rule as Fragment1: a name of exactly "5G", or a first matching scan entry
     * between 4900 and 5900 MHz exclusive. It returns false on no match or on any exception.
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

    /**
     * True when the active network's extra info, or Tool.getssid when that is null, contains
     * "AP-QuavaTra". It returns false without a connectivity service or an active network.
     */
    public boolean checkNETisTECH() {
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
            if (ssid.contains("AP-QuavaTra")) {
                return true;
            } else {
                return false;
            }
        }
    }


}
