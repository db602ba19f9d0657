/*
 * Lets the user pick a device and view or toggle its six timer slots. setData fills the device
 * list from the application's MQTT MAC map, in remote mode only, then refills TimeDatas through
 * setTimedata, which decodes the cached 178-byte timing block of the selected MAC into six
 * TimeData entries. TimeAdapter draws those entries. Tapping a row opens PopActivity to edit it,
 * and tapping a row's switch icon flips isWork and, in remote mode, sends the change through the
 * application. The application asks for a refresh by sending message 0 to the handler registered
 * at the end of onCreate; onResume and onActivityResult refresh too.
 */
package quavatra.qh.com.quavatra.ui.wifi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import quavatra.qh.com.quavatra.MyApplication;
import quavatra.qh.com.quavatra.PopActivity;
import quavatra.qh.com.quavatra.R;
import quavatra.qh.com.quavatra.data.TimeData;
import quavatra.qh.com.quavatra.ui.wifi.data.BindDevData;
import quavatra.qh.com.quavatra.ui.wifi.db.DBAdapter;
import quavatra.qh.com.quavatra.ui.wifi.mqtt.MQTTAdmin;
import quavatra.qh.com.quavatra.ui.wifi.mqtt.MultipleMQTT2;
import quavatra.qh.com.quavatra.ui.wifi.tcp.SocketServer;

public class TimingActivity1 extends Activity {

    private RelativeLayout re_bg;
    private ListView time_list;
    /**
     * Raw timing bytes last found for selectMac, or null when no cached block exists; setTimedata
     * resets it on every call.
     */
    public byte[] timeData;
    private LayoutInflater mInflator;
    public Resources mResources;
    public MyApplication myApplication;
    public String mTimerFormat = "%02d:%02d";
    public TextView tv_select;
    public Context mContext;
    public DBAdapter dbAdapter;
    public ListView device_list;
    private ArrayList mDataArrayList = new ArrayList();
    public TimeAdapter mTimeAdapter;
    /**
     * Maps a slot index 0 to 5 to its decoded entry; a missing key makes that row draw as 00:00,
     * switched off.
     */
    public Hashtable<Integer, TimeData> TimeDatas = new Hashtable<>();
    public MQTTAdmin mMQTTAdmin;
    private MyDeviceAdapter mMyDeviceAdapter;
    /**
     * Stays empty until a device is tapped in device_list; row taps are refused while it is empty.
     */
    private String selectMac ="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timing);
        mMQTTAdmin = MQTTAdmin.init();
        mInflator = getLayoutInflater();
        mResources = getResources();
        myApplication = (MyApplication) getApplication();
        mContext = getApplicationContext();
        dbAdapter = DBAdapter.init(this);
        dbAdapter.open();
        mTimeAdapter = new TimeAdapter();
        re_bg = findViewById(R.id.re_timing);
        time_list = findViewById(R.id.time_list);
        time_list.setAdapter(mTimeAdapter);
        tv_select = findViewById(R.id.tv_select);
        device_list = findViewById(R.id.device_list);
        // The timer rows stay hidden until a device is chosen; the device click handler shows
        // them.
        time_list.setVisibility(View.INVISIBLE);
        // setData runs before rel_devcie is assigned on the next line, which is fine because it
        // touches only device_list and the adapters.
        setData();
        rel_devcie = findViewById(R.id.rel_devcie);
        // The device picker is an overlay: tapping the label shows it, and tapping the background
        // hides it again.
        tv_select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rel_devcie.setVisibility(View.VISIBLE);
                device_list.setVisibility(View.VISIBLE);
            }
        });
        rel_devcie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rel_devcie.setVisibility(View.GONE);
                device_list.setVisibility(View.GONE);
            }
        });
        device_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tag is the holder set by MyDeviceAdapter.getView, which carries the MAC of
                // the tapped row.
                TimeDeviceItem mTimeDeviceItem = (TimeDeviceItem) view.getTag();
                if (mTimeDeviceItem != null) {
                    rel_devcie.setVisibility(View.GONE);
                    device_list.setVisibility(View.GONE);
                    String mac = mTimeDeviceItem.mac;
                    selectMac = mTimeDeviceItem.mac;
                    // The label shows the bound device's rename when one exists, otherwise the
                    // bare MAC.
                    if (myApplication.mBindDevDatas.containsKey(mac)){
                        BindDevData bd = myApplication.mBindDevDatas.get(mac);
                        if (bd != null) tv_select.setText(""+bd.deviceReName);
                    }else{
                        tv_select.setText(""+mac);
                    }
                    // Moving the selection index makes MyDeviceAdapter draw the check mark on the
                    // tapped row only.
                    mMyDeviceAdapter.selectId = position;
                    mMyDeviceAdapter.notifyDataSetChanged();
                    time_list.setVisibility(View.VISIBLE);

                    // Remote mode asks through the application, and local mode asks the scanned IP
                    // over SocketServer. The read is not awaited here, so setTimedata below shows
                    // only what is already cached for this device.
                    if (myApplication.open_remote) {
                        if (myApplication.isRead(selectMac)){
                            myApplication.readLightTimming(selectMac);
                        }
                    } else {
                        if (myApplication.scanningip.containsKey(selectMac)) {
                            SocketServer.readLightTimming(myApplication.scanningip.get(selectMac));
                        }
                    }
                    // Clearing first means a device with no cached block shows six empty rows
                    // rather than the previous device's timers.
                    TimeDatas.clear();
                    setTimedata();
                    mTimeAdapter.notifyDataSetChanged();
                }
            }
        });
        time_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows cannot be edited until a device is chosen, so the toast asks for one and
                // nothing opens.
                if ("".equals(selectMac) ||selectMac ==null){
                    Toast.makeText(mContext, mResources.getString(R.string.select_device), Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(TimingActivity1.this, PopActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("index", position);
                bundle.putString("MAC",selectMac);
                // A known slot passes its current values to PopActivity; an unknown slot passes
                // zeros and false so the editor starts blank.
                if (TimeDatas.containsKey(position)) {
                    TimeData td = TimeDatas.get(position);
                    if (td != null) {
                        bundle.putInt("day", td.day);
                        bundle.putInt("hour", td.hour);
                        bundle.putInt("minite", td.minite);
                        bundle.putBoolean("isNO", td.isNO);
                        bundle.putBoolean("isWork", td.isWork);
                    }
                } else {
                    bundle.putInt("day", 0);
                    bundle.putInt("hour", 0);
                    bundle.putInt("minite", 0);
                    bundle.putBoolean("isNO", false);
                    bundle.putBoolean("isWork", false);
                }
                intent.putExtras(bundle);
                // Request code 100; onActivityResult reloads whatever the result code, so a
                // cancelled edit also refreshes.
                startActivityForResult(intent, 100);
                Log.e("-", " selectMac = "+selectMac);
                myApplication.checkdate(selectMac);
            }
        });

        // Registering the handler lets the application trigger setData by sending message 0, for
        // example when new timing data arrives.
        myApplication.TimingHandler = timingHander;
    }

    /**
     * Only message 0 is handled; returning false lets the Handler's own handleMessage run as well.
     */
    public Handler timingHander = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 0) {
                Log.e("--", "-timingHander- 0");
                setData();
            }
            return false;
        }
    });


    // Day-of-week bit flags of a timer entry
    public static final int MON = 2;
    public static final int TUE = 4;
    public static final int WED = 8;
    public static final int THU = 16;
    public static final int FRI = 32;
    public static final int SAT = 64;
    public static final int SUN = 128;
    /**
     * EVERYDAY is the OR of MON through SUN: 2+4+8+16+32+64+128 = 254, so bit 0 is not a day.
     */
    public static final int EVERYDAY = 254;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("--", "requestCode " + requestCode);
        // The list is rebuilt from the cache before the base call, so rows reflect any change
        // PopActivity caused.
        setData();
        mTimeAdapter.notifyDataSetChanged();
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        setData();
        // The picker overlay is hidden on every resume so it never reappears over a returning
        // screen.
        rel_devcie.setVisibility(View.GONE);
        device_list.setVisibility(View.GONE);
        Log.e("t"," t onResume");
        super.onResume();
    }

    /**
     * Only remote mode adds devices, and only those that isRead accepts; in local mode the picker
     * list stays empty.
     */
    private void setData() {
        mDataArrayList.clear();
        cachemac.clear();
        if (myApplication.open_remote) {
            for (String mac : myApplication.mqtt_mac_ip.keySet()) {
                if (myApplication.isRead(mac)) mDataArrayList.add(mac);
            }
        }

        if (mMyDeviceAdapter == null) {
            mMyDeviceAdapter = new MyDeviceAdapter();
            device_list.setAdapter(mMyDeviceAdapter);
        }

        mMyDeviceAdapter.setDeviceData(mDataArrayList);
        mMyDeviceAdapter.notifyDataSetChanged();
        TimeDatas.clear();
        setTimedata();
    }

    /**
     * Walks each MQTT connection, looked up by the IP mapped from each MAC, and takes the first
     * timings entry keyed by selectMac. Nothing is read unless isRead accepts selectMac.
     */
    private void setTimedata() {
        timeData = null;
        if (myApplication.isRead(selectMac)) {
            for (String mac : myApplication.mqtt_mac_ip.keySet()) {
                String ip = myApplication.mqtt_mac_ip.get(mac);
                if (myApplication.mMultipleMQTT2s.containsKey(ip)) {
                    MultipleMQTT2 mqtt = myApplication.mMultipleMQTT2s.get(ip);
                    if (mqtt.timings.containsKey(selectMac) ){
                        timeData = mqtt.timings.get(selectMac);
                        break;
                    }
                }
            }
        }
        // Only a block of exactly 178 bytes is decoded; any other length leaves TimeDatas empty
        // and every row shows defaults.
        if (timeData != null && timeData.length == 178) {
            for (int i = 0; i < 6; i++) {
                TimeData td = new TimeData();
                // Slots are 29 bytes apart. For i = 2 the base is 58, so day is byte 68, hour 65,
                // minute 66, the work flag byte 60 and the mode byte 69. The last slot reads up to
                // byte 156. Masking with 0xFF gives 0 to 255 instead of a negative byte.
                td.day = timeData[i * 29 + 10] & 0xFF;
                td.hour = timeData[i * 29 + 7] & 0xFF;
                td.minite = timeData[i * 29 + 8] & 0xFF;
                // An hour of 25 or more and a minute of 60 or more become 0; an hour of 24 passes
                // through unchanged.
                td.hour = td.hour >= 25 ? 0 : td.hour;
                td.minite = td.minite >= 60 ? 0 : td.minite;

                // Both flags are set only on an exact byte match; any other value leaves them at
                // their default false.
                if ((timeData[i * 29 + 2] & 0xFF) == 0xF0)td.isWork = true;
                if ((timeData[i * 29 + 11] & 0xFF) == 0x23)td.isNO = true;
                TimeDatas.put(i, td);
            }
        }
    }

    /**
     * Always shows six rows whatever the data. mItemHashMap keeps the last view built for each
     * position, and getItem returns it.
     */
    private class TimeAdapter extends BaseAdapter {
        private ArrayList mArrayList = new ArrayList();
        private HashMap<Integer, View> mItemHashMap = new HashMap<>();
        private LayoutInflater mInflator = getLayoutInflater();

        public TimeAdapter() {
            for (int i = 0; i < 6; i++) {
                mArrayList.add(i);
            }
        }

        @Override
        public int getCount() {
            return mArrayList.size();
        }

        @Override
        public Object getItem(int position) {
            if (mItemHashMap.containsKey(position)) {
                return mItemHashMap.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new view is inflated on each call and convertView is ignored, so the holder is
            // built here whenever the layout sets no tag.
            View view = mInflator.inflate(R.layout.time_item, null);
            TimeViewHolder mTimeViewHolder = (TimeViewHolder) view.getTag();
            if (mTimeViewHolder == null) {
                mTimeViewHolder = new TimeViewHolder();
                mTimeViewHolder.tx_timing = view.findViewById(R.id.tx_timing);
                mTimeViewHolder.operation_switch = view.findViewById(R.id.operation_switch);
                mTimeViewHolder.tx_day = view.findViewById(R.id.tx_day);
                mTimeViewHolder.time_open = view.findViewById(R.id.time_open);
                mTimeViewHolder.img1 = view.findViewById(R.id.img1);
            }

            // Each row gets its own listener holding its position and holder. isWork starts false
            // and is raised for active rows below, so the first tap on an active row turns it off.
            final MyOnClickListener mMyOnClickListener = new MyOnClickListener(position, mTimeViewHolder);
            mTimeViewHolder.time_open.setOnClickListener(mMyOnClickListener);

            String timer = "00:00";
            mTimeViewHolder.tx_timing.setText("" + timer);
            if (TimeDatas.containsKey(position)) {

                TimeData td = TimeDatas.get(position);
                if (td != null) {
                    // For example, hour 7 and minute 5 format as "07:05".
                    timer = String.format(mTimerFormat, td.hour, td.minite);
                    mTimeViewHolder.tx_timing.setText("" + timer);
                    mTimeViewHolder.tx_day.setText("" + getDay(td.day));
                    boolean isWork = td.isWork;
                    if (isWork) {
                        mTimeViewHolder.time_open.setImageResource(R.mipmap.ic_open1);
                        // setIsWork returns the same listener, so this only marks it active; the
                        // listener set above stays in place.
                        mTimeViewHolder.time_open.setOnClickListener(mMyOnClickListener.setIsWork(true));
                    } else {
                        mTimeViewHolder.time_open.setImageResource(R.mipmap.ic_close1);
                    }
                    if (td.isNO) {
                        mTimeViewHolder.operation_switch.setText(mResources.getString(R.string.NO));
                        mTimeViewHolder.img1.setImageResource(R.mipmap.ic_light_n);
                    } else {
                        mTimeViewHolder.operation_switch.setText(mResources.getString(R.string.OFF));
                        mTimeViewHolder.img1.setImageResource(R.mipmap.ic_light_u_an);
                    }
                }

            } else {
                // With no entry the row shows 00:00, no days, the off icon and the OFF label; img1
                // keeps the image from the layout.
                timer = String.format(mTimerFormat, 0, 0);
                mTimeViewHolder.tx_timing.setText("" + timer);
                mTimeViewHolder.tx_day.setText("");
                mTimeViewHolder.time_open.setImageResource(R.mipmap.ic_close1);
                mTimeViewHolder.operation_switch.setText(mResources.getString(R.string.OFF));
            }
            mItemHashMap.put(position, view);
            view.setTag(mTimeViewHolder);
            return view;
        }
    }

    private class MyDeviceAdapter extends BaseAdapter {
        /**
         * -1 means no row carries the check mark.
         */
        public int selectId = -1;
        public ArrayList macs = new ArrayList();
        private LayoutInflater mInflator = getLayoutInflater();

        public MyDeviceAdapter() {
        }

        public void setDeviceData(ArrayList newMacs) {
            macs.clear();
            macs.addAll(newMacs);
        }

        /**
         * Sets selectId to the index of mac, or -1 with false when it is absent; mac must not be
         * null, since equals is called on it.
         */
        public boolean setselect(String mac) {
            for (int i = 0; i < macs.size(); i++) {
                if (mac.equals(macs.get(i))) {
                    selectId = i;
                    return true;
                }
            }
            selectId = -1;
            return false;
        }

        @Override
        public int getCount() {
            return macs.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view brings its holder from the tag and replaces this new one; a fresh
            // view fills this one.
            TimeDeviceItem mTimeDeviceItem = new TimeDeviceItem();
            if (convertView == null) {
                convertView = mInflator.inflate(R.layout.time_device_item, null);
                mTimeDeviceItem.tv_mac = convertView.findViewById(R.id.tv_mac);
                mTimeDeviceItem.img_select = convertView.findViewById(R.id.img_select);
            } else {
                mTimeDeviceItem = (TimeDeviceItem) convertView.getTag();
            }
            // Guards against a position beyond the list, in which case the row keeps its previous
            // text and MAC.
            if (macs.size() > position) {
                String mac = (String) macs.get(position);
                if (myApplication.mBindDevDatas.containsKey(mac)){
                    BindDevData bd = myApplication.mBindDevDatas.get(mac);
                    if (bd != null) mTimeDeviceItem.tv_mac.setText(""+bd.deviceReName);
                }else{
                    mTimeDeviceItem.tv_mac.setText(""+mac);
                }
                // The MAC is stored on the holder so the item click handler can read it from the
                // view's tag.
                mTimeDeviceItem.mac = mac;
            }
            if (selectId == position) {
                mTimeDeviceItem.img_select.setVisibility(View.VISIBLE);
            } else {
                mTimeDeviceItem.img_select.setVisibility(View.GONE);
            }

            convertView.setTag(mTimeDeviceItem);
            return convertView;
        }
    }

    public class TimeDeviceItem {
        public TextView tv_mac;
        public ImageView img_select;
        public String mac;
    }

    public Hashtable<String,String> cachemac = new Hashtable<>();
    private class MyOnClickListener implements View.OnClickListener {

        private int position;
        private boolean isWork = false;
        private TimeViewHolder mTimeViewHolder;

        public MyOnClickListener(int position, TimeViewHolder mTimeViewHolder) {
            this.position = position;
            this.mTimeViewHolder = mTimeViewHolder;
        }

        public MyOnClickListener setIsWork(boolean isWork) {
            this.isWork = isWork;
            return this;
        }

        /**
         * Flips the icon and the stored flag, then copies the new state into the cached TimeData
         * so the row redraws with it.
         */
        @Override
        public void onClick(View v) {
            Log.e("--", "position = " + position + " isWork = " + isWork);
            if (isWork) {
                mTimeViewHolder.time_open.setImageResource(R.mipmap.ic_close1);
                isWork = false;
            } else {
                mTimeViewHolder.time_open.setImageResource(R.mipmap.ic_open1);
                isWork = true;
            }
            TimeData td = TimeDatas.get(position);
            if (td != null) td.isWork = isWork;
            if (myApplication.open_remote) {
                if (myApplication.isRead(selectMac)) {
                    // Only remote mode sends the change; in local mode the toggle is shown but not
                    // sent.
                    myApplication.setLightTimming(selectMac, position, isWork);
                }
            }
            if (mTimeAdapter != null) mTimeAdapter.notifyDataSetChanged();
            // Message 0 runs setData, which rebuilds TimeDatas from the cached bytes, so the row
            // then shows whatever that cache holds.
            timingHander.sendEmptyMessage(0);
        }
    }

    public class TimeViewHolder {
        TextView tx_timing;
        TextView operation_switch;
        TextView tx_day;
        ImageView time_open;
        ImageView img1;
    }

    private RelativeLayout rel_devcie;

    /**
     * Joins the names of the set bits with spaces. For data 6 (MON and TUE) it gives the MON name,
     * a space and the TUE name; for 4 only, the result begins with a space. A value of exactly 254
     * is replaced by the EVERYDAY name.
     */
    private String getDay(int data) {
        String day = "";
        if ((data & MON) == MON) {
            day = day + mResources.getString(R.string.MON);
        }
        if ((data & TUE) == TUE) day = day + " " + mResources.getString(R.string.TUE);
        if ((data & WED) == WED) day = day + " " + mResources.getString(R.string.WED);
        if ((data & THU) == THU) day = day + " " + mResources.getString(R.string.THU);
        if ((data & FRI) == FRI) day = day + " " + mResources.getString(R.string.FRI);
        if ((data & SAT) == SAT) day = day + " " + mResources.getString(R.string.SAT);
        if ((data & SUN) == SUN) day = day + " " + mResources.getString(R.string.SUN);
        if (data == EVERYDAY) {
            day = mResources.getString(R.string.EVERYDAY);
        }

        return day;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sends the user to the home screen instead of finishing, so this activity stays in
        // its task.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
