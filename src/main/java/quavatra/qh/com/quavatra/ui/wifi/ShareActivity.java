/*
 * Shows one device's actions: share it with another account, close the screen, or unbind it from
 * the logged-in user through an HTTP request. onCreate reads the device fields from the intent's
 * "data" bundle and registers shareHandler on the application so other code can post results here.
 * It also hides the unbind row when the device's key is held by the local TCP server. Request
 * threads report through HttpResponseInterface callbacks, which post message codes to
 * shareHandler; the handler shows toasts, hides the progress panel and may finish the screen. Two
 * further helpers send a query and a share request for a topic, and their replies are only logged.
 */
package quavatra.qh.com.quavatra.ui.wifi;

import quavatra.qh.com.quavatra.constant.Contants;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import my.ui.MyActivity;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import quavatra.qh.com.quavatra.MyApplication;
import quavatra.qh.com.quavatra.R;
import quavatra.qh.com.quavatra.ui.wifi.mqtt.MQTTAdmin;
import quavatra.qh.com.quavatra.ui.wifi.tcp.SocketServer;

import tools.SendThread;
import tools.SendThread.HttpResponseInterface;

public class ShareActivity extends MyActivity {
    private MQTTAdmin mMQTTAdmin;
    public static String url = "203.0.113.10";
    public int prot = 1883;
    public String mac = "";
    public String userId = "";
    public String hardwareMacIp = "";
    public String clientId = "";
    public String dev_sub_ = "";
    public String dev_pub_ = "";
    public Context mContext;
    public MyApplication myApplication;
    public TextView tv_name;
    public RelativeLayout rel_back, rel_share, rel_conn, rel_pg, rel_delect,rel_tianmao;

    public Resources mResources;

    /**
     * Codes 0 and 1 arrive through the handler registered on the application. Each sets isok,
     * shows the matching toast through setMsg, hides the progress panel and cancels the pending
     * msgRunnable so its toast does not appear a second time; 0 also closes the screen. Codes 101
     * and 102 come from the unbind reply or from the dialog: 101 closes the screen after the
     * success toast, while 102 only shows the failure toast. Returning false passes the message on
     * to the Handler's own handleMessage as well.
     */
    public Handler shareHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Log.e("bindHandler", "msg" + msg.what);
            switch (msg.what) {
                case 0://ok
                    isok = true;
                    setMsg();
                    rel_pg.setVisibility(View.GONE);
                    shareHandler.removeCallbacks(msgRunnable);
                    finish();
                    break;
                case 1://false
                    isok = false;
                    setMsg();
                    rel_pg.setVisibility(View.GONE);
                    shareHandler.removeCallbacks(msgRunnable);
                    break;
                case 101:
                    Toast.makeText(mContext, mResources.getString(R.string.wifiop_ok), Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                case 102:
                    Toast.makeText(mContext, mResources.getString(R.string.wifiop_false), Toast.LENGTH_SHORT).show();

                    break;
                default:
            }
            return false;
        }
    });
    /**
     * Delay in milliseconds between show() and msgRunnable firing.
     */
    private long showmsgtime = 5000;
    /**
     * Fallback after show(): if no code 0 or 1 arrives within showmsgtime, setMsg runs with isok
     * unchanged. With isok still false from the start, the user sees the failure toast after 5000
     * ms and the panel is hidden.
     */
    public Runnable msgRunnable = new Runnable() {
        @Override
        public void run() {
            setMsg();
        }
    };
    /**
     * Result flag read by setMsg; only codes 0 and 1 of shareHandler change it.
     */
    public boolean isok = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        setTintColor(0xff000000);
        myApplication = (MyApplication) getApplication();
        // Makes this screen the target for messages posted through the application; onDestroy
        // clears it only if it still points here.
        myApplication.shareHandler = shareHandler;
        mContext = getApplicationContext();
        mResources = getResources();
        mMQTTAdmin = MQTTAdmin.init();
        init();
        setListener();
        // Without the bundle every device field stays the empty string, and missing keys also fall
        // back to the empty string, so tv_name may show nothing.
        Bundle b = getIntent().getBundleExtra("data");
        if (b != null) {
            userId = b.getString("userId", "");
            hardwareMacIp = b.getString("hardwareMacIp", "");
            clientId = b.getString("clientId", "");
            dev_sub_ = b.getString("dev_sub_", "");
            dev_pub_ = b.getString("dev_pub_", "");
        }
        tv_name.setText(hardwareMacIp);

        Log.e("--", " userId =" + userId);
        Log.e("--", " hardwareMacIp =" + hardwareMacIp);
        Log.e("--", " clientId =" + clientId);
        Log.e("--", " dev_sub_ =" + dev_sub_);
        Log.e("--", " dev_pub_ =" + dev_pub_);
        String macId="";
        // Checks scanningmac for hardwareMacIp, then walks the keys to find the key whose value
        // equals it; if several keys match, the last one visited wins. When the device is not
        // found this way, rel_delect keeps the visibility set by the layout.
        if (myApplication.scanningmac.contains(hardwareMacIp)) {
            Iterator iter = myApplication.scanningmac.keySet().iterator();
            while (iter.hasNext()) {
                String mapKey = "" + iter.next();
                String mapValue = myApplication.scanningmac.get(mapKey);
                if (mapValue.equals(hardwareMacIp)) {
                    macId = mapKey;
                }
            }
            // a device reachable over the local TCP server cannot be unbound here
            if (SocketServer.mServerThreads.containsKey(macId))
            {
                rel_delect.setVisibility(View.GONE);
            } else {
                rel_delect.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // A newer screen may have set its own handler already.
        if (myApplication.shareHandler == shareHandler) {
            myApplication.shareHandler = null;
        }
        super.onDestroy();
    }

    /**
     * Binds the views and starts with the progress panel hidden. It must run after setContentView
     * and before setListener, which dereferences these fields.
     */
    public void init() {
        tv_name = findViewById(R.id.tv_name);
        rel_back = findViewById(R.id.rel_back);
        rel_share = findViewById(R.id.rel_share);
        rel_conn = findViewById(R.id.rel_conn);
        rel_pg = findViewById(R.id.rel_pg);
        rel_pg.setVisibility(View.GONE);
        rel_delect = findViewById(R.id.rel_delect);
    }

    public void setListener() {
        rel_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        rel_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(ShareActivity.this, ShareOtherActivity.class);
                i.putExtra("hardwareMacIp", hardwareMacIp);
                startActivity(i);
            }
        });
        rel_conn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toast only appears when the MQTT link is up; the screen closes in every
                // case.
                if (mMQTTAdmin != null) {
                    if (mMQTTAdmin.isConnected()) {
                        Toast.makeText(mContext, getResources().getString(R.string.isconn), Toast.LENGTH_SHORT).show();
                    }
                }
                finish();
            }
        });

        rel_delect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog();
            }
        });
    }

    /**
     * Both branches hide the progress panel; only the toast text differs.
     */
    public void setMsg() {
        if (isok) {
            rel_pg.setVisibility(View.GONE);
            Toast.makeText(mContext, mResources.getString(R.string.wifiop_ok), Toast.LENGTH_SHORT).show();
        } else {
            rel_pg.setVisibility(View.GONE);
            Toast.makeText(mContext, mResources.getString(R.string.wifiop_false), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the progress panel and arms the showmsgtime timeout; a later code 0 or 1 cancels it
     * through removeCallbacks.
     */
    public void show() {
        rel_pg.setVisibility(View.VISIBLE);
        shareHandler.postDelayed(msgRunnable, showmsgtime);
    }

    /**
     * Asks for confirmation before unbinding. OK dismisses the dialog and calls unbindDev, posting
     * 102 at once only when unbindDev refuses to start; otherwise the outcome arrives later
     * through unbindsta. Cancel just dismisses.
     */
    public void showDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ShareActivity.this);
        alertDialog.setTitle(getResources().getString(R.string.delecttitle));
        alertDialog.setMessage(getResources().getString(R.string.delectmsg));
        alertDialog.setIcon(R.drawable.ic_gantanhao);
        alertDialog.setPositiveButton(getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (!unbindDev(hardwareMacIp)) {
                            shareHandler.sendEmptyMessage(102);
                        }
                    }
                });
        alertDialog.setNegativeButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.create().show();
    }


    /**
     * Returns true once the request thread has started, not when the server accepts the unbind;
     * the real result is posted by unbindsta. The user id comes from the application's mUserData,
     * not from the userId field read out of the bundle, and the mac parameter hides the mac field.
     * Without user data it sends nothing and returns false.
     */
    public boolean unbindDev(String mac) {
        if (myApplication.mUserData == null) {
            return false;
        }
        List<NameValuePair> valuePairs = new ArrayList<>();
        NameValuePair param_userId = new BasicNameValuePair("userId", myApplication.mUserData.userId);
        NameValuePair param_hardwareMacIp = new BasicNameValuePair("hardwareMacIp", mac);
        valuePairs.add(param_userId);
        valuePairs.add(param_hardwareMacIp);
        SendThread threadunbind = new SendThread(Contants.unbundleDevURL, valuePairs, unbindsta);
        threadunbind.start();
        Log.e("--unbind-", "userId=" + myApplication.mUserData.userId);
        Log.e("-unbind-", "mac=" + mac);
        return true;
    }

    /**
     * Flag "1" posts 101 and any other flag posts 102. A missing "flag" or "msg", or text that is
     * not JSON, lands in the catch and posts 102 as well.
     */
    public HttpResponseInterface unbindsta = new HttpResponseInterface() {
        @Override
        public String getResult(String result, boolean isStart) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(result);
                String flag = jsonObject.getString("flag");
                String msg = jsonObject.getString("msg");
                if (flag.equals("1")) {
                    Log.e("--", "unbind ok");
                    shareHandler.sendEmptyMessage(101);
                } else {
                    Log.e("--", "unbind false");
                    shareHandler.sendEmptyMessage(102);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                shareHandler.sendEmptyMessage(102);
            }
            // Hands back the raw reply text unchanged.
            return result;
        }
    };

    /**
     * Sends userId and topic to shareTM_Q_URL on a background thread, and tmsta only logs the
     * reply. Returns false without user data and true once the thread starts.
     */
    public boolean shareQueryTM(String topic) {
        if (myApplication.mUserData == null) {
            Log.e("--", "shareQueryTM mUserData==null");
            return false;
        }
        List<NameValuePair> valuePairs = new ArrayList<>();
        NameValuePair param_userId = new BasicNameValuePair("userId", myApplication.mUserData.userId);
        NameValuePair param_topic = new BasicNameValuePair("topic", topic);
        valuePairs.add(param_userId);
        valuePairs.add(param_topic);
        SendThread threadshareQuery = new SendThread(Contants.shareTM_Q_URL, valuePairs, tmsta);
        threadshareQuery.start();
        Log.e("--", "shareQueryTM");
        return true;
    }

    /**
     * Sends the user id, the topic and three labels taken from string resources to shareTM_URL. No
     * progress panel or toast is shown and the reply is only logged, so the caller gets no result.
     * Without user data it returns silently.
     */
    public void shareTM(String topic) {
        if (myApplication.mUserData == null) {
            Log.e("--", "shareQueryTM mUserData==null");
            return;
        }

        List<NameValuePair> valuePairs = new ArrayList<>();
        NameValuePair param_userId = new BasicNameValuePair("userId", myApplication.mUserData.userId);
        NameValuePair param_topic = new BasicNameValuePair("topic", topic);
        NameValuePair param_deviceName = new BasicNameValuePair("deviceName", getResources().getString(R.string.tmlight));
        NameValuePair param_zone = new BasicNameValuePair("zone", getResources().getString(R.string.zone));
        NameValuePair param_deviceType = new BasicNameValuePair("deviceType", getResources().getString(R.string.deviceType));
        valuePairs.add(param_userId);
        valuePairs.add(param_topic);
        valuePairs.add(param_deviceName);
        valuePairs.add(param_zone);
        valuePairs.add(param_deviceType);
        SendThread threadshare = new SendThread(Contants.shareTM_URL, valuePairs, new HttpResponseInterface() {
            @Override
            public String getResult(String result, boolean isStart) {
                Log.e("result", "shareTM_URL=" + result);
                return null;
            }
        });
        threadshare.start();

    }

    /**
     * Logs flag and msg from the query reply. A reply that is not JSON or lacks either key is only
     * printed as a stack trace, and no message is posted to shareHandler.
     */
    public HttpResponseInterface tmsta = new HttpResponseInterface() {
        @Override
        public String getResult(String result, boolean isStart) {
            Log.e("tmsta", "tmsta=" + result);
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(result);
                String flag = jsonObject.getString("flag");
                String msg = jsonObject.getString("msg");
                Log.e("tmsta", "flag=" + flag);
                Log.e("tmsta", "msg=" + msg);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }
    };
}
