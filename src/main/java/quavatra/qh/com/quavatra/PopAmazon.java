/*
 * Shows a looping wheel of names from a string array, opens it on the device name passed in the
 * launching intent, and posts the chosen name with the user id and topic to a bind-update URL.
 * onCreate reads the extras and the array before init() builds the wheel and setListener() wires
 * OK, Cancel and scrolling; that order matters because init() searches alias for deviceName. OK
 * runs upData(), which starts a SendThread whose reply goes to bindsta. bindsta reports through
 * uiHandler, which shows a toast, hides the progress bar and closes the screen whatever the
 * outcome. The mac and way extras are only read and logged.
 */
package quavatra.qh.com.quavatra;

import quavatra.qh.com.quavatra.constant.Contants;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import my.ui.MyActivity;
import my.ui.WheelView.OnWheelScrollListener;
import my.ui.WheelView.WheelView;
import my.ui.WheelView.WheelViewAdapter;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import tools.SendThread;

public class PopAmazon extends MyActivity {
    public Context mContext;
    public MyApplication mMyApplication;
    public Resources mResources;
    public TextView Cancel;
    public TextView OK;
    public RelativeLayout rel_all, rel11;
    public ProgressBar pg_bg;
    public WheelView myWheelView;
    public Handler mHandler = new Handler();
    private LayoutInflater mInflator;
    private WheelView hour_wheelview;
    private WheelView minute_wheelview;
    private TextView tx_msg;
    public String msg;
    public String mac = "";
    public String userId = "";
    public String topic = "";
    public String deviceName = "";
    public String way = "5";

    /**
     * Empty until onCreate fills it from R.array.alias; with an empty array the wheel has no rows
     * and deviceName keeps the value from the intent.
     */
    public String[] alias = new String[] {};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pop_amazon);

        mResources = this.getResources();
        mInflator = this.getLayoutInflater();
        mMyApplication = (MyApplication) this.getApplication();
        mContext = this;


        rel_all = findViewById(R.id.rel_all);

        Intent intent = this.getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // Each key has a default, so a missing extra gives an empty string, or "5" for
                // way.
                mac = bundle.getString("MAC", "");
                userId = bundle.getString("userId", "");
                topic = bundle.getString("topic", "");
                deviceName = bundle.getString("deviceName", "");
                way = bundle.getString("way", "5");
                Log.e("--", "mac=" + mac);
                Log.e("--", "userId=" + userId);
                Log.e("--", "topic=" + topic);
                Log.e("--", "deviceName=" + deviceName);
                Log.e("--", "way=" + way);
            }
        }

        // Loaded before init(), which needs the array to match deviceName and size the wheel.
        alias = getResources().getStringArray(R.array.alias);

        init();
        setListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void init() {
        pg_bg = findViewById(R.id.pg_bg);
        OK = this.findViewById(R.id.OK);
        Cancel = this.findViewById(R.id.Cancel);
        myWheelView = this.findViewById(R.id.myWheelView);
        // If deviceName is not among the aliases, index stays 0 and the wheel opens on the first
        // alias, which then becomes deviceName.
        for (int i = 0; i < alias.length; i++) {
            if (deviceName.equals(alias[i])) {
                // Writes the field declared after init(), which setCurrentItem reads below.
                index = i;
                break;
            }
        }
        // Guards alias[index] against an empty array, where even index 0 would throw.
        if (alias.length > 0) {
            deviceName = alias[index];
        }

        // Five rows show at once, and the cyclic setting makes scrolling past the last alias wrap
        // round to the first.
        myWheelView.setVisibleItems(5); // Number of visible items
        myWheelView.setCyclic(true);
        myWheelView.setViewAdapter(myWheelViewAdapter);
        myWheelView.setCurrentItem(index);

    }

    /**
     * Wheel position to open on: 0 unless init() finds deviceName in alias, e.g. the third alias
     * gives 2.
     */
    public int index = 0;

    public void setListener() {
        OK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upData();
            }
        });
        Cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the screen without sending anything.
                finish();
            }
        });

        myWheelView.addScrollingListener(new OnWheelScrollListener() {
            public void onScrollingStarted(WheelView wheel) {
            }

            // deviceName changes when a scroll ends. Tapping OK without scrolling sends the alias
            // the wheel opened on (see init()).
            public void onScrollingFinished(WheelView wheel) {
                int current = wheel.getCurrentItem();
                Log.e("alias", "alias = " + alias[current]);
                deviceName = alias[current];
            }
        });

    }

    /**
     * Messages come from the SendThread callback but are handled on the thread that created this
     * activity, so the views can be changed here. Message 0 means failure and 1 means success, and
     * both end the screen.
     */
    public Handler uiHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what) {

                case 0:
                    Toast.makeText(mContext, getResources().getString(R.string.wifiop_false), Toast.LENGTH_SHORT).show();
                    pg_bg.setVisibility(View.GONE);
                    finish();
                    break;
                case 1:
                    Toast.makeText(mContext, getResources().getString(R.string.wifiop_ok), Toast.LENGTH_SHORT).show();
                    pg_bg.setVisibility(View.GONE);
                    finish();
                    break;

            }
            // Returning false lets the Handler also run its own handleMessage, which is not
            // overridden here.
            return false;
        }
    });

    /**
     * Reads alias on every call, so the row count follows the current array. The observer methods
     * are empty, so the wheel is never told when the data changes.
     */
    private WheelViewAdapter myWheelViewAdapter = new WheelViewAdapter() {

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {

        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {

        }

        @Override
        public int getItemsCount() {
            return alias.length;
        }

        @Override
        public View getItem(int index, View convertView, ViewGroup parent) {
            // Inflates a new row on every call and never reuses convertView.
            View v = mInflator.inflate(R.layout.wheel_item1, null);
            TextView tx_lable = v.findViewById(R.id.tx_lable);
            tx_lable.setText("" + alias[index]);

            return v;
        }

        @Override
        public View getEmptyItem(View convertView, ViewGroup parent) {
            // No view is supplied for empty slots.
            return null;
        }
    };

    /**
     * flag "1" sends message 1 and any other flag sends 0. The reply must hold both "flag" and
     * "msg". If either is missing or the text is not JSON, 0 is sent as well.
     */
    public SendThread.HttpResponseInterface bindsta = new SendThread.HttpResponseInterface() {
        @Override
        public String getResult(String res, boolean b) {
            try {
                JSONObject jsonObject = new JSONObject(res);
                String flag = jsonObject.getString("flag");
                jsonObject.getString("msg");
                if (flag.equals("1")) {
                    Log.e("--", "unbind ok");
                    uiHandler.sendEmptyMessage(1);
                } else {
                    Log.e("--", "unbind false");
                    uiHandler.sendEmptyMessage(0);
                }
            } catch (JSONException e) {
                Log.e("--", "bindsta " + e.getMessage());
                e.printStackTrace();
                uiHandler.sendEmptyMessage(0);
            }
            // Hands back the raw reply text unchanged.
            return res;
        }
    };

    public void upData() {
        // Holds three form pairs in this order: userId, topic and deviceName. deviceName is the
        // value set by init() or by the last finished scroll.
        ArrayList list = new ArrayList<>();
        BasicNameValuePair userIdPair = new BasicNameValuePair("userId", userId);
        BasicNameValuePair topicPair = new BasicNameValuePair("topic", topic);
        BasicNameValuePair devName = new BasicNameValuePair("deviceName", deviceName);

        list.add(userIdPair);
        list.add(topicPair);
        list.add(devName);

        // The request runs on its own thread, so this method returns at once. The form is hidden
        // and the progress bar shown until uiHandler receives a result and closes the screen.
        new SendThread(Contants.updateBindDeviceInfoURL, list, bindsta).start();
        rel_all.setVisibility(View.GONE);
        pg_bg.setVisibility(View.VISIBLE);
    }


}
