/*
 * Hosts the device-binding screen: it shows one of two set-up fragments and binds a device to the
 * logged-in user once the device's MAC arrives. mHandler is stored in the application as
 * setNetHandler, so other code drives the screen by posting numbered messages to it. Message 105
 * carries the device type, the way and the MAC, and it starts netRunnable. netRunnable polls once
 * a second until the phone is on Wi-Fi whose SSID lacks "AP-QuavaTra", and then calls bind. bind
 * sends the request through SendThread, and bindsta reads the reply; a reply with flag "1" posts
 * 106, which finishes the screen. If 60 polls pass first, 107 resets the screen.
 */
package quavatra.qh.com.quavatra.ui.wifi;

import quavatra.qh.com.quavatra.constant.Contants;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import quavatra.qh.com.quavatra.MyApplication;
import quavatra.qh.com.quavatra.R;

import tools.SendThread;
import tools.Tool;

public class SetNetActivity extends AppCompatActivity {
    public Context mContext;
    public ScanResult mScanResult;
    /**
     * Set by message 105 when a MAC arrives, and cleared once bind has been called, by showPG, or
     * by a successful reply. It limits netRunnable to one bind per 105. It also stops the failure
     * toasts of 100 and 104 once a MAC is pending.
     */
    public boolean issend = false;
    public ImageView img_back;
    ConnectivityManager connMgr;
    public RelativeLayout rel_5g, rel_pg, rel_okmsg;
    public TextView tv_close_5g, tv_close;
    public MyApplication myApplication;
    /**
     * type and way only keep these defaults until message 105 overwrites them from its bundle.
     */
    public int type = 1;
    public int way = 5;
    public String mac = "";
    public String pwd = "";
    /**
     * Dispatches the numbered messages posted to setNetHandler. It runs on the main thread because
     * the handler is created when the activity is built. 1 and 2 switch fragments, 101 shows the
     * progress overlay, 105 starts binding, 106 reports success, 107 reports a timeout and 108
     * shows the 5G notice.
     */
    public Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Log.e("--", "--what " + msg.what);
            switch (msg.what) {
                case 1:
                    showFragment(1);
                    break;
                case 2:
                    showFragment(2);
                    break;

                case 100:
                    // Failure code: this only resets to the first fragment with a toast while no
                    // MAC is pending; after 105 the report is ignored.
                    if (!issend) {
                        closeShow();
                        showFragment(1);
                        Toast.makeText(mContext, getResources().getString(R.string.confirmfail), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 101:
                    showPG();
                    break;
                case 102:
                    break;
                case 104:
                    if (!issend) {
                        closeShow();
                        showFragment(1);

                        Toast.makeText(mContext, getResources().getString(R.string.confirmfail), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 105:
                    Log.e("--", "105");
                    // isOk is set here so closeShow and mRunnable treat the attempt as having
                    // reached the bind stage.
                    isOk = true;
                    issend = true;
                    Bundle bundle = msg.getData();
                    type = bundle.getInt("type");
                    way = bundle.getInt("way");
                    mac = bundle.getString("MAC");
                    // The MAC is lowercased here, so the hardwareMacIp field that bind sends is
                    // always lower case.
                    mac = mac.toLowerCase();
                    Log.e("--", "type=" + type);
                    Log.e("--", "way=" + way);
                    Log.e("--", "mac=" + mac);
                    startBind();
                    break;
                case 106:
                    Toast.makeText(mContext, getResources().getString(R.string.confirmok), Toast.LENGTH_SHORT).show();
                    closeShow();
                    // Finishing one second after the toast keeps the success toast on screen as
                    // the activity closes; onDestroy then stops the polling loop.
                    mHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            finish();
                        }
                    }, 1000);
                    break;
                // Timeout from netRunnable: hides the progress overlay, returns to the first
                // fragment and shows the rel_okmsg overlay, which tv_close dismisses.
                case 107:

                    closeShow();
                    showFragment(1);
                    rel_okmsg.setVisibility(View.VISIBLE);
                    break;

                case 108:
                    rel_5g.setVisibility(View.VISIBLE);
                    break;

                default:
                    break;
            }
            return false;
        }
    });
    /**
     * Counts netRunnable ticks since the last startBind; it is compared with outTime.
     */
    int time = 0;
    public Handler netHandler = new Handler();
    public Runnable netRunnable = new Runnable() {

        @Override
        public void run() {
            // The ConnectivityManager is fetched lazily on the first tick and reused after that.
            if (connMgr == null)
                connMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            // bind runs only when three things hold: Wi-Fi is connected, the phone has left the
            // device's own access point, and a MAC is still pending. Clearing issend right after
            // the call keeps later ticks from sending the request again while the loop keeps
            // counting.
            if (connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected() &&!checkNETisTECH() && issend) {
                bind(mac, type, way);
                issend = false;
            }
            // With outTime 60 and a 1000 ms repost delay, tick 60 arrives about 60 s after
            // startBind. It posts 107 and returns without reposting, which ends the loop.
            time++;
            if (time >= outTime) {
                mHandler.sendEmptyMessage(107);
                return;
            }
            netHandler.postDelayed(netRunnable, 1000);

        }

    };


    private FragmentManager manager;
    private FragmentTransaction transaction;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView; Android rejects window features requested after the
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_setnet);
        myApplication = (MyApplication) getApplication();
        // Publishes this handler so fragments and other code can post the message codes above;
        // onDestroy clears it.
        myApplication.setNetHandler = mHandler;
        // The application context is used for the toasts and system-service lookups, so none of
        // them hold this activity.
        mContext = getApplicationContext();
        manager = getSupportFragmentManager();
        rel_5g = findViewById(R.id.rel_5g);
        tv_close_5g = findViewById(R.id.tv_close_5g);
        rel_pg = findViewById(R.id.rel_pg);
        rel_okmsg = findViewById(R.id.rel_okmsg);
        tv_close = findViewById(R.id.tv_close);
        img_back = findViewById(R.id.img_back);
        showFragment(1);


        // An empty click listener makes an overlay clickable, so taps on it are consumed and never
        // reach the views beneath it. The same holds for rel_5g and rel_okmsg below.
        rel_pg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


            }
        });
        rel_5g.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


            }
        });


        tv_close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                rel_okmsg.setVisibility(View.GONE);
                rel_pg.setVisibility(View.GONE);
            }
        });

        rel_okmsg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


            }
        });

        tv_close_5g.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                rel_5g.setVisibility(View.GONE);
            }
        });
        img_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The back arrow goes from the second fragment back to the first; from the first
                // it closes the screen.
                if (ftype == 2) showFragment(1);
                else finish();
            }
        });

    }


    @Override
    protected void onDestroy() {
        // Stops the polling loop so it cannot call bind or post 107 after the activity is gone.
        netHandler.removeCallbacks(netRunnable);
        // The field is cleared only if it still holds this handler, so a newer instance's
        // registration survives.
        if (myApplication.setNetHandler == mHandler) myApplication.setNetHandler = null;
        super.onDestroy();
    }

    public int ftype = 0;

    /**
     * Type 2 shows Fragment2 and any other value shows Fragment1. ftype records the choice for the
     * back handling. commit throws IllegalStateException once the activity state is saved, so the
     * catch starts a fresh transaction and commits it while allowing state loss.
     */
    private void showFragment(int type) {

        ftype = type;
        Fragment viewContent = new Fragment1();
        if (type == 2)
            viewContent = new Fragment2();

        try {
            transaction = manager.beginTransaction();
            transaction.replace(R.id.fragment_container, viewContent);

            transaction.commit();
        } catch (IllegalStateException ise) {
            Log.e("Exception", "IllegalStateException");
            transaction = manager.beginTransaction();
            transaction.replace(R.id.fragment_container, viewContent);
            transaction.commitAllowingStateLoss();

        }

    }


    /**
     * Resets both flags at the start of an attempt, so a fresh MAC is required before bind can run
     * again.
     */
    public void showPG() {

        isOk = false;
        issend = false;
        rel_pg.setVisibility(View.VISIBLE);
    }

    /**
     * When run, hides the progress overlay and shows the bind-error toast if no MAC reached the
     * bind stage (isOk false).
     */
    public Runnable mRunnable = new Runnable() {

        @Override
        public void run() {
            if (!isOk)
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.apbinderror), Toast.LENGTH_SHORT).show();
            rel_pg.setVisibility(View.GONE);
        }
    };

    public void closeShow() {
        rel_pg.setVisibility(View.GONE);
        if (isOk) {

        } else {


        }

    }

    public boolean isOk = false;
    public long showtime = 16000;

    /**
     * Parses the bind reply. "data", "flag" and "msg" must all be present. A reply without a
     * "data" object throws before flag is read, so it counts as failure even when flag is "1". A
     * JSONException is only printed, and no message is posted, so the 60 s timeout handles that
     * case. Success goes through mHandler so the UI work runs on the main thread.
     */
    public SendThread.HttpResponseInterface bindsta = new SendThread.HttpResponseInterface() {
        @Override
        public String getResult(String strResultData, boolean isSuccess) {
            Log.e("bindsta", "22result");
            String flag = "";
            JSONObject jsonObj;
            String msg;
            JSONObject jsonObj1;
            try {
                jsonObj = new JSONObject(strResultData);
                jsonObj1 = jsonObj.getJSONObject("data");
                flag = jsonObj.getString("flag");
                msg = jsonObj.getString("msg");
                // 返回成功
                if (flag.equals("1")) {
                    Log.e("--", "bind ok");
                    issend = false;
                    mHandler.sendEmptyMessage(106);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return strResultData;
        }
    };

    /**
     * Returns without sending when no user is logged in or the MAC is longer than 17 characters; a
     * colon-separated MAC such as aa:bb:cc:dd:ee:ff is exactly 17. The way is sent as decimal
     * text, so w = 5 becomes "5".
     */
    public void bind(String APWifiId, int Type, int w) {
        if (myApplication.mUserData == null || myApplication.mUserData.userId == null || "".equals(myApplication.mUserData.userId))
            return;
        if (APWifiId.length() > 17) {
            return;
        }
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        NameValuePair userId = new BasicNameValuePair("userId", myApplication.mUserData.userId);
        NameValuePair hardwareMacIp = new BasicNameValuePair("hardwareMacIp", APWifiId);
        NameValuePair devId = new BasicNameValuePair("devId", "DEV_ID_PLACEHOLDER");
        NameValuePair deviceName = new BasicNameValuePair("deviceName", "Bedroom Light");
        NameValuePair zone1 = new BasicNameValuePair("zone", "");
        NameValuePair devcietype = new BasicNameValuePair("deviceType", "light");
        NameValuePair ways = new BasicNameValuePair("way", w + "");

        list.add(userId);
        list.add(hardwareMacIp);
        list.add(devId);
        list.add(deviceName);
        list.add(zone1);
        list.add(devcietype);
        list.add(ways);
        // The field list and the bindsta callback go to SendThread, which is started with the
        // endpoint Contants.bundleDevURL.
        SendThread sendThread = new SendThread(Contants.bundleDevURL, list, bindsta);
        sendThread.start();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // On the second fragment, the back key returns to the first fragment instead of
            // leaving the screen.
            if (ftype == 2) {
                showFragment(1);
                return false;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }


    public long outTime = 60;//60 second


    /**
     * Resets the tick counter and removes any pending tick before scheduling a new one. A repeated
     * 105 therefore restarts the 60 s window instead of running two loops.
     */
    public void startBind() {
        time = 0;
        netHandler.removeCallbacks(netRunnable);
        netHandler.postDelayed(netRunnable, 1000);
    }
    /**
     * True while the current SSID contains "AP-QuavaTra", meaning the phone is still joined to the
     * device. Falls back to Tool.getssid when the network extra info is null.
     */
    public boolean checkNETisTECH() {
        String ssid = ((ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo().getExtraInfo();
        Log.e("--", "checkNETisTECH ssid="+ssid);
        if(ssid==null)ssid=Tool.getssid(mContext);
            return ssid.contains("AP-QuavaTra") ;
    }
}
