/*
 * Shows the Wi-Fi device screen: a vertical list of device categories and a horizontal list set up
 * with a layout manager. On create it registers its two handlers with the shared MyApplication
 * object, then asks it for groups. On resume it restores missing login data from settings and logs
 * in again if needed, then rebuilds the list. getdata is the one place the list is filled: it
 * reloads the lights bound to the current login name from the local database into shared
 * application state. It then picks which category rows to show and sets a fresh adapter. Login
 * replies arrive on loginHandler, which fills the application's UserData and chains a group
 * request.
 */
package quavatra.qh.com.quavatra.ui.wifi;

import quavatra.qh.com.quavatra.constant.Contants;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import quavatra.qh.com.quavatra.MyApplication;
import quavatra.qh.com.quavatra.R;
import quavatra.qh.com.quavatra.ui.wifi.data.DeviceData;
import quavatra.qh.com.quavatra.ui.wifi.data.LightData;
import quavatra.qh.com.quavatra.ui.wifi.data.UserData;
import quavatra.qh.com.quavatra.ui.wifi.tcp.SocketServer;

import tools.PostThread;
import tools.Tool;

public class QuavatraActivity extends Activity {

    private RecyclerView                  mRecyclerView;
    /**
     * Replaced with a new instance on every getdata call, so a held reference can go stale.
     */
    public RecyclerviewAdapter            mRecyclerviewAdapter;
    private Resources                     mResources;
    public String[]                       devicedatas;
    private MyApplication                 myApplication;
    public  RecyclerviewAdapter           mRecyclerviewAdapter2;
    private RecyclerView                  ble_recview;
    /**
     * Registered as the application's QuavatraHandler in onCreate. Messages 0 and 1 both rebuild
     * the list through getdata, and other codes are ignored.
     */
    public Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    getdata();
                    break;
                case 1:
                    getdata();


                default:
                    break;
            }

            return false;
        }
    });
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws at runtime.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_quavatra);
        mResources = getResources();
        myApplication = (MyApplication) this.getApplication();
        // Both handlers are published before getGroup runs, so any reply it posts can reach this
        // activity.
        myApplication.QuavatraHandler = mHandler;
        myApplication.loginHandler = loginHandler;
        // init must come before any getdata call, because getdata sets the adapter on
        // mRecyclerView, which init looks up.
        init();
        myApplication.getGroup(false);
    }
    @Override
    protected void onResume() {
        Log.e("---","onResume");
        if(myApplication==null){
            myApplication= (MyApplication) this.getApplication();
        }else {
            Log.e("---","myApplication==null");
        }
        // Any one of these triggers a fresh login: an empty name or password, missing user data,
        // or an empty or null userId.
        if("".equals(myApplication.loginName) || "".equals(myApplication.pwd)|| myApplication.mUserData==null|| myApplication.loginName==null|| myApplication.loginName==null|| myApplication.mUserData.userId==null || "".equals(myApplication.mUserData.userId)){
            Log.e("---","onResume564");
            // Both values fall back to empty strings when the settings hold nothing.
            myApplication.loginName=myApplication.settings.getString("login_name", "");
            myApplication.pwd=myApplication.settings.getString("login_pwd", "");
            Log.e("---","**************************");
            Log.e("---","**************************");
            Log.e("---","**************************");
            Log.e("---","******登录数据是空的*******");
            Log.e("---","**************************");
            Log.e("---","**************************");
            Log.e("---","**************************");
            // The login runs on a PostThread, and its result comes back later as message 2050 on
            // loginHandler.
            autLogin();
        }else {
            Log.e("---","onResume000");
        }
        // Runs at once, before any login reply, so the list reflects whatever loginName is set at
        // this moment.
        getdata();
        super.onResume();
    }

    /**
     * Handles the login flow: 2050 is the login reply, 0 requests groups after a successful login,
     * and 1 rebuilds the list.
     */
    public Handler loginHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Log.e("--","loginHandler "+msg.what);
            switch (msg.what) {
                case 0:

                    myApplication.getGroup(false);

                    break;
                case 1:
                    getdata();

                    break;
                case 2050:
                    // The reply needs a non-null obj here, and only the string "1" counts as
                    // success.
                    if (msg.obj.toString().equals("1")) {
                        myApplication.isLogin=true;
                        Bundle bundle=msg.getData();
                        if(bundle!=null){
                            String jsonString=bundle.getString("json","");
                            Log.e("json","json="+jsonString);
                            try {
                                JSONObject jsonObject = new JSONObject(jsonString);
                                JSONObject resultObject = jsonObject.getJSONObject("data");
                                try{
                                    // The top-level "type" becomes versionCode, and a non-numeric
                                    // value falls back to 1. A missing "type" throws JSONException
                                    // instead, which skips the rest of this block.
                                    myApplication.versionCode=Integer.parseInt(jsonObject.getString("type"));

                                }catch (NumberFormatException e){
                                    myApplication.versionCode=1;

                                }
                                // All nine fields are read before UserData is created. So if any
                                // field is missing, the previous mUserData stays in place.
                                String clientId = resultObject.getString("clientId");
                                String phoneNumber = resultObject.getString("phoneNumber");
                                String devId = resultObject.getString("devId");
                                String email = resultObject.getString("email");
                                String hardwareId = resultObject.getString("hardwareId");
                                String hardwareMacIp = resultObject.getString("hardwareMacIp");
                                String onlineStatus = resultObject.getString("onlineStatus");
                                String topic = resultObject.getString("topic");
                                String userId = resultObject.getString("userId");
                                myApplication.mUserData = new UserData();
                                myApplication.mUserData.clientId = clientId;
                                myApplication.mUserData.phoneNumber = phoneNumber;
                                myApplication.mUserData.devId = devId;
                                myApplication.mUserData.email = email;
                                myApplication.mUserData.hardwareId = hardwareId;
                                myApplication.mUserData.hardwareMacIp = hardwareMacIp;
                                myApplication.mUserData.onlineStatus = onlineStatus;
                                myApplication.mUserData.topic = topic;
                                myApplication.mUserData.userId = userId;
                                Log.e("har","mUserData.clientId "+myApplication.mUserData.clientId);
                                Log.e("har","mUserData.userId "+myApplication.mUserData.userId);
                            }catch (JSONException e){

                            }
                        }
                        // Posts 0 back to this same handler, which then calls getGroup. This
                        // happens whenever obj is "1", even when the JSON could not be parsed.
                        if (myApplication != null && myApplication.loginHandler != null) {
                            myApplication.loginHandler.sendEmptyMessage(0);
                        }

                    }
                    break;
                default:

                    break;
            }
            return false;
        }
    });

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens the home screen instead of finishing, so this activity stays alive in its
        // task.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addCategory(Intent.CATEGORY_HOME);
            startActivity(i);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void init() {
        mRecyclerView = findViewById(R.id.wifi_recview);
        LinearLayoutManager layout = new LinearLayoutManager(this);
        layout.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layout);
        ble_recview = findViewById(R.id.ble_recview);
        LinearLayoutManager layout2 = new LinearLayoutManager(this);
        layout2.setOrientation(LinearLayoutManager.HORIZONTAL);
        ble_recview.setLayoutManager(layout2);
    }

    public void getdata() {
        // The shared lightdatas list is emptied first, so each call fully replaces it with the
        // rows found below.
        myApplication.lightdatas.clear();
        String[] selectorargs = {myApplication.loginName};
        // Only rows whose light_bind_user matches the current loginName are returned.
        Cursor cursor= myApplication.mDBAdapter.queryAllData("lighttable", "light_bind_user =?", selectorargs);
        while (cursor.moveToNext()){
            String bind_user=cursor.getString(cursor.getColumnIndex("light_bind_user"));
            String name=cursor.getString(cursor.getColumnIndex("light_name"));
            String mac=cursor.getString(cursor.getColumnIndex("mac"));
            int family=cursor.getInt(cursor.getColumnIndex("light_family"));
            LightData lightData=new LightData(bind_user,name,mac,family);
            // Both maps are keyed by MAC, so a repeated MAC overwrites the earlier name.
            myApplication.lightmac.put(mac,mac);
            myApplication.resetnames.put(mac,name);
            // When the socket server knows this MAC, the key whose value equals the MAC becomes
            // the light's ip. If several keys match, the last one iterated wins.
            if(SocketServer.deviccemacs.contains(mac)){
                for(String key:SocketServer.deviccemacs.keySet()){
                    String value = SocketServer.deviccemacs.get(key);
                    if(lightData.mac.equals(value)){
                        lightData.ip=key;
                    }
                }
            }

           myApplication.lightdatas.add(lightData);
        }
        cursor.close();
        ArrayList<DeviceData> deviceDatas = new ArrayList<>();
        String[] deviceTypes = mResources.getStringArray(R.array.devicetype);
        for (int i = 0; i < deviceTypes.length; i++) {
            String msg = deviceTypes[i];
            // Only index 0 can ever be added. It needs bound devices, the bind flag or one of two
            // fixed login names. For example, with a three-entry devicetype array and two bound
            // devices, the list holds just one row built from deviceTypes[0].
            if((myApplication.mBindDevDatas.size()>0 && i == 0) || ("13800000001".equals(myApplication.loginName) && i == 0)
                    ||(myApplication.bind && i==0)||("13800000002".equals(myApplication.loginName) && i == 0)){

                deviceDatas.add(new DeviceData(i, 0, msg));
            }

        }
        Log.e("-11-","size="+myApplication.mBindDevDatas.size());
        // Every row opens KongzActivity when tapped, whatever its position.
        mRecyclerviewAdapter = new RecyclerviewAdapter(this, deviceDatas, new RecOnClickListener() {
            @Override
            public void onClick(View view, int position) {
                // The adapter sets this tag just before calling back, so it holds the tapped row's
                // DeviceData.
                DeviceData data = (DeviceData) view.getTag();
                if (data != null) {
                    Tool.Log(data.msg + " position=" + position);
                    Intent intent2 = new Intent(QuavatraActivity.this, KongzActivity.class);
                    startActivity(intent2);

                }

            }

        });
        mRecyclerView.setAdapter(mRecyclerviewAdapter);


    }
    public interface RecOnClickListener {
        void onClick(View view, int position);
    }

    /**
     * Copies the given list at construction, so later changes to the caller's list do not show
     * until a new adapter is built.
     */
    public class RecyclerviewAdapter extends RecyclerView.Adapter {

        private ArrayList<DeviceData> datas = new ArrayList<>();
        private Context mContext;
        private RecOnClickListener mRecOnClickListener;
        public RecyclerviewAdapter(Context context, ArrayList<DeviceData> deviceDatas, RecOnClickListener recOnClickListener) {
            this.mContext = context;
            this.datas.clear();
            this.datas.addAll(deviceDatas);
            mRecOnClickListener = recOnClickListener;
        }
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.device_item2, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final DeviceData mDeviceData = datas.get(position);
            ViewHolder viewHolder = (ViewHolder) holder;
            viewHolder.tv_title.setText(mDeviceData.msg + "");
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mRecOnClickListener != null) {
                        // The tag is set before the callback, because the listener reads the data
                        // back from the view.
                        view.setTag(mDeviceData);
                        mRecOnClickListener.onClick(view, position);

                    }
                }
            });
            // Type codes 0, 1 and 2 choose the light, socket and switch icons. Any other code
            // keeps whatever image the recycled view last showed.
            if (mDeviceData.deviceType == 0) {
                viewHolder.img_logo.setImageResource(R.mipmap.ic_device_light1);
            } else if (mDeviceData.deviceType == 1) {
                viewHolder.img_logo.setImageResource(R.mipmap.ic_device_socket1);
            } else if (mDeviceData.deviceType == 2) {
                viewHolder.img_logo.setImageResource(R.mipmap.ic_device_switch1);
            }

            String binded = mResources.getString(R.string.binded);
            // Only the first row shows the real bound-device count, for example "(2)" for two
            // entries. Every other row shows "(0)".
            if (position == 0) {
                binded = mResources.getString(R.string.binded) + "(" + myApplication.mBindDevDatas.size() + ")";
            } else {
                binded = mResources.getString(R.string.binded) + "(0)";
            }

            viewHolder.tv_num.setText(binded + "");
        }

        @Override
        public int getItemCount() {
            return datas.size();
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_title;
        public TextView tv_num;
        public ImageView img_logo;

        public ViewHolder(View itemView) {
            super(itemView);
            tv_title = itemView.findViewById(R.id.tv_title);
            tv_num = itemView.findViewById(R.id.tv_num);
            img_logo = itemView.findViewById(R.id.img_logo);
        }
    }

    /**
     * The language argument is "en" when the login name contains "@", and "zh" otherwise, for
     * example for a phone number. The reply goes to loginHandler.
     */
    public void autLogin() {
        if(!myApplication.loginName.contains("@")) {
            new PostThread(Contants.loginURL, myApplication.loginName, myApplication.pwd, "", 3, loginHandler, "zh",myApplication.countrycode).start();
        }else {
            new PostThread(Contants.loginURL, myApplication.loginName, myApplication.pwd, "", 3, loginHandler,"en",myApplication.countrycode).start();
        }

    }
}
