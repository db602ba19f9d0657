/*
 * Runs the device-control screen: a tab host with five control screens sits beside a drawer that
 * lists bound devices by group, and the screen keeps that list current from several sources. UDP
 * replies fill the application's ip-to-mac and mac-to-ip maps through mDeviceMsg. MQTT online,
 * reset, upgrade, error and connection callbacks post codes to opHandler, which rebuilds the
 * drawer list through setData. A one-second refresh loop (Refresh and mRefreshRunnable) spaces out
 * rescans and reruns uitRunnable, which shows or hides three tabs by firmware type, while a
 * one-second network poll (checkState_21) refetches bound-device data after wifi or SSID changes.
 * Most shared state lives on MyApplication, which also holds the handlers other screens use to
 * reach this one.
 */
package quavatra.qh.com.quavatra.ui.wifi;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnPullEventListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import my.ui.MytabActivity;

import quavatra.qh.com.quavatra.MyApplication;
import quavatra.qh.com.quavatra.R;
import quavatra.qh.com.quavatra.data.WifiColor;
import quavatra.qh.com.quavatra.ui.wifi.data.BindDevData;
import quavatra.qh.com.quavatra.ui.wifi.data.LightData;
import quavatra.qh.com.quavatra.ui.wifi.data.LightGroup;
import quavatra.qh.com.quavatra.ui.wifi.managegroup.DragListActivity;
import quavatra.qh.com.quavatra.ui.wifi.managegroup.MyListData;
import quavatra.qh.com.quavatra.ui.wifi.mqtt.MQTTAdmin;
import quavatra.qh.com.quavatra.ui.wifi.mqtt.MultipleMQTT;
import quavatra.qh.com.quavatra.ui.wifi.mqtt.MultipleMQTT2;
import quavatra.qh.com.quavatra.ui.wifi.mqtt.OnlineState;
import quavatra.qh.com.quavatra.ui.wifi.udp.MyUDP;

import tools.Tool;

/**
 * Screen state lives partly here and partly on MyApplication. onCreate must set myApplication
 * before init(), because init reads the application's groups and device lists. onResume
 * re-registers the MQTT callbacks and restarts the network poll, and onDestroy removes the poll
 * and the firmware-tab check.
 */
public class KongzActivity extends MytabActivity {

	private MyApplication myApplication;
	private Context context;
	public Resources mResources;
	public PullToRefreshListView test_deviceListView;
	private MydeviceAdapter mMydeviceAdapter;
	public OpenDeviceAdapter mOpenDeviceAdapter;
	private RelativeLayout rightLayout,rel_pg;
	private ImageView img_list, img_list_close, img_refresh, img_group_setting;
	private DrawerLayout drawerLayout;
	private View img_back;
	/**
	 * Used for the delayed finish on back and for the delayed getBindData calls that checkState_21
	 * schedules.
	 */
	public Handler mHandler = new Handler();
	public TabHost mTabHost;
	private RelativeLayout tab_adjust;
	private RelativeLayout tab_music;
	private RelativeLayout tab_mod;
	private RelativeLayout tab_microphone;
	private RelativeLayout tab_timing;
	private TextView tx_adjust;
	private TextView tx_music;
	private TextView tx_mod;
	private TextView tx_microphone;
	private TextView tx_timing;
	private View v_adjust;
	private View v_music;
	private View v_mod;
	private View v_microphone; 
	private View v_timing;
	private RadioGroup main_radio;

	private MultipleMQTT multipleMQTT;
	
	public MQTTAdmin mMQTTAdmin;
	/**
	 * Set true in onResume and false by the back button and onDestroy, so it reads true only while
	 * this screen is active.
	 */
	public boolean kzConn = true;
	/**
	 * Registered on the application in onCreate. Each UDP reply that carries a MAC is recorded in
	 * both directions, so later code can find a device's ip from its mac (setData, the adapters)
	 * or its mac from its ip.
	 */
	MyUDP.DeviceMsg mDeviceMsg = new MyUDP.DeviceMsg() {
		@Override
		public void getDeviceMsg(String ip, byte[] msg, byte[] number) {
			// Replies with a null ip are dropped. The payload needs at least 11 bytes so that
			// indexes 5 to 10 exist.
			if (ip != null) {
				// bytes 5..10 of the reply hold the device MAC
				if (msg != null&&msg.length>10) {
					// Each byte is masked with 0xff before formatting. Without the mask a negative
					// byte such as -1 would be sign-extended and print as ffffffff instead of ff.
					String mac = String.format("%02x", (msg[5] & 0xff)) + ":"
							+ String.format("%02x", (msg[6] & 0xff)) + ":"
							+ String.format("%02x", (msg[7] & 0xff)) + ":"
							+ String.format("%02x", (msg[8] & 0xff)) + ":"
							+ String.format("%02x", (msg[9] & 0xff)) + ":"
							+ String.format("%02x", (msg[10] & 0xff));
					myApplication.scanningmac.put(ip, mac);
					myApplication.scanningip.put(mac, ip);
				}
			}
		}
	};
	/**
	 * Installed on the application and on every MultipleMQTT2 connection in onResume, so device
	 * events from any connection reach this screen.
	 */
	public OnlineState mOnlineState = new OnlineState() {

		@Override
		public void online(String mac, boolean online) {
			Log.e("online", "online - " + mac + " online=" + online);
			// Message 0 refreshes the timing screen and rebuilds the drawer list. The adjust
			// screen then gets message 3, and when the device came online the once-only connection
			// toast follows as message 102.
			opHandler.sendEmptyMessage(0);
			if (myApplication != null) {
				if (myApplication.AdjustHandler != null) {
					myApplication.AdjustHandler.sendEmptyMessage(3);
				}
			}
			if (online) {
				opHandler.sendEmptyMessage(102);
			}
		}

		@Override
		public void resetDevice(String mac, boolean isSuccess) {
			if (myApplication.bindHandler != null) {
				if(isSuccess){
					myApplication.unbindDev(mac);
					myApplication.bindHandler.sendEmptyMessageDelayed(3,2000);
				}else{
					myApplication.bindHandler.sendEmptyMessage(1);
				}
			}
		}

		@Override
		public void upgrade(String mac, boolean isSuccess) {
			if (myApplication.bindHandler != null) {
				if(isSuccess){
					myApplication.bindHandler.sendEmptyMessage(201);
				}else{
					myApplication.bindHandler.sendEmptyMessage(202);
				}
			}
		}
	};
	/**
	 * Lets the MQTT-connected toast (message 102) show only once per instance of this screen.
	 */
	public boolean isfrist=true;
	public long opt = -1;
	/**
	 * When posted, rebuilds the drawer list the same way message 101 does.
	 */
	public Runnable mopRunnable = new Runnable() {
		@Override
		public void run() {
			setData(false);
		}
	};
	/**
	 * Receives status codes from mOnlineState and merror and runs on the main thread, so setData
	 * and the toasts touch views safely. Codes 1002 and 1003 reach the default branch and do
	 * nothing here.
	 */
	public Handler opHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			Log.e("op","opHandler -- "+msg.what);
			switch (msg.what) {
			case 0:
				if(myApplication.TimingHandler!=null){
					myApplication.TimingHandler.sendEmptyMessage(0);
				}
				setData(false);
				break;
			case 101:
				setData(false);
				break;
			case 102:
				// Returning early after the first time skips the toast. The return value is false
				// either way.
				if(!isfrist){
					return false;
				}
				isfrist=false;
				Tool.showToast(getApplicationContext(),mResources.getString(R.string.mqtt_conn),Toast.LENGTH_SHORT);
				break;
			case 404:
				setData(false);
				break;
			// Posted by merror when an MQTT error message contains "unreachable".
			case 1001:
				Toast.makeText(context, mResources.getString(R.string.unreachable), Toast.LENGTH_SHORT).show();
				break;
			case 1004:
				Toast.makeText(context, mResources.getString(R.string.overtime), Toast.LENGTH_SHORT).show();
				break;
			// Posted when an MQTT connection reports "close", so the list is rebuilt without the
			// lost connection's state.
			case 1005:
				setData(true);
				break;
			default:
				break;
			}
			return false;
		}
	});
	/**
	 * onResume fetches bound-device data only on its first call. After that, refetches come from
	 * checkState_21 when the network changes.
	 */
	public boolean isfristgetBindData = true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_drawer);
		img_back=findViewById(R.id.img_back);
		multipleMQTT = MultipleMQTT.init();
		context = this;
		mResources = getResources();
		myApplication =  (MyApplication) getApplication();
		myApplication.mDeviceMsg = mDeviceMsg;
		myApplication.opHandler = opHandler;
		init();
		setListener();
		setData(false);
		uitHandler.postDelayed(uitRunnable, 10);
		if(myApplication.getwifiColorSize()==0){
			test_deviceListView.setRefreshing();
			// The pull gesture and the refresh button do nothing until this first, shortened
			// cycle has counted up to refreshTime and reset refreshNum to 0.
			refreshNum=1;
			// Trace with refreshTime 4: the immediate run takes refreshNum from 1 to 2, and later
			// runs one second apart make it 3 and then 4, which ends the cycle. The spinner
			// therefore stops after about two seconds instead of three.
			Refresh();
			myApplication.scanwifi(true);
		}else{
			Log.e("-","myApplication.wifiColors.size()!=0");
		}

	}

	@Override
	protected void onResume() {
		kzConn=true;
		myApplication.mOnlineState = mOnlineState;
		Iterator iter = myApplication.mMultipleMQTT2s.keySet().iterator();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			MultipleMQTT2 mMultipleMQTT2 = myApplication.mMultipleMQTT2s.get(key);
			if (mMultipleMQTT2 != null) {
				mMultipleMQTT2.setOnlineState(mOnlineState);
				mMultipleMQTT2.setmqttError(merror);
			}
		}
		myApplication.opHandler = opHandler;
		// Removing before posting keeps a single poll loop running even when onResume is called
		// repeatedly.
		networkInfoHandler.removeCallbacks(mRunnable);
		networkInfoHandler.postDelayed(mRunnable, 100);
		
		// Rebuilds the drawer from whatever bound-device and group data the application holds now.
		setData(true);
		Log.e("--", "-kz onResume-");
		if(isfristgetBindData){
			isfristgetBindData=false;
			myApplication.getBindData(true);
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		if(uitHandler!=null && uitRunnable!=null ){
			uitHandler.removeCallbacks(uitRunnable);
		}
		if(myApplication.mMediaRecorderDemo.isPlay){
			myApplication.mMediaRecorderDemo.stopRecord();
		}
		if(myApplication.MusicHandler!=null){
			myApplication.MusicHandler.sendEmptyMessage(2);
		}
		// The network poll ends with this screen, and the application forgets its handler unless
		// a newer screen has set its own.
		networkInfoHandler.removeCallbacks(mRunnable);
		if(myApplication.opHandler==opHandler){
			myApplication.opHandler=null;
		}
		kzConn=false;
		super.onDestroy();
	};

	/**
	 * The tabs are added in the order adjust, music, mode, microphone, timing. Their index must
	 * match the numbers setTab and setCurrentTab receive in myOnClickListener and uitRunnable, so
	 * any reordering has to change both together.
	 */
	private void init() {
		rel_pg = findViewById(R.id.rel_pg);
		drawerLayout = findViewById(R.id.drawerlayout);
		rightLayout = findViewById(R.id.right);
		drawerLayout.setScrimColor(Color.TRANSPARENT);
		img_list = findViewById(R.id.img_list);
		img_list_close = findViewById(R.id.img_list_close);
		img_refresh = findViewById(R.id.img_refresh);
		mTabHost = getTabHost();
		mTabHost.getTabWidget().setStripEnabled(false);
		main_radio = findViewById(R.id.main_radio);
		mTabHost.addTab(mTabHost
				.newTabSpec("TAG1")
				.setIndicator("0")
				.setContent(
						new Intent(this, AdjustActivity.class)));
		mTabHost.addTab(mTabHost
				.newTabSpec("TAG2")
				.setIndicator("1")
				.setContent(
						new Intent(this, MusicActivity.class)));
		mTabHost.addTab(mTabHost
				.newTabSpec("TAG3")
				.setIndicator("2")
				.setContent(
						new Intent(this, ModActivity.class)));
		mTabHost.addTab(mTabHost
				.newTabSpec("TAG4")
				.setIndicator("3")
				.setContent(
						new Intent(this, MicActivity.class)));
		mTabHost.addTab(mTabHost
				.newTabSpec("TAG5")
				.setIndicator("4")
				.setContent(
						new Intent(this, TimingActivity1.class)));

		tab_adjust = findViewById(R.id.tab_adjust);
		tab_music = findViewById(R.id.tab_music);
		tab_mod = findViewById(R.id.tab_mod);
		tab_microphone = findViewById(R.id.tab_microphone);
		tab_timing = findViewById(R.id.tab_timing);

		tx_adjust = findViewById(R.id.tx_adjust);
		tx_music = findViewById(R.id.tx_music);
		tx_mod = findViewById(R.id.tx_mod);
		tx_microphone = findViewById(R.id.tx_microphone);
		tx_timing = findViewById(R.id.tx_timing);

		v_adjust = findViewById(R.id.v_adjust);
		v_music = findViewById(R.id.v_music);
		v_mod = findViewById(R.id.v_mod);
		v_microphone = findViewById(R.id.v_microphone);
		v_timing = findViewById(R.id.v_timing);


		mMydeviceAdapter = new MydeviceAdapter(context);
		test_deviceListView = findViewById(R.id.test_deviceListView);
		// Only the start (top) loading layout is styled, which matches the PULL_FROM_START mode
		// set below.
		ILoadingLayout endLabels = test_deviceListView
				.getLoadingLayoutProxy(true, false);
		endLabels.setPullLabel(mResources.getString(R.string.PullLabel));// 滑动过程中的提示
		endLabels.setRefreshingLabel(mResources
				.getString(R.string.RefreshingLabel));// 正在刷新过程中的提示
		endLabels.setReleaseLabel(mResources.getString(R.string.ReleaseLabel));// 释放的时候的提示
		test_deviceListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		test_deviceListView.setOnPullEventListener(new OnPullEventListener<ListView>() {
			@Override
			public void onPullEvent(PullToRefreshBase<ListView> refreshView,
					PullToRefreshBase.State state, Mode direction) {

			}
		});
		test_deviceListView
				.setOnRefreshListener(new OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// While a refresh cycle is running (refreshNum not 0), a pull is ignored.
						// Its spinner is closed when the running cycle calls onRefreshComplete.
						if(refreshNum!=0){
							return;
						}
						Refresh();
						myApplication.scanwifi(true);
						myApplication.getGroup(true);
					}
				});

		img_refresh.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The spinner is shown before the busy check. If a cycle is already running, that
				// cycle's end hides it.
				test_deviceListView.setRefreshing();
				if(refreshNum!=0){
					return;
				}
				Refresh();
				myApplication.scanwifi(true);
				// setRefreshing() only shows the spinner (this pull-to-refresh library calls the
				// OnRefreshListener for a pull alone), so the button reloads as the pull does.
				myApplication.getGroup(true);
			}
		});

		img_list.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both the list button and the close button toggle the same end drawer. Posting
				// runs the toggle on a later pass of the UI thread's message loop.
				drawerLayout.post(new Runnable() {

					@Override
					public void run() {
						if (drawerLayout
								.isDrawerOpen(Gravity.END)) {
							drawerLayout.closeDrawer(Gravity.END);
						} else {
							drawerLayout.openDrawer(Gravity.END);
						}
					}
				});
			}
		});
		img_list_close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				drawerLayout.post(new Runnable() {

					@Override
					public void run() {
						if (drawerLayout
								.isDrawerOpen(Gravity.END)) {
							drawerLayout.closeDrawer(Gravity.END);
						} else {
							drawerLayout.openDrawer(Gravity.END);
						}
					}
				});
			}
		});

		mOpenDeviceAdapter = new OpenDeviceAdapter(context);
		
		// The adapter is filled from the application's groups before it is attached, so the first
		// layout already has rows.
		mOpenDeviceAdapter.setData(myApplication.mGroups,myApplication.mGroup_device);
		test_deviceListView.setAdapter(mOpenDeviceAdapter);
		img_group_setting = findViewById(R.id.img_group_setting);
		img_group_setting.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, DragListActivity.class);
				startActivity(intent);
			}
		});
		// With no known devices the drawer opens at start, so the device list is visible.
		if (myApplication.getwifiColorSize()==0 && !drawerLayout.isDrawerOpen(Gravity.END)) {
			drawerLayout.openDrawer(Gravity.END);
		}
	}

	/**
	 * Rebuilt by setData from the bound devices. cachemac holds each bound mac as both key and
	 * value, as a set.
	 */
	public  ArrayList<LightData> data = new ArrayList<LightData>();
	public  HashMap<String,String> cachemac =new HashMap<String,String>();
	/**
	 * Iterates over a copy of the bound-device keys but reads each value from the live map. An
	 * entry removed in the meantime comes back null and is skipped. Every row gets family 0 and
	 * isResetName true, so its stored name is shown, and it gets an ip only when the LAN scan has
	 * already seen its mac.
	 */
	public void setData(final boolean isadd){
		data.clear();
		cachemac.clear();
		Hashtable<String, BindDevData> hashtables = new  Hashtable<String, BindDevData>();
		hashtables.putAll(myApplication.mBindDevDatas);
		Iterator<String> iter = hashtables.keySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			BindDevData mBindDevData = myApplication.mBindDevDatas.get(key);
			if(mBindDevData!=null){
				LightData data_ = new LightData();
				data_.name=mBindDevData.deviceReName;
				data_.mac = mBindDevData.hardwareMacIp;
				data_.family = 0;
				data_.isResetName=true;
				data_.userid = mBindDevData.userId;
				data_.isbind = true;
				if(myApplication.scanningip.containsKey(data_.mac)){
					data_.ip = myApplication.scanningip.get(data_.mac);
				}
				cachemac.put(data_.mac, data_.mac);
				data.add(data_);
			}
		}
		// Lets another screen registered as QuavatraHandler know the device data was rebuilt.
		if (myApplication.QuavatraHandler!= null) {
			myApplication.QuavatraHandler.sendEmptyMessage(0);
		}
		// Rebuilds the drawer's flattened group and device rows from the application's current
		// lists.
		if(mOpenDeviceAdapter!=null){
			mOpenDeviceAdapter.setData(myApplication.mGroups,myApplication.mGroup_device);
			mOpenDeviceAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * First resets all five tabs to unselected, then highlights one. A num outside 0 to 4 leaves
	 * none highlighted but is still stored in rb_num.
	 */
	public void setTab(int num) {
		tx_adjust.setTextColor(getResources().getColor(
				R.color.tab_color));
		tx_music.setTextColor(getResources().getColor(
				R.color.tab_color));
		tx_mod.setTextColor(getResources().getColor(
				R.color.tab_color));
		tx_microphone.setTextColor(getResources().getColor(
				R.color.tab_color));
		tx_timing.setTextColor(getResources().getColor(
				R.color.tab_color));
		v_adjust.setVisibility(View.GONE);
		v_music.setVisibility(View.GONE);
		v_mod.setVisibility(View.GONE);
		v_microphone.setVisibility(View.GONE);
		v_timing.setVisibility(View.GONE);
		rb_num = num;
		switch (num) {
		case 0:
			tx_adjust.setTextColor(getResources().getColor(
					R.color.tab_select));
			v_adjust.setVisibility(View.VISIBLE);
			break;
		case 1:
			tx_music.setTextColor(getResources().getColor(
					R.color.tab_select));
			v_music.setVisibility(View.VISIBLE);
			break;
		case 2:
			tx_mod.setTextColor(getResources().getColor(
					R.color.tab_select));
			v_mod.setVisibility(View.VISIBLE);
			break;
		case 3:
			tx_microphone.setTextColor(getResources().getColor(
					R.color.tab_select));
			v_microphone.setVisibility(View.VISIBLE);
			break;
		case 4:
			tx_timing.setTextColor(getResources().getColor(
					R.color.tab_select));
			v_timing.setVisibility(View.VISIBLE);
			break;

		default:
			break;
		}
	}

	/**
	 * The index of the highlighted tab. uitRunnable reads it to leave a tab that is being hidden.
	 */
	private int rb_num = 0;
	private void setListener() {
		tab_adjust.setOnClickListener(myOnClickListener);
		tab_music.setOnClickListener(myOnClickListener);
		tab_mod.setOnClickListener(myOnClickListener);
		tab_microphone.setOnClickListener(myOnClickListener);
		tab_timing.setOnClickListener(myOnClickListener);
		// Stops recording and music playback and marks the screen inactive, then finishes 10 ms
		// later from mHandler.
		img_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(myApplication.mMediaRecorderDemo.isPlay){
					myApplication.mMediaRecorderDemo.stopRecord();
				}
				if(myApplication.MusicHandler!=null){
					myApplication.MusicHandler.sendEmptyMessage(2);
				}
				kzConn=false;
				mHandler.postDelayed(
						new Runnable() {
							@Override
							public void run() {
								KongzActivity.this.finish();
							}
						}, 10);
			}
		});
	}


	/**
	 * From API 23 on, music and microphone each need storage read access and then audio recording
	 * permission. Only one permission is requested at a time (request codes 1011 and 1009), and
	 * the tap returns without switching tabs. The microphone tab starts recording; every other tab
	 * stops it.
	 */
	private OnClickListener myOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tab_adjust:
				setTab(0);
				mTabHost.setCurrentTab(0);
				if(myApplication.mMediaRecorderDemo!=null){
					Log.e("--","-stopRecord-");
					myApplication.mMediaRecorderDemo.stopRecord();
				}
				break;
			case R.id.tab_music:
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					String[] mPermissionList = new String[] { Manifest.permission.READ_EXTERNAL_STORAGE };
					if (KongzActivity.this.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
						KongzActivity.this.requestPermissions(mPermissionList, 1011);
						return;
					}
					mPermissionList = new String[] { Manifest.permission.RECORD_AUDIO };
					if (KongzActivity.this.checkSelfPermission(Manifest.permission.RECORD_AUDIO)!= PackageManager.PERMISSION_GRANTED) {
						KongzActivity.this.requestPermissions(mPermissionList, 1009);
						return;
					} 
				}
				// The music tab opens only while external storage is mounted; otherwise a toast is
				// shown and the current tab stays.
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					setTab(1);
					mTabHost.setCurrentTab(1);
					if(myApplication.mMediaRecorderDemo!=null){
						myApplication.mMediaRecorderDemo.stopRecord();
					}
				} else {
					Toast.makeText(context, "SD card Error !", Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.tab_mod:
				setTab(2);
				mTabHost.setCurrentTab(2);
				if(myApplication.mMediaRecorderDemo!=null){
					myApplication.mMediaRecorderDemo.stopRecord();
				}
				break;
			case R.id.tab_microphone:
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					String[] mPermissionList = new String[] { Manifest.permission.READ_EXTERNAL_STORAGE };
					if (KongzActivity.this.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
						KongzActivity.this.requestPermissions(mPermissionList, 1011);
						return;
					}
					mPermissionList = new String[] { Manifest.permission.RECORD_AUDIO };
					if (KongzActivity.this.checkSelfPermission(Manifest.permission.RECORD_AUDIO)!= PackageManager.PERMISSION_GRANTED) {
						KongzActivity.this.requestPermissions(mPermissionList, 1009);
						return;
					}
				}
				setTab(3);
				mTabHost.setCurrentTab(3);
				if(myApplication.mMediaRecorderDemo!=null){
					myApplication.mMediaRecorderDemo.startRecord();
				}
				break;
			case R.id.tab_timing:
				setTab(4);
				mTabHost.setCurrentTab(4);
				if(myApplication.mMediaRecorderDemo!=null) myApplication.mMediaRecorderDemo.stopRecord();
				break;

			default:
				break;
			}
		}
	};

	
	/**
	 * Row view holder for MydeviceAdapter. It keeps the row's LightData so the power icon's click
	 * handler can find its device from the view tag.
	 */
	public class WifIDevcieItem {
		TextView tv_device_name;
		CheckBox cb_selected;
		LightData mLightData;
		View item_bg;
		ImageView img_open;
	}
	/**
	 * refreshTime counts one-second ticks per refresh cycle. refreshNum set to 0 means no cycle is
	 * running, and the pull and button handlers test exactly that.
	 */
	public long refreshTime = 4;
	public int refreshNum=0;
	public Handler mRefreshHandler = new Handler();
	/**
	 * One tick per second. On reaching refreshTime the cycle resets, the button becomes clickable
	 * again, the spinner closes, the adjust screen gets message 3, and the firmware tab check
	 * reruns. Before that, the check reruns on each tick once some devices are known.
	 */
	public Runnable mRefreshRunnable = new Runnable() {
		@Override
		public void run() {
			refreshNum++;
			if(refreshNum>=refreshTime){
				refreshNum=0;
				img_refresh.setClickable(true);
				test_deviceListView.onRefreshComplete();
				if (myApplication.AdjustHandler != null) {
					Log.e("==b","sendEmptyMessage(3");
					myApplication.AdjustHandler.sendEmptyMessage(3);
				}
				// Removing before posting keeps at most one firmware check pending.
				uitHandler.removeCallbacks(uitRunnable);
				uitHandler.postDelayed(uitRunnable, 10);
				return;
			}
			else{
				if(myApplication.mBindDevDatas != null
						&& myApplication.getwifiColorSize()>0){
					Log.e("-c-","endEmptyMessage(");
					uitHandler.removeCallbacks(uitRunnable);
					uitHandler.postDelayed(uitRunnable, 10);
				}
			}
			mRefreshHandler.postDelayed(mRefreshRunnable, 1000);
		}
	};

	/**
	 * Disables the button for the whole cycle. Removing and then posting restarts the tick chain
	 * without doubling it, but refreshNum keeps its current count.
	 */
	public void Refresh() {
		img_refresh.setClickable(false);
		mRefreshHandler.removeCallbacks(mRefreshRunnable);
		mRefreshHandler.post(mRefreshRunnable);
	}
	/**
	 * List adapter over LightData that leaves out rows with a null, "null" or empty mac.
	 */
	public class MydeviceAdapter extends BaseAdapter {

		public Context mContext;
		public ArrayList<LightData> lightdatas = new ArrayList<LightData>();

		public MydeviceAdapter(Context mContext) {
			this.mContext = mContext;
		}

		public void setData(ArrayList<LightData> lightdatas_) {
			this.lightdatas.clear();
			for (int i = 0; i < lightdatas_.size(); i++) {
				LightData lightData = lightdatas_.get(i);
				if(lightData!=null && lightData.mac!=null 
						&&!"null".equals(lightData.mac) && !"".equals(lightData.mac)){
					this.lightdatas.add(lightData);
				}
			}
		}

		@Override
		public int getCount() {
			return lightdatas.size();
		}

		/**
		 * Returns the position itself rather than the data.
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			WifIDevcieItem item = new WifIDevcieItem();
			View v = convertView;

			if (convertView == null) {
				v = LayoutInflater.from(mContext).inflate(
						R.layout.wifi_device_item, parent, false);
				item.tv_device_name = v
						.findViewById(R.id.tv_device_name);
				item.cb_selected = v.findViewById(R.id.cb_selected);
				item.item_bg = v.findViewById(R.id.item_bg);
				item.img_open = v.findViewById(R.id.img_open);
			} else {
				item = (WifIDevcieItem) convertView.getTag();
			}
			LightData mLightData = lightdatas.get(position);
			item.mLightData = mLightData;
			if (mLightData != null) {
				// Shows the mac until the device has a name set, then the name.
				if(!mLightData.isResetName){
					item.tv_device_name.setText(mLightData.mac);
				}else{
					item.tv_device_name.setText(mLightData.name);
				}
				if (myApplication.isRead(mLightData.mac)) {
					item.tv_device_name.setTextColor(mResources
							.getColor(R.color.wifi_item_color_select));
					item.cb_selected.setVisibility(View.VISIBLE);
				}else{
					item.tv_device_name.setTextColor(mResources
							.getColor(R.color.wifi_item_color));
					item.cb_selected.setVisibility(View.GONE);
				}
				// A row is unchecked when either its scanned ip or its mac is in unselectedwifi.
				if (myApplication.unselectedwifi.containsKey(mLightData.ip) 
						|| myApplication.unselectedwifi.containsKey(mLightData.mac)) {
					item.cb_selected.setChecked(false);
				} else {
					item.cb_selected.setChecked(true);
				}
			}
			if(myApplication.open_remote){
				if(myApplication.isRead(mLightData.mac)){
					WifiColor wifiColor = myApplication.getWifiColor(mLightData.mac);
					if(wifiColor!=null && wifiColor.isOpen){
						item.img_open.setImageResource(R.mipmap.ic_light_n);
					}else{
						item.img_open.setImageResource(R.mipmap.ic_light_u);
					}
				}
			}
			item.cb_selected.setTag(item);
			item.cb_selected
					.setOnCheckedChangeListener(new MyOnCheckedChangeListener()
							.setData(mLightData));
			v.setTag(item);
			// Reads the row's data again at click time and checks the bound first, because the
			// list may have shrunk since the row was drawn.
			v.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (lightdatas.size() > position) {
						LightData mLightData = lightdatas.get(position);
						if (mLightData != null) {
							Intent intent = new Intent(KongzActivity.this,
									BindActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("ip", mLightData.ip);
							bundle.putString("mac", mLightData.mac);
							intent.putExtra("data", bundle);
							startActivity(intent);
						}
					}
				}
			});
			item.img_open.setTag(item);
			// When remote switching is on, flips the device's cached open state, sends it through
			// open(mac, state, true), and swaps the icon to match.
			item.img_open.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					WifIDevcieItem item = (WifIDevcieItem) v.getTag();
					if(item!=null && item.mLightData!=null){
						if(myApplication.open_remote){
							if(myApplication.isRead(item.mLightData.mac) && myApplication.haveWifiColor(item.mLightData.mac)){
								WifiColor wifiColor = myApplication.getWifiColor(item.mLightData.mac);
								if(wifiColor == null){
									wifiColor = new WifiColor();
								}
								wifiColor.isOpen = !wifiColor.isOpen;
								if(wifiColor.isOpen){
									myApplication.open(item.mLightData.mac,wifiColor.isOpen,true);
									item.img_open.setImageResource(R.mipmap.ic_light_n);
								}else{
									myApplication.open(item.mLightData.mac,wifiColor.isOpen,true);
									item.img_open.setImageResource(R.mipmap.ic_light_u);
								}
							}
						}
					}
				}
			});
			return v;
		}

	}

	// 存离线数据
	public class MyopenOnCheckedChangeListener implements OnCheckedChangeListener {
		public String mac;

		public MyopenOnCheckedChangeListener setMac(String mac) {
			this.mac = mac;
			return this;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			String ip_cache = "";
			// The ip is looked up at change time, so it matches the latest LAN scan.
			if(myApplication.scanningip.containsKey(mac)){
				ip_cache = myApplication.scanningip.get(mac);
			}
			if (isChecked) {
				myApplication.unselectedwifi.remove(ip_cache);
				myApplication.unselectedwifi.remove(mac);
			} else {
				myApplication.unselectedwifi.put(mac, mac);
				myApplication.unselectedwifi.put(ip_cache, ip_cache);
			}
			SharedPreferences.Editor toEdit = myApplication.settings.edit();
			toEdit.putBoolean(mac, isChecked);
			// commit writes synchronously, so the value is on disk before the next setData reads
			// it.
			toEdit.commit();
		}
	}
	/**
	 * Holds the row's LightData. A check change has no effect here.
	 */
	public class MyOnCheckedChangeListener implements
			OnCheckedChangeListener {
		private LightData mLightData;

		public MyOnCheckedChangeListener setData(LightData mLightData) {
			this.mLightData = mLightData;
			return this;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
		}

	}
	/**
	 * Flattens groups and their devices into one list of OpenItemData rows. isshows holds each
	 * group's expanded state and isopens its on/off state, and both survive rebuilds. img_opnes
	 * maps a device's mac and scanned ip to its row icon, so a group toggle can update device
	 * icons.
	 */
	public class OpenDeviceAdapter extends BaseAdapter {
		public Context mContext;

		public Hashtable<String,ImageView> img_opnes = new Hashtable<String,ImageView>();
		public Hashtable<Integer,Boolean> isshows = new Hashtable<Integer,Boolean>();
		public Hashtable<Integer,Boolean> isopens = new Hashtable<Integer,Boolean>();
		
		public void showGroup(int groupid , boolean isshow){
			this.isshows.put(groupid, isshow);
		}
		public ArrayList<OpenItemData> items = new ArrayList<OpenItemData>();
		public ArrayList<LightGroup> mGroups = new ArrayList<LightGroup>();
		public Hashtable<Integer, ArrayList<MyListData>> mGroup_device = new Hashtable<Integer, ArrayList<MyListData>>();
		public OpenDeviceAdapter(Context mContext) {
			this.mContext = mContext;
		}

		/**
		 * Starts by rebuilding unselectedwifi from settings for every bound device (default true,
		 * so a device with no saved choice counts as selected). It then copies the groups and
		 * drops duplicate group ids. Example: ids [0, 2, 0] set isrepeat, and the list is rebuilt
		 * with one group per id, the last one seen winning, in HashMap iteration order.
		 */
		@SuppressWarnings("unchecked")
		public synchronized void setData(ArrayList<LightGroup> mGroups_,
				Hashtable<Integer, ArrayList<MyListData>> mGroup_device_) {
			Log.e("mGroups", "mGroups s" + mGroups_.size());
			Log.e("mGroups", "mGroup_device s" + mGroup_device_.size());
			try {
				Iterator iter = myApplication.mBindDevDatas.keySet().iterator();
				while (iter.hasNext()) {
					String key = (String)iter.next();
					if (myApplication.settings.getBoolean(key, true)) {
						myApplication.unselectedwifi.remove(key);
						myApplication.unselectedwifi.remove("");
					} else {
						myApplication.unselectedwifi.put("", "");
						myApplication.unselectedwifi.put(key, key);
					}
				}
				items.clear();
				mGroups.clear();
				mGroup_device.clear();
				mGroups.addAll(mGroups_);
				mGroup_device.putAll(mGroup_device_);
				HashMap<Integer,LightGroup> cacheGroups = new HashMap<Integer,LightGroup>();
				boolean isrepeat = false;
				for (LightGroup mLightGroup : mGroups) {
					if(cacheGroups.containsKey(mLightGroup.groupid)){
						isrepeat = true;
					}
					cacheGroups.put(mLightGroup.groupid, mLightGroup);
				}
				if(isrepeat){
					Log.e("--","group is repeat!!!!!!!!!");
					mGroups.clear();
					
					iter = cacheGroups.keySet().iterator();
					while (iter.hasNext()) {
						int key = (Integer) iter.next();
						LightGroup mLightGroup = cacheGroups.get(key);
						mGroups.add(mLightGroup);
					}
				}
				// Each group adds a header row, followed by its devices only when the group is
				// expanded.
				for (LightGroup mLightGroup : mGroups) {
					int groupid = mLightGroup.groupid;

					OpenItemData outherLEDData = new OpenItemData();
					outherLEDData.isGroup = true;
					outherLEDData.name = mLightGroup.gruopname;
					outherLEDData.groupid = groupid;
					items.add(outherLEDData);

					// 判断是否展开
					boolean isshow = false;
					if (isshows.containsKey(outherLEDData.groupid)) {
						isshow = isshows.get(outherLEDData.groupid);
					} else {
						// The first time a group appears, group 0 starts expanded and every other
						// group collapsed.
						isshow = outherLEDData.groupid == 0 ? true : false;
						isshows.put(outherLEDData.groupid, isshow);
					}
					// 将组里的设备数据存入list数组
					if (mGroup_device.containsKey(groupid)&& isshow) {
						ArrayList<MyListData> mDevices = mGroup_device
								.get(groupid);
						for (int i = 0; i < mDevices.size(); i++) {
							MyListData mMyListData = mDevices.get(i);
							OpenItemData mOpenItemData = new OpenItemData();
							mOpenItemData.isGroup = false;
							mOpenItemData.name = mMyListData.name;
							mOpenItemData.groupid = mMyListData.groupId;
							mOpenItemData.mac = mMyListData.addr;
							items.add(mOpenItemData);
						}
					}

				}
			} catch (Exception e) {
				Log.e("e","e=-"+e.getMessage());
			}
			// An empty list, including one left empty by an exception above, gets a single group 0
			// header so the drawer never shows blank.
			if (items.size() == 0) {
				OpenItemData outherLEDData = new OpenItemData();
				outherLEDData.isGroup = true;
				outherLEDData.name = (mResources.getString(R.string.my_device));
				outherLEDData.groupid = 0;
				items.add(outherLEDData);
			}
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v;

			final OpenItemData item = items.get(position);
			if (item.isGroup) {
				v = LayoutInflater.from(mContext).inflate(
						R.layout.wifi_group_item, parent, false);
				item.tv_device_name = v.findViewById(R.id.tv_device_name);
				item.tv_device_name.setText(item.name);
				item.img_open = v.findViewById(R.id.img_open);
				ImageView img_opn = v.findViewById(R.id.img_open_device);
				// The arrow icon shows expanded or collapsed state. A group without an entry in
				// isshows keeps the layout's default icon.
				if (isshows.containsKey(item.groupid)) {
					if(isshows.get(item.groupid))
						img_opn.setImageResource(R.mipmap.ic_r_d);
					else
						img_opn.setImageResource(R.mipmap.ic_r_w);
				}
				img_opn.setTag(item);
				// Flips the group's expanded state and rebuilds the rows from the application's
				// lists. A group missing from isshows is stored as collapsed.
				img_opn.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						OpenItemData item = (OpenItemData) v.getTag();
						if (isshows.containsKey(item.groupid)) {
							boolean isshow =isshows.get(item.groupid);
							isshows.put(item.groupid, !isshow);
							setData(myApplication.mGroups, myApplication.mGroup_device);
							mOpenDeviceAdapter.notifyDataSetChanged();
						}else{
							isshows.put(item.groupid, false);
							setData(myApplication.mGroups, myApplication.mGroup_device);
							mOpenDeviceAdapter.notifyDataSetChanged();
						}
					}
				});
			} else {
				v = LayoutInflater.from(mContext).inflate(R.layout.wifi_device_item, parent, false);
				item.tv_device_name = v.findViewById(R.id.tv_device_name);
				item.tv_device_name.setText(item.name);
				item.img_open = v.findViewById(R.id.img_open);
				item.cb_selected = v.findViewById(R.id.cb_selected);
				// Registered under both mac and scanned ip. Only rows that have been drawn are
				// present, so a group toggle updates icons for visible devices only.
				img_opnes.put(item.mac, item.img_open);
				if(myApplication.scanningip.containsKey(item.mac)){
					String ip = myApplication.scanningip.get(item.mac);
					img_opnes.put(ip, item.img_open);
				}
				v.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The tag is the OpenItemData set at the end of getView.
						OpenItemData item = (OpenItemData)v.getTag();
						Intent intent = new Intent(KongzActivity.this,BindActivity.class);
						Bundle bundle = new Bundle();
						// The ip the LAN scan found for this MAC ("" if none), so BindActivity can
						// use the local connection.
						bundle.putString("ip", myApplication.scanningip.containsKey(item.mac) ? myApplication.scanningip.get(item.mac) : "");
						bundle.putString("mac",item.mac);
						intent.putExtra("data", bundle);
						startActivity(intent);
					}
				});
			}
			if (!item.isGroup) {
				item.tv_device_name.setTextColor(mResources.getColor(R.color.wifi_item_color));
				if(item.cb_selected!=null)
					item.cb_selected.setVisibility(View.GONE);
			}else{
				// A group's on/off state defaults to off the first time it is drawn and then
				// persists across rebuilds.
				if (isopens.containsKey(item.groupid)) {
					item.isopenall = isopens.get(item.groupid);
				}else{
					isopens.put(item.groupid, false);
					item.isopenall = false;
				}
				if(item.isopenall){
					item.img_open.setImageResource(R.mipmap.ic_light_n);
				}else{
					item.img_open.setImageResource(R.mipmap.ic_light_u);
				} 
			}
			// isRead(mac) decides highlight and checkbox visibility. For a group header the mac is
			// "", so the result depends on isRead.
			if (myApplication.isRead(item.mac)) {
				item.tv_device_name.setTextColor(mResources.getColor(R.color.wifi_item_color_select));
				if(item.cb_selected!=null)
					item.cb_selected.setVisibility(View.VISIBLE);
			}else{
				if(!item.isGroup)
					item.tv_device_name.setTextColor(mResources.getColor(R.color.wifi_item_color));
				if(item.cb_selected!=null)
					item.cb_selected.setVisibility(View.GONE);
			}
			if (myApplication.unselectedwifi.containsKey(item.mac)){
				if(item.cb_selected!=null)
					item.cb_selected.setChecked(false);
			} else {
				if(item.cb_selected!=null)
					item.cb_selected.setChecked(true);
			}
			// The listener is attached after setChecked, so the programmatic check above does not
			// save anything.
			if(item.cb_selected!=null)
				item.cb_selected.setOnCheckedChangeListener(new MyopenOnCheckedChangeListener().setMac(item.mac));
			// Device icons follow the cached open state only when remote switching is on, the
			// device passes isRead, and a cached color exists.
			if(myApplication.open_remote){
				if(myApplication.isRead(item.mac)){
					if(myApplication.haveWifiColor(item.mac)){
						WifiColor wifiColor = myApplication.getWifiColor(item.mac);
						if(wifiColor!=null && wifiColor.isOpen){
							item.img_open.setImageResource(R.mipmap.ic_light_n);
						}else{
							item.img_open.setImageResource(R.mipmap.ic_light_u);
						}
					}
				}
			}
			item.img_open.setTag(item);
			item.img_open.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					OpenItemData item = (OpenItemData) v.getTag();
					Log.e("g","-isGroup-"+item.isGroup);
					Log.e("g","-groupid-"+item.groupid);
					Log.e("g","-mac-"+item.mac);
					Log.e("g","-isopenall-"+item.isopenall);
					// A group toggle flips the group state, then switches every device in that
					// group that passes isRead and is not unselected, and updates that device's
					// icon when its row has been drawn.
					if(item.isGroup){
						item.isopenall = !item.isopenall;
						if(item.isopenall){
							item.img_open.setImageResource(R.mipmap.ic_light_n);
						}else{
							item.img_open.setImageResource(R.mipmap.ic_light_u);
						}
						isopens.put(item.groupid, item.isopenall);
						// 开关组里所有已选中的设备
						if (myApplication.mGroup_device.containsKey(item.groupid)) {
							ArrayList<MyListData> mDevices = myApplication.mGroup_device.get(item.groupid);
							if(mDevices!=null){
								for (MyListData mMyListData : mDevices) {
									if(myApplication.isRead(mMyListData.addr) && !myApplication.unselectedwifi.containsKey(mMyListData.addr)){
										myApplication.open(mMyListData.addr,item.isopenall,true);
										if(img_opnes.containsKey(mMyListData.addr)){
											ImageView img = img_opnes.get(mMyListData.addr);
											if(item.isopenall){
												img.setImageResource(R.mipmap.ic_light_n);
											}else{
												img.setImageResource(R.mipmap.ic_light_u);
											}
										}else{
											Log.e("img_opnes","!containsKey(mMyListData.addr)"+mMyListData.addr);
										}
									}
								}
							}
						}
					}else{
						// A single device is switched only when it passes isRead and has a cached
						// color. The cached state is flipped before open is called.
						if(myApplication.isRead(item.mac) && myApplication.haveWifiColor(item.mac)){
							WifiColor wifiColor = myApplication.getWifiColor(item.mac);
							if(wifiColor == null){
								wifiColor = new WifiColor();
							}
							wifiColor.isOpen = !wifiColor.isOpen;
							if(wifiColor.isOpen){
								myApplication.open(item.mac,wifiColor.isOpen,true);
								item.img_open.setImageResource(R.mipmap.ic_light_n);
							}else{
								myApplication.open(item.mac,wifiColor.isOpen,true);
								item.img_open.setImageResource(R.mipmap.ic_light_u);
							}
						}
					}
				}
			});
			v.setTag(item);
			return v;
		}

	}

	/**
	 * Serves as both a drawer row's data and its view holder. groupid -1 marks a row not yet
	 * assigned to a group.
	 */
	public class OpenItemData {
		public TextView tv_device_name;
		public CheckBox cb_selected;
		public ImageView img_open;
		public String name="";// name
		public boolean isGroup = false;// 是否是组
		public int groupid = -1;// 所在组号
		public String mac = "";
		public boolean isopenall = false;
	}

	/**
	 * isnetf makes the first poll only record the network state. While isnetworksatrt is true, the
	 * poll returns without rescheduling, which ends the loop.
	 */
	public boolean isnetf=true;
	public boolean isnetworksatrt = false;
	public Handler networkInfoHandler = new Handler();
	/**
	 * Polls network state every second from onResume until onDestroy removes it.
	 */
	public Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			if(isnetworksatrt){
				return;
			}
			checkState_21();
			networkInfoHandler.postDelayed(mRunnable, 1000);
		}
	};
	ConnectivityManager connMgr;

	@SuppressWarnings("deprecation")
	public void checkState_21() {
		if (connMgr == null) {
			connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		NetworkInfo wifiNetworkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		Boolean isWifiConn = wifiNetworkInfo.isConnected();

		NetworkInfo mobNetworkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// devices without a mobile radio return no mobile network info
		Boolean isMobileConn = mobNetworkInfo != null && mobNetworkInfo.isConnected();

		if(!isMobileConn){
			if(isWifiConn.booleanValue()){
			}
		}
		if(isnetf){
			myApplication.isMobileConncache = isMobileConn.booleanValue();
			myApplication.isWifiConncache = isWifiConn.booleanValue();
			isnetf=false;
			return;
		}
		WifiManager myWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		String name = "";
		if (myWifiManager != null) {
			WifiInfo currentWifiInfo = myWifiManager.getConnectionInfo();
			// The SSID is taken from the configured network whose id matches the current
			// connection, and is "" when none matches. Surrounding quotes are then stripped, so
			// "\"MyNet\"" becomes MyNet.
			int myCurrentWifiID = currentWifiInfo.getNetworkId();
			List<WifiConfiguration> allWifiInfo = myWifiManager.getConfiguredNetworks();
			if (allWifiInfo != null) {
				for (WifiConfiguration s : allWifiInfo) {
					if (s.networkId == myCurrentWifiID) {
						name = s.SSID;
						break;
					}
				}
			}
		}
		if (name != null) {
			name = name.replace("\"", "");
		}
		if (!myApplication.isWifiConncache && isWifiConn ) {
			myApplication.scanwifi(true);
			mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					myApplication.getBindData(true);
				}
			}, 2000);
			mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					myApplication.getBindData(true);
				}
			}, 6000);
			Log.e("isWifiConn", "isWifiConn guan");
			myApplication.cachewifiname = name;
			myApplication.isMobileConncache = isMobileConn.booleanValue();
			myApplication.isWifiConncache = isWifiConn.booleanValue();
		} else if(myApplication.isWifiConncache && !isWifiConn ){
			Log.e("isWifiConn", "isWifiConn guan");
			mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					myApplication.getBindData(true);
				}
			}, 2000);
			mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					myApplication.getBindData(true);
				}
			}, 6000);
			myApplication.cachewifiname = name;
			myApplication.isMobileConncache = isMobileConn.booleanValue();
			myApplication.isWifiConncache = isWifiConn.booleanValue();
		} else if(!"".equals(myApplication.cachewifiname) && !myApplication.cachewifiname.equals(name)){
			Log.e("isWifiConn", "isWifiConn guan");
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					myApplication.getBindData(true);
				}
			}, 2000);
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					myApplication.getBindData(true);
				}
			}, 6000);
		}
		myApplication.cachewifiname = name;
		myApplication.isMobileConncache = isMobileConn.booleanValue();
		myApplication.isWifiConncache = isWifiConn.booleanValue();
	}
	public Handler uitHandler = new Handler();
	
	/**
	 * Reads the application's firmware type flags. The music, microphone and mode tabs are shown
	 * when neither of the first two flags is set or any of the last three is set, and hidden
	 * otherwise. Example: [true, false, false, false, false] hides them. If one of those tabs is
	 * selected when they are hidden, the screen moves to adjust and stops recording and music
	 * first.
	 */
	public Runnable uitRunnable = new Runnable() {
		
		@Override
		public void run() {
			Log.e("--","uitRunnable");
			boolean[] firmwareType = myApplication.getFirmwareType();
			if((!firmwareType[0] && !firmwareType[1]) || firmwareType[2] || firmwareType[3] ||firmwareType[4] ){
				tab_music.setVisibility(View.VISIBLE);
				tab_microphone.setVisibility(View.VISIBLE);
				tab_mod.setVisibility(View.VISIBLE);
			}else{
				if(rb_num == 1 ||rb_num == 3||rb_num == 2){
					setTab(0);
					mTabHost.setCurrentTab(0);
					if(myApplication.mMediaRecorderDemo!=null){
						myApplication.mMediaRecorderDemo.stopRecord();
					}
					if(myApplication.MusicHandler!=null){
						myApplication.MusicHandler.sendEmptyMessage(2);
					}
				}
				tab_music.setVisibility(View.GONE);
				tab_microphone.setVisibility(View.GONE);
				tab_mod.setVisibility(View.GONE);
			}
		}
	};
	/**
	 * Converts MQTT callbacks into opHandler codes: 1001 for an error text containing
	 * "unreachable", 1002 for a lost connection, 1003 for a successful connection, 1004 for
	 * "overtime" and 1005 for "close". Other failure messages post nothing.
	 */
	public MultipleMQTT.mqttError merror = new MultipleMQTT.mqttError() {
		
		@Override
		public void mqttError(String msg) {
			Log.e("mqttError", ""+msg);
			Pattern pattern_404 = Pattern.compile("unreachable");
			Matcher matcher_404 = pattern_404.matcher(msg);
			if(matcher_404.find()){
				opHandler.sendEmptyMessage(1001);
			}
		}

		@Override
		public void connectionLost() {
			opHandler.sendEmptyMessage(1002);
		}

		@Override
		public void connection(boolean isSuccess, String msg) {
			if(isSuccess){
				opHandler.sendEmptyMessage(1003);
			}else{
				if("overtime".equals(msg)){
					opHandler.sendEmptyMessage(1004);
				}else if("close".equals(msg)){
					opHandler.sendEmptyMessage(1005);
				}
			}
		}
		
	};
}
