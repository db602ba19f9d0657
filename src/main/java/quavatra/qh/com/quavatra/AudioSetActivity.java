/*
 * Lists the user's bound devices and opens PopAmazon with the details of a tapped one. The shared
 * map MyApplication.mBindDevDatas, keyed by hardware MAC, is the source for the list. On each
 * resume, when a user is logged in, a SendThread posts the userId to the device-list address. Its
 * getBindDev callback clears the shared map, refills it from the reply's "data" array and sends
 * message 0 to uiHandler. The handler calls Updata, which copies the map into datas, hands that to
 * the adapter and refreshes the list. Rows carry a ThirdItem tag, which the click listener reads
 * to build the extras.
 */
package quavatra.qh.com.quavatra;

import quavatra.qh.com.quavatra.constant.Contants;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import my.ui.MyActivity;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import quavatra.qh.com.quavatra.ui.wifi.data.BindDevData;

import tools.SendThread;

public class AudioSetActivity extends MyActivity {
    private RelativeLayout lin_back;
    private MyApplication myApplication;
    private ListView list_bind;
    /**
     * Activity-side copy of the map's values. The adapter keeps its own list that setData refills
     * from this one.
     */
    private ArrayList<BindDevData> datas = new ArrayList<BindDevData>();
    public MyAdapter mMyAdapter;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_service);
        myApplication = (MyApplication) getApplication();
        mContext = this.getApplicationContext();
        init();
        setListener();
    }

    @Override
    protected void onResume() {
        // Without logged-in user data, no request is made and the list keeps whatever the shared
        // map held when init ran.
        if (myApplication.mUserData != null) {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("userId", myApplication.mUserData.userId));
            new SendThread(Contants.findDevListURL, params, getBindDev).start();
        }
        super.onResume();
    }

    private void init() {
        lin_back = this.findViewById(R.id.rl_back);
        list_bind = findViewById(R.id.list_bind);
        // The adapter gets the application context but inflates rows with this activity's
        // LayoutInflater.
        mMyAdapter = new MyAdapter(mContext, this);

        // One row per MAC key. Two devices reporting the same MAC end up as a single entry,
        // because the map is keyed by hardwareMacIp.
        for (String mac : myApplication.mBindDevDatas.keySet()) {
            BindDevData bd = myApplication.mBindDevDatas.get(mac);
            datas.add(bd);
        }

        mMyAdapter.setData(datas);
        list_bind.setAdapter(mMyAdapter);
    }

    private void setListener() {
        lin_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AudioSetActivity.this.finish();
            }
        });
        list_bind.setOnItemClickListener(new ListView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tag is the ThirdItem that getView stores on every row, with mBindDevData
                // updated on each bind. The row's current device supplies userId, topic,
                // deviceName, MAC and way for PopAmazon.
                ThirdItem item = (ThirdItem) view.getTag();
                if (item != null) {
                    Log.e("mm", "mac" + item.mBindDevData.hardwareMacIp);
                    Intent intent = new Intent(AudioSetActivity.this, PopAmazon.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("userId", item.mBindDevData.userId);
                    bundle.putString("topic", item.mBindDevData.topic);
                    bundle.putString("deviceName", item.mBindDevData.deviceName);
                    bundle.putString("MAC", item.mBindDevData.hardwareMacIp);
                    bundle.putString("way", item.mBindDevData.way);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });
    }

    public class MyAdapter extends BaseAdapter {
        /**
         * setData clears this list and copies the elements, so it is a separate list that shares
         * the BindDevData objects with the activity's datas.
         */
        public ArrayList<BindDevData> datas = new ArrayList<BindDevData>();
        private Context mContext;
        private LayoutInflater mInflator;
        public MyAdapter(Context c, Activity activity) {
            mContext = c;
            mInflator = activity.getLayoutInflater();
        }

        public void setData(ArrayList<BindDevData> data) {
            datas.clear();
            datas.addAll(data);
        }

        public void addData(BindDevData data) {
            datas.add(data);
        }

        @Override
        public int getCount() {
            return datas.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the device. Device data reaches callers through the
            // row view's tag instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A new view gets its child views looked up once. A recycled view takes its holder
            // from the tag, and the ThirdItem just created is then dropped. If bd is null, the row
            // keeps whatever text the recycled view last showed.
            ThirdItem item = new ThirdItem();
            if (view == null) {
                view = mInflator.inflate(R.layout.thrid_item, null);
                item.img_device_type = view.findViewById(R.id.img_device_type);
                item.bing_dev_mac = view.findViewById(R.id.bing_dev_mac);
                item.bing_dev = view.findViewById(R.id.bing_dev);
            } else {
                item = (ThirdItem) view.getTag();
            }

            BindDevData bd = datas.get(position);
            item.mBindDevData = bd;
            if (bd != null) {
                item.bing_dev.setText(bd.deviceName);
                item.bing_dev_mac.setText(bd.hardwareMacIp);
            }

            view.setTag(item);
            return view;
        }
    }

    /**
     * Created as a field, so it runs on the looper of the thread that builds the activity. Only
     * message 0 triggers Updata, other codes are ignored, and false is returned in every case.
     */
    public Handler uiHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Updata();
                    break;
                default:
                    break;
            }

            return false;
        }
    });

    /**
     * Rebuilds datas from the shared map, copies it into the adapter and calls
     * notifyDataSetChanged so the ListView redraws with the new rows.
     */
    public void Updata() {
        datas.clear();
        for (String mac : myApplication.mBindDevDatas.keySet()) {
            BindDevData bd = myApplication.mBindDevDatas.get(mac);
            datas.add(bd);
        }
        mMyAdapter.setData(datas);
        mMyAdapter.notifyDataSetChanged();
    }

    public class ThirdItem {
        public BindDevData mBindDevData;
        public ImageView img_device_type;
        public TextView bing_dev, bing_dev_mac;
    }

    public SendThread.HttpResponseInterface getBindDev = new SendThread.HttpResponseInterface() {

        @Override
        public String getResult(String result, boolean m) {
            Log.e("getResult", "result = " + result);
            // The map is cleared before parsing. A malformed reply therefore leaves it empty, and
            // the list shows no devices after the final message.
            myApplication.mBindDevDatas.clear();

            try {
                JSONObject reply = new JSONObject(result);
                // getJSONArray throws JSONException when "data" is missing or is not an array,
                // which lands in the catch below.
                JSONArray array = reply.getJSONArray("data");
                if (array == null) {
                    uiHandler.sendEmptyMessage(0);
                    return result;
                }

                if (array.length() > 0) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject temp = array.getJSONObject(i);
                        BindDevData bindDevData = new BindDevData();
                        // Each getString throws if its key is absent. The loop then stops, and
                        // only devices parsed before the failing entry stay in the map.
                        bindDevData.clientId = temp.getString("clientId");
                        bindDevData.devId = temp.getString("devId");
                        bindDevData.email = temp.getString("email");
                        bindDevData.hardwareId = temp.getString("hardwareId");
                        bindDevData.hardwareMacIp = temp.getString("hardwareMacIp");
                        bindDevData.onlineStatus = temp.getString("onlineStatus");
                        bindDevData.phoneNumber = temp.getString("phoneNumber");
                        bindDevData.topic = temp.getString("topic");
                        bindDevData.userId = temp.getString("userId");
                        bindDevData.deviceName = temp.getString("deviceName");
                        bindDevData.deviceType = temp.getString("deviceType");
                        bindDevData.way = temp.getString("way");
                        // Keyed by hardwareMacIp, so a later entry with the same MAC replaces an
                        // earlier one.
                        myApplication.mBindDevDatas.put(bindDevData.hardwareMacIp, bindDevData);

                        Log.e("--", "--------------------------------");
                        Log.e("--", "userId = " + bindDevData.userId);
                        Log.e("--", "phoneNumber = " + bindDevData.phoneNumber);
                        Log.e("--", "devId = " + bindDevData.devId);
                        Log.e("--", "email = " + bindDevData.email);
                        Log.e("--", "clientId = " + bindDevData.clientId);
                        Log.e("--", "topic = " + bindDevData.topic);
                        Log.e("--", "hardwareMacIp = " + bindDevData.hardwareMacIp);
                        Log.e("--", "hardwareId = " + bindDevData.hardwareId);
                        Log.e("--", "onlineStatus = " + bindDevData.onlineStatus);
                        Log.e("--", "deviceName = " + bindDevData.deviceName);
                        Log.e("--", "deviceType = " + bindDevData.deviceType);
                        Log.e("--", "way = " + bindDevData.way);
                        Log.e("--", "--------------------------------");
                    }

                    // A non-empty array sends message 0 here and again at the end, so Updata runs
                    // twice. An empty array or a parse error reaches only the final send.
                    uiHandler.sendEmptyMessage(0);
                }
            } catch (JSONException e) {
                Log.e("error", "JSONException");
                e.printStackTrace();
            }

            // Sent on every path that reaches here, so the list is refreshed even after a JSON
            // error, showing the cleared map.
            uiHandler.sendEmptyMessage(0);
            return result;
        }
    };

}
