/*
 * Lists the devices bound to the logged-in account from the application's mBindDevDatas map, keyed
 * by hardwareMacIp. On resume it makes uiHandler the application's opHandler and calls
 * getBindData(true). A what 0 message then rebuilds the list from the map on the main thread.
 * getBindDev turns a JSON reply into map entries and posts the same message. Tapping a row opens
 * ShareActivity with that device's ids and topic names, and the unconnect row disconnects the MQTT
 * client if it is connected.
 */
package quavatra.qh.com.quavatra.ui.wifi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import my.ui.MyActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import quavatra.qh.com.quavatra.MyApplication;
import quavatra.qh.com.quavatra.R;
import quavatra.qh.com.quavatra.ui.wifi.data.BindDevData;
import quavatra.qh.com.quavatra.ui.wifi.mqtt.MQTTAdmin;

import tools.SendThread;

public class RemoteManageActivity extends MyActivity {
    public static String url = "203.0.113.10";
    public int prot = 1883;


    private ListView list_bind;
    private RelativeLayout lin_back;
    private RelativeLayout rel_unconn;
    public Context mContext;
    private MQTTAdmin mMQTTAdmin;

    public String name = "";
    public TextView tv_name;
    private RelativeLayout rel_name;
    private MyApplication myApplication;
    private Handler mHandler = new Handler();
    public MyAdapter mMyAdapter;
    private ArrayList<BindDevData> datas = new ArrayList<BindDevData>();
    private BindDevData myBindDevData;
    /**
     * The device's topic is appended to these prefixes to form the names passed to ShareActivity.
     * For example, topic "t1" becomes "dev_pub_t1" and "dev_sub_t1".
     */
    public static String dev_pub_ = "dev_pub_";
    public static String dev_sub_ = "dev_sub_";
    public String[] topics;
    /**
     * Built on the thread that creates the activity, normally the main thread, so Updata touches
     * views there even when posted from elsewhere.
     */
    public Handler uiHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (0 == msg.what) {
                Updata();
            }
            return false;
        }
    });

    public SendThread.HttpResponseInterface getBindDev = new SendThread.HttpResponseInterface() {
        @Override
        public String getResult(String result, boolean sendok) {
            Log.e("getResult", "result = " + result);


            // The map is cleared before parsing, so an unparsable reply leaves it empty. A missing
            // key throws JSONException, which stops the loop but keeps the entries already stored.
            myApplication.mBindDevDatas.clear();
            try {
                JSONObject root = new JSONObject(result);
                JSONArray bindinfo = root.getJSONArray("data");


                if (bindinfo != null && bindinfo.length() > 0) {
                    for (int m = 0; m < bindinfo.length(); m++) {
                        JSONObject jsonObject = bindinfo.getJSONObject(m);
                        BindDevData mBindDevData = new BindDevData();
                        mBindDevData.clientId = jsonObject.getString("clientId");
                        mBindDevData.devId = jsonObject.getString("devId");
                        mBindDevData.email = jsonObject.getString("email");
                        mBindDevData.hardwareId = jsonObject.getString("hardwareId");
                        mBindDevData.hardwareMacIp = jsonObject.getString("hardwareMacIp");
                        mBindDevData.onlineStatus = jsonObject.getString("onlineStatus");
                        mBindDevData.phoneNumber = jsonObject.getString("phoneNumber");
                        mBindDevData.topic = jsonObject.getString("topic");
                        mBindDevData.userId = jsonObject.getString("userId");
                        mBindDevData.deviceName = jsonObject.getString("deviceName");
                        mBindDevData.deviceType = jsonObject.getString("deviceType");
                        mBindDevData.way = jsonObject.getString("way");

                        // A repeated hardwareMacIp replaces the earlier entry, so each address
                        // shows once.
                        myApplication.mBindDevDatas.put(mBindDevData.hardwareMacIp, mBindDevData);
                    }
                    uiHandler.sendEmptyMessage(0);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Posted on every path, including errors and empty arrays, so the list always reflects
            // the map's current state.
            uiHandler.sendEmptyMessage(0);
            return result;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.remote_manage);
        setTintColor(Color.BLACK);
        myApplication = (MyApplication) getApplication();
        mContext = this;
        name = myApplication.settings.getString("login_name", "");
        Log.e("--", "remote onCreate");
        init();
        setListener();

    }

    @Override
    protected void onResume() {
        if(myApplication != null){
            myApplication.opHandler = uiHandler;
            // Runs on every return to this screen, so the list refreshes after ShareActivity
            // closes.
            myApplication.getBindData(true);
        }
        super.onResume();
    }

    private void init() {
        tv_name = findViewById(R.id.tv_name);
        tv_name.setText(name);
        rel_name = findViewById(R.id.rel_name);
        list_bind = findViewById(R.id.list_bind);
        lin_back = findViewById(R.id.gc);
        rel_unconn = findViewById(R.id.rel_unconn);
        mMyAdapter = new MyAdapter(mContext, this);
        // Fills the list from whatever the map already holds before any fresh reply arrives.
        for (String key : myApplication.mBindDevDatas.keySet()) {
            BindDevData devData = myApplication.mBindDevDatas.get(key);
            datas.add(devData);
        }
        mMyAdapter.setData(datas);
        list_bind.setAdapter(mMyAdapter);
        mMQTTAdmin = MQTTAdmin.init();

    }

    private void setListener() {
        rel_unconn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disconnects only an open client, and otherwise just reports that it is already
                // disconnected.
                if (mMQTTAdmin.isConnected()) {
                    mMQTTAdmin.disconnect();
                    Toast.makeText(mContext, getResources().getString(R.string.wifiop_ok), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mContext, getResources().getString(R.string.isdisconn), Toast.LENGTH_SHORT).show();
                }
            }
        });
        lin_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("--", "--");
                finish();
            }
        });
        rel_name.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.e("userId", "userId " + myApplication.mUserData.userId);
                if(myApplication != null){
                    myApplication.getBindData(true);
                }

            }
        });

        list_bind.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tag is the BindDevData set in getView. It is null for a null entry, and that
                // tap does nothing.
                BindDevData mBindDevData = (BindDevData) view.getTag();
                if (mBindDevData != null) {
                    Log.e("dev", "mBindDevData " + mBindDevData.hardwareMacIp);
                    Log.e("dev", "mBindDevData " + mBindDevData.userId);
                    myBindDevData = mBindDevData;
                    Intent intent = new Intent(RemoteManageActivity.this,ShareActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("userId",mBindDevData.userId);
                    bundle.putString("hardwareMacIp",mBindDevData.hardwareMacIp);
                    bundle.putString("clientId",mBindDevData.clientId);
                    bundle.putString("dev_sub_",RemoteManageActivity.dev_sub_ + mBindDevData.topic);
                    bundle.putString("dev_pub_",RemoteManageActivity.dev_pub_ + mBindDevData.topic);
                    intent.putExtra("data",bundle);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Copies the map values into datas and then into the adapter's own list, and
     * notifyDataSetChanged redraws the rows.
     */
    public void Updata() {
        datas.clear();
        for (String key : myApplication.mBindDevDatas.keySet()) {
            BindDevData devData = myApplication.mBindDevDatas.get(key);
            datas.add(devData);
        }
        mMyAdapter.setData(datas);
        mMyAdapter.notifyDataSetChanged();
    }

    public class MyAdapter extends BaseAdapter {
        public ArrayList<BindDevData> datas = new ArrayList<>();
        private LayoutInflater mInflator;
        private Context mContext;

        public MyAdapter(Context context, Activity activity) {
            mContext = context;
            mInflator = activity.getLayoutInflater();
        }

        /**
         * Copies the entries, so later changes to the caller's list do not reach the adapter until
         * setData is called again.
         */
        public void setData(ArrayList<BindDevData> datas) {
            this.datas.clear();
            this.datas.addAll(datas);
        }

        public void addData(BindDevData data) {
            this.datas.add(data);
        }

        @Override
        public int getCount() {
            return datas.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the device, so click handling reads the row tag
            // instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given and inflates a new one only when needed.
            if (convertView == null) {
                convertView = mInflator.inflate(R.layout.bind_item, null);
            }
            TextView bing_dev = convertView.findViewById(R.id.bing_dev);
            BindDevData userData = datas.get(position);
            if (userData != null) {
                String hardwareMacIp = userData.hardwareMacIp;
                bing_dev.setText("" + userData.hardwareMacIp);

                // The name shown comes from a resetnames entry first, then the saved "setname"
                // preference for that address, and finally the address itself. The text set just
                // above is always overwritten.
                if (myApplication.resetnames.containsKey(userData.hardwareMacIp)) {
                    bing_dev.setText("" + myApplication.resetnames.get(userData.hardwareMacIp));
                } else {
                    bing_dev.setText("" + myApplication.settings.getString("setname" + hardwareMacIp,hardwareMacIp));
                }
            }
            convertView.setTag(userData);
            return convertView;
        }

    }

    private boolean isopen = false;
}
