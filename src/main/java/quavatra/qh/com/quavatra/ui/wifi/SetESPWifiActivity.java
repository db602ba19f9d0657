/*
 * Runs the pairing screen that puts a Wi‑Fi device onto the home network and binds it to the
 * user's account. On start, a TCPClient to the device is opened on a worker thread while a
 * progress loop ticks. Once the socket is up, send() writes a 145-byte frame holding the home
 * SSID, password, router MAC and login name. The device's reply (MAC, type, way) reaches mHandler
 * as message 105, which starts netRunnable: back on home Wi‑Fi it connects MQTT, waits for the
 * device to report its MAC there, then posts the HTTP bind. Success (106) opens the home screen,
 * and a timeout (107) shows an error dialog.
 */
package quavatra.qh.com.quavatra.ui.wifi;

import quavatra.qh.com.quavatra.constant.Contants;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import my.ui.MyActivity;
import my.ui.MyDialog;
import my.ui.XCRoundProgressBar;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import quavatra.qh.com.quavatra.HomeActivity;
import quavatra.qh.com.quavatra.MyApplication;
import quavatra.qh.com.quavatra.R;
import quavatra.qh.com.quavatra.ui.wifi.mqtt.MQTTAdmin1;
import quavatra.qh.com.quavatra.ui.wifi.tcp.TCPClient;

import tools.SendThread;
import tools.Tool;

public class SetESPWifiActivity extends MyActivity {

    public MyApplication myApplication;
    public Context mContext;
    public MQTTAdmin1 mMQTTAdmin;
    public List<ScanResult> wifis;// 扫描出的网络连接列表
    public TCPClient mTCPClient;
    ConnectivityManager connMgr;
    public RelativeLayout rel_finish, rel_back;
    private View v_lin;
    private TextView tv_title, tv_cancel, tv_ok;
    private XCRoundProgressBar myprogress;
    private TextView tv_scaning;
    /**
     * Shared step flag. The progress loop sets it when the setup frame is sent, message 105 sets
     * it again, netRunnable consumes it to connect MQTT just once, and showPG and a successful
     * bind clear it.
     */
    public boolean issend = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_espwifi);
        mContext = this;
        myApplication = (MyApplication) getApplication();
        myprogress = findViewById(R.id.myprogress);
        rel_finish = findViewById(R.id.rel_finish);
        rel_back = findViewById(R.id.rel_back);
        tv_title = findViewById(R.id.tv_title);
        v_lin = findViewById(R.id.v_lin);
        tv_cancel = findViewById(R.id.tv_cancel);
        tv_ok = findViewById(R.id.tv_ok);
        tv_scaning = findViewById(R.id.tv_scaning);
        tv_scaning.setText(getResources().getString(R.string.ptp));
        // connwifi runs after the views are bound because it also starts the progress loop, which
        // writes to myprogress on its first tick.
        connwifi();
        setLisetener();
    }

    @Override
    protected void onDestroy() {
        // Clearing send and disconnecting MQTT first means no further binddev reports arrive for
        // an activity that is going away.
        if (mMQTTAdmin != null) {
            mMQTTAdmin.send = false;
            disconnMQTT();
        }
        // Stops the once-a-second bind polling so it cannot call bind or post 107 after
        // destruction.
        netHandler.removeCallbacks(netRunnable);
        super.onDestroy();
    }

    private void setLisetener() {
        rel_finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        rel_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFinish();
            }
        });
    }

    /**
     * Turns the shared rel_finish panel into a leave-confirmation prompt. Texts and listeners are
     * set again on each call, so the panel can also be used for other prompts.
     */
    public void showFinish() {
        v_lin.setVisibility(View.VISIBLE);
        tv_cancel.setVisibility(View.VISIBLE);
        tv_ok.setVisibility(View.VISIBLE);
        tv_title.setText(getResources().getString(R.string.finish_title));
        tv_cancel.setText(getResources().getString(R.string.cancel));
        tv_ok.setText(getResources().getString(R.string.ok));
        rel_finish.setVisibility(View.VISIBLE);
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rel_finish.setVisibility(View.GONE);
                // Cancelling also stops the bind polling, so a bind already under way does not
                // resume after the prompt is dismissed.
                netHandler.removeCallbacks(netRunnable);
            }
        });
        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rel_finish.setVisibility(View.GONE);
                netHandler.removeCallbacks(netRunnable);
                finish();
            }
        });
    }

    public void showError() {
        // Message 107 can arrive many times (every fast progress tick from 96 on, plus the
        // netRunnable timeout), so this guard keeps a single dialog on screen.
        if (ishow == true) {
            return;
        }
        ishow = true;
        final MyDialog dialog = new MyDialog(mContext,
                R.style.MyDialog,
                R.layout.activity_pop2,
                getResources().getString(
                        R.string.aperrormsgtitle)
        );
        dialog.setOkListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                netHandler.removeCallbacks(netRunnable);
                Intent intent = new Intent(SetESPWifiActivity.this, AddAPWIFIActivity.class);
                startActivity(intent);
                // Message 6 is sent to the Wi‑Fi setup screen's handler, if it still exists,
                // before this activity finishes.
                if (myApplication.setWIFIHandler != null) myApplication.setWIFIHandler.sendEmptyMessage(6);
                ishow = false;
                finish();
                dialog.dismiss();
            }
        });
        dialog.setBtnText(getResources().getString(R.string.aperrorbtn), "66666");
        // Skips showing the dialog when the activity is already finishing, since its window is
        // being torn down.
        if (!SetESPWifiActivity.this.isFinishing())
            dialog.show();
    }

    public boolean isOk = false;
    private boolean isend = false;

    /**
     * Built during activity construction, so it uses that thread's looper, and messages posted
     * from the TCP reader thread and the HTTP callback are handled there. Codes 100–104, sent by
     * send() and the TCP callbacks, fall outside the switch and are only logged.
     */
    public Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Log.e("--", "--what " + msg.what);
            switch (msg.what) {
                case 105://查找到设备
                    Log.e("--", "105");
                    isOk = true;
                    issend = true;
                    Bundle bundle = msg.getData();
                    type = bundle.getInt("type");
                    way = bundle.getInt("way");
                    mac = bundle.getString("MAC");
                    // The MAC is lowercased because binddev compares it to the MQTT-reported MAC
                    // with case-sensitive equals, and because it becomes part of the MQTT client
                    // ID.
                    mac = mac.toLowerCase();
                    Log.e("--", "type=" + type);
                    Log.e("--", "way=" + way);
                    Log.e("--", "mac=" + mac);
                    // Restarts netRunnable with time reset to 0, so the 60-tick bind timeout
                    // counts from when the device answered.
                    startBind();
                    break;
                case 106:
                    // isend makes sure message 4 reaches the AP setup screen only once, even if
                    // 106 arrives again, and stops the progress loop's 107.
                    if (myApplication.mSetAPWIFIHandler != null && !isend) {
                        myApplication.mSetAPWIFIHandler.sendEmptyMessage(4);
                    }
                    isend = true;
                    Intent intent2 = new Intent(SetESPWifiActivity.this, HomeActivity.class);
                    startActivity(intent2);
                    closeShow();
                    // Finishing is delayed by 1 s on this handler, which leaves HomeActivity time
                    // to start and the sped-up progress bar time to run toward 100.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 1000);
                    break;
                case 107:
                    // closeShow switches the progress loop to 50 ms ticks before the error dialog
                    // opens.
                    closeShow();
                    netHandler.removeCallbacks(netRunnable);
                    showError();
                    break;
            }
            // Returning false leaves the message marked as not handled, which has no effect here
            // since the Handler has no other handler code.
            return false;
        }
    });
    public boolean ishow = false;

    /**
     * Runs on the TCP client's receive path. It parses the device's identity reply and turns it
     * into message 105.
     */
    public TCPClient.Receive mReceive = new TCPClient.Receive() {
        @Override
        public void receive(byte[] rec) {
            if (rec != null && rec.length > 0) {
                int len = rec.length;
                String rest = "";
                for (int i = 0; i < len; i++) {
                    // Builds a hex dump for the log only. For bytes 0x4d 0x41 this gives " 4d 41".
                    rest = rest + " " + String.format("%02x", rec[i] & 0xFF);
                }
                Log.e("tcpc", "receive =" + rest);
                String smsg = new String(rec);
                Log.e("tcpc", "smsg =" + smsg);
                // The reply must contain both markers. Once they are stripped, exactly 14
                // characters must remain: two leading characters that are skipped, then 12 hex
                // digits of MAC.
                if (smsg.contains("MAC:") && smsg.contains("HW:")) {
                    smsg = smsg.replace("MAC:", "");
                    smsg = smsg.replace("HW:", "");
                    if (smsg != null && smsg.length() == 14) {
                        int t = 0xff & rec[3];
                        int way = rec[4] & 0x0f;
                        // way is the low nibble of byte 4, and values outside 1–6 fall back to 5.
                        // For example, 0x23 gives 3, while 0x28 gives 8 and is replaced by 5.
                        if (way < 1 || way > 6) way = 5;
                        // Characters 2–13 become colon-separated pairs, so "xx0a1b2c3d4e5f" yields
                        // "0a:1b:2c:3d:4e:5f", a 17-character form that bind() accepts.
                        String mac2 = smsg.substring(2, 4) + ":" +
                                smsg.substring(4, 6) + ":" +
                                smsg.substring(6, 8) + ":" +
                                smsg.substring(8, 10) + ":" +
                                smsg.substring(10, 12) + ":" +
                                smsg.substring(12, 14);
                        if (mHandler != null) {
                            Message msg = new Message();
                            msg.what = 105;
                            Bundle bundle = new Bundle();
                            bundle.putString("MAC", mac2);
                            bundle.putInt("type", t);
                            bundle.putInt("way", way);
                            msg.setData(bundle);
                            mHandler.sendMessage(msg);
                            if (mTCPClient != null) {
                                byte[] ack = new byte[]{0x5f, (byte) 0xf0, 0, (byte) 0xf5};
                                // sendData writes on a thread of its own, and a close() right
                                // after it would shut the socket first. This reader thread
                                // writes the acknowledgement itself, then closes.
                                try { mTCPClient.socket.getOutputStream().write(ack); } catch (Exception e) { Log.e("tcpc", "ack " + e); }
                                mTCPClient.close();
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void connection_state(boolean conn, int mode) {
            // Mode 1 reports 101 whatever conn is; mode 2 reports 102 only when connected.
            if (mode == 1) {
                mHandler.sendEmptyMessage(101);
            } else if (conn) {
                if (mode == 2) {
                    mHandler.sendEmptyMessage(102);
                }
            }
        }

        @Override
        public void error(String msg) {
            mHandler.sendEmptyMessage(104);
        }
    };//tcp接受处理
    /**
     * Counts netRunnable ticks of about 1 s each, so the bind phase gives up after roughly 60 s.
     */
    public long outTime = 60;
    int time = 0;
    public Handler netHandler = new Handler();

    /**
     * Polls once a second after 105. issend triggers a single MQTT connect, and mqttsend, set by
     * binddev, triggers a single HTTP bind. Both steps require the phone to be on Wi‑Fi and off
     * the device's AP.
     */
    public Runnable netRunnable = new Runnable() {
        @Override
        public void run() {
            if (connMgr == null) {
                connMgr = (ConnectivityManager) mContext.getSystemService(CONNECTIVITY_SERVICE);
            }
            // The bind steps wait until the phone is on Wi‑Fi and no longer on the device's
            // "AP-QuavaTra" network, because the cloud is reachable only from the home network.
            if (connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
                if (!checkNETisTECH()) {
                    if (issend) {
                        connMQTT();
                        issend = false;
                    }
                    if (mqttsend) {
                        // The MQTT send flag is cleared before bind so the MQTT side stops its
                        // work once the device has been seen.
                        mMQTTAdmin.send = false;
                        mqttsend = false;
                        bind(mac, type, way);
                    }
                }
            }
            // The tick counts even while the phone is not yet on home Wi‑Fi, so time spent
            // switching networks uses up the same timeout.
            time++;
            if (time >= outTime) {
                mHandler.sendEmptyMessage(107);
            } else {
                netHandler.postDelayed(netRunnable, 1000);
            }
        }
    };


    /**
     * Reads the active network's extra info as the SSID, falling back to Tool.getssid when it is
     * null. A substring check is used, so a quoted SSID still matches.
     */
    public boolean checkNETisTECH() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        String ssid = info.getExtraInfo();
        Log.e("--", "checkNETisTECH ssid=" + ssid);
        if (ssid == null) ssid = Tool.getssid(mContext);
        if (ssid.contains("AP-QuavaTra")) {
            return true;
        }
        return false;
    }

    public void connMQTT() {
        mMQTTAdmin = MQTTAdmin1.init();
        // The client ID is the lowercase device MAC plus a fixed suffix, so each device gets its
        // own session ID.
        String clientID = mac + "09890098";
        // The callback is set before connecting so binddev is already in place when reports start
        // to arrive.
        mMQTTAdmin.mbindMsg = mbindMsg;
        mMQTTAdmin.setService(Contants.mqtturl, Contants.mqttprot, clientID);
        mMQTTAdmin.setApBssid(mac);
        mMQTTAdmin.setTopic();
        mMQTTAdmin.connService();
    }

    public void disconnMQTT() {
        if (mMQTTAdmin != null) mMQTTAdmin.disconnect();
    }

    public int type = 0x01;
    public int way = 0x05;
    public String mac = "";

    public boolean mqttsend = false;
    public MQTTAdmin1.BindMsg mbindMsg = new MQTTAdmin1.BindMsg() {
        @Override
        public void binddev(String hadmac, String apbssid) {

            Log.e("binddev", "mac=" + mac + " mqttsend=" + hadmac);
            // Only a report for the device found over TCP enables the bind; reports for other MACs
            // are ignored.
            if (mac.equals(hadmac)) {
                mqttsend = true;
                Log.e("binddev", "mqttsend= true");
            }
        }
    };

    public SendThread.HttpResponseInterface bindsta = new SendThread.HttpResponseInterface() {
        @Override
        public String getResult(String resultMsg, boolean flag) {
            Log.e("bindsta", "22result");

            try {
                JSONObject jbody = new JSONObject(resultMsg);
                // The response must contain a "data" object. Without one, getJSONObject throws,
                // the flag is never checked and no 106 is sent.
                JSONObject jdata = jbody.getJSONObject("data");
                JSONObject obj = new JSONObject(resultMsg);
                String flag2 = obj.getString("flag");
                String msg = obj.getString("msg");
                // flag "1" means the bind succeeded. The way value is then saved to the app
                // settings, and 106 closes the flow.
                if (flag2.equals("1")) {
                    Log.e("--", "bind ok");
                    issend = false;
                    mHandler.sendEmptyMessage(106);
                    if (myApplication != null && myApplication.settings != null) {
                        SharedPreferences.Editor editor = myApplication.settings.edit();
                        editor.putInt("way", way);
                        editor.commit();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The raw response is returned unchanged to SendThread.
            return resultMsg;
        }
    };

    public void bind(String mac, int type, int way) {
        if (myApplication.mUserData == null || myApplication.mUserData.userId == null
                || "".equals(myApplication.mUserData.userId)) return;
        // 17 characters is the length of the colon form "aa:bb:cc:dd:ee:ff", so longer strings are
        // not sent.
        if (mac.length() > 17) return;

        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        BasicNameValuePair userPair = new BasicNameValuePair("userId", myApplication.mUserData.userId);
        BasicNameValuePair macPair = new BasicNameValuePair("hardwareMacIp", mac);
        BasicNameValuePair devPair = new BasicNameValuePair("devId", "YOUR_DEV_ID");
        BasicNameValuePair namePair = new BasicNameValuePair("deviceName", "Bedroom Light");
        BasicNameValuePair zonePair = new BasicNameValuePair("zone", "");
        BasicNameValuePair typePair = new BasicNameValuePair("deviceType", "light");
        BasicNameValuePair wayPair = new BasicNameValuePair("way", "" + way);
        params.add(userPair);
        params.add(macPair);
        params.add(devPair);
        params.add(namePair);
        params.add(zonePair);
        params.add(typePair);
        params.add(wayPair);
        // The POST runs on its own SendThread, and its result comes back through bindsta.
        SendThread mSendTread = new SendThread(Contants.bundleDevURL, params, bindsta);
        mSendTread.start();
    }

    /**
     * Starts the TCP client and the progress loop together. The loop does the actual send once the
     * client reports it is connected.
     */
    public void connwifi() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The client is created off the UI thread. mTCPClient stays null until this thread
                // runs, and progressRunnable checks for that.
                mTCPClient = new TCPClient();
                mTCPClient.receive = mReceive;
                mTCPClient.start();
                Log.e("--", "-start-");
            }
        }).start();
        showPG();
    }

    public void send() {
        //网络名称SSID
        String wifi = myApplication.wifi_name;
        //网络MAC
        String nwmac = myApplication.BSSID;
        String usr = myApplication.loginName;
        // Returns without building a frame when the SSID or router MAC is empty, after showing a
        // toast.
        if ("".equals(myApplication.wifi_name)) {
            Toast.makeText(mContext, "wifi_name==nul", Toast.LENGTH_SHORT).show();
            return;
        }
        if ("".equals(myApplication.BSSID)) {
            Toast.makeText(mContext, "BSSID==nul", Toast.LENGTH_SHORT).show();
            return;
        }
        Log.e("--==", "wifi_name=" + myApplication.wifi_name);
        Log.e("--==", "BSSID=" + myApplication.BSSID);
        byte[] rs_ssid = wifi.getBytes();
        byte[] rs_user = usr.getBytes();
        String rsus = "";
        for (int j = 0; j < rs_user.length; j++) {
            rsus = rsus + " " + String.format("%02x", rs_user[j]);
        }
        byte[] rs_pwd = myApplication.wifi_pwd.getBytes();
        byte[] rs_nwmac = new byte[]{0x50, 0x64, 0x2B, 0x45, 0x28, 0x2B};
        // A BSSID like "aa:bb:cc:dd:ee:ff" (17 characters, 12 once the colons are removed) is
        // turned into 6 bytes. Any other form keeps the built-in default bytes.
        if (nwmac.length() == 17) {
            String str = nwmac.replace(":", "").toLowerCase();
            if (str.length() == 12) rs_nwmac = Tool.hexStringToByte(str);
        }
        String rspwd = "";
        for (int j = 0; j < rs_pwd.length; j++) {
            rspwd = rspwd + " " + String.format("%02x", rs_pwd[j]);
        }
        if (mTCPClient != null) {
            /**
             * 字节数组[0]：0xff，
             * 字节数组[1]：SSID，
             * 字节数组[34]：密码，
             * 字节数组[99]：路由器mac，
             * 字节数组[105]：发送类型，
             * 字节数组[106]：账号，
             * 字节数组[142]：帧尾f0，
             * 字节数组[143]：CRC，
             * 字节数组[144]：帧尾ef
             * */
            byte[] frame = new byte[145];
            // The SSID starts at offset 1 and the password at offset 34, as in the layout above.
            // The bytes are copied as they are, with no length field.
            for (int j = 0; j < rs_ssid.length; j++) {
                if (frame.length > j) frame[j + 1] = rs_ssid[j];
            }
            for (int j = 0; j < rs_pwd.length; j++) {
                if (frame.length > j) frame[j + 34] = rs_pwd[j];
            }
            for (int j = 0; j < rs_nwmac.length; j++) {
                if (frame.length > j) frame[j + 99] = rs_nwmac[j];
            }

            frame[0] = (byte) 0xff;// 所有
            frame[105] = (byte) 0x01;// 发送类型
            // The login name takes at most 36 bytes, filling offsets 106–141 just before the
            // trailer.
            for (int j = 0; j < rs_user.length && j < 36; j++) {
                frame[j + 106] = rs_user[j];
            }
            //crc
            char crc = 0;
            // XOR of offsets 1 to 142. Offset 142 is still 0 at this point, so the result covers
            // the payload only. For example, payload bytes 0x41 and 0x42 with all others 0 give
            // 0x03. Only the low byte of the char is stored.
            for (int j = 1; j < frame.length - 2; j++) {
                crc = (char) (crc ^ frame[j]);
            }
            frame[frame.length - 3] = (byte) 0xf0;
            frame[frame.length - 2] = (byte) (crc & 0xff);
            frame[frame.length - 1] = (byte) 0xef;
            mTCPClient.sendData(frame);
            // A client that has dropped by this time is reported as 100, which mHandler only logs.
            if (!mTCPClient.isconn()) {
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(100);
                }
            }
        } else {
            Toast.makeText(mContext, getResources().getString(R.string.apbinderror), Toast.LENGTH_SHORT).show();
            mHandler.sendEmptyMessage(100);
        }
    }

    /**
     * Delay between progress ticks: 1000 ms until num reaches 70, 50 ms after that or after
     * closeShow.
     */
    private int showspeed = 1000;
    private int num = 0;
    private Handler progressHandler = new Handler();
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Once num is 100 the runnable stops reposting, which ends the loop. At 1 s per tick,
            // the 70th tick comes about 70 s after start.
            if (num != 100) {
                num++;
                // Recreates the client here if connwifi's thread has not yet assigned one, so the
                // loop keeps retrying the connection on later ticks.
                if (mTCPClient == null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            mTCPClient = new TCPClient();
                            mTCPClient.receive = mReceive;
                            mTCPClient.start();
                            Log.e("--", "-start-");
                        }
                    }).start();
                }
                // the client may still be created on the worker thread
                if (mTCPClient != null && mTCPClient.isconn()) {
                    // issend makes sure the setup frame is sent only once per showPG run, even
                    // though the connected check passes on every tick.
                    if (!issend) {
                        issend = true;
                        send();
                    }
                }
                myprogress.setProgress(num);
                // The loop reposts through mHandler, not progressHandler.
                mHandler.postDelayed(progressRunnable, showspeed);
                // Ticks run at 1 s up to 70, then every 50 ms. From 96 on, 107 is posted on each
                // tick unless the bind succeeded, and the loop stops once num reaches 100.
                if (num >= 70) {
                    showspeed = 50;
                    if (num >= 96 && !isend) mHandler.sendEmptyMessage(107);
                }
            }
        }
    };

    /**
     * Resetting time and removing any queued run keeps a repeated 105 from starting a second
     * polling chain.
     */
    public void startBind() {
        time = 0;
        netHandler.removeCallbacks(netRunnable);
        netHandler.postDelayed(netRunnable, 1000);
    }

    /**
     * Resets the loop state so the frame can be sent again, then starts the first tick at once.
     */
    public void showPG() {
        issend = false;
        num = 0;
        showspeed = 1000;
        progressHandler.removeCallbacks(progressRunnable);
        progressHandler.post(progressRunnable);
    }

    /**
     * Only shortens the tick delay, so the progress bar runs quickly to 100 and the loop then
     * stops by itself.
     */
    public void closeShow() {
        showspeed = 50;
    }
}
