/*
 * Keeps one shared Paho MQTT client that exchanges fixed 42-byte command frames with a device and
 * turns its replies into BindMsg calls. Setup goes setService, then setApBssid and setTopic, then
 * connService, which connects on a worker thread, subscribes to the dev_sub_ and dev_pub_ topics
 * and sends a readMac frame. Each send method builds its frame on a new thread and publishes to
 * dev_sub_ only while connected. Outgoing frames start with 0x34 and replies start with 0x12. Both
 * kinds carry a command byte at index 2, a payload length at index 3, the payload from index 4, an
 * XOR checksum at index 40 and an end byte at index 41.
 */
package quavatra.qh.com.quavatra.ui.wifi.mqtt;

import android.util.Log;

import java.util.UUID;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import quavatra.qh.com.quavatra.data.WifiColor;

public class MQTTAdmin {
    public String hardwareMacIp;
    /**
     * Default handler: it reports a lost connection to merror and decodes reply frames.
     * setMqttCallback can replace it before connService.
     */
    private MqttCallback callback = new MqttCallback() {
        @Override
        public void connectionLost(Throwable cause) {
            Log.e("Lost", "cause " + cause.getMessage());
            if (merror != null) {
                merror.connectionLost();
            }
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) throws Exception {
            byte[] data = message.getPayload();
            String hexStr = "";
            for (int i = 0; i < data.length; i++) {
                hexStr += String.format("%02x", data[i]);
            }
            // Only 42-byte frames whose first byte is 0x12 are handled. The 0x34 frames this
            // client publishes to dev_sub_, a topic it also subscribes to, therefore fall through
            // with no action.
            if (data != null && data.length == 42) {
                if ((data[0] & 0xff) == 0x12) {
                    String bssid = "";
                    // The length is a signed byte, so values over 127 read as negative and are
                    // rejected, along with any length that would run past the frame end (over 38).
                    int len = data[3];
                    if (len < 0 || len > data.length - 4) {
                        return;
                    }
                    // Payload bytes become lower-case hex joined by colons, e.g. bytes d2 78 give
                    // "d2:78".
                    for (int i = 4; i < 4 + len; i++) {
                        if (i == 4) {
                            bssid += String.format("%02x", data[i] & 0xff);
                        } else {
                            bssid += ":" + String.format("%02x", data[i] & 0xff);
                        }
                    }
                    // Commands 0x11 and 0x66 report the payload as hex through runbingNum, and
                    // 0x88 reports it as hex through bindend. Commands 0x44 and 0x77 decode the
                    // payload as text through getMac instead, and bindend also receives byte 1 as
                    // a value from 0 to 255.
                    if ((data[2] & 0xff) == 0x11) {   //回复绑定  获取绑定cliendId
                        if (mbindMsg != null) {
                            mbindMsg.runbingNum(bssid);
                        }
                    }
                    if ((data[2] & 0xff) == 0x44) {   //回复绑定  获取绑定完成 MAC
                        String dmac = getMac(data);
                        if (mbindMsg != null) {
                            mbindMsg.bindend(data[1] & 0xff, dmac);
                        }
                    }

                    if ((data[2] & 0xff) == 0x77) {   //回复发送结束 读取MAC地址
                        if (mbindMsg != null) {
                            String dmac = getMac(data);
                            mbindMsg.runbingclientId(dmac);
                        }
                    }
                    if ((data[2] & 0xff) == 0x66) {   //clientId操作完成
                        if (mbindMsg != null) {
                            mbindMsg.runbingNum(bssid);
                        }
                    }
                    if ((data[2] & 0xff) == 0x88) {   //Num操作完成
                        if (mbindMsg != null) {
                            mbindMsg.bindend(data[1] & 0xff, bssid);
                        }
                    }

                }
            }
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
        }
    };
    /**
     * Private, so instances come only from init().
     */
    private MQTTAdmin() {
    }

    /**
     * A null argument keeps the current handler. The handler is bound when initClient runs, so set
     * it before connService; a replacement handler no longer feeds BindMsg.
     */
    public void setMqttCallback(MqttCallback callback) {
        if (callback != null) {
            this.callback = callback;
        }
    }

	/**
	 * Sends command 0x44 carrying "dev_sub_" plus the given MAC as ASCII. A 17-character MAC gives
	 * a 25-byte payload at indexes 4..28, with zeros up to index 39, and the device's 0x44 reply
	 * reaches bindend.
	 */
	public void binddev(final String mac) {

		new Thread(new Runnable() {
			@Override
			public void run() {
				String cliendId = "dev_sub_"+mac;
				Log.e("binddev", "binddev 44-mqtt   " + cliendId);
				byte[] cliendIds = cliendId.getBytes();
				byte[] data = new byte[42];
				data[0] = 0x34;
				data[1] = 0x0F;
				data[2] = 0x44;
				data[3] = (byte) cliendIds.length;
				for (int i = 0; i < cliendIds.length; i++) {
					data[4 + i] = cliendIds[i];
				}
				// XOR checksum over bytes 1..39
				char cs = 0x00;
				// A byte XORed into the char is sign-extended first, so high bits may be set. Only
				// the low byte is kept below, and it equals the plain byte XOR.
				for (int i = 1; i < data.length - 2; i++) {
					cs ^= data[i];
				}

				data[data.length - 2] = (byte) (cs & 0xff);
				data[data.length - 1] = 0x45;
				if (isConnected()) {
					sendData(data);
				}
			}
		}).start();
	}

	/**
	 * Sends command 0x77 with a fixed dev_pub_ id string instead of a caller-supplied MAC.
	 */
	public void bingdev_pub() {

		new Thread(new Runnable() {
			@Override
			public void run() {
				String cliendId = "dev_pub_d2:78:ed:81:cc:f4";
				Log.e("binddev", "mqtt dev_pub_ -   " + cliendId);
				byte[] cliendIds = cliendId.getBytes();
				byte[] data = new byte[42];
				data[0] = 0x34;
				data[1] = 0x0F;
				data[2] = 0x77;		//设置后 发送订阅
				data[3] = (byte) cliendIds.length;
				for (int i = 0; i < cliendIds.length; i++) {
					data[4 + i] = cliendIds[i];
				}
				// XOR checksum over bytes 1..39
				char cs = 0x00;
				for (int i = 1; i < data.length - 2; i++) {
					cs ^= data[i];
				}

				data[data.length - 2] = (byte) (cs & 0xff);
				data[data.length - 1] = 0x45;
				if (isConnected()) {
					sendData(data);
				}
			}
		}).start();
	}

	/**
	 * Sends command 0x77 with "dev_pub_" plus the given MAC; the 0x77 reply passes the
	 * prefix-stripped text to runbingclientId.
	 */
	public void bingdev_pub(final String mac) {

		new Thread(new Runnable() {
			@Override
			public void run() {
				String cliendId = "dev_pub_"+mac;
				Log.e("binddev", "mqtt 77dev_pub_ -   " + cliendId);
				byte[] cliendIds = cliendId.getBytes();
				byte[] data = new byte[42];
				data[0] = 0x34;
				data[1] = 0x0F;
				data[2] = 0x77;		//设置后 发送订阅
				data[3] = (byte) cliendIds.length;
				for (int i = 0; i < cliendIds.length; i++) {
					data[4 + i] = cliendIds[i];
				}
				// XOR checksum over bytes 1..39
				char cs = 0x00;
				for (int i = 1; i < data.length - 2; i++) {
					cs ^= data[i];
				}

				data[data.length - 2] = (byte) (cs & 0xff);
				data[data.length - 1] = 0x45;
				if (isConnected()) {
					sendData(data);
				}
			}
		}).start();
	}

	/**
	 * Sends command 0x66 with a freshly generated id; the device's reply triggers runbingNum.
	 */
	public void bingclientId(final String cliendId) {

		new Thread(new Runnable() {
			@Override
			public void run() {

				long mtime = System.currentTimeMillis();
				String str = UUID.randomUUID().toString();
				String uuid = str.substring(0, 8);
				// The id is the current millisecond time followed by the first 8 characters of a
				// random UUID. For example, 13 digits plus 8 characters give 21 bytes, well inside
				// the 36 bytes of payload room.
				String cliendId = mtime+uuid;
				Log.e("binddev", "binddev clientId -   " + cliendId);
				byte[] cliendIds = cliendId.getBytes();
				byte[] data = new byte[42];
				data[0] = 0x34;
				data[1] = 0x0F;
				data[2] = 0x66;
				data[3] = (byte) cliendIds.length;
				for (int i = 0; i < cliendIds.length; i++) {
					data[4 + i] = cliendIds[i];
				}
				// XOR checksum over bytes 1..39
				char cs = 0x00;
				for (int i = 1; i < data.length - 2; i++) {
					cs ^= data[i];
				}

				data[data.length - 2] = (byte) (cs & 0xff);
				data[data.length - 1] = 0x45;
				if (isConnected()) {
					sendData(data);
				}
			}
		}).start();
	}

	/**
	 * Sends command 0x88 with the text of Num; the device's 0x88 reply reaches bindend as hex.
	 */
	public void bingNum(final String Num) {

		new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] cliendIds = Num.getBytes();
				byte[] data = new byte[42];
				data[0] = 0x34;
				data[1] = 0x0F;
				data[2] = (byte)0x88;
				// Clamped to 36 so the payload stays within indexes 4..39 and never overwrites the
				// checksum or end byte. A 40-byte input sends only its first 36 bytes.
				data[3] = (byte) Math.min(cliendIds.length, 36);
				for (int i = 0; i < data[3]; i++) {
					data[4 + i] = cliendIds[i];
				}
				// XOR checksum over bytes 1..39
				char cs = 0x00;
				for (int i = 1; i < data.length - 2; i++) {
					cs ^= data[i];
				}

				data[data.length - 2] = (byte) (cs & 0xff);
				data[data.length - 1] = 0x45;
				if (isConnected()) {
					sendData(data);
				}
			}
		}).start();
	}

	/**
	 * Reads the length byte at index 3 and clamps it to between 0 and length-4, so a negative byte
	 * gives 0. Those bytes are decoded with the platform charset, and every "dev_sub_" or
	 * "dev_pub_" is removed, e.g. "dev_sub_aa:bb" gives "aa:bb".
	 */
	public String getMac(byte[]  data) {
		int len = Math.max(0, Math.min(data[3], data.length - 4));
		byte[] mac1 = new byte[len];
		for (int i = 4; i < (4 + len); i++) {
			mac1[i - 4] = data[i];
		}
		String mac = new String(mac1);
		mac = mac.replaceAll("dev_sub_","");
		mac = mac.replaceAll("dev_pub_","");
		return mac;
	}

	public String apBssid ="";
	public WifiColor mWifiColor;

	/**
	 * Feeds setTopic, so call it before setTopic for the topics to carry the new address.
	 */
	public void setApBssid(String apBssid) {
		this.apBssid = apBssid;
	}

	public String tmac="";
	private MqttClient mClient;
    private MqttConnectOptions mOptions;
	private mqttError merror;
	public BindMsg mbindMsg;

	public void setmqttError(mqttError merror) {
		this.merror = merror;
	}

	public void setbindMsg(BindMsg bindMsg) {
		this.mbindMsg= bindMsg;
	}

	private static MQTTAdmin mMQTTAdmin;

	/**
	 * Creates the instance on the first call and returns that same one afterwards, so all callers
	 * share one client and one set of listeners.
	 */
	public static MQTTAdmin init() {
		if (mMQTTAdmin== null) {
			mMQTTAdmin= new MQTTAdmin();
		}
		return mMQTTAdmin;
	}

	private String service = "tcp://test.mosquitto.org:1883";
	private int prot = 1883;
	private String clientId;
	private String[] topics = {"topic1", "topic2"};

	public String dev_sub_="";
	public String dev_pub_="";
	public byte[] timeData = {0, 0};
	public boolean isRead = false;
	public int readNum = 0;
	public boolean isOptions =false;

	/**
	 * 初始化MQTT参数
	 *
	 * @param service  服务地址
	 * @param port     服务接口
	 * @param clientId 客户端id
	 */
	public void setService(String service, int port, String clientId) {
		// Builds the tcp URI from host and port, and suffixes the client id with the current time
		// so each call yields a distinct id. Setting isOptions lets connService run.
		this.service = "tcp://" + service + ":" + port;
		this.clientId = clientId + System.currentTimeMillis();
		isOptions = true;
	}
	/**
	 * Both topics are subscribed on connect, and dev_sub_ is also where sendData(byte[])
	 * publishes, so call this before connService and before sending.
	 */
	public void setTopic() {
		if (topics != null && topics.length >= 2) {
			topics[0] = "dev_sub_"+apBssid;  // 订阅消息
			topics[1] = "dev_pub_"+apBssid;
			dev_sub_ = "dev_sub_"+apBssid;
			dev_pub_ = "dev_pub_"+apBssid;
		}
	}
    boolean isSendRead = false;

    /**
     * Does nothing until setService has run since the last disconnect. The connection is made on a
     * worker thread, so this returns before it is up, and failures arrive through mqttError.
     */
    public void connService() {
        if (!isOptions) {
            return;
        }
        initMqttConnectionOptions();
        initClient(service, clientId, callback, mOptions, topics);
        readNum = 0;
        isRead = false;
    }

    private void initMqttConnectionOptions() {
        mOptions = new MqttConnectOptions();
        // With automatic reconnect off, a dropped link is only reported through connectionLost and
        // needs another connService.
        mOptions.setAutomaticReconnect(false);
        mOptions.setCleanSession(true);
        mOptions.setConnectionTimeout(60);
        mOptions.setKeepAliveInterval(60);
        mOptions.setMaxInflight(30);
        mOptions.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
    }

	/**
	 * Makes a new in-memory client on each call, then connects and subscribes synchronously on its
	 * own thread. readMac is sent only after subscribing, so its reply is not missed; connect or
	 * subscribe failures reach mqttError with message and cause.
	 */
	private void initClient(final String serverURI, final String clientId, final MqttCallback callback, final MqttConnectOptions options, final String[] topics) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
                    MemoryPersistence persistence = new MemoryPersistence();
                    mClient = new MqttClient(serverURI, clientId, persistence);
					mClient.setCallback(callback);
					mClient.connect(options);
					mClient.subscribe(topics);
					// The first read goes out once the connection is up.
					readMac();
				} catch (MqttException e) {
					String msg = e.getMessage() + " " + e.getCause();
					if (merror != null) {
						merror.mqttError(msg);
					}
					e.printStackTrace();
				}
			}
		}).start();

	}

	/**
	 * Sends command 0x11 with no payload and end byte 0x23 instead of 0x45; its reply carries the
	 * payload that runbingNum receives as hex.
	 */
	public void readMac() {
		Log.e("--", "readMac");
		isSendRead = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] data = new byte[42];
                data[0] = 0x34;
                data[1] = (byte)0xf0;
                data[2] = 0x11;
                // XOR checksum over bytes 1..39
                char code = 0x00;
                // With only 0xf0 and 0x11 set in bytes 1..39, the checksum is 0xf0 ^ 0x11 = 0xe1.
                for (int i = 1; i < 40; i++) {
                    code ^= data[i];
                }
                data[40] = (byte) (code & 0xff);
                data[41] = 0x23;
                if (isConnected()) {
                    sendData(data);
                }
			}
		}).start();

	}

	/**
	 * Publishes with QoS 2 and no retain. The synchronous client blocks here until the QoS 2
	 * exchange completes, and the frame builders call it from their own threads after checking
	 * isConnected.
	 */
	public void sendData(String topic, byte[] data) {
		MqttMessage message = new MqttMessage();
		message.setPayload(data);
		message.setQos(2);
		message.setRetained(false);
		try {
			mClient.publish(topic, message);
		} catch (MqttException e) {
			String msg = e.getMessage() + " " + e.getCause();
			if (merror != null) {
				merror.mqttError(msg);
			}
			e.printStackTrace();
		}
	}

	/**
	 * Same as sendData(topic, data), but always targets dev_sub_, which setTopic fills in.
	 */
	public void sendData(byte[] data) {
		MqttMessage message = new MqttMessage();
		message.setPayload(data);
		message.setQos(2);
		message.setRetained(false);
		try {
			mClient.publish(dev_sub_, message);
		} catch (MqttException e) {
			String msg = e.getMessage() + " " + e.getCause();
			if (merror != null) {
				merror.mqttError(msg);
			}
			e.printStackTrace();
		}
	}

	/**
	 * 检查是否连接
	 *
	 * @return true 已连接
	 */
	public boolean isConnected() {
		// No client exists until initClient has run, which counts as disconnected.
		if (mClient == null) {
			return false;
		}
		return mClient.isConnected();
	}

	/**
	 * Clears isOptions so connService stays inert until setService is called again. The client
	 * object is kept, so isConnected then reports the client's own state.
	 */
	public void disconnect() {
		isOptions=false;
		isSendRead = false;
		try {
			if (mClient != null) {
				mClient.disconnect();
			}
		} catch (MqttException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Listener for connection problems; this class calls connectionLost on a dropped link and
	 * mqttError on connect, subscribe or publish failures.
	 */
	public interface mqttError {
		/**
		 * 连接丢失
		 */
		public void connectionLost();

		/**
		 * mqtt 错误
		 *
		 * @param msg
		 */
		public void mqttError(String msg);

		/**
		 * 连接状态
		 *
		 * @param msg
		 */
		public void connection(boolean isConnection, String msg);
	}
	/**
	 * Receives decoded reply frames from the default callback; bindend's frame argument is byte 1
	 * of the reply as a value from 0 to 255.
	 */
	public interface BindMsg {
		/**
		 * binddev
		 * @param msg
         */
		public void binddev(String msg);
		/**
		 * bingdev_pub
		 * @param msg
         */
		public void bingdev_pub(String msg);

		public void bindend(int frame,String msg);
		public void runbingNum(String msg);
		public void runbingclientId(String msg);
	}
}
