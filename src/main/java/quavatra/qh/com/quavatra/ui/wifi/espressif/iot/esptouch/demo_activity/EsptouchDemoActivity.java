/*
 * Runs a screen that sends Wi-Fi credentials to devices with Esptouch and then tracks whether they
 * get bound. A confirm click checks location services and the Wi-Fi band, saves the password and
 * starts EsptouchAsyncTask3. That task's onPreExecute starts a 100-step progress ticker
 * (mRunnable) and an HTTP request whose reply connects MQTT. The ticker polls readMac, cancels
 * Esptouch from step 24 and decides the bind outcome at step 44. The activity and MyApplication
 * share state: bindip, mqttbinddata, espHandler, mDeviceMsg and the "bind" setting. A separate
 * poller, mRunnable1, keeps the shown SSID current every 2 s.
 */
package quavatra.qh.com.quavatra.ui.wifi.espressif.iot.esptouch.demo_activity;

import quavatra.qh.com.quavatra.constant.Contants;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import my.ui.MyActivity;

import org.apache.http.message.BasicNameValuePair;

import quavatra.qh.com.quavatra.MyApplication;
import quavatra.qh.com.quavatra.R;
import quavatra.qh.com.quavatra.ui.wifi.SetNetActivity;
import quavatra.qh.com.quavatra.ui.wifi.WebActivity;
import quavatra.qh.com.quavatra.ui.wifi.espressif.iot.esptouch.EsptouchTask;
import quavatra.qh.com.quavatra.ui.wifi.espressif.iot.esptouch.IEsptouchListener;
import quavatra.qh.com.quavatra.ui.wifi.espressif.iot.esptouch.IEsptouchResult;
import quavatra.qh.com.quavatra.ui.wifi.espressif.iot.esptouch.IEsptouchTask;
import quavatra.qh.com.quavatra.ui.wifi.udp.MyUDP;

import tools.SendThread;
import tools.Tool;

public class EsptouchDemoActivity extends MyActivity implements OnClickListener {

    private static final String TAG = "EsptouchDemoActivity";

    /**
     * Reads the connected SSID and BSSID; its values feed both the Esptouch task and the MQTT
     * service setup.
     */
    private EspWifiAdminSimple mWifiAdmin;
    private TextView mTvApSsid;
    private EditText mEdtApPassword;

    private Button btn, btn77;

    private RelativeLayout rel_back;
    private TextView tv_ptp, tv_lookHelp, tv_peiz, tv_bindnun;
    private RelativeLayout mBtnConfirm;
    private Context context;

    /**
     * Counts readMac requests made from the btn click only; the ticker's readMac calls do not
     * touch it.
     */
    int readMacCount = 0;

    private Resources mResources;

    /**
     * Stored in the application in onCreate, so other code holding MyApplication can post to it.
     * Message 1 only refreshes the completed count; message 0 also sets isbind and shows the
     * success toast. The count is the sum of both bind collections, so 2 MQTT entries plus 1 Wi-Fi
     * entry shows 3.
     */
    public Handler espHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:

                    int bi = mMyApplication.mqttbinddata.size() + mMyApplication.wifibinddata.size();
                    tv_bindnun.setText(mResources.getString(R.string.quantity_completed) + bi);

                    break;
                case 0:
                    isbind = true;
                    Toast.makeText(context, mResources.getString(R.string.bind_ok), Toast.LENGTH_SHORT).show();
                    int bi1 = mMyApplication.mqttbinddata.size() + mMyApplication.wifibinddata.size();
                    tv_bindnun.setText(mResources.getString(R.string.quantity_completed) + bi1);

                    break;

                default:
                    break;
            }
            // Returning false lets the Handler fall through to its own handleMessage, which does
            // nothing here because the Handler is not subclassed.
            return false;
        }
    });


    private RelativeLayout relativeLayout1;

    private MyApplication mMyApplication;
    /**
     * Delay in milliseconds between ticks of mRunnable: 1000 while configuring, and set to 50 by
     * stop to run through the remaining steps quickly.
     */
    private int showspeed = 1000;

    private EsptouchAsyncTask3 mEsptouchAsyncTask3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.esptouch_demo_activity);
        setTintColor(Color.BLACK);

        mResources = getResources();

        context = this;

        mMyApplication = (MyApplication) this.getApplication();

        // Must run before any Esptouch or MQTT work starts, so that bind messages sent through the
        // application reach this screen.
        mMyApplication.espHandler = espHandler;

        mWifiAdmin = new EspWifiAdminSimple(this);
        mTvApSsid = findViewById(R.id.tvApSssidConnected);
        mEdtApPassword = findViewById(R.id.edtApPassword);
        mBtnConfirm = findViewById(R.id.rel_start);
        mBtnConfirm.setOnClickListener(this);

        Log.e("--", "ssid = " + Tool.getssid(context));

        tv_lookHelp = findViewById(R.id.tv_lookHelp);

        // Fills in the last password saved by a confirm click; the default is used when no
        // password has been saved yet.
        String wifipwd = mMyApplication.settings.getString("wifipwd", "");
        mEdtApPassword.setText(wifipwd);

        rel_back = findViewById(R.id.rel_back);
        rel_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });
        tv_ptp = findViewById(R.id.tv_ptp);
        tv_ptp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.e("tv_ptp", "tv_ptp");
                Intent intent = new Intent(EsptouchDemoActivity.this, SetNetActivity.class);
                startActivity(intent);

            }
        });

        tv_lookHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                String url = "";

                // Chooses the Chinese help page only when the locale language is exactly "zh";
                // every other language gets the English page.
                if ("zh".equals(getResources().getConfiguration().locale.getLanguage())) {
                    url = Contants.URL + "SSM/accessDoc/easyConnectCN";
                } else {
                    url = Contants.URL + "SSM/accessDoc/easyConnectEN";
                }

                Intent intent = new Intent(EsptouchDemoActivity.this, WebActivity.class);
                intent.putExtra("URL", url);
                startActivity(intent);
            }
        });
        tv_peiz = findViewById(R.id.tv_peiz);
        relativeLayout1 = findViewById(R.id.relativeLayout1);

        tv_bindnun = findViewById(R.id.tv_bindnun);
        tv_bindnun.setText(mResources.getString(R.string.quantity_completed) + "0");

        // From API 26 on, the code checks location services and asks to turn them on if they are
        // off; the confirm click refuses to start while they stay off.
        if (Build.VERSION.SDK_INT >= 26) {
            boolean b = Tool.isOPen(context);
            if (!b) {
                Tool.openGPS(this);
            }
        }

        btn = findViewById(R.id.btn);
        btn77 = findViewById(R.id.btn77);
        btn77.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                String a = Tool.getIPAddress(context);
                Log.e("--", "-IP-" + a);

            }
        });
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // If connected, this asks for the MAC and counts the request in readMacCount.
                // Otherwise it connects with the same settings as connMQTT.
                if (mMyApplication.mqttAdmin.isConnected()) {

                    mMyApplication.mqttAdmin.readMac();
                    readMacCount++;
                } else {

                    String apBssid = mWifiAdmin.getWifiConnectedBssid();
                    mMyApplication.mqttAdmin.setService(Contants.mqtturl, Contants.mqttprot, mMyApplication.mUserData.userId);
                    mMyApplication.mqttAdmin.setApBssid(apBssid);
                    mMyApplication.mqttAdmin.setTopic();
                    mMyApplication.mqttAdmin.connService();
                }

            }
        });

        findViewById(R.id.tv_msg_wait).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Removing first keeps only one polling chain alive, so repeated pause and resume cycles
        // do not stack extra 2-second loops.
        mHandler1.removeCallbacks(mRunnable1);
        mHandler1.post(mRunnable1);

    }

    @Override
    protected void onDestroy() {
        // num and showspeed are reset so the ticker state does not carry over. Cancelling the task
        // and removing both runnables stops later ticks and polls from touching views after the
        // activity is gone.
        num = 0;
        showspeed = 1000;
        if (mEsptouchAsyncTask3 != null) {
            mEsptouchAsyncTask3.cancel(true);
            mEsptouchAsyncTask3 = null;
        }
        disconnMQTT();
        mHandler.removeCallbacks(mRunnable);

        mHandler1.removeCallbacks(mRunnable1);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v == mBtnConfirm) {
            if (Build.VERSION.SDK_INT >= 26) {
                boolean b = Tool.isOPen(context);
                if (!b) {
                    Toast.makeText(context, mResources.getString(R.string.open_gps), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            // Only a 2.4 GHz network gets past this check (see is5G). A 5 GHz network only shows a
            // toast and starts nothing.
            boolean b5 = is5G();
            if (b5) {
                Toast.makeText(context, mResources.getString(R.string.osup), Toast.LENGTH_SHORT).show();
            } else {
                String apSsid = mTvApSsid.getText().toString();
                String apPassword = mEdtApPassword.getText().toString();
                String wifiConnectedBssid = mWifiAdmin.getWifiConnectedBssid();

                // Clears the results of any earlier run so that the step-44 decision in mRunnable
                // only sees binds from this attempt.
                mMyApplication.cachemqttbinddata.clear();
                mMyApplication.mqttbinddata.clear();
                mMyApplication.bindip.clear();

                mMyApplication.isbindip = false;
                // Parsed in doInBackground and passed to executeForResults as the number of
                // results to wait for.
                String taskResultCountStr = "4";


                Log.e(TAG, "mBtnConfirm is clicked, mEdtApSsid = " + apSsid + ",  " + "mEdtApPassword = ***"
                        + " apBssid=" + wifiConnectedBssid);


                ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = conn.getActiveNetworkInfo();
                String ssid = netInfo.getExtraInfo();
                Log.e("ssid", "ssid=" + ssid);

                // commit writes the setting synchronously, so the password is stored before the
                // task starts.
                Editor edit = mMyApplication.settings.edit();
                edit.putString("wifipwd", apPassword);
                edit.commit();

                // The button stays unclickable for the rest of this screen's life; the flow ends
                // with finish() rather than turning it back on.
                mBtnConfirm.setClickable(false);
                // The null check means a second click while a task is still held does not start a
                // second broadcast; stop and openwifibind set the field back to null.
                if (mEsptouchAsyncTask3 == null) {
                    mEsptouchAsyncTask3 = new EsptouchAsyncTask3();
                    mEsptouchAsyncTask3.execute(apSsid, wifiConnectedBssid, apPassword, taskResultCountStr);
                }

                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mEdtApPassword.getWindowToken(), 0);
            }
        }

    }

    /**
     * Esptouch calls this for each device as it reports in, while the task is still running in the
     * background.
     */
    private IEsptouchListener myListener = new IEsptouchListener() {

        @Override
        public void onEsptouchResultAdded(final IEsptouchResult result) {
            onEsptoucResultAddedPerform(result);
        }

    };

    private void onEsptoucResultAddedPerform(final IEsptouchResult result) {
        // The callback arrives off the main thread, so the bindip update is moved to the UI
        // thread. The host address is both key and value, so the map works as a set of IPs.
        this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                String host = result.getInetAddress().getHostAddress();
                mMyApplication.bindip.put(host, host);
            }

        });
    }


    /**
     * Runs one Esptouch broadcast for the entered network and returns every device result it
     * collects.
     */
    private class EsptouchAsyncTask3 extends AsyncTask<String, Void, List<IEsptouchResult>> {
        private IEsptouchTask mEsptouchTask;
        private final Object mLock = new Object();

        @Override
        protected void onPreExecute() {
            // Starts the progress ticker and the firmware request (which later connects MQTT)
            // before the background work begins.
            satrt();
        }

        @Override
        protected List<IEsptouchResult> doInBackground(String... params) {

            int taskResultCount = -1;
            // Only the setup of the task is done under the lock; the blocking executeForResults
            // call runs outside it.
            synchronized (mLock) {
                // The SSID shown in the view is passed through getWifiConnectedSsidAscii before
                // use, not sent as typed.
                String apSsid = mWifiAdmin.getWifiConnectedSsidAscii(params[0]);
                String apBssid = params[1];
                String apPassword = params[2];
                String taskResultCountStr = params[3];
                taskResultCount = Integer.parseInt(taskResultCountStr);
                mEsptouchTask = new EsptouchTask(apSsid, apBssid, apPassword, EsptouchDemoActivity.this);
                mEsptouchTask.setEsptouchListener(myListener);
            }
            return mEsptouchTask.executeForResults(taskResultCount);
        }

        @Override
        protected void onPostExecute(List<IEsptouchResult> result) {

            // Under AsyncTask rules this method does not run once cancel has been called. The
            // cancel from tick 24 or from stop therefore means results only arrive here if the
            // task finishes before then.
            IEsptouchResult firstResult = result.get(0);
            // skip everything when the task was cancelled

            if (!firstResult.isCancelled()) {
                // The success flag of the first result decides for the whole list.
                if (firstResult.isSuc()) {
                    StringBuilder sb = new StringBuilder();
                    int count = 0;
                    // only the first maxDisplayCount results are summarized,
                    // the rest are just counted
                    final int maxDisplayCount = 5;
                    for (IEsptouchResult resultInList : result) {
                        String line1 = "onPostExecute 配置成功 - " + resultInList.getInetAddress().getHostAddress();
                        Log.e("result", line1);

                        String host1 = resultInList.getInetAddress().getHostAddress();
                        // Each device IP goes into both esptouchs and bindip. opHandler, when set,
                        // gets message 0 once per device, so three devices send three messages.
                        mMyApplication.esptouchs.put(host1, host1);

                        String host = resultInList.getInetAddress().getHostAddress();
                        mMyApplication.bindip.put(host, host);

                        if (mMyApplication.opHandler != null) {
                            mMyApplication.opHandler.sendEmptyMessage(0);
                        }


                        sb.append("Esptouch success, bssid = " + resultInList.getBssid()
                                + ",InetAddress = " + resultInList.getInetAddress().getHostAddress() + "\n");
                        count++;
                        // With 7 results the loop handles 5 and then stops, so the last two are
                        // neither recorded in the maps nor sent to opHandler; the note then reads
                        // "2 more result(s)".
                        if (count >= maxDisplayCount) {
                            break;
                        }
                    }
                    if (count < result.size()) {
                        sb.append("\nthere's " + (result.size() - count) + " more result(s) without showing\n");
                    }

                } else {
                    Toast.makeText(context, mResources.getString(R.string.confirmfail), Toast.LENGTH_SHORT).show();

                }
            }
        }
    }

    /**
     * Tick counter for mRunnable, from 0 to 100; it is reset only in onDestroy.
     */
    private int num = 0;
    private Handler mHandler = new Handler();
    private Runnable mRunnable = new Runnable() {

        @Override
        public void run() {

            relativeLayout1.setVisibility(View.VISIBLE);

            // Step 100 is the last tick: it does not re-post, shows the outcome from isbind and
            // closes the screen 2 s later.
            if (num == 100) {
                if (isbind) {
                    tv_peiz.setText("" + getResources().getString(R.string.finish));
                    mMyApplication.scanwifi(false);
                } else {
                    tv_peiz.setText("" + getResources().getString(R.string.bindfalse));
                }
                // btn_bg1 undoes the btn_bg2 background set in satrt.
                mBtnConfirm.setBackgroundResource(R.drawable.btn_bg1);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 2 * 1000);
            } else {
                // The first tick, 1 ms after satrt, shows 1/100. At 1000 ms per tick, step 44
                // comes about 43 s later. After stop sets 50 ms, steps 45 to 100 take about 2.8 s.
                num++;

                tv_peiz.setText(getResources().getString(R.string.start_scan_ing) + num + "/100");

                // Posted before the side effects below, so the next tick is already scheduled even
                // if one of them changes state.
                mHandler.postDelayed(mRunnable, showspeed);

                // MAC requests go out only while MQTT is connected (see readMac); they run on
                // steps 1 to 41, which is before the step-44 decision.
                if (num <= 41) {
                    readMac();
                }
                // This runs on every tick from 24 on and cancels the Esptouch task, so
                // broadcasting stops after about 23 s. Later calls only rewrite the bind flag
                // once a bind is reported, because the task field is already null.
                if (num >= 24) {
                    openwifibind();
                }

                // The outcome is fixed once, at step 44: bound if MQTT reported any bind or
                // isbindip was set, otherwise unbound.
                if (num == 44) {
                    if (mMyApplication.mqttbinddata.size() > 0 || mMyApplication.isbindip) {
                        stop(true);
                    } else {
                        stop(false);
                    }

                }
            }
        }

    };


    /**
     * Removing pending callbacks before posting keeps a restart from running two ticker chains at
     * the same time.
     */
    private void satrt() {
        mHandler.removeCallbacks(mRunnable);
        relativeLayout1.setVisibility(View.VISIBLE);
        mHandler.postDelayed(mRunnable, 1);

        mBtnConfirm.setBackgroundResource(R.drawable.btn_bg2);

        // Starts the HTTP request whose reply opens the MQTT connection; see getFirmware.
        getFirmware();
    }


    /**
     * Records the outcome, switches the ticker to 50 ms steps, closes MQTT and ends any Esptouch
     * task. On success it also registers mDeviceMsg, calls scanwifi(false) and stores the "bind"
     * flag in settings and in the application.
     */
    private void stop(boolean b) {

        isbind = b;
        showspeed = 50;
        disconnMQTT();

        if (b) {
            mMyApplication.mDeviceMsg = mDeviceMsg;
            mMyApplication.scanwifi(false);

            Editor edit1 = mMyApplication.settings.edit();
            edit1.putBoolean("bind", true);
            edit1.commit();
            mMyApplication.bind = true;

        }

        if (mEsptouchAsyncTask3 != null) {
            mEsptouchAsyncTask3.cancel(true);
            mEsptouchAsyncTask3 = null;
        }


    }


    /**
     * Gives the MQTT service the URL, port, user id and the connected BSSID, sets the topic, and
     * then connects.
     */
    public void connMQTT() {
        String apBssid = mWifiAdmin.getWifiConnectedBssid();
        mMyApplication.mqttAdmin.setService(Contants.mqtturl, Contants.mqttprot, mMyApplication.mUserData.userId);
        mMyApplication.mqttAdmin.setApBssid(apBssid);
        mMyApplication.mqttAdmin.setTopic();
        mMyApplication.mqttAdmin.connService();

    }

    public void disconnMQTT() {
        mMyApplication.mqttAdmin.disconnect();
    }

    private boolean isbind = false;

    /**
     * Sends nothing when MQTT is not connected, so ticks before the connection completes do
     * nothing here.
     */
    public void readMac() {
        if (mMyApplication.mqttAdmin.isConnected()) {
            mMyApplication.mqttAdmin.readMac();
        }
    }

    /**
     * Once a bind has been reported, marks the user as bound in settings and in the application;
     * then stops any running Esptouch task.
     */
    private void openwifibind() {
        // The UDP device callback is registered again on every call, which happens on each tick
        // from 24 on.
        mMyApplication.mDeviceMsg = mDeviceMsg;
        mMyApplication.scanwifi(false);

        if (isbind) {
            Editor edit = mMyApplication.settings.edit();
            edit.putBoolean("bind", true);
            edit.commit();
            mMyApplication.bind = true;
        }
        if (mEsptouchAsyncTask3 != null) {
            mEsptouchAsyncTask3.cancel(true);
            mEsptouchAsyncTask3 = null;
        }
    }

    /**
     * Receives UDP device messages and records each device's IP and MAC in both directions for the
     * application.
     */
    public MyUDP.DeviceMsg mDeviceMsg = new MyUDP.DeviceMsg() {

        @Override
        public void getDeviceMsg(String ip, byte[] data, final byte[] data1) {
            // Messages without an IP or with no data are ignored.
            if (ip != null && data != null && data.length > 0) {

                // Bytes 5 to 10 are formatted as lowercase two-digit hex joined by colons; & 0xff
                // turns a signed byte such as -1 into "ff", and 10 becomes "0a".
                String mac5 = String.format("%02x", (data[5] & 0xff)) + ":" +
                        String.format("%02x", (data[6] & 0xff)) + ":" +
                        String.format("%02x", (data[7] & 0xff)) + ":" +
                        String.format("%02x", (data[8] & 0xff)) + ":" +
                        String.format("%02x", (data[9] & 0xff)) + ":" +
                        String.format("%02x", (data[10] & 0xff));

                mMyApplication.scanningmac.put(ip, mac5);
                mMyApplication.scanningip.put(mac5, ip);

                // Data is sent back only to devices whose IP was reported by Esptouch in this run
                // (bindip). It is sent 100 ms later through the application's UDP object, if one
                // exists.
                if (mMyApplication.bindip.containsKey(ip)) {
                    Log.e("--", "保存数据库 cachemac=" + mac5);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            if (mMyApplication.mMyUDP != null) {
                                mMyApplication.mMyUDP.setData(data1);

                            }
                        }
                    }, 100);


                }
            }
        }
    };

    public Handler mHandler1 = new Handler();
    /**
     * Refreshes the shown SSID and sends it to the application every 2 s. If an exception is
     * thrown, the chain does not re-post and stops until the next onResume.
     */
    public Runnable mRunnable1 = new Runnable() {
        @Override
        public void run() {
            String apSsidName = null;
            try {
                apSsidName = mWifiAdmin.getWifiConnectedSsid();
                // When the admin reports "unknown ssid", Tool.getssid is tried instead.
                if (apSsidName != null && apSsidName.contains("unknown ssid")) {
                    apSsidName = Tool.getssid(context);
                }
                if (apSsidName != null) {
                    mTvApSsid.setText(apSsidName);
                } else {
                    mTvApSsid.setText("");
                }
                if (mMyApplication != null) {
                    mMyApplication.wifi_name = apSsidName;
                }
                boolean hasSsid = !TextUtils.isEmpty(apSsidName);
                // The confirm button is enabled only while an SSID is shown, so an empty or null
                // name disables it.
                mBtnConfirm.setEnabled(hasSsid);
                mHandler1.postDelayed(mRunnable1, 2000);
            } catch (Exception e) {
            }
        }
    };

    /**
     * Looks up the saved network configuration with the current network id and returns its BSSID
     * with any quotes removed. It returns "" when there is no WifiManager or no matching entry.
     */
    public String getbssid() {
        String bssid = "";
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return bssid;
        }
        int networkId = wifiManager.getConnectionInfo().getNetworkId();
        List<WifiConfiguration> wifiConfig = wifiManager.getConfiguredNetworks();
        for (WifiConfiguration wi : wifiConfig) {
            if (wi.networkId == networkId) {
                Log.e("--", "-wi.BSSID-");
                bssid = wi.BSSID;
                break;
            }
        }

        return bssid != null ? bssid.replace("\"", "") : bssid;
    }


    /**
     * Returns true only when the first scan result with the shown SSID is between 4900 and 5900
     * MHz. For example, 5180 gives true and 2437 gives false. When no result matches, or any
     * exception is thrown, it returns false.
     */
    public boolean is5G() {

        boolean is5g = false;
        try {
            String ssid = mTvApSsid.getText().toString();
            List<ScanResult> wifiList = new ArrayList<>();
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            wifiList = wifiManager.getScanResults();


            if (wifiList != null && wifiList.size() > 0) {
                for (int i = 0; i < wifiList.size(); i++) {
                    ScanResult scResult = wifiList.get(i);
                    String scanResultSsid = scResult.SSID;
                    if (ssid.equals(scanResultSsid)) {
                        Log.e("--", "---" + scResult.SSID + " " + scResult.frequency);
                        if (scResult.frequency > 4900 && scResult.frequency < 5900) {
                            is5g = true;
                        } else {
                            is5g = false;
                        }
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }
        return is5g;

    }


    /**
     * Posts type=0 to the LIGHTVERSION endpoint on a SendThread. The callback logs the reply and
     * only then calls connMQTT, so the MQTT connection waits for the HTTP response.
     */
    public void getFirmware() {


        List<BasicNameValuePair> list = new ArrayList<>();
        BasicNameValuePair type = new BasicNameValuePair("type", "0");
        list.add(type);


        SendThread sendThread = new SendThread(Contants.LIGHTVERSION, list, new SendThread.HttpResponseInterface() {
            @Override
            public String getResult(String result, boolean b) {
                Log.e("--", "-getFirmware-" + result);

                connMQTT();

                return result;
            }
        });
        sendThread.start();

    }


    /**
     * Single-result Esptouch variant: it starts the same ticker and records one successful device
     * IP in bindip.
     */
    private class EsptouchAsyncTask2 extends AsyncTask<String, Void, IEsptouchResult> {
        private ProgressDialog mProgressDialog;

        private IEsptouchTask mEsptouchTask;
        private final Object mLock = new Object();

        @Override
        protected void onPreExecute() {
            satrt();
        }

        @Override
        protected IEsptouchResult doInBackground(String... params) {

            IEsptouchResult result;
            synchronized (mLock) {
                String apSsid = params[0];
                String apBssid = params[1];
                String apPassword = params[2];
                mEsptouchTask = new EsptouchTask(apSsid, apBssid, apPassword, EsptouchDemoActivity.this);
            }
            // executeForResult blocks until one device result comes back, and it runs outside the
            // lock like the list variant.
            result = mEsptouchTask.executeForResult();
            return result;
        }

        @Override
        protected void onPostExecute(IEsptouchResult result) {

            // A failed result gets the same confirmfail toast as the list variant; a cancelled
            // result is silently ignored.
            if (!result.isCancelled()) {
                if (result.isSuc()) {
                    String host = result.getInetAddress().getHostAddress();
                    mMyApplication.bindip.put(host, host);


                    String line1 = "配置成功 - " + result.getInetAddress().getHostAddress();
                    Log.e("result", line1);


                } else {
                    Toast.makeText(context, mResources.getString(R.string.confirmfail), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

}
