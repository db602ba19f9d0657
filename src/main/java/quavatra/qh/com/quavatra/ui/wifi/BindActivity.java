/*
 * Shows one light, identified by the ip and mac in the launching intent's "data" bundle, and runs
 * its actions: rename, bind, unbind, reset, share removal, firmware upgrade and the list of
 * accounts using it. setUi chooses which rows are visible from two facts: whether SocketServer
 * holds a local connection for the ip, and whether the stored bind record marks this user as host.
 * Each confirmed action calls show(), which reveals a progress view and arms a 15 second timeout,
 * and then starts an HTTP SendThread, a socket call or an application call. Results arrive as
 * message codes on bindHandler, which cancels the timeout, toasts the outcome and, on success,
 * refreshes groups and closes the screen. The HTTP callbacks only parse JSON, fill fields and post
 * codes, so view changes happen in the handler.
 */
package quavatra.qh.com.quavatra.ui.wifi;

import quavatra.qh.com.quavatra.constant.Contants;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import my.ui.MyActivity;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import quavatra.qh.com.quavatra.MyApplication;
import quavatra.qh.com.quavatra.R;
import quavatra.qh.com.quavatra.data.WifiColor;
import quavatra.qh.com.quavatra.ui.wifi.data.BindData;
import quavatra.qh.com.quavatra.ui.wifi.data.BindDevData;
import quavatra.qh.com.quavatra.ui.wifi.data.LightData;
import quavatra.qh.com.quavatra.ui.wifi.db.LightTable;
import quavatra.qh.com.quavatra.ui.wifi.mqtt.MultipleMQTT2;
import quavatra.qh.com.quavatra.ui.wifi.tcp.SocketServer;

import tools.SendThread;
import tools.Tool;

public class BindActivity extends MyActivity {

    public TextView tv_share;
    public TextView tv_mac;
    public TextView tv_name;
    public TextView tv_s;
    public TextView tv_f;
    public TextView tv_unbind;
    public TextView tv_upgrade;
    public RelativeLayout rel_msg;
    /**
     * Action rows whose visibility setUi decides; each one opens a confirmation dialog wired in
     * setListener.
     */
    public RelativeLayout rel_back, rel_unbind, rel_resetname, rel_resetdevcie, rel_bind
            , rel_pg, rel_share, rel_unshare;
    public Context mContext;
    public Resources mResources;
    public MyApplication myApplication;
    /**
     * ip keys the SocketServer maps and mac keys the application and MQTT maps; both stay "" when
     * the intent carries no "data" bundle.
     */
    public String ip = "";
    public String mac = "";
    /**
     * Derived in setUi: ishost from the bind record's "1" flag, iswifi from a live local socket
     * for ip, and isshowBind when there is a socket but no bind record for mac.
     */
    public boolean ishost = false;
    public boolean iswifi = true;
    public boolean isshowBind = false;
    /**
     * Accounts parsed by findDev; the adapter copies this list in setData, so rows change only
     * when the handler applies it.
     */
    public ArrayList<BindData> nums = new ArrayList<>();

    public ListView list_bind;
    public MybindAdapter mMybindAdapter;
    public String version = "";
    /**
     * The handler is created on the thread that builds the activity, so handleMessage runs there
     * and may touch views even when the message was posted from a SendThread callback.
     */
    public Handler bindHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Log.e("bindHandler", "msg" + msg.what);
            // No code in this class sends 0, 1, 201 or 202; onCreate stores the handler in
            // myApplication.bindHandler so those codes can be posted through that reference.
            switch (msg.what) {
                // Every result case calls removeCallbacks(msgRunnable) to cancel the 15 s timeout
                // that show() armed, so the timeout cannot later add a second, failure toast.
                case 0:
                    isok = true;
                    setMsg();
                    bindHandler.removeCallbacks(msgRunnable);
                    myApplication.getGroup(false);
                    finish();
                    break;
                case 1:
                    isok = false;
                    setMsg();
                    bindHandler.removeCallbacks(msgRunnable);
                    break;
                // Code 3 is a successful rename from getResetName.
                case 3:
                    // The toast is shown only if isok was still false, so a result that is already
                    // marked successful is not announced twice.
                    if (!isok) {
                        isok = true;
                        setMsg();
                    }
                    bindHandler.removeCallbacks(msgRunnable);
                    myApplication.getGroup(false);
                    finish();
                    break;
                // Code 4 is a rename that the server rejected; the screen stays open so the user
                // can try again.
                case 4:
                    isok = false;
                    setMsg();
                    bindHandler.removeCallbacks(msgRunnable);
                    break;
                // Codes 5 and 6 come from cancleshare, which handles both the host and non-host
                // share removal requests.
                case 5:
                    isok = true;
                    setMsg();
                    bindHandler.removeCallbacks(msgRunnable);
                    Toast.makeText(mContext, mResources.getString(R.string.wifiop_ok), Toast.LENGTH_SHORT).show();
                    myApplication.getGroup(false);
                    finish();
                    break;

                case 6:
                    isok = false;
                    setMsg();
                    bindHandler.removeCallbacks(msgRunnable);
                    Toast.makeText(mContext, mResources.getString(R.string.wifiop_false), Toast.LENGTH_SHORT).show();
                    break;
                // Code 200 is posted by getFirmware once the server version string has been stored
                // in version.
                case bindhandlefind:
                    showUp();
                    break;
                // Code 107 follows findDev; the adapter takes its own copy of nums here, on the
                // handler thread.
                case bindhandlefindlist:
                    Log.e("--", "list");
                    if (mMybindAdapter != null) {
                        mMybindAdapter.setData(nums);
                        mMybindAdapter.notifyDataSetChanged();
                    }
                    break;
                // Codes 201 and 202 report the outcome of an upgrade; only success closes the
                // screen, though both paths refresh groups.
                case bindhandlefindshow:
                    isok = true;
                    setMsg(mResources.getString(R.string.upgrade_ok));
                    bindHandler.removeCallbacks(msgRunnable);
                    myApplication.getGroup(false);
                    finish();
                    break;
                case bindhandlefindshowfalse:
                    isok = false;
                    setMsg(mResources.getString(R.string.upgrade_fail));
                    bindHandler.removeCallbacks(msgRunnable);
                    myApplication.getGroup(false);
                    break;
            }
            // Returning false lets Handler's own handleMessage run as well after the callback.
            return false;
        }
    });
    /**
     * Timeout for the progress view: 15 * 1000 = 15000 ms.
     */
    private long showmsgtime = 15 * 1000;
    /**
     * Fires only if no result message arrived in time; setMsg then reports whatever isok holds,
     * which the callers set to false just before show().
     */
    public Runnable msgRunnable = new Runnable() {

        @Override
        public void run() {
            setMsg();
        }
    };
    /**
     * Message codes for bindHandler alongside the literal codes 0 to 6; all values are distinct so
     * the switch can tell them apart.
     */
    private static final int bindhandlefindlist = 107;
    private static final int bindhandlefind = 200;
    private static final int bindhandlefindshow = 201;
    private static final int bindhandlefindshowfalse = 202;

    /**
     * Outcome flag that setMsg reads; each action resets it to false before show(), so a timeout
     * is reported as failure.
     */
    public boolean isok = false;
    /**
     * Rename result: a "flag" of "1" posts 3 and any other value posts 4; the isok parameter
     * shadows the field and is not read.
     */
    public SendThread.HttpResponseInterface getResetName = new SendThread.HttpResponseInterface() {

        @Override
        public String getResult(String result, boolean isok) {
            Log.e("getResult", "result = " + result);
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(result);
                // getString throws JSONException if "flag" or "msg" is missing, so then no code is
                // posted and only the timeout ends the progress view.
                String flag = jsonObject.getString("flag");
                String msg = jsonObject.getString("msg");
                if (flag.equals("1")) {
                    Log.e("--", "reset ok");
                    bindHandler.sendEmptyMessage(3);

                } else {
                    Log.e("--", "reset false");
                    bindHandler.sendEmptyMessage(4);
                }
            } catch (JSONException e) {
                Log.e("--", "-JSONException-" + e.getMessage());
                e.printStackTrace();
            }
            return result;
        }
    };
    /**
     * Shared by sendUnshare and delectShare; a "flag" of "1" posts 5, any other flag posts 6, and
     * bad JSON posts nothing.
     */
    public SendThread.HttpResponseInterface cancleshare = new SendThread.HttpResponseInterface() {

        @Override
        public String getResult(String result, boolean isok) {
            Log.e("getResult", "result = " + result);
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(result);
                String flag = jsonObject.getString("flag");
                String msg = jsonObject.getString("msg");
                if (flag.equals("1")) {
                    Log.e("--", "reset ok");
                    bindHandler.sendEmptyMessage(5);

                } else {
                    Log.e("--", "reset false");
                    bindHandler.sendEmptyMessage(6);
                }
            } catch (JSONException e) {
                Log.e("--", "-JSONException-" + e.getMessage());
                e.printStackTrace();
            }
            return result;
        }
    };
    /**
     * Parses the list of accounts using the device into nums, then posts 107 so the handler
     * refreshes the list.
     */
    public SendThread.HttpResponseInterface findDev = new SendThread.HttpResponseInterface() {

        @Override
        public String getResult(String result, boolean isok) {
            Log.e("findDev", "result=" + result);

            try {
                JSONObject object = new JSONObject(result);
                String flag = object.getString("flag");

                JSONArray array = object.getJSONArray("data");
                // nums is cleared before parsing, so a JSONException part way through leaves only
                // the entries read before the failure.
                nums.clear();
                for (int m = 0; m < array.length(); m++) {
                    JSONObject jsonbind = array.getJSONObject(m);
                    String phoneNumber = jsonbind.getString("phoneNumber");
                    String Email = jsonbind.getString("email");
                    // An entry is skipped only when both fields are empty or the text "null"; for
                    // example {phoneNumber:"null", email:""} is dropped, while {phoneNumber:"",
                    // email:"a@b"} is kept.
                    if (("".equals(phoneNumber) || "null".equals(phoneNumber))
                            && ("".equals(Email) || "null".equals(Email))) {
                        continue;
                    }

                    BindData bindData = new BindData(phoneNumber, Email);
                    nums.add(bindData);
                }
                bindHandler.sendEmptyMessage(BindActivity.bindhandlefindlist);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {

            }
            return result;
        }
    };
    /**
     * Stores the server's firmware version and posts 200 so showUp can compare it with the device;
     * on a JSON error nothing is posted and the upgrade banner keeps its current state.
     */
    public SendThread.HttpResponseInterface getFirmware = new SendThread.HttpResponseInterface() {
        @Override
        public String getResult(String result, boolean isok) {
            Log.e("-", "result=" + result);
            JSONObject object;
            try {
                object = new JSONObject(result);
                version = object.getString("version");
                bindHandler.sendEmptyMessage(BindActivity.bindhandlefind);
            } catch (JSONException e) {

            }
            return result;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: the handler is published before any request starts, views are bound
        // before listeners are set, and ip and mac are read before setUi and getFirmware, which
        // both depend on them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind);
        setTintColor(Color.BLACK);
        myApplication = (MyApplication) getApplication();
        myApplication.bindHandler = bindHandler;
        mContext = this;
        mResources = this.getResources();
        init();
        setListener();
        Intent intent = getIntent();
        Bundle bundle = intent.getBundleExtra("data");
        // Without the bundle, ip and mac stay "", so every map lookup keyed by them misses.
        if (bundle != null) {
            ip = bundle.getString("ip", "");
            mac = bundle.getString("mac", "");
        }
        tv_name.setText(mResources.getString(R.string.devicename) + mac);
        tv_mac.setText(mResources.getString(R.string.devicemac) + mac);
        // The title first shows the mac and is replaced by the stored rename when a bind record
        // exists for this mac.
        if (myApplication.mBindDevDatas.containsKey(mac)) {
            BindDevData bindDevData = myApplication.mBindDevDatas.get(mac);
            if (bindDevData != null) {
                tv_name.setText(mResources.getString(R.string.devicename) + bindDevData.deviceReName);
                tv_mac.setText(mResources.getString(R.string.devicemac) + mac);
            }
        }
        Log.e("--", "ip =" + ip + " mac =" + mac);

        setUi();

        // The firmware version is requested once per creation, while the bind list is fetched on
        // every onResume.
        getFirmware();

    }

    /**
     * Binds the views and attaches the adapter with the still empty nums; findDev fills it later.
     */
    public void init() {
        tv_f = findViewById(R.id.tv_f);
        tv_s = findViewById(R.id.tv_s);
        rel_msg = findViewById(R.id.rel_msg);
        tv_upgrade = findViewById(R.id.tv_upgrade);
        tv_mac = findViewById(R.id.tv_mac);
        rel_unshare = findViewById(R.id.rel_unshare);
        tv_share = findViewById(R.id.tv_share);
        tv_name = findViewById(R.id.tv_name);
        rel_back = findViewById(R.id.rel_back);
        rel_unbind = findViewById(R.id.rel_unbind);
        rel_bind = findViewById(R.id.rel_bind);
        rel_pg = findViewById(R.id.rel_pg);
        // The progress view starts hidden and is shown only by show().
        rel_pg.setVisibility(View.GONE);
        rel_resetname = findViewById(R.id.rel_resetname);
        rel_resetdevcie = findViewById(R.id.rel_resetdevcie);
        rel_share = findViewById(R.id.rel_share);
        tv_unbind = findViewById(R.id.tv_unbind);
        list_bind = findViewById(R.id.list_bind);
        mMybindAdapter = new MybindAdapter(mContext, this);
        list_bind.setAdapter(mMybindAdapter);
        mMybindAdapter.setData(nums);
        mMybindAdapter.notifyDataSetChanged();
    }

    /**
     * Wires each row to its confirmation dialog or action; most actions only send a request and
     * wait for a handler code.
     */
    public void setListener() {
        rel_unshare.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Passes the current host flag, which decides both the dialog text and which share
                // request is sent.
                unshare(ishost);
            }
        });
        rel_share.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(mContext, ShareOtherActivity.class);
                // ShareOtherActivity receives the device mac under "hardwareMacIp"; returning from
                // it triggers onResume, which reloads the bind list.
                intent.putExtra("hardwareMacIp", mac);
                startActivity(intent);
            }
        });
        rel_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        rel_bind.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                showbind();

            }
        });
        rel_unbind.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                showunbind();

            }
        });
        rel_resetname.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                showsetname(mac);

            }
        });
        rel_resetdevcie.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                showresetdevice();

            }
        });
        tv_upgrade.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                upgrade();
            }
        });

        tv_s.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Confirm button of the upgrade banner: starts the progress view and hides the
                // banner.
                isok = false;
                show();
                // The upgrade is requested only when myApplication.isRead(mac) is true; otherwise
                // the 15 s timeout ends with a failure toast.
                if (myApplication.isRead(mac)) {
                    myApplication.upgrade(mac);
                }
                rel_msg.setVisibility(View.GONE);
            }
        });

        // Dismiss button of the upgrade banner; it only hides the banner.
        tv_f.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                rel_msg.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Reloads the account list each time the screen returns to the foreground, for example after
     * sharing in ShareOtherActivity.
     */
    @Override
    protected void onResume() {
        getBindList();
        super.onResume();
    }

    /**
     * Hides the progress view and toasts success or failure according to isok; both the handler
     * and the timeout runnable call it.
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
     * Same as setMsg() but with caller text, used for the upgrade results.
     */
    public void setMsg(String str) {
        rel_pg.setVisibility(View.GONE);
        Toast.makeText(mContext, str, Toast.LENGTH_SHORT).show();
    }

    /**
     * Every call posts another delayed msgRunnable; removeCallbacks in the handler drops all
     * pending copies at once.
     */
    public void show() {
        rel_pg.setVisibility(View.VISIBLE);
        bindHandler.postDelayed(msgRunnable, showmsgtime);
    }

    /**
     * Asks for a new name, sends it to the server, and at the same time writes it to the local
     * LightTable row, to resetnames and to opHandler without waiting for the server's answer.
     */
    public void showsetname(final String mac) {
        final EditText editText = new EditText(mContext);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(mResources.getString(R.string.Rename));
        builder.setView(editText);
        builder.setPositiveButton(mResources.getString(R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = editText.getText().toString();
                // An empty name is refused with a toast and nothing is sent, though the dialog
                // still closes.
                if (name.length() == 0) {
                    Toast.makeText(mContext, mResources.getString(R.string.namelen), Toast.LENGTH_SHORT).show();
                    return;
                }
                isok = false;

                show();
                reasetname(name);
                LightData data = null;
                for (int i = 0; i < myApplication.lightdatas.size(); i++) {
                    data = myApplication.lightdatas.get(i);
                }
                // Updates the name column of the row whose mac matches; the log shows the value
                // returned by Updata.
                ContentValues values = new ContentValues();
                values.put(LightTable.LIGHT_NAME, name);
                String whereClause = "mac =?";
                String[] whereArgs = {mac + ""};
                Log.e("isok", "isok =" + myApplication.mDBAdapter.Updata(LightTable.DB_TABLE, values, whereClause, whereArgs)
                        + " " + name + " mac=" + mac);
                // Notifies opHandler with code 0 only when it is set.
                myApplication.resetnames.put(mac, name);
                if (myApplication.opHandler != null) {
                    myApplication.opHandler.sendEmptyMessage(0);
                }
            }
        });
        builder.setNegativeButton(mResources.getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();

    }

    /**
     * Visibility rules, applied in order with later blocks overriding earlier ones; a non-host
     * with a socket matches none of the three middle blocks and keeps the layout's defaults apart
     * from the final isshowBind step.
     */
    public void setUi() {
        if (myApplication.mBindDevDatas.containsKey(mac)) {
            BindDevData bindDevData = myApplication.mBindDevDatas.get(mac);
            // ishost is only ever set to true here, never reset, so it keeps a host state found on
            // an earlier call.
            if (bindDevData != null && "1".equals(bindDevData.ishost)) {
                ishost = true;
            }
        }
        // Example: a light on a local socket with no bind record for its mac gives iswifi true and
        // isshowBind true, so the final block shows only bind and reset device.
        if (SocketServer.mServerThreads.containsKey(ip)) {
            iswifi = true;
            if (!myApplication.mBindDevDatas.containsKey(mac)) {
                isshowBind = true;
            }

        } else {
            iswifi = false;

        }
        // Neither host nor local: the only action left is removing this user's own share.
        if (!ishost && !iswifi) {
            rel_unbind.setVisibility(View.GONE);
            rel_bind.setVisibility(View.GONE);
            rel_resetdevcie.setVisibility(View.GONE);
            rel_resetname.setVisibility(View.GONE);
            rel_share.setVisibility(View.GONE);
            rel_unshare.setVisibility(View.VISIBLE);
        }
        if (ishost && !iswifi) {
            // For a remote host, isRead(mac) picks between the bind and reset rows and the delete
            // row that is relabelled wifidelect.
            if (myApplication.isRead(mac)) {
                rel_resetname.setVisibility(View.VISIBLE);
                tv_share.setVisibility(View.VISIBLE);
                rel_unshare.setVisibility(View.VISIBLE);
                rel_unbind.setVisibility(View.GONE);
                rel_bind.setVisibility(View.VISIBLE);
                rel_resetdevcie.setVisibility(View.VISIBLE);
            } else {
                rel_unbind.setVisibility(View.VISIBLE);
                tv_unbind.setText(mResources.getString(R.string.wifidelect));
                rel_bind.setVisibility(View.GONE);
                rel_resetdevcie.setVisibility(View.GONE);
                rel_resetname.setVisibility(View.VISIBLE);
                rel_share.setVisibility(View.VISIBLE);
                rel_unshare.setVisibility(View.VISIBLE);
            }
        }
        if (ishost && iswifi) {
            rel_resetname.setVisibility(View.VISIBLE);
            tv_share.setVisibility(View.VISIBLE);
            rel_unshare.setVisibility(View.VISIBLE);
            rel_unbind.setVisibility(View.VISIBLE);
            rel_bind.setVisibility(View.VISIBLE);
            rel_resetdevcie.setVisibility(View.VISIBLE);
        }

        // The bind row is visible only in this case, because the else branch hides it even if an
        // earlier block showed it.
        if (isshowBind) {
            rel_unbind.setVisibility(View.GONE);

            rel_bind.setVisibility(View.VISIBLE);
            rel_resetdevcie.setVisibility(View.VISIBLE);
            rel_resetname.setVisibility(View.GONE);
            rel_share.setVisibility(View.GONE);
            rel_unshare.setVisibility(View.GONE);
        } else {
            rel_bind.setVisibility(View.GONE);
        }
    }

    /**
     * Sends userId, the mac as "topic" and the new name; getResetName turns the answer into code 3
     * or 4.
     */
    public void reasetname(String name) {
        // With no logged in user no request is made, so the progress view that showsetname started
        // ends only through the timeout.
        if (myApplication.mUserData != null) {
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("userId", myApplication.mUserData.userId));
            params.add(new BasicNameValuePair("topic", mac));
            params.add(new BasicNameValuePair("deviceReName", name));
            SendThread thread = new SendThread(Contants.ResetName_URL, params,
                    getResetName);

            thread.start();
            Log.e("setname", "userId =" + myApplication.mUserData.userId);
            Log.e("setname", "hardwareMacIp =" + mac);
            Log.e("setname", "deviceReName =" + name);
        }
    }

    /**
     * The host cancels all sharing of the device and a non-host removes only their own share; the
     * parameter shadows the field of the same name.
     */
    public void unshare(final boolean ishost) {
        String tittle;
        String message;
        if (ishost) {
            tittle = mResources.getString(R.string.del_my_sharet);
            message = mResources.getString(R.string.del_other_sharet);
        } else {
            tittle = mResources.getString(R.string.del_my_sharem);
            message = mResources.getString(R.string.del_other_sharem);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(tittle);
        builder.setMessage(message);

        builder.setPositiveButton(mResources.getString(R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                isok = false;
                show();
                if (ishost) {
                    sendUnshare();
                } else {
                    delectShare();
                }
            }

        });
        builder.setNegativeButton(mResources.getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();

    }

    /**
     * Non-host removal, sent to Delete_Share_URL; its answer goes through cancleshare.
     */
    public void delectShare() {
        if (myApplication.mUserData != null) {
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("userId", myApplication.mUserData.userId));
            params.add(new BasicNameValuePair("hardwareMacIp", mac));
            SendThread thread = new SendThread(Contants.Delete_Share_URL, params,
                    cancleshare);

            thread.start();
            Log.e("setname", "userId =" + myApplication.mUserData.userId);
            Log.e("setname", "hardwareMacIp =" + mac);
        }
    }

    /**
     * Host removal, sent to Cancle_Share_URL with the same parameters as delectShare; it also
     * answers through cancleshare.
     */
    public void sendUnshare() {
        if (myApplication.mUserData != null) {
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("userId", myApplication.mUserData.userId));
            params.add(new BasicNameValuePair("hardwareMacIp", mac));
            SendThread thread = new SendThread(Contants.Cancle_Share_URL, params,
                    cancleshare);

            thread.start();
            Log.e("setname", "userId =" + myApplication.mUserData.userId);
            Log.e("setname", "hardwareMacIp =" + mac);
        }
    }

    /**
     * The dialog text and the action both depend on whether SocketServer currently holds a
     * connection for ip, checked again when OK is pressed.
     */
    public void showunbind() {
        String tittle = mResources.getString(R.string.unbindt);
        String message = mResources.getString(R.string.unbindm);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        Log.e("--", "showunbind");
        if (!SocketServer.mServerThreads.containsKey(ip)) {
            tittle = mResources.getString(R.string.del_remotet);
            message = mResources.getString(R.string.del_remotem);
        } else {
            tittle = mResources.getString(R.string.unbindt);
            message = mResources.getString(R.string.unbindm);
        }
        builder.setTitle(tittle);
        builder.setMessage(message);

        builder.setPositiveButton(mResources.getString(R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                // With a local socket, the unbind is sent over it and the light, under its scanned
                // mac, is unbound on the cloud. The socket is closed 500 ms later, giving the unbind
                // command time to go out first.
                if (SocketServer.mServerThreads.containsKey(ip)) {
                    SocketServer.unbind(ip);

                    if (myApplication.scanningmac.containsKey(ip)) {
                        String macs = myApplication.scanningmac.get(ip);
                        myApplication.unbindDev(macs);
                    }
                    bindHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            SocketServer.closeShocker(ip);
                        }
                    }, 500);
                    isok = false;
                    show();
                } else {
                    isok = false;
                    show();
                    myApplication.unbindDev(mac);
                }
            }

        });
        builder.setNegativeButton(mResources.getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    /**
     * Records ip in myApplication.bindip and asks SocketServer to read device info with argument
     * 0; the result is expected back as a handler code within 15 s.
     */
    public void showbind() {
        String tittle = mResources.getString(R.string.bindt);
        String message = mResources.getString(R.string.bindm);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(tittle);
        builder.setMessage(message);

        builder.setPositiveButton(mResources.getString(R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                myApplication.bindip.put(ip, ip);
                SocketServer.readDeviceInfo(ip, 0);
                isok = false;
                show();
            }

        });
        builder.setNegativeButton(mResources.getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    /**
     * Resets through the local socket when one exists for ip, otherwise through myApplication by
     * mac.
     */
    public void showresetdevice() {
        String tittle = mResources.getString(R.string.resetdevicet);
        String message = mResources.getString(R.string.resetdevicem);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(tittle);
        builder.setMessage(message);

        builder.setPositiveButton(mResources.getString(R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                if (SocketServer.mServerThreads.containsKey(ip)) {
                    SocketServer.resetDevice(ip);
                } else {
                    myApplication.resetDevice(mac);
                }
                isok = false;
                show();
            }

        });
        builder.setNegativeButton(mResources.getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    /**
     * Sends only the mac, with no user id; findDev parses the answer into nums.
     */
    public void getBindList() {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("hardwareMacIp", mac));
        SendThread thread = new SendThread(Contants.devUsingListURL, params, findDev);
        thread.start();
    }

    /**
     * Asks for confirmation before starting an upgrade, which is reported back through codes 201
     * and 202.
     */
    public void upgrade() {

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(mResources.getString(R.string.upgrade));
        builder.setMessage(mResources.getString(R.string.firmwareupgrade));
        builder.setPositiveButton(mResources.getString(R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                isok = false;
                show();
                // This checks SocketServer.mWifiColor rather than mServerThreads; when neither
                // that map nor isRead(mac) applies, no request goes out and the timeout reports
                // failure.
                if (SocketServer.mWifiColor.containsKey(ip)) {
                    SocketServer.upgrade(ip);
                } else if (myApplication.isRead(mac)) {
                    myApplication.upgrade(mac);
                }
            }

        });
        builder.setNegativeButton(mResources.getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();

    }

    /**
     * Requests the latest firmware version for this mac and device type; getFirmware stores it in
     * version.
     */
    public void getFirmware() {

        List<NameValuePair> params = new ArrayList<>();
        NameValuePair Pair1 = new BasicNameValuePair("hardwareMacIp", mac);

        String typeFirmware = getDeviceType();
        NameValuePair Pair2 = new BasicNameValuePair("type", typeFirmware);
        params.add(Pair1);
        params.add(Pair2);
        SendThread thread = new SendThread(Contants.LIGHTVERSION, params,
                getFirmware);
        thread.start();
    }

    // The device type is the high hex digit of the firmware byte.
    public String getDeviceType() {

        String f_v = "0";
        // Lookup chain: mac to MQTT connection name through mqtt_mac_ip, then the MultipleMQTT2
        // for that name, then its WifiColor for the mac; any miss leaves "0".
        if (myApplication.mqtt_mac_ip.containsKey(mac)) {
            String mqtt_name = myApplication.mqtt_mac_ip.get(mac);
            if (myApplication.mMultipleMQTT2s.containsKey(mqtt_name)) {
                MultipleMQTT2 mMultipleMQTT2 = myApplication.mMultipleMQTT2s.get(mqtt_name);
                if (mMultipleMQTT2 != null) {
                    if (mMultipleMQTT2.wifiColors.containsKey(mac)) {
                        WifiColor wifiColor = mMultipleMQTT2.wifiColors.get(mac);
                        if (wifiColor != null) {
                            // "%02x" of the byte pads to two lowercase digits, so firmware 0x5C
                            // gives "5c" and 0x07 gives "07".
                            f_v = String.format("%02x", wifiColor.firmware & 0xff);
                        }
                    }
                    // Keeps the first digit: "5c" becomes "5" and "07" becomes "0".
                    f_v = f_v.substring(0, 1);
                }
            }
        }
        return f_v;
    }

    // Compares the last hex digit of the server version with the device firmware's low nibble.
    public void showUp() {
        try {
            // Takes only the last character of version, lowercased; an empty version throws
            // StringIndexOutOfBoundsException, which is caught below and leaves the banner as it
            // is.
            String sv = version.substring(version.length() - 1, version.length()).toLowerCase();
            char s = 'f';
            if (sv.length() > 0) {
                s = sv.charAt(0);
            }
            Log.e("sv", "sv=" + sv);
            // The character goes through Tool.toByte; a NumberFormatException from it is also
            // caught below.
            int v = Tool.toByte(s);
            // Stays -1 unless the same lookup chain as getDeviceType finds a WifiColor, and the -1
            // case always hides the banner.
            int devicev = -1;
            if (myApplication.mqtt_mac_ip.containsKey(mac)) {
                String mqtt_name = myApplication.mqtt_mac_ip.get(mac);
                if (myApplication.mMultipleMQTT2s.containsKey(mqtt_name)) {
                    MultipleMQTT2 mMultipleMQTT2 = myApplication.mMultipleMQTT2s.get(mqtt_name);
                    if (mMultipleMQTT2 != null && mMultipleMQTT2.wifiColors.containsKey(mac)) {
                        WifiColor wifiColor = mMultipleMQTT2.wifiColors.get(mac);
                        if (wifiColor != null) {
                            devicev = wifiColor.firmware & 0x0F;
                        }
                    }
                }

            }
            Log.e("--", "-devicev-" + devicev + " v=" + v);
            // Example: firmware 0x35 gives devicev 5, so the banner and upgrade button appear only
            // when v is above 5.
            if (devicev != -1 && v > devicev) {
                tv_upgrade.setVisibility(View.VISIBLE);
                rel_msg.setVisibility(View.VISIBLE);
            } else {
                tv_upgrade.setVisibility(View.GONE);
                rel_msg.setVisibility(View.GONE);
            }
        } catch (NumberFormatException e) {

        } catch (StringIndexOutOfBoundsException e) {

        }
    }

    /**
     * Lists the phone number or email of each account using the device, one text row per entry.
     */
    public class MybindAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mInflator;
        /**
         * A separate copy that shadows the activity's nums, so clearing the activity list on a
         * SendThread does not change rows until setData runs.
         */
        public ArrayList<BindData> nums = new ArrayList<>();

        public MybindAdapter(Context mContext, Activity activity) {
            this.mContext = mContext;
            mInflator = activity.getLayoutInflater();
        }

        /**
         * Replaces the contents with a copy of data; callers follow it with notifyDataSetChanged.
         */
        public void setData(ArrayList<BindData> data) {
            nums.clear();
            nums.addAll(data);
        }

        @Override
        public int getCount() {
            return nums.size();
        }

        @Override
        public Object getItem(int arg0) {
            return arg0;
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(final int positon, View view, ViewGroup arg2) {
            // A recycled view brings its holder through the tag set at the end of this method.
            BindItem item = new BindItem();
            if (view == null) {
                view = mInflator.inflate(R.layout.bind_item, null);
                item.num = view.findViewById(R.id.bing_num);
            } else {
                item = (BindItem) view.getTag();
            }
            // The bounds check leaves the row showing its old text if the position is past the end
            // of the list.
            if (nums.size() > positon) {
                BindData bindData = nums.get(positon);
                if (bindData != null) {
                    // The phone number is preferred; the email is shown only when the number is
                    // null, empty or the text "null".
                    if (bindData.phoneNumber == null || "".equals(bindData.phoneNumber) || "null"
                            .equals(bindData.phoneNumber)) {
                        item.num.setText("" + bindData.Email);
                    } else {
                        item.num.setText("" + bindData.phoneNumber);
                    }

                }

            }
            view.setTag(item);
            return view;
        }

    }

    /**
     * View holder kept as each row's tag, so findViewById runs only when a row is inflated.
     */
    public class BindItem {
        public TextView num;
    }
}
