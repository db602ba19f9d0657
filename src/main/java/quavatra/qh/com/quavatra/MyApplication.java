/*
 * Holds the app's shared state and wires the light network together. onCreate loads preferences,
 * opens the database, registers bind callbacks with MQTTAdmin and starts a LAN socket server on a
 * daemon thread. Device data comes from HTTP in a fixed order: getGroup rebuilds groups, then
 * getBindData fetches bound lights, whose reply rebuilds mBindDevDatas and the mac-to-broker
 * tables and, on a refresh, replaces the MultipleMQTT2 clients. Light commands resolve a mac
 * through mqtt_mac_ip to a broker ip and then to that ip's client. Microphone levels arrive on
 * mShowHandler and become colors through setcolor, setMusicColor and addColor.
 */
package quavatra.qh.com.quavatra;

import quavatra.qh.com.quavatra.constant.Contants;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.Hashtable;

import my.ui.MyActivity;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import quavatra.qh.com.quavatra.data.MyColor;
import quavatra.qh.com.quavatra.data.WifiColor;
import quavatra.qh.com.quavatra.ui.wifi.data.BindDevData;
import quavatra.qh.com.quavatra.ui.wifi.data.LightData;
import quavatra.qh.com.quavatra.ui.wifi.data.LightGroup;
import quavatra.qh.com.quavatra.ui.wifi.data.UserData;
import quavatra.qh.com.quavatra.ui.wifi.db.DBAdapter;
import quavatra.qh.com.quavatra.ui.wifi.espressif.iot.esptouch.demo_activity.EspWifiAdminSimple;
import quavatra.qh.com.quavatra.ui.wifi.managegroup.MyListData;
import quavatra.qh.com.quavatra.ui.wifi.mqtt.MQTTAdmin;
import quavatra.qh.com.quavatra.ui.wifi.mqtt.MultipleMQTT;
import quavatra.qh.com.quavatra.ui.wifi.mqtt.MultipleMQTT2;
import quavatra.qh.com.quavatra.ui.wifi.mqtt.OnlineState;
import quavatra.qh.com.quavatra.ui.wifi.tcp.SocketServer;
import quavatra.qh.com.quavatra.ui.wifi.udp.MyUDP;

import tools.SendThread;
import tools.SendThread.HttpResponseInterface;
import tools.Tool;

/**
 * Android creates one instance per process and calls onCreate before any activity starts. Its
 * public fields are the state that its callbacks and methods fill and read, often from HTTP
 * request threads as well as the main thread.
 */
public class MyApplication extends Application {
	public Context context;
	public ArrayList<MyActivity> myActivities = new ArrayList<MyActivity>();
	public boolean isOpenVisualizer = true;
	public boolean isLogin = false;
	public UserData mUserData = new UserData();
	public MyUDP mMyUDP;
	public MyUDP.DeviceMsg mDeviceMsg;
	public int myfamily = 0;
	public boolean isopen = true;
	public boolean iswopen = true;
	public boolean ww_isopen = false;
	public Hashtable<String, String> esptouchs = new Hashtable<String, String>();
	private Handler mHandler = new Handler();
	/**
	 * Bound lights keyed by hardwareMacIp. getBindDev clears and refills it, bindsta adds the
	 * light it just bound, and unbindsta removes one; getdata and setGroupData read it to build
	 * group lists.
	 */
	public Hashtable<String, BindDevData> mBindDevDatas = new Hashtable<String, BindDevData>();

	// 所有组
	public Hashtable<Integer, LightGroup> groups = new Hashtable<Integer, LightGroup>();
	// 某组对应的设备
	public Hashtable<Integer, Hashtable<String, BindDevData>> group_device = new Hashtable<Integer, Hashtable<String, BindDevData>>();

	/**
	 * Passed to every MultipleMQTT2 created in getBindDev and to MultipleMQTT.readResult for LAN
	 * answers.
	 */
	public OnlineState mOnlineState;
	public ArrayList<LightData> lightdatas = new ArrayList<LightData>();

	public Hashtable<String, String> lightmac = new Hashtable<String, String>();
	/**
	 * Macs listed here are skipped by the broadcast commands, the per-mac timing, upgrade and
	 * reset calls, getwifiColorSize and clearData.
	 */
	public Hashtable<String, String> unselectedwifi = new Hashtable<String, String>();
	/**
	 * Fallback ip-to-mac lookup for the LAN receiver when SocketServer.deviccemacs has no entry
	 * for an ip.
	 */
	public Hashtable<String, String> scanningmac = new Hashtable<String, String>();

	public Hashtable<String, String> resetnames = new Hashtable<String, String>();

	public Hashtable<String, String> scanningip = new Hashtable<String, String>();

	public boolean ispingok = false;
	public boolean isMobileConncache = false;
	public boolean isWifiConncache = false;

	public String loginName;
	public String pwd;
	public String cachewifiname = "";

	public DBAdapter mDBAdapter;
	/**
	 * Microphone sensitivity, loaded from "micspeed". setcolor goes dark when the level is at or
	 * below 86 - speed; with the default 33, any level of 53 or less gives black.
	 */
	public int speed = 33;
	public boolean isOpenMusicHop = true;

	public boolean autologin = true;

	public boolean bind = false;
	/**
	 * Gates the MQTT reconnect in getBindDev and the loops in getFirmwareType, both setWW
	 * overloads and openWW. open, sendRGB, sendPro and sendmod do not check it.
	 */
	public boolean open_remote = true;

	/**
	 * Screens set these handlers, and every send in this class checks for null first, so a screen
	 * that is not showing just misses the message.
	 */
	public Handler loginHandler;
	public Handler espHandler;
	public Handler bindHandler;
	public Handler AdjustHandler;
	public Handler MusicHandler;
	public Handler QuavatraHandler;
	public Handler TimingHandler;
	public Handler homeHandler;
	public Handler mDragHandler;
	public Handler mModHandler;
	public Handler mOperateHandler;
	public Handler mSetAPWIFIHandler;
	public Handler opHandler;
	public Handler setNetHandler;
	public Handler setWIFIHandler;
	public Handler shareHandler;

	public BindDevData mcacheBindDevData;
	public JSONObject msgJSONObject;
	public MediaPlayer myMediaPlayer;

	public boolean resetTopic = false;
	private EspWifiAdminSimple mWifiAdmin;
	/**
	 * One MQTT client per broker ip. getBindDev disconnects the existing clients and puts a new
	 * one per ip on each refresh.
	 */
	public Hashtable<String, MultipleMQTT2> mMultipleMQTT2s = new Hashtable<String, MultipleMQTT2>();
	/**
	 * cachemqttbinddata holds macs that reported bindend or were bound successfully. mqttbinddata
	 * holds macs whose bind request bindend already sent, so a repeated bindend for the same mac
	 * sends nothing more.
	 */
	public Hashtable<String, String> cachemqttbinddata = new Hashtable<String, String>();
	public Hashtable<String, String> mqttbinddata = new Hashtable<String, String>();
	public Hashtable<String, String> wifibinddata = new Hashtable<String, String>();
	public String wifi_name = "";
	public String wifi_pwd = "";
	public String BSSID = "";
	public String defaultName = "";
	public String countryname = "";
	public int countrycode = 0;
	public int countrypos = 0;

	/**
	 * mqttips is the set of distinct broker ips. mqtt_mac_ip maps each bound light's mac to its
	 * broker ip. getBindDev rebuilds both, and every per-light method here looks up the client
	 * through them.
	 */
	public Hashtable<String,String> mqttips = new Hashtable<String, String>();
	public Hashtable<String,String> mqtt_mac_ip = new Hashtable<String, String>();
	public MQTTAdmin mqttAdmin;
	/**
	 * Registered with MQTTAdmin in onCreate; its methods run when MQTTAdmin reports bind events.
	 */
	private MQTTAdmin.BindMsg bindMsg = new MQTTAdmin.BindMsg() {
		/** The local bind's end: ret is the mac a light being bound answered over the LAN. */
		@Override
		public void binddev(String ret) {
			// Takes the ssid from the wifi_name field. That overload always sends way 5 and drops
			// macs longer than 17 characters.
			bindDev(wifi_name, ret);
		}

		@Override
		public void bingdev_pub(String ret) {
			Log.e("oo", "bingdev_pub ret " + ret);

		}

		@Override
		public void bindend(int firmwareytpe, String mac) {


			// Binding needs a logged-in user id for the server request, so events that arrive
			// before login are dropped.
			if (mUserData == null || mUserData.userId == null
					|| "".equals(mUserData.userId))
				return;

			Log.e("bindend", "bindend firmwareytpe=" + firmwareytpe);
			Log.e("bindend", "bindend mac=" + mac);
			// Recorded before the duplicate check, so runbingNum stops sending for this mac even
			// if a bind request is already on its way.
			cachemqttbinddata.put(mac, mac);

			if (!mqttbinddata.containsKey(mac)) {
				bindDev(firmwareytpe, mac);
				mqttbinddata.put(mac, mac);
			}
		}

		@Override
		public void runbingclientId(String mac) {
			if (mUserData == null || mUserData.userId == null
					|| "".equals(mUserData.userId))
				return;

			// Binding the client id needs a live broker connection; otherwise the event is only
			// ignored.
			if (mqttAdmin != null && mqttAdmin.isConnected()) {

				mqttAdmin.bingclientId(mUserData.userId);
				Log.e("-run-", "clientId=" + mUserData.userId);
				Log.e("-run-", "mac=" + mac);
			}

		}

		@Override
		public void runbingNum(String mac) {
			if (mUserData == null || mUserData.userId == null
					|| "".equals(mUserData.userId))
				return;

			// Sends the login name only while this mac has not yet reported bindend or bound
			// successfully.
			if (!cachemqttbinddata.containsKey(mac))
				mqttAdmin.bingNum(loginName);
			Log.e("-rNum-", "loginName=" + loginName);
			Log.e("-rNum-", "mac=" + mac);
		}
	};

	public AudioRecordDemo mMediaRecorderDemo;
	/**
	 * Created in a field initializer, so it uses the looper of the thread that builds the
	 * Application, which is the main thread. It reads "-db" as the level change and "db" as the
	 * level. Returning false leaves the message to the default handling.
	 */
	public Handler mShowHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			Bundle bundle = msg.getData();

			if (bundle != null) {
				double mdb = bundle.getDouble("-db");
				double db = bundle.getDouble("db");
				setCircleShow(mdb, db);
			}
			return false;
		}
	});
	/**
	 * red, green and blue are the base color that addColor moves between samples. cred, cgreen,
	 * cblue and calpha are setcolor's output for the current sample, and changenum is the size of
	 * each step.
	 */
	public static final int MAXCOLOR = 254;
	public static int red = 150;
	public static int blue = 0;
	public static int green = 50;
	public static int changenum = 5;
	private int colorStep = 0;

	private int dred = 0;
	private int dgreen = 0;
	private int dblue = 0;

	private boolean isfrst = true;

	/**
	 * Running averages. Each update averages the old value with the new one, so the newest sample
	 * always weighs half; for example cachedb 5 and a change of 3 give 4.
	 */
	private double cachesrcdb = 80;
	public static int cred = 150;
	public static int cblue = 0;
	public static int cgreen = 50;
	public static int calpha = 0;
	private int cachenum = 0;
	private double cachedb = 5;
	private double min = 1;

	/**
	 * The order matters. setcolor derives this sample's color from the current base, setMusicColor
	 * sends it, and only then does addColor move the base for the next sample.
	 */
	private void setCircleShow(double mdb, double db) {
		setcolor(mdb, db);
		setMusicColor(Color.argb(255, MyApplication.cred, MyApplication.cgreen, MyApplication.cblue));
		addColor();
	}

	/**
	 * Math.random is in [0,1), so the floor of it times 6 is 0 to 5 and the clamps never change
	 * it. Each phase pins two channels and moves the third by changenum. For example, phase 0 with
	 * green at 50 gives red 254, green 55 and blue 0.
	 */
	private void addColor() {
		colorStep = (int) Math.floor(Math.random() * 6);
		colorStep = colorStep < 0 ? 0 : colorStep;
		colorStep = colorStep > 5 ? 5 : colorStep;

		if (colorStep == 0) {
			red = MAXCOLOR;
			blue = 0;
			green = green + MyApplication.changenum;
			if (green >= MAXCOLOR) {
				green = MAXCOLOR;
				colorStep = 1;
			}
		} else if (colorStep == 1) {
			green = MAXCOLOR;
			red = red - MyApplication.changenum;
			blue = 0;
			if (red <= 0) {
				red = 0;
				colorStep = 2;
			}
		} else if (colorStep == 2) {
			green = MAXCOLOR;
			blue = blue + MyApplication.changenum;
			red = 0;
			if (blue >= MAXCOLOR) {
				blue = 200;
				colorStep = 3;
			}
		} else if (colorStep == 3) {
			blue = MAXCOLOR;
			green = green - MyApplication.changenum;
			red = 0;
			if (green <= 0) {
				green = 0;
				colorStep = 4;
			}
		} else if (colorStep == 4) {
			blue = MAXCOLOR;
			red = red + MyApplication.changenum;
			green = 0;
			if (red >= MAXCOLOR) {
				red = MAXCOLOR;
				colorStep = 5;
			}
		} else if (colorStep == 5) {
			red = MAXCOLOR;
			blue = blue - MyApplication.changenum;
			green = 0;
			if (blue <= 0) {
				blue = 0;
				colorStep = 0;
			}
		} else if (colorStep == 6) {
			red = 100 - MyApplication.changenum;
			blue = 0;
			green = 100 - MyApplication.changenum;
		}
	}

	/**
	 * Scales each 0-255 channel to the lights' 0-10000 range; 128 becomes 1280000/255 = 5019. A
	 * channel of 1 already scales to 39, so the near-black test holds only when all three are 0,
	 * and then a fixed dim color is used instead.
	 */
	@SuppressLint("Range")
	public void setMusicColor(int color) {
		int r = 10000 * (Color.red(color)) / 255;
		int g = 10000 * (Color.green(color)) / 255;
		int b = 10000 * (Color.blue(color)) / 255;

		if (r <= 10 & g <= 10 & b <= 10) {
			r = 627;
			g = 196;
			b = 196;
		}

		if (r >= 0 & g >= 0 & b >= 0) {
			// floor(random*4) gives 0 to 3, and clamping 3 down to 2 makes blue the dropped
			// channel half the time while red and green are each dropped a quarter of the time.
			// This reuses colorStep, which addColor overwrites before its own use.
			colorStep = (int) Math.floor(Math.random() * 4);
			colorStep = colorStep < 0 ? 0 : colorStep;
			colorStep = colorStep > 2 ? 2 : colorStep;
			if (colorStep == 0) {
				r = 0;
			} else if (colorStep == 1) {
				g = 0;
			} else if (colorStep == 2) {
				b = 0;
			}
		}

		sendRGB(r, g, b, 100, false);
	}

	/**
	 * Clamps color + add to 0..255. Its callers pass 0, so it works as a plain clamp.
	 */
	private int addcolor(int color, int add) {
		color = color + add;
		color = (color > 255) ? 255 : color;
		color = (color < 0) ? 0 : color;
		return color;

	}

	/**
	 * Synchronized because sound samples and other callers may overlap. The output starts black,
	 * so an early return sends black.
	 */
	private void setcolor(double mdb, double db) {
		synchronized (this) {
			cred = 0;
			cgreen = 0;
			cblue = 0;
			calpha = 0;
			// With speed 33, a level of 53 returns here, while a level of 60 goes on to compute a
			// color.
			if (db <= 86 - speed) {
				return;
			}

			// Small changes scale the previous output; dred/12 is integer division, so dred 120
			// gives red + 10*mdb. Otherwise red + (red/5)*mdb applies: red 150 with mdb 4 gives
			// 150 + 30*4 = 270.
			if (Math.abs(mdb) < 3 && !isfrst) {
				cred = (int) (red + (dred / 12) * mdb);
				cgreen = (int) (green + (dgreen / 12) * mdb);
				cblue = (int) (blue + (dblue / 12) * mdb);
			} else {
				cred = (int) (red + (red / 5) * mdb);
				cgreen = (int) (green + (green / 5) * mdb);
				cblue = (int) (blue + (blue / 5) * mdb);
			}

			// From here on, mdb is the smoothed change rather than the raw one, so the tiers below
			// react to the trend. For example, cachedb 5 and mdb 3 give 4, which is in the 1.4
			// tier.
			if (db > 30) {
				cachesrcdb = (cachesrcdb + db) / 2;
				cachedb = (cachedb + mdb) / 2;
				mdb = cachedb;
				min = (min + Math.abs(mdb)) / 2;
			}

			// Tiers brighten rising sound and dim falling sound. A value from 0 to 1.5, exactly 3,
			// from -1 up to 0, or between -5 and -4 (not reaching -4) matches no tier and leaves
			// the color unchanged.
			if (mdb >= 0) {

				if (mdb > 1.5 && mdb <= 2) {
					cred = (int) (cred * 1.1);
					cgreen = (int) (cgreen * 1.1);
					cblue = (int) (cblue * 1.1);
				} else if (mdb > 2 && mdb < 3) {
					cred = (int) (cred * 1.2);
					cgreen = (int) (cgreen * 1.2);
					cblue = (int) (cblue * 1.2);
				} else if (mdb > 3 && mdb < 5) {
					cred = (int) (cred * 1.4);
					cgreen = (int) (cgreen * 1.4);
					cblue = (int) (cblue * 1.4);
				} else if (mdb >= 5) {
					cred = (int) (cred * 1.5);
					cgreen = (int) (cgreen * 1.5);
					cblue = (int) (cblue * 1.5);
				}

			} else {

				if (mdb < -1 && mdb > -1.5) {
					cred = (int) (cred * 0.7);
					cgreen = (int) (cgreen * 0.7);
					cblue = (int) (cblue * 0.7);
				} else if (mdb <= -1.5 && mdb > -2) {
					cred = (int) (cred * 0.6);
					cgreen = (int) (cgreen * 0.6);
					cblue = (int) (cblue * 0.6);
				} else if (mdb <= -2 && mdb > -3) {
					cred = (int) (cred * 0.5);
					cgreen = (int) (cgreen * 0.5);
					cblue = (int) (cblue * 0.5);
				} else if (mdb <= -3 && mdb > -4) {
					cred = (int) (cred * 0.4);
					cgreen = (int) (cgreen * 0.4);
					cblue = (int) (cblue * 0.4);
				} else if (mdb <= -5) {
					cred = 0;
					cgreen = 0;
					cblue = 0;
				}

			}

			// Scaling can overshoot the byte range; 270 * 1.4 = 378 is clamped to 255 here.
			cred = addcolor(cred, 0);
			cgreen = addcolor(cgreen, 0);
			cblue = addcolor(cblue, 0);

			// Kept for the next sample's small-change branch, which scales from this output.
			dred = cred;
			dgreen = cgreen;
			dblue = cblue;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.e("--","-----myApplication-----");
		// Built with the Application before anything else in onCreate runs.
		new Tool(this);
		// The preferences must be loaded before bind, open_remote, speed and the login values are
		// read from them.
		settings = getSharedPreferences("quavatra", Context.MODE_PRIVATE);
		bind = settings.getBoolean("bind", false);
		open_remote = settings.getBoolean("open_remote", true);
		speed = settings.getInt("micspeed", 33);
		context = this;
		mDBAdapter = DBAdapter.init(this);
		mDBAdapter.open();
		mWifiAdmin = new EspWifiAdminSimple(this);
		// The bssid of the currently connected Wi-Fi is read once here and handed to MQTTAdmin
		// before the bind callbacks are registered.
		String bssid=mWifiAdmin.getWifiConnectedBssid();
		mqttAdmin = MQTTAdmin.init();
		mqttAdmin.setApBssid(bssid);
		mqttAdmin.setbindMsg(bindMsg);
		loginName = settings.getString("login_name", "");
		pwd = settings.getString("login_pwd", "");
		mMediaRecorderDemo = new AudioRecordDemo();
		// Recorded levels reach the color pipeline only through this handler.
		mMediaRecorderDemo.mShowHandler=mShowHandler;
		// A MAC answer (0x12) from a light being bound (bindip) over the LAN ends its bind, once.
		// Upgrade (A7) and reset (AE) answers go to the drawer's OnlineState as MultipleMQTT hands
		// them on, under the light's mac for that ip.
		SocketServer.setReceivedDeviceDataInterface(new SocketServer.ReceivedDeviceDataInterface() {
			@Override
			public void receivedData(String ip, byte[] data) {
				// deviccemacs is checked before the remove, so an ip with no known mac stays in
				// bindip. Because the remove returns non-null only the first time, binddev runs
				// once per ip.
				if ((data[0] & 0xff) == 0x12 && SocketServer.deviccemacs.containsKey(ip) && bindip.remove(ip) != null)
					bindMsg.binddev(SocketServer.deviccemacs.get(ip));
				String mac = SocketServer.deviccemacs.containsKey(ip) ? SocketServer.deviccemacs.get(ip) : scanningmac.get(ip);
				// Only 16-byte packets are passed on, and only when a mac is known for the ip from
				// either table.
				if (data.length == 16 && mac != null)
					MultipleMQTT.readResult(mac, data, mOnlineState);
			}
		});
		// The LAN server's constructor accepts forever.
		Thread lan = new Thread(new Runnable() {
			@Override
			public void run() {
				new SocketServer();
			}
		}, "SocketServer");
		// As a daemon thread, the accept loop does not keep the process's JVM alive.
		lan.setDaemon(true);
		lan.start();
	}

	/**
	 * Ips of lights waiting for their LAN bind answer; the receiver in onCreate consumes them.
	 */
	public Hashtable<String, String> bindip = new Hashtable<String, String>();
	public boolean isbindip = false;
	int scannum = 0;
	public Handler scanwifiHandler = new Handler();
	// Scans for devices up to 30 times, with a growing delay between scans
	public Runnable scanwifi = new Runnable() {

		@Override
		public void run() {
			// After 30 runs the counter resets and no further run is posted, which ends the
			// series.
			if (scannum >= 30) {
				scannum = 0;
				scanwifiHandler.removeCallbacks(scanwifi);
				return;
			}
			// Each run posts the next one scannum*50 ms plus 500 or 800 ms later: run 0 waits 500
			// ms, run 15 waits 1250 ms and run 16 waits 1600 ms. The next run is posted before the
			// scan starts.
			int delay = scannum > 15 ? 800 : 500;
			scanwifiHandler.postDelayed(scanwifi, scannum * 50 + delay);
			scannum = scannum + 1;
			// The UDP client is created on the first run; every run gives it the current loginName.
			mMyUDP = MyUDP.initMyUDP(context, loginName);
			mMyUDP.setDeviceMsgInterface(mDeviceMsg);
			mMyUDP.scanDevice();
		}
	};

	public String downloadurl = "http://203.0.113.5/pro1/QuavaTra.apk";
	public int versionCode = 17;
	public int leavl = 1;
	/**
	 * getdata rebuilds both. mGroups is sorted by groupid with the built-in group 0 first, and
	 * mGroup_device maps each groupid to its list entries.
	 */
	public ArrayList<LightGroup> mGroups = new ArrayList<LightGroup>();
	public Hashtable<Integer, ArrayList<MyListData>> mGroup_device = new Hashtable<Integer, ArrayList<MyListData>>();

	public SharedPreferences settings;

	/**
	 * Only the code and position are stored; getCountryCode later derives the name from the
	 * position.
	 */
	public void saveCountryCode(String name, int code, int pos) {
		countrycode = code;
		countryname = name;
		countrypos = pos;
		SharedPreferences.Editor e = settings.edit();
		e.putInt("CountryCode", code);
		e.putInt("CountryPos", pos);
		e.commit();
	}

	/**
	 * A stored -1 means nothing was saved, so code 86 is used and its name found by code. A code
	 * of 0 uses R.string.em. Any other code takes the name at the saved position, and an
	 * out-of-range position keeps the previous countryname.
	 */
	public void getCountryCode() {

		countrycode = settings.getInt("CountryCode", -1);
		countrypos = settings.getInt("CountryPos", -1);

		String[] countryitems = getResources().getStringArray(R.array.countrys);
		int[] code = getResources().getIntArray(R.array.countrys_code);

		if (-1 == countrycode) {// 中国
			countrycode = 86;
			for (int i = 0; i < code.length; i++) {
				if (countrycode == code[i]) {
					countryname = countryitems[i];
					break;
				}
			}

		} else if (countrycode == 0) {
			countryname = getResources().getString(R.string.em);
		} else {
			if (countrypos >= 0 && countrypos < countryitems.length) {
				countryname = countryitems[countrypos];
			}
		}
	}

	public boolean isOpenMusicHop() {
		return isOpenMusicHop;
	}

	/**
	 * Time of the last mModHandler notification. The initial -1 lets the first call through.
	 */
	private long modt = -1;
	public boolean[] types = { false, false, false, false, false };

	/**
	 * Sets flag 0 to 4 for each firmware type 0xf1 to 0xf5 found on lights that have reported;
	 * other types set nothing. For example, one read light of type 0xf3 gives only types[2]. If no
	 * flag is set, the saved way0 to way4 values are used. The result is saved either way, and
	 * mModHandler is told at most once a second.
	 */
	public boolean[] getFirmwareType() {
		types = new boolean[] { false, false, false, false, false };
		if (open_remote) {
			// Walk copies: getBindDev refills mqtt_mac_ip on its request thread and MQTT puts into
			// wifiColors while this runs on the main thread (ConcurrentModificationException).
			Hashtable<?, ?> macIps = (Hashtable<?, ?>) mqtt_mac_ip.clone();
			for (Object mac : macIps.keySet()) {
				Object ip = macIps.get(mac);
				if (mMultipleMQTT2s.containsKey(ip)) {

					MultipleMQTT2 mqtt = mMultipleMQTT2s.get(ip);
					if (mqtt != null) {
						// The key list is copied so that puts into wifiColors from the MQTT side
						// do not break the iteration.
						for (String mac2 : new ArrayList<String>(mqtt.wifiColors.keySet())) {
							WifiColor wifiColor = mqtt.wifiColors.get(mac2);
							// Lights with no read entry count as unread, and their colors are
							// ignored.
							boolean read = (mqtt.isReads.containsKey(mac2) ? mqtt.isReads
									.get(mac2) : false);
							if (read && wifiColor != null) {
								switch (wifiColor.firmwareytpe) {
								case 0xf1:
									types[0] = true;
									break;
								case 0xf2:
									types[1] = true;
									break;
								case 0xf3:
									types[2] = true;
									break;
								case 0xf4:
									types[3] = true;
									break;
								case 0xf5:
									types[4] = true;
									break;

								}
							}

						}
					}

				}
			}
		}

		if (!types[0] && !types[1] && !types[2] && !types[3] && !types[4]) {
			types = new boolean[] { false, false, false, false, false };
			types[0] = settings.getBoolean("way0", false);
			types[1] = settings.getBoolean("way1", false);
			types[2] = settings.getBoolean("way2", false);
			types[3] = settings.getBoolean("way3", false);
			types[4] = settings.getBoolean("way4", false);
		}

		SharedPreferences.Editor e = settings.edit();
		e.putBoolean("way0", types[0]);
		e.putBoolean("way1", types[1]);
		e.putBoolean("way2", types[2]);
		e.putBoolean("way3", types[3]);
		e.putBoolean("way4", types[4]);
		e.commit();

		long curt = System.currentTimeMillis();
		if (mModHandler != null && curt - modt > 1000) {
			modt = curt;
			mModHandler.sendEmptyMessage(1);
		}

		return types;
	}

	public boolean isMQTTRefresh = false;
	/**
	 * If the previous request set isMQTTRefresh, the cached colors are cleared before the new
	 * request starts. The new flag is stored only after the request thread has started, and it
	 * goes with the request through setRefresh.
	 */
	public void getBindData(boolean isRefresh) {

		if (mUserData == null)
			return;
		
		if (isMQTTRefresh) {
			clearData();

		}
		
		ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
		BasicNameValuePair userIdPair = new BasicNameValuePair("userId",
				mUserData.userId);
		pairs.add(userIdPair);
		new SendThread(Contants.GET_GROUP, pairs, getBindDev)
				.setRefresh(isRefresh).start();
		this.isMQTTRefresh = isRefresh;
		Log.e("getGroup", "getBindData=" + isRefresh);
	}

	public long getT = -1;
	public Hashtable<String, String> topics = new Hashtable<String, String>();
	/**
	 * Handles the GET_GROUP reply. mBindDevDatas and topics are cleared before parsing, so a reply
	 * that fails to parse leaves them empty or partly filled. Only a non-empty data array rebuilds
	 * the lists, replaces MQTT clients on a refresh and sends the screen notices.
	 */
	public HttpResponseInterface getBindDev = new HttpResponseInterface() {

		@Override
		public String getResult(String result, boolean isRefresh) {
			mBindDevDatas.clear();
			topics.clear();
			defaultName = getResources().getString(R.string.my_device);
			try {
				org.json.JSONObject ret = new org.json.JSONObject(result);
				JSONArray array = ret.getJSONArray("data");
				// These tables are cleared only after "data" has been read, so a reply without it
				// throws first and keeps the previous mac-to-broker mapping.
				mqttips.clear();
				mqtt_mac_ip.clear();
				if (array != null && array.length() > 0) {
					for (int i = 0; i < array.length(); i++) {
						JSONObject dev = array.getJSONObject(i);
						BindDevData mBindDevData = new BindDevData();
						mBindDevData.clientId = dev.getString("clientId");
						mBindDevData.devId = dev.getString("devId");
						mBindDevData.email = dev.getString("email");
						mBindDevData.hardwareId = dev.getString("hardwareId");
						mBindDevData.hardwareMacIp = dev
								.getString("hardwareMacIp");
						mBindDevData.onlineStatus = dev
								.getString("onlineStatus");
						mBindDevData.phoneNumber = dev.getString("phoneNumber");
						mBindDevData.topic = dev.getString("topic");
						mBindDevData.userId = dev.getString("userId");
						mBindDevData.ishost = dev.getString("ishost");
						mBindDevData.deviceReName = dev.getString("deviceReName");
						mBindDevData.deviceName = dev.getString("deviceName");
						mBindDevData.deviceType = dev.getString("deviceType");
						mBindDevData.way = dev.getString("way");

						try {
							mBindDevData.ip = dev.getString("ip");
						} catch (JSONException e) {
							// A light without an ip field falls back to the default broker address
							// in Contants.mqtturl.
							mBindDevData.ip = Contants.mqtturl;
							Log.e("---", "-error-" + e.getMessage());
						}

						Log.e("---", "-0-");

						// Only an ip containing a dot is registered, so a light without one gets
						// no broker mapping and no command reaches it.
						if (mBindDevData.ip!=null&&mBindDevData.ip.contains(".")){
							mqttips.put(mBindDevData.ip,mBindDevData.ip);
							mqtt_mac_ip.put(mBindDevData.hardwareMacIp,mBindDevData.ip);
						}

						try {
							mBindDevData.groupName = dev.getString("groupName");
						} catch (JSONException e) {
							mBindDevData.groupName = defaultName;
						}

						// groupId is required. If it is missing, getInt throws and the loop stops,
						// keeping the lights added before it.
						mBindDevData.groupId = dev.getInt("groupId");

						topics.put(mBindDevData.hardwareMacIp,
								mBindDevData.hardwareMacIp);

						mBindDevDatas.put(mBindDevData.hardwareMacIp,
								mBindDevData);
					}

					getdata();

					Log.e("getGroup", "isMQTTRefresh=" + isRefresh);

					if (open_remote && isRefresh) {
						Log.e("4getGroup", "-isMQTTRefresh--");
						// Every existing client is disconnected before new ones are made; the puts
						// below replace the entries for ips that are still listed.
						for (String ip : mMultipleMQTT2s.keySet()) {
							MultipleMQTT2 mqtt = mMultipleMQTT2s.get(ip);
							if (mqtt != null) {
								mqtt.disconnect();
							}
						}

						// A copy of the ip set is iterated while new clients are created.
						Hashtable<String, String> mh = new Hashtable<String, String>();
						mh.putAll(mqttips);

						for (String key : mh.keySet()) {
							String ip = mh.get(key);
							Log.e("mac","mac="+key+" ip="+ip);
							// Each client gets the user id, the whole mac-to-ip table and the
							// online-state sink, and then connects.
							MultipleMQTT2 mq = new MultipleMQTT2(ip);
							mq.setService(mUserData.userId);
							mq.setTopic(mqtt_mac_ip);
							mq.setOnlineState(mOnlineState);
							mq.connService();
							mMultipleMQTT2s.put(ip, mq);
						}

					}

					if (QuavatraHandler != null) {
						QuavatraHandler.sendEmptyMessage(1);
					}

					if (opHandler != null) {
						opHandler.sendEmptyMessage(0);
					}

					if (TimingHandler != null) {
						// Sent 5 s after a successful parse; the failure path below sends it at
						// once.
						TimingHandler.sendEmptyMessageDelayed(0, 5000);
					}

					if (mModHandler != null) {
						mModHandler.sendEmptyMessage(1);
					}
				}
				// Sent whether or not the array held any lights.
				if (mDragHandler != null) {
					mDragHandler.sendEmptyMessage(1);
				}
			} catch (JSONException e) {
				if (QuavatraHandler != null) {
					QuavatraHandler.sendEmptyMessage(1);
				}

				if (opHandler != null) {
					opHandler.sendEmptyMessage(0);
				}

				if (TimingHandler != null) {
					TimingHandler.sendEmptyMessage(0);
				}

				if (mModHandler != null) {
					mModHandler.sendEmptyMessage(1);
				}
				e.printStackTrace();
			}
			return result;
		}
	};

	/**
	 * Handles the bind reply. The stored BindDevData has only the reply's fields, without names or
	 * group, until the refetch at the end replaces it.
	 */
	public HttpResponseInterface bindsta = new HttpResponseInterface() {

		@Override
		public String getResult(String result, boolean isRefresh) {
			try {
				org.json.JSONObject ret = new org.json.JSONObject(result);
				JSONObject dev = ret.getJSONObject("data");
				String flag = ret.getString("flag");
				// Read only for its presence: a reply without msg throws here and skips the rest,
				// including the refetch.
				ret.getString("msg");
				String userId = dev.getString("userId");
				String devId = dev.getString("devId");
				String clientId = dev.getString("clientId");
				String topic = dev.getString("topic");
				String hardwareMacIp = dev.getString("hardwareMacIp");
				String hardwareId = dev.getString("hardwareId");
				String onlineStatus = dev.getString("onlineStatus");

				BindDevData mBindDevData = new BindDevData();
				mBindDevData.userId = userId;
				mBindDevData.devId = devId;
				mBindDevData.clientId = clientId;
				mBindDevData.topic = topic;
				mBindDevData.hardwareMacIp = hardwareMacIp;
				mBindDevData.hardwareId = hardwareId;
				mBindDevData.onlineStatus = onlineStatus;
				mBindDevDatas.put(hardwareMacIp, mBindDevData);

				if (flag.equals("1")) {
					Log.e("--", "bind ok");
					bindip.remove(hardwareMacIp);
					// From now on runbingNum no longer sends for this mac.
					cachemqttbinddata.put(hardwareMacIp, hardwareMacIp);
					if (bindHandler != null)
						bindHandler.sendEmptyMessage(0);

					if (cachemqttbinddata.containsKey(mBindDevData.hardwareMacIp)) {
						mqttbinddata.put(mBindDevData.hardwareMacIp, mBindDevData.hardwareMacIp);
						if (espHandler != null) {
							Message msg = new Message();
							msg.what = 1;
							msg.obj = mBindDevData.hardwareMacIp;
							espHandler.sendMessage(msg);
						}
					} else {
						if (espHandler != null) {
							Message msg = new Message();
							msg.what = 1;
							msg.obj = mBindDevData.hardwareMacIp;
							espHandler.sendMessage(msg);
						}
						wifibinddata.put(mBindDevData.hardwareMacIp, mBindDevData.hardwareMacIp);
					}
				} else {
					Log.e("--", "bind false");

					if (bindHandler != null)
						bindHandler.sendEmptyMessage(1);
				}

				// Runs on success and failure alike; it refetches with refresh on, so the MQTT
				// clients reconnect with the new list.
				getBindData(true);
			} catch (JSONException e) {
				Log.e("--", "bindsta " + e.getMessage());
				e.printStackTrace();
			}

			return null;
		}
	};

	/**
	 * Holds only the latest request's mac. unbindsta removes whichever mac is stored when a
	 * success reply arrives.
	 */
	public String unbindmac = "";

	public void unbindDev(String mac) {

		if (mUserData == null)
			return;

		ArrayList<NameValuePair> names = new ArrayList<NameValuePair>();
		names.add(new BasicNameValuePair("userId", mUserData.userId));
		names.add(new BasicNameValuePair("hardwareMacIp", mac));
		new SendThread(Contants.unbundleDevURL, names, unbindsta, mac).start();
		Log.e("--unbind-", "pairs=" + names.toString());
		Log.e("--unbind-", "userId=" + mUserData.userId);
		Log.e("-unbind-", "mac=" + mac);
		unbindmac = mac;
	}

	/**
	 * On success the light leaves mBindDevDatas and the group lists, and opHandler is told after 1
	 * s. The mac-to-broker tables stay as they are until the next getBindDev.
	 */
	public HttpResponseInterface unbindsta = new HttpResponseInterface() {

		@Override
		public String getResult(String result, boolean isRefresh) {
			try {
				org.json.JSONObject ret = new org.json.JSONObject(result);

				String flag = ret.getString("flag");
				String msg = ret.getString("msg");

				if (flag.equals("1")) {
					Log.e("--", "unbind ok");
					if (bindHandler != null)
						bindHandler.sendEmptyMessage(0);

					if (mBindDevDatas.containsKey(unbindmac)) {
						mBindDevDatas.remove(unbindmac);
						Log.e("--", "remove ok "+unbindmac);
						getdata();
						if (opHandler != null) {
							opHandler.sendEmptyMessageDelayed(0, 1000);
						}
					}

				} else {
					Log.e("--", "unbind false");

					if (bindHandler != null)
						bindHandler.sendEmptyMessage(1);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			return result;
		}
	};

	/**
	 * Converts the reported firmware type into the way value sent to the server: 0xf2 and 0xf3
	 * give 3, 0xf4 and 0xf6 keep 4, and any other type gives 5. For example, 0xf1 gives 5. The
	 * device id and name are fixed strings.
	 */
	public void bindDev(int firmwareytpe, String mac) {
		if (mUserData == null || mUserData.userId == null
				|| "".equals(mUserData.userId))
			return;

		ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
		BasicNameValuePair userIdPair = new BasicNameValuePair("userId",
				mUserData.userId);
		BasicNameValuePair macPair = new BasicNameValuePair("hardwareMacIp", mac);
		BasicNameValuePair devIdPair = new BasicNameValuePair("devId",
				"15954C6A-FDC0-4A9D-BE04-D04B4D0EA0D6");
		BasicNameValuePair namePair = new BasicNameValuePair("deviceName",
				"Bedroom Light");
		BasicNameValuePair zonePair = new BasicNameValuePair("zone", "");
		BasicNameValuePair typePair = new BasicNameValuePair("deviceType", "light");
		int way = 4;
		switch (firmwareytpe) {
		case 0xf2:
		case 0xf3:
			way = 3;
			break;
		case 0xf4:
		case 0xf6:
			break;
		default:
			way = 5;
			break;
		}
		BasicNameValuePair wayPair = new BasicNameValuePair("way", "" + way);
		pairs.add(userIdPair);
		pairs.add(macPair);
		pairs.add(devIdPair);
		pairs.add(namePair);
		pairs.add(zonePair);
		pairs.add(typePair);
		pairs.add(wayPair);
		new SendThread(Contants.bundleDevURL, pairs, bindsta).start();
		Log.e("--", "userId=" + mUserData.userId);
		Log.e("--", "mac=" + mac);
	}

	public void bindDev(String ssid, String mac) {
		if (mUserData == null || mUserData.userId == null
				|| "".equals(mUserData.userId))
			return;

		// A colon-separated mac such as AA:BB:CC:DD:EE:FF is exactly 17 characters; anything
		// longer is refused.
		if (mac.length() > 17) {
			return;
		}
		ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
		BasicNameValuePair userIdPair = new BasicNameValuePair("userId",
				mUserData.userId);
		BasicNameValuePair macPair = new BasicNameValuePair("hardwareMacIp", mac);
		BasicNameValuePair devIdPair = new BasicNameValuePair("devId",
				"15954C6A-FDC0-4A9D-BE04-D04B4D0EA0D6");
		BasicNameValuePair namePair = new BasicNameValuePair("deviceName",
				"Bedroom Light");
		BasicNameValuePair zonePair = new BasicNameValuePair("zone", "");
		BasicNameValuePair typePair = new BasicNameValuePair("deviceType", "light");
		int way = 5;
		BasicNameValuePair wayPair = new BasicNameValuePair("way", "" + way);
		pairs.add(userIdPair);
		pairs.add(macPair);
		pairs.add(devIdPair);
		pairs.add(namePair);
		pairs.add(zonePair);
		pairs.add(typePair);
		pairs.add(wayPair);
		// Sets the saved way4 flag so that getFirmwareType's fallback includes index 4 for lights
		// bound this way.
		if (settings != null) {
			SharedPreferences.Editor e = settings.edit();
			e.putBoolean("way" + 4, true);
			e.commit();
		}
		new SendThread(Contants.bundleDevURL, pairs, bindsta).start();
		Log.e("--", "userId=" + mUserData.userId);
		Log.e("--", "mac=" + mac);
	}

	/**
	 * Parses a 23-byte status packet that starts with 0x11; any other length or first byte is
	 * ignored. Each value is two bytes, low byte first: 0x10 0x27 gives 16 + 39*256 = 10000. The
	 * color values are clamped to 0..10000, and byte 19 decides on or off.
	 */
	public void getWIFIcolor(String mac, byte[] data) {

		if (data == null || data.length != 23)
			return;
		if (data[0] != (byte) 0x11)
			return;

		int r = (data[1] & 0xff) + (data[2] & 0xff) * 256;
		r = r <= 0 ? 0 : r;
		r = r >= 10000 ? 10000 : r;

		int g = (data[3] & 0xff) + (data[4] & 0xff) * 256;
		g = g <= 0 ? 0 : g;
		g = g >= 10000 ? 10000 : g;

		int b = (data[5] & 0xff) + (data[6] & 0xff) * 256;
		b = b <= 0 ? 0 : b;
		b = b >= 10000 ? 10000 : b;

		int ww = (data[7] & 0xff) + (data[8] & 0xff) * 256;
		ww = ww <= 0 ? 0 : ww;
		ww = ww >= 10000 ? 10000 : ww;

		int cw = (data[9] & 0xff) + (data[10] & 0xff) * 256;
		cw = cw <= 0 ? 0 : cw;
		cw = cw >= 10000 ? 10000 : cw;

		byte rgbp = data[11];
		byte cwp = data[12];

		int mod = (data[13] & 0xff) + (data[14] & 0xff) * 256;
		mod = mod <= 0 ? 0 : mod;

		int speed = (data[15] & 0xff) + (data[16] & 0xff) * 256;

		byte power = data[17];

		int firmware = data[18] & 0xff;
		int firmwareType = data[20] & 0xff;

		WifiColor mlc = new WifiColor();
		MyColor mc = new MyColor();

		mc.r = r;
		mc.g = g;
		mc.b = b;
		mc.ww = ww;
		mc.cw = cw;

		mlc.r = r;
		mlc.g = g;
		mlc.b = b;
		mlc.ww = ww;
		mlc.cw = cw;

		mlc.rgbp = rgbp;
		mlc.cwp = cwp;
		mlc.mod = mod;
		mlc.firmware = firmware;
		mlc.firmwareytpe = firmwareType;

		if ((data[19] & 0xff) == 0x23) {
			// 开
			mlc.isOpen = true;
		} else {
			// 关
			mlc.isOpen = false;
		}
	}

	/**
	 * Starts the refresh chain. The reply rebuilds groups, skipping ids that are not numbers, then
	 * calls getdata and getBindData with the same refresh flag. Any exception is logged and ends
	 * the chain, so the bind data is not fetched.
	 */
	public void getGroup(boolean mIsRefresh) {
		if (mUserData == null || "".equals(mUserData.userId))
			return;
		ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
		BasicNameValuePair userIdPair = new BasicNameValuePair("userId",
				mUserData.userId);

		Log.e("==", "getGroup=" + mUserData.userId + " isRefresh="
				+ mIsRefresh);
		pairs.add(userIdPair);

		this.isMQTTRefresh = mIsRefresh;
		new SendThread(Contants.QUERY_GROUP, pairs, new HttpResponseInterface() {

			@Override
			public String getResult(String result, boolean mIsRefresh) {
				try {
					org.json.JSONObject ret = new org.json.JSONObject(
							result);
					JSONArray array = ret.getJSONArray("data");
					getT = -1;
					groups.clear();

					Log.e("QUERY_GROUP", "list=" + array.length());
					if (array != null && array.length() > 0) {
						for (int i = 0; i < array.length(); i++) {
							LightGroup mLightGroup = new LightGroup();
							JSONObject dev = array.getJSONObject(i);
							String groupId = dev.getString("groupId");
							String gruopname = dev
									.getString("groupName");

							try {
								int groupid = Integer.parseInt(groupId);
								mLightGroup.groupid = groupid;
								mLightGroup.gruopname = gruopname;
							} catch (NumberFormatException e) {
								mLightGroup.groupid = -1;
							}

							if (mLightGroup.groupid != -1)
								groups.put(mLightGroup.groupid, mLightGroup);
						}
					}

					for (Integer id : groups.keySet()) {
						LightGroup lg = groups.get(id);
					}
					getdata();
					getBindData(mIsRefresh);
				} catch (Exception e) {
					Log.e("-getGroup-", "getGroup e=" + e.getMessage());
				}
				return result;
			}

		}).setRefresh(mIsRefresh).start();
	}

	/**
	 * Merges mBindDevDatas into group_device by groupId and then mac, without clearing it first.
	 * Any exception stops the merge and is swallowed.
	 */
	public void setGroupData() {
		try {
			for (String mac : mBindDevDatas.keySet()) {
				BindDevData bdd = mBindDevDatas.get(mac);
				Hashtable<String, BindDevData> mData = null;
				if (group_device.containsKey(bdd.groupId)) {
					mData = group_device.get(bdd.groupId);
					mData.put(bdd.hardwareMacIp, bdd);
					group_device.put(bdd.groupId, mData);
				} else {
					mData = new Hashtable<String, BindDevData>();
					mData.put(bdd.hardwareMacIp, bdd);
					group_device.put(bdd.groupId, mData);
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Synchronized so that the HTTP reply threads and UI callers do not rebuild the lists at the
	 * same time. Lights with groupId 0 go into the built-in entry's list. A light whose group is
	 * not in groups gets a list in mGroup_device but no entry in mGroups.
	 */
	public synchronized void getdata() {

		mGroups.clear();
		mGroup_device.clear();

		ArrayList<MyListData> mAllDatas = new ArrayList<MyListData>();
		mGroup_device.put(0, mAllDatas);

		LightGroup mlightgrouplist = new LightGroup();
		mlightgrouplist.groupid = 0;
		mlightgrouplist.gruopname = getResources().getString(
				R.string.my_device);

		mGroups.add(mlightgrouplist);

		try {
			for (Integer groupid : groups.keySet()) {
				LightGroup lg = groups.get(groupid);
				mGroups.add(lg);

				ArrayList<MyListData> mDatas = new ArrayList<MyListData>();
				mGroup_device.put(lg.groupid, mDatas);
			}

			for (String mac : mBindDevDatas.keySet()) {
				BindDevData data = mBindDevDatas.get(mac);
				MyListData mListData = new MyListData();
				mListData.isGroup = false;
				mListData.groupId = data.groupId;
				mListData.name = data.deviceReName;
				mListData.addr = data.hardwareMacIp;

				if (mGroup_device.containsKey(mListData.groupId)) {
					mGroup_device.get(mListData.groupId).add(mListData);
				} else {
					ArrayList<MyListData> mListDatas = new ArrayList<MyListData>();
					mListDatas.add(mListData);
					mGroup_device.put(mListData.groupId, mListDatas);
				}

			}
		} catch (Exception e) {

		}

		sort();

	}

	/**
	 * Bubble sort by ascending groupid that swaps only when strictly smaller, so equal ids keep
	 * their order. For example, [0,5,2] becomes [0,2,5] in the first pass.
	 */
	public void sort() {
		/* 在此程式中，最多要作 n-1 回合 */
		for (int pass = 0; pass < mGroups.size() - 1; pass++) {
			// 每回合開始，i指到第0筆資料。pass代表以做完幾回合
			for (int i = 0; i < mGroups.size() - 1 - pass; i++) {
				LightGroup mLightGroup_1 = mGroups.get(i);
				LightGroup mLightGroup_2 = mGroups.get(i + 1);
				if (mLightGroup_2.groupid < mLightGroup_1.groupid) {

					mGroups.set(i, mLightGroup_2);
					mGroups.set(i + 1, mLightGroup_1);
				}
			}

		}

	}

	/**
	 * False when the mac has no broker or its broker has no client; otherwise the client answers
	 * for the mac.
	 */
	public boolean isRead(String mac) {
		if (mqtt_mac_ip.containsKey(mac)){
			String ip = mqtt_mac_ip.get(mac);
			if (mMultipleMQTT2s.containsKey(ip)) {
				MultipleMQTT2 mq = mMultipleMQTT2s.get(ip);
				return mq.isRead(mac);
			}
		}
		return false;
	}

	public boolean haveWifiColor(String mac) {

		if (mqtt_mac_ip.containsKey(mac)){

			String ip = mqtt_mac_ip.get(mac);
			if (mMultipleMQTT2s.containsKey(ip)) {
				MultipleMQTT2 mqtt = mMultipleMQTT2s.get(ip);
				if (mqtt != null) {
					return mqtt.wifiColors.containsKey(mac);
				}
			}
		}
		return false;
	}


	/**
	 * Null when the mac, its broker's client or the client's color entry is missing.
	 */
	public WifiColor getWifiColor(String mac) {

		if (mqtt_mac_ip.containsKey(mac)){

			String ip = mqtt_mac_ip.get(mac);
			if (mMultipleMQTT2s.containsKey(ip)) {
				MultipleMQTT2 mqtt = mMultipleMQTT2s.get(ip);
				if (mqtt != null) {
					if (mqtt.wifiColors.containsKey(mac)) {
						return mqtt.wifiColors.get(mac);
					} else {
						return null;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Sends to one mac; unlike the broadcasts and the per-mac methods below, it does not check
	 * unselectedwifi.
	 */
	public void open(String mac, boolean isOpen, boolean isRec) {
		if (mqtt_mac_ip.containsKey(mac)){

			String ip = mqtt_mac_ip.get(mac);

			if (mMultipleMQTT2s.containsKey(ip)) {
				MultipleMQTT2 mqtt = mMultipleMQTT2s.get(ip);

				if (mqtt != null) {
					mqtt.open(mac, isOpen, isRec);
				}
			}
		}
	}

	/**
	 * Scales r and g from 0-255 to 0-10000, so 255 gives 10000. Lights of type 0xf4 get 0 and
	 * ww*100 instead, with ww read as a percent: 50 gives 5000. The green level is passed before
	 * the red one in sendw's arguments.
	 */
	public void setWW(int r, int g, int ww, boolean istrue) {
		int red = r * 10000 / 255;
		int green = g * 10000 / 255;

		if (open_remote) {
			for (String mac : mqtt_mac_ip.keySet()) {
				String ip = mqtt_mac_ip.get(mac);
				if (!unselectedwifi.containsKey(mac)) {

					if (mMultipleMQTT2s.containsKey(ip)) {
						MultipleMQTT2 mqtt = mMultipleMQTT2s.get(ip);
						if (mqtt.wifiColors.containsKey(mac)) {
							WifiColor mcc = mqtt.wifiColors.get(mac);
							if (mcc != null && mcc.firmwareytpe == 0xf4) {
								mqtt.sendw(mac, 0, ww * 10000 / 100, ww, ww, istrue);
							} else {
								mqtt.sendw(mac, green, red, ww, ww, istrue);
							}
						} else {
							mqtt.sendw(mac, green, red, ww, ww, istrue);
						}
					}
				}
			}
		}
	}

	// contup scales both levels as a percentage (0-100)
	public void setWW(int r, int g, int b, int contup, boolean istrue) {
		// For example, r 255 with contup 50 gives 255*10000*50/255/100 = 5000. The largest
		// product, 255*10000*100, fits in an int.
		int red = r * 10000 * contup / 255 / 100;
		int green = g * 10000 * contup / 255 / 100;

		if (open_remote) {
			for (String mac : mqtt_mac_ip.keySet()) {
				String ip = mqtt_mac_ip.get(mac);
				if (!unselectedwifi.containsKey(mac)) {

					if (mMultipleMQTT2s.containsKey(ip)) {
						MultipleMQTT2 mqtt = mMultipleMQTT2s.get(ip);
						mqtt.sendw(mac, green, red, 0, b, istrue);
					}
				}
			}
		}
	}

	/**
	 * 打开暖光接口
	 * 
	 * @param isopen
	 *            true 打开 false关闭
	 */
	public void openWW(boolean isopen, boolean isRec) {
		// Unlike open(boolean, boolean), this checks open_remote and sends nothing when remote
		// control is off.
		if (open_remote) {
			for (String mac : mqtt_mac_ip.keySet()) {
				String ip = mqtt_mac_ip.get(mac);
				if (!unselectedwifi.containsKey(mac)) {

					if (mMultipleMQTT2s.containsKey(ip)) {
						mMultipleMQTT2s.get(ip).open(mac, isopen, isRec);
					}
				}
			}
		}

	}

	public void open(boolean isopen, boolean isRec) {
		Log.e("open", "open="+isopen);
		for (String mac : mqtt_mac_ip.keySet()) {
			String ip = mqtt_mac_ip.get(mac);
			if (!unselectedwifi.containsKey(mac)) {

				if (mMultipleMQTT2s.containsKey(ip)) {
					MultipleMQTT2 mqtt = mMultipleMQTT2s.get(ip);
					if (mqtt != null) {
						mqtt.open(mac, isopen, isRec);
					}
				}
			}
		}
	}

	/**
	 * The levels are passed on unchanged; setMusicColor supplies them already in the 0-10000
	 * range.
	 */
	public void sendRGB(int red, int green, int blue, int ww, boolean istrue) {
		for (String mac : mqtt_mac_ip.keySet()) {
			String ip = mqtt_mac_ip.get(mac);
			if (!unselectedwifi.containsKey(mac)) {
				if (mMultipleMQTT2s.containsKey(ip)) {
					MultipleMQTT2 mqtt = mMultipleMQTT2s.get(ip);
					if (mqtt != null) {
						mqtt.sendRGB(mac, red, green, blue, ww, istrue);
					}
				}
			}
		}
	}

	/**
	 * Like sendRGB, this and sendmod skip unselected macs and macs whose broker has no client, and
	 * they do not check open_remote.
	 */
	public void sendPro(int pos, boolean istrue) {

		for (String mac : mqtt_mac_ip.keySet()) {
			String ip = mqtt_mac_ip.get(mac);
			if (!unselectedwifi.containsKey(mac)) {

				if (mMultipleMQTT2s.containsKey(ip)) {
					MultipleMQTT2 mqtt = mMultipleMQTT2s.get(ip);
					if (mqtt != null) {
						mqtt.sendPro(mac, pos, istrue);
					}
				}
			}
		}
	}

	public void sendmod(int mod, int speed, int pos) {
		for (String mac : mqtt_mac_ip.keySet()) {
			String ip = mqtt_mac_ip.get(mac);
			if (!unselectedwifi.containsKey(mac)) {

				if (mMultipleMQTT2s.containsKey(ip)) {
					MultipleMQTT2 mqtt = mMultipleMQTT2s.get(ip);
					if (mqtt != null) {
						mqtt.sendmod(mac, mod, speed, pos);
					}
				}
			}
		}
	}

	/**
	 * This and the timing, date, upgrade and reset methods below act on one mac and do nothing if
	 * it is unmapped, unselected or has no client.
	 */
	public void readLightTimming(String mac) {
		if (mqtt_mac_ip.containsKey(mac)){
			String ip = mqtt_mac_ip.get(mac);
			if (!unselectedwifi.containsKey(mac)) {
				if (mMultipleMQTT2s.containsKey(ip)) {
					MultipleMQTT2 mqtt = mMultipleMQTT2s.get(ip);
					if (mqtt != null) {
						mqtt.readLightTimming(mac);
					}
				}
			}
		}

	}

	public void checkdate(String mac) {
		if (mqtt_mac_ip.containsKey(mac)){
			String ip = mqtt_mac_ip.get(mac);
			if (!unselectedwifi.containsKey(mac)) {
				if (mMultipleMQTT2s.containsKey(ip)) {
					MultipleMQTT2 mqtt = mMultipleMQTT2s.get(ip);
					if (mqtt != null) {
						mqtt.checkdate(mac);
					}
				}
			}
		}
	}

	public void setLightTimming(String mac, int cmd, boolean isRec) {
		if (mqtt_mac_ip.containsKey(mac)){
			String ip = mqtt_mac_ip.get(mac);
			if (!unselectedwifi.containsKey(mac)) {

				if (mMultipleMQTT2s.containsKey(ip)) {
					MultipleMQTT2 mqtt = mMultipleMQTT2s.get(ip);
					if (mqtt != null) {
						mqtt.setLightTimming(mac, cmd, isRec);
					}
				}
			}
		}

	}

	public void setLightTimming(String mac, int cmd, boolean isRec, boolean isopen,
							int i, int w, int y) {
		if (mqtt_mac_ip.containsKey(mac)){
			String ip = mqtt_mac_ip.get(mac);
			if (!unselectedwifi.containsKey(mac)) {
				if (mMultipleMQTT2s.containsKey(ip)) {
					MultipleMQTT2 mqtt = mMultipleMQTT2s.get(ip);
					if (mqtt != null) {
						mqtt.setLightTimming(mac, cmd, isRec, isopen, i, w, y);
					}
				}
			}
		}

	}

	public void upgrade(String mac) {
		if (mqtt_mac_ip.containsKey(mac)){
			String ip = mqtt_mac_ip.get(mac);
			if (!unselectedwifi.containsKey(mac)) {

				if (mMultipleMQTT2s.containsKey(ip)) {
					MultipleMQTT2 mqtt = mMultipleMQTT2s.get(ip);
					if (mqtt != null) {
						mqtt.upgrade(mac);
					}
				}
			}
		}

	}

	public void resetDevice(String mac) {
		if (mqtt_mac_ip.containsKey(mac)){
			String ip = mqtt_mac_ip.get(mac);
			if (!unselectedwifi.containsKey(mac)) {

				if (mMultipleMQTT2s.containsKey(ip)) {
					MultipleMQTT2 mqtt = mMultipleMQTT2s.get(ip);
					if (mqtt != null) {
						mqtt.resetDevice(mac);
					}
				}
			}
		}

	}

	/**
	 * Adds the whole color-table size of each selected mac's client, so two selected macs on one
	 * broker holding 3 colors count 6.
	 */
	public int getwifiColorSize() {
		int size = 0;
		// A copy, as in getFirmwareType (getBindDev refills the table on another thread).
		Hashtable<?, ?> macIps = (Hashtable<?, ?>) mqtt_mac_ip.clone();
		for (Object mac : macIps.keySet()) {
			Object ip = macIps.get(mac);
			if (!unselectedwifi.containsKey(mac)) {
				if (mMultipleMQTT2s.containsKey(ip)) {
					MultipleMQTT2 mqtt = mMultipleMQTT2s.get(ip);
					if (mqtt != null) {
						size  += mqtt.wifiColors.size();
					}
				}
			}
		}
		return size;
	}

	/**
	 * Empties the color cache of every client reached through a selected mac; getBindData calls it
	 * before a request that follows a refresh.
	 */
	public void clearData() {

		for (String mac : mqtt_mac_ip.keySet()) {
			String ip = mqtt_mac_ip.get(mac);
			if (!unselectedwifi.containsKey(mac)) {

				if (mMultipleMQTT2s.containsKey(ip)) {
					MultipleMQTT2 mqtt = mMultipleMQTT2s.get(ip);
					if (mqtt != null) {
						mqtt.wifiColors.clear();
					}
				}
			}
		}
	}

	/**
	 * Asks the cloud for the newest app version and applies its type, leavl and message as the
	 * login reply does.
	 */
	public void getQuavatraVersion() {
		new SendThread(Contants.GET_UPDATA, new ArrayList<NameValuePair>(), new HttpResponseInterface() {
			@Override
			public String getResult(String result, boolean isRefresh) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					try {
						// A non-numeric type or leavl falls back to 1, while a missing key throws
						// to the outer catch and keeps the earlier values.
						versionCode = Integer.parseInt(jsonObject.getString("type"));
					} catch (NumberFormatException e) {
						versionCode = 1;
					}
					try {
						leavl = Integer.parseInt(jsonObject.getString("leavl"));
					} catch (NumberFormatException e) {
						leavl = 1;
					}
					try {
						// message holds JSON text and is parsed a second time; if that fails,
						// msgJSONObject is set to null.
						msgJSONObject = new JSONObject(jsonObject.getString("message"));
					} catch (JSONException e) {
						msgJSONObject = null;
					}
				} catch (JSONException e) {
					Log.e("getQuavatraVersion", "" + e.getMessage());
				}
				return null;
			}
		}).start();
	}

	/**
	 * Runs the scan Runnable now, dropping a pending run. isScan true (a refresh) starts a fresh
	 * 30-run series; false (the bind screen, every tick) keeps the current series' count.
	 */
	public void scanwifi(boolean isScan) {
		// Removing the pending run first keeps two run chains from going at once.
		scanwifiHandler.removeCallbacks(scanwifi);
		if (isScan)
			scannum = 0;
		scanwifiHandler.post(scanwifi);
	}
}
