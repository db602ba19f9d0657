/*
 * Runs the device-binding step of Wi‑Fi setup. On view creation it clears the application's bind
 * tables and starts an Esptouch task with the stored SSID, BSSID and password. The task's
 * pre-execute step starts a one-second progress ticker and requests firmware info, whose reply
 * connects MQTT. Each tick advances the bar toward 100, polls MQTT for the MAC up to tick 41, and
 * from tick 24 installs this screen's device listener and rescans. At tick 44 it decides the
 * outcome, and at 100 it reports it to SetWIFIActivity. State is shared through MyApplication's
 * maps, flags and handlers.
 */
package quavatra.qh.com.quavatra.ui.wifi.MyFragment;

import quavatra.qh.com.quavatra.constant.Contants;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import my.ui.XCRoundProgressBar;

import org.apache.http.message.BasicNameValuePair;

import quavatra.qh.com.quavatra.MyApplication;
import quavatra.qh.com.quavatra.R;
import quavatra.qh.com.quavatra.ui.wifi.SetWIFIActivity;
import quavatra.qh.com.quavatra.ui.wifi.espressif.iot.esptouch.EsptouchTask;
import quavatra.qh.com.quavatra.ui.wifi.espressif.iot.esptouch.IEsptouchListener;
import quavatra.qh.com.quavatra.ui.wifi.espressif.iot.esptouch.IEsptouchResult;
import quavatra.qh.com.quavatra.ui.wifi.espressif.iot.esptouch.IEsptouchTask;
import quavatra.qh.com.quavatra.ui.wifi.espressif.iot.esptouch.demo_activity.EspWifiAdminSimple;
import quavatra.qh.com.quavatra.ui.wifi.udp.MyUDP;

import tools.SendThread;

/**
 * Must be hosted by SetWIFIActivity, because onCreateView casts the host activity to that type.
 */
public class SetWIFIFragment2 extends Fragment {


    public Context mContext;
  
    public boolean isShowPWD = false;
  
  
    public ImageView img_open_pwd;
    public TextView tv_wifi_name;
    public TextView tv_ok;
    /**
     * Null when no Esptouch run is active; initData starts one only while null, and stop,
     * openwifibind and onDestroy cancel and clear it.
     */
    private EsptouchAsyncTask3 mEsptouchAsyncTask3;

    public EspWifiAdminSimple mWifiAdmin;
    public Resources mResources;
    public MyApplication mMyApplication;
    private SetWIFIActivity mSetWIFIActivity;

    /**
     * Registered on MyApplication in onCreateView so other code can report binds here. Returning
     * false lets the Handler's own handleMessage run too, which is the empty default.
     */
    public Handler espHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // stop at tick 44 overwrites this flag, so a bind reported here counts at tick
                    // 100 only if MQTT bind data or isbindip also hold by then.
                    isbind = true;


                    Toast toast2 = Toast.makeText(mContext,
                            mResources.getString(R.string.bind_ok), Toast.LENGTH_SHORT);
                    toast2.show();
                    // For example, 2 MQTT binds and 1 Wi‑Fi bind show the bindnum label followed
                    // by 3.
                    int num = mMyApplication.mqttbinddata.size() + mMyApplication.wifibinddata.size();
                    tv_bindnun.setText(mResources.getString(R.string.bindnum) + num);
                    break;

                case 1:
                    int num2 = mMyApplication.mqttbinddata.size() + mMyApplication.wifibinddata.size();
                    tv_bindnun.setText(mResources.getString(R.string.quantity_completed) + num2);
                    break;
            }
            return false;
        }
    });
    private TextView tv_bindnun;
    private XCRoundProgressBar myprogress;
    /**
     * Handed to the Esptouch task, which calls it for each device it finds.
     */
    private IEsptouchListener myListener = new IEsptouchListener() {
        @Override
        public void onEsptouchResultAdded(final IEsptouchResult result) {
            onEsptoucResultAddedPerform(result);
        }
    };
    /**
     * Decides which message the last tick sends to the activity.
     */
    private boolean isbind = false;
    /**
     * Tick interval in milliseconds. stop lowers it to 50, so after the one-second tick already
     * queued, the bar runs from 45 to 100 in about 2.8 seconds.
     */
    private int showspeed=1000;
    /**
     * Each run either finishes at 100 or increments num, updates the bar and reposts itself, so
     * the ticker keeps going until 100 or until onDestroy removes it.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // No repost happens on this branch, so the ticker ends here.
            if (num == 100) {
                if(isbind){
                    // On success it rescans once more and waits 2 seconds before sending message
                    // 4; on failure message 5 is sent at once.
                    mMyApplication.scanwifi(false);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(mSetWIFIActivity!=null){
                                mSetWIFIActivity.mHandler.sendEmptyMessage(4);
                            }
                        }
                    },2000);


                }else{
                    if(mSetWIFIActivity!=null){
                        mSetWIFIActivity.mHandler.sendEmptyMessage(5);
                    }

                }

            } else {
                num++;
                myprogress.setProgress(num);
                mHandler.postDelayed(mRunnable, showspeed);
                // readMac does nothing until MQTT is connected, so ticks that run before
                // getFirmware's reply triggers connMQTT are skipped.
                if(num<=41){
                    readMac();
                }
                // openwifibind runs on every tick from 24 onward, so its settings write (once a
                // bind is reported) and scanwifi call repeat each tick. The Esptouch task is
                // cancelled on the first of these calls.
                if(num>=24) {
                  openwifibind();
                }

                    // Tick 44 is the cut-off: any MQTT bind data or the application's isbindip
                    // flag counts as success.
                    if(num==44) {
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
     * Tick counter from 0 to 100, read and advanced only by mRunnable and reset in onDestroy.
     */
    private int num = 0;
    /**
     * Installed as the application's mDeviceMsg by stop and openwifibind, so that scanwifi results
     * arrive here.
     */
    public MyUDP.DeviceMsg mDeviceMsg=new MyUDP.DeviceMsg() {
        @Override
        public void getDeviceMsg(String ip,byte[] mac, byte[] conn) {
                //先判断IP是否存在
                if (ip!=null && mac!=null&&mac.length>0) {

                    // Bytes 5 to 10 form the MAC. Each is masked to 0–255 and printed as two
                    // lowercase hex digits, so a byte of -1 becomes "ff".
                    final String cachemac = String.format("%02x", mac[5] & 0xFF) + ":" +
                            String.format("%02x", mac[6] & 0xFF) + ":" +
                            String.format("%02x", mac[7] & 0xFF) + ":" +
                            String.format("%02x", mac[8] & 0xFF) + ":" +
                            String.format("%02x", mac[9] & 0xFF) + ":" +
                            String.format("%02x", mac[10] & 0xFF);

            // Kept in both directions so the pair can be looked up by IP or by MAC.
            mMyApplication.scanningmac.put(ip, cachemac);
            mMyApplication.scanningip.put(cachemac, ip);

                    //来自ip里存在
                    if (mMyApplication.bindip.containsKey(ip)) {
                            Log.e("--", "保存数据库 cachemac=" + cachemac);
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (mMyApplication.mMyUDP != null) {
                                        mMyApplication.mMyUDP.setData(conn);
                                    }

                                }
                            }, 100);
                        }


                }



        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("onCreate2","SetWIFIFragment2 onCreate Fragment2");
    }
    @Override
    public void onResume() {
        super.onResume();
        Log.e("onResume","SetWIFIFragment2 onResume Fragment2");

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        Log.e("onCrView2","onCreateView Fragment2");
        View view=inflater.inflate(R.layout.fra_setwifi2,container,false);
        // All fields are set before initData, because the task it starts uses the activity, the
        // handler and the Wi‑Fi admin.
        mMyApplication = (MyApplication) getActivity().getApplication();
        mMyApplication.espHandler = espHandler;
        mContext=getContext();
        mResources=getResources();
        mSetWIFIActivity=(SetWIFIActivity)getActivity();
        myprogress = view.findViewById(R.id.myprogress);

        tv_bindnun = view.findViewById(R.id.tv_bindnun);
        // Starts from zero; espHandler updates it as binds arrive.
        tv_bindnun.setText(mResources.getString(R.string.bindnum) + 0);
        setListener();
        mWifiAdmin = new EspWifiAdminSimple(mContext);
        initData();
        return view;
    }
    @Override
    public void onDestroy() {
        Log.e("onDestroy","SetWIFIFragment2 onDestroy Fragment2");
        // Resets the tick counter and speed, then cancels the task, MQTT and pending ticks, and
        // takes this screen's handler off the application.
        num = 0;
        showspeed=1000;
        if (mEsptouchAsyncTask3 != null) {
            mEsptouchAsyncTask3.cancel(true);
            mEsptouchAsyncTask3 = null;
        }
        disconnMQTT();
        mHandler.removeCallbacks(mRunnable);
        // Cleared only if it is still this instance's handler, so a newer screen's handler is left
        // in place.
        if (mMyApplication != null && mMyApplication.espHandler == espHandler) mMyApplication.espHandler = null;
        super.onDestroy();
    }
    public void setListener(){

    }
    /**
     * Clears the previous run's bind tables and the isbindip flag first, so the tick-44 check and
     * the bind count see only this run.
     */
    public void initData() {
        String wifi_name = mMyApplication.wifi_name;
        String wifi_pwd = mMyApplication.wifi_pwd;

        String apBssid = mWifiAdmin.getWifiConnectedBssid();//主机wif Mac地址

        mMyApplication.cachemqttbinddata.clear();
        mMyApplication.mqttbinddata.clear();
        mMyApplication.bindip.clear();

        mMyApplication.isbindip=false;

        ConnectivityManager connectivityManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        String ssid = info == null ? null : info.getExtraInfo();//get SSID

        // Only one Esptouch task may run per fragment at a time.
        if (mEsptouchAsyncTask3 == null) {

            mEsptouchAsyncTask3 = new EsptouchAsyncTask3();

            Log.e("apSsid","apSsid="+wifi_name);
            Log.e("apSsid","apBssid="+apBssid);
            Log.e("apSsid","apPassword=***");
            // The argument order matches doInBackground's indexes 0 to 3; the last one is parsed
            // as the result count for executeForResults.
            mEsptouchAsyncTask3.execute(wifi_name, apBssid, wifi_pwd,"4");
        }

    }

    /**
     * Runs Esptouch provisioning off the UI thread; onPreExecute starts the ticker on the UI
     * thread first.
     */
    private class EsptouchAsyncTask3 extends AsyncTask<String, Void, List<IEsptouchResult>> {
        /**
         * Guards creation and configuration of mEsptouchTask; the blocking execute runs outside
         * the lock.
         */
        private final Object mLock = new Object();
        private IEsptouchTask mEsptouchTask;

        @Override
        protected void onPreExecute() {
            satrt();
        }

        @Override
        protected List<IEsptouchResult> doInBackground(String... params) {
            int taskResultCount = -1;
            synchronized (mLock) {
                // The stored Wi‑Fi name is converted through mWifiAdmin before it is handed to the
                // task.
                String apSsid = mWifiAdmin.getWifiConnectedSsidAscii(params[0]);

                String apBssid = params[1];
                String apPassword = params[2];
                String taskResultCountStr = params[3];
                taskResultCount = Integer.parseInt(taskResultCountStr);

                mEsptouchTask = new EsptouchTask(apSsid, apBssid, apPassword, mContext);
                mEsptouchTask.setEsptouchListener(SetWIFIFragment2.this.myListener);
            }
            // Blocks until the requested number of results arrive or the task ends, such as when
            // stop or onDestroy cancels the AsyncTask.
            List<IEsptouchResult> resultList = mEsptouchTask.executeForResults(taskResultCount);
            return resultList;
        }


        @Override
        protected void onPostExecute(List<IEsptouchResult> result) {
            // Only the first result is checked for cancellation and success; when it is cancelled,
            // nothing is recorded or shown.
            IEsptouchResult firstResult = result.get(0);

            if (!firstResult.isCancelled()) {
                if (firstResult.isSuc()) {
                    StringBuilder sb = new StringBuilder();
                    int count = 0;
                    // 在最多显示数量内拼接成功结果
                    for (IEsptouchResult resultInList : result) {
                        Log.e("result", "onPostExecute 配置成功 - " + resultInList.getInetAddress().getHostAddress());
                        String cachehostip = resultInList.getInetAddress().getHostAddress();
                            // Each successful IP goes into esptouchs and bindip, and opHandler is
                            // notified once per result.
                            mMyApplication.esptouchs.put(cachehostip, cachehostip);
                        String hostip = resultInList.getInetAddress().getHostAddress();
                        mMyApplication.bindip.put(hostip, hostip);
                        if (mMyApplication.opHandler != null) {
                            mMyApplication.opHandler.sendEmptyMessage(0);
                        }
                        sb.append("Esptouch success, bssid = "
                                + resultInList.getBssid()
                                + ",InetAddress = "
                                + resultInList.getInetAddress()
                                .getHostAddress() + "\n");
                        count++;
                        // The loop stops after five results, so a sixth device is added to bindip
                        // only if the listener already added it.
                        if (count >= 5) {
                            break;
                        }
                    }
                    if (count < result.size()) {
                        sb.append("\nthere's " + (result.size() - count)
                                + " more result(s) without showing\n");
                    }

                } else {
                    // Shown only when the run finished uncancelled without success.
                    Toast toast2 = Toast.makeText(mContext,
                            mResources.getString(R.string.confirmfail), Toast.LENGTH_SHORT);
                    toast2.show();
                }
            }
        }
    }

    /**
     * Posts to the UI thread so bindip is written on the same thread as onPostExecute.
     */
    private void onEsptoucResultAddedPerform(final IEsptouchResult result) {

        mSetWIFIActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                String text = result.getInetAddress().getHostAddress();
                mMyApplication.bindip.put(text, text);

            }

        });
    }
    /**
     * Removes any pending tick before posting the first one 1 ms later, so a restart cannot leave
     * two tickers running.
     */
    private void satrt(){
        mHandler.removeCallbacks(mRunnable);
           mHandler.postDelayed(mRunnable, 1);
            getFirmware();

    }
    /*
           1.停止绑定
            */
    public void disconnMQTT() {
        // Either reference may be null, for example when onDestroy runs before onCreateView has
        // set mMyApplication.
        if (null != mMyApplication && null != mMyApplication.mqttAdmin) {
            mMyApplication.mqttAdmin.disconnect();
        }
    }

    /**
     * Drives both the ticker and the delayed UDP send.
     */
    private Handler mHandler = new Handler();

    /**
     * Records the outcome, speeds up the ticker and drops MQTT. On success it also installs the
     * device listener, rescans, and persists the bind flag both in settings and in memory.
     */
    private void stop(boolean isbind) {
        this.isbind = isbind;
        showspeed =50;
        disconnMQTT();
        if (isbind) {
            mMyApplication.mDeviceMsg=mDeviceMsg;
            mMyApplication.scanwifi(false);
            SharedPreferences.Editor editor = mMyApplication.settings.edit();
            editor.putBoolean("bind", true);
            // commit writes synchronously, so the flag is stored before the next tick runs.
            editor.commit();
            mMyApplication.bind = true;
        }
        if (mEsptouchAsyncTask3 != null) {
            mEsptouchAsyncTask3.cancel(true);
            mEsptouchAsyncTask3 = null;
        }
    }
    public void readMac(){
        if(mMyApplication.mqttAdmin.isConnected()){
            mMyApplication.mqttAdmin.readMac();
        }
    }

    /**
     * Configures the MQTT service address, port and user ID, then the current BSSID and topic, and
     * only then connects.
     */
    public void connMQTT(){
        String apBssid = mWifiAdmin.getWifiConnectedBssid();
        mMyApplication.mqttAdmin.setService(Contants.mqtturl, Contants.mqttprot, mMyApplication.mUserData.userId);
        mMyApplication.mqttAdmin.setApBssid(apBssid);
        mMyApplication.mqttAdmin.setTopic();
        mMyApplication.mqttAdmin.connService();
    }

    /**
     * Sends type=0 to the LIGHTVERSION endpoint on a SendThread; the callback calls connMQTT
     * whatever the success flag says.
     */
    public void getFirmware() {

        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("type", "0"));
        SendThread m_send = new SendThread(Contants.LIGHTVERSION, params, new SendThread.HttpResponseInterface() {

            @Override
            public String getResult(String s, boolean success) {
                Log.e("--", "-getFirmware-" + s);
                connMQTT();
                return s;
            }
        });
        m_send.start();
    }
    /**
     * Makes this screen receive scan results and rescans. It persists the bind flag once a bind is
     * known, and stops Esptouch so scanning can take over.
     */
    private void openwifibind() {
        mMyApplication.mDeviceMsg=mDeviceMsg;
        mMyApplication.scanwifi(false);
        if (isbind) {
            SharedPreferences.Editor editor2 = mMyApplication.settings.edit();
            editor2.putBoolean("bind", true);
            editor2.commit();
            mMyApplication.bind = true;
        }
        if (mEsptouchAsyncTask3 != null) {
            mEsptouchAsyncTask3.cancel(true);
            mEsptouchAsyncTask3 = null;
        }
    }

}
