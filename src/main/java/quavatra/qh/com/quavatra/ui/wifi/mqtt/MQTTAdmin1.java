/*
 * Keeps one shared MQTT connection to a broker. init() returns the single instance, setService
 * fixes the broker address and client id, setApBssid and setTopic build the topic list, and
 * connService connects on a background thread. A successful connect subscribes to every topic, and
 * a successful subscribe publishes a read frame to dev_sub_. Incoming messages whose topic names a
 * device are passed to BindMsg.binddev, while publish errors and lost connections go to the
 * mqttError listener. mClient is assigned on a background thread, so it stays null until that
 * thread has run.
 */
package quavatra.qh.com.quavatra.ui.wifi.mqtt;

import android.util.Log;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import quavatra.qh.com.quavatra.constant.Contants;
import quavatra.qh.com.quavatra.data.WifiColor;

public class MQTTAdmin1 {

    private String clientId;
    private static MQTTAdmin1 mMQTTAdmin;
    public String hardwareMacIp;
    private MqttAsyncClient mClient;
    private MqttConnectOptions mOptions;
    public WifiColor mWifiColor;
    public boolean issubscribe = false;
    /**
     * Subscription result handler: success marks the instance subscribed and starts the MAC read;
     * failure only clears the flag and logs, with no retry.
     */
    IMqttActionListener subscribecallback = new IMqttActionListener() {
        @Override
        public void onSuccess(IMqttToken iMqttToken) {
            Log.e("1221", "getUserContext =" + iMqttToken.getUserContext());
            issubscribe = true;
            sysreadMac();
        }

        @Override
        public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
            Log.e("1221", "getUserContext =" + iMqttToken.getUserContext());
            Log.e("1221", "onFailure =" + throwable.getMessage());
            issubscribe = false;
        }
    };
    /**
     * Connect result handler. Subscribing is started only from here, so topics must be set before
     * connService is called; a failed connect is not retried because automatic reconnect is off.
     */
    IMqttActionListener myconnCallbac = new IMqttActionListener() {
        @Override
        public void onSuccess(IMqttToken iMqttToken) {
            subscribe();
        }


        @Override
        public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
            issubscribe = false;
            Log.e("--", "onFailure exception " + throwable.getMessage());
        }
    };
    private mqttError merror;

    public interface mqttError {
        void mqttError(String error);
        void connection(boolean connected,String error);

        void connectionLost();
    }

    public void setmqttError(mqttError merror) {
        this.merror = merror;
    }

    public BindMsg mbindMsg;

    public void setbindMsg(BindMsg bindMsg) {
        this.mbindMsg = bindMsg;
    }

    public interface BindMsg {
        void binddev(String dev, String name);
    }

    public String tmac = "";
    /**
     * connectionLost only notifies the listener, so reconnecting is left to the caller.
     */
    private MqttCallback callback = new MqttCallback() {

        @Override
        public void connectionLost(Throwable throwable) {
            Log.e("Lost", "cause 1 " + throwable.getMessage());
            if (merror != null) {
                merror.connectionLost();
            }
        }

        @Override
        public void messageArrived(String topic, MqttMessage msg) throws Exception {
            // The payload is turned into lowercase hex, two digits per byte, for the log only, so
            // bytes 0x0a and 0xff give "0aff".
            byte[] data = msg.getPayload();
            String hexStr = "";
            for (int i = 0; i < data.length; i++) {
                hexStr += String.format("%02x", data[i]);
            }
            // A topic containing dev_pub_ counts as a device reply: the prefix is removed and the
            // rest, lowercased, is reported as the device id, so dev_pub_AB12 reports ab12.
            if (topic.contains("dev_pub_")) {
                String mac = topic.replace("dev_pub_", "").toLowerCase();
                if (mbindMsg != null) {
                    mbindMsg.binddev(mac, "");
                } else {
                    Log.e("-MA--", "mbindMsg==null");
                }
            }
            Log.e("Arrived0", "topic " + topic + " message len " + data.length + " data=" + hexStr);
            // For each prefix in Contants.checktpcs that the topic contains, the prefix, the word
            // clientid and any /connected or /disconnected are removed, and the rest is reported
            // only when exactly 17 characters remain; connect and disconnect events lead to the
            // same binddev call.
            for (String online : Contants.checktpcs) {
                if (topic.contains(online)) {
                    String rest = topic.replace(online, "");
                    String mac = rest.replace("clientid", "")
                            .replace("/disconnected", "")
                            .replace("/connected", "")
                            .toLowerCase();
                    if (mac != null && mac.length() == 17) {
                        if (mbindMsg != null) {
                            mbindMsg.binddev(mac, "");
                        }
                    }
                }
            }
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {

        }
    };
    public String apBssid = "";

    private MQTTAdmin1() {

    }

    /**
     * Subscribes every entry of topics at QoS 2 with user context "123", which the subscription
     * handler logs; when not connected the call is skipped without any error report.
     */
    public void subscribe() {
        if (topics != null) {
            int[] Qos = new int[0];
            if (topics.length > 0) {
                Qos = new int[topics.length];
                for (int i = 0; i < Qos.length; i++) {
                    Qos[i] = 2;
                }
            }
            try {
                if (isConnected())
                    mClient.subscribe(topics, Qos, "123", subscribecallback);
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    }

    private String service = "tcp://test.mosquitto.org:1883"; //MQTT 服务器地址
    private int prot = 1883;
    private String[] topics = new String[]{
            "topic1", "topic2", "1221"    //订阅 topic
    };

    public void setApBssid(String apBssid) {
        this.apBssid = apBssid;
    }

    /**
     * Lazily creates the single shared instance; later calls return the same object with its
     * settings and client.
     */
    public static MQTTAdmin1 init() {
        if (mMQTTAdmin == null) {
            mMQTTAdmin = new MQTTAdmin1();
        }
        return mMQTTAdmin;
    }

    /**
     * Appends the current time in milliseconds to the id, so each call yields a new client id;
     * setting isOptions lets connService proceed.
     */
    public void setService(String ip, int port, String id) {
        service = "tcp://" + ip + ":" + port;
        clientId = id + System.currentTimeMillis(); //订阅的 Client id
        isOptions = true;
    }

    public String dev_sub_ = "";
    public String dev_pub_ = "";

    /**
     * Replaces topics with dev_sub_ and dev_pub_ built from apBssid, followed by every entry of
     * Contants.onlines; with two onlines entries the list becomes four topics. Call setApBssid
     * first, otherwise both names end without a suffix.
     */
    public void setTopic() {
        if (this.topics != null && this.topics.length >= 2) {
            this.dev_sub_ = "dev_sub_" + apBssid;
            this.dev_pub_ = "dev_pub_" + apBssid;
            this.topics = new String[Contants.onlines.length + 2];
            this.topics[0] = this.dev_sub_;
            this.topics[1] = this.dev_pub_;
            for (int i = 0; i < Contants.onlines.length; i++) {
                this.topics[i + 2] = Contants.onlines[i];
            }
        }
    }

    public byte[] timeData = new byte[]{0, 0};
    public boolean isRead = false;

    /**
     * Does nothing before setService or after disconnect clears isOptions; each call rebuilds the
     * options and creates a new client.
     */
    public void connService() {
        if (!isOptions) {
            return;
        }
        Log.e("conn2", "配网 connService");
        initMqttConnectionOptions();
        initClient(service, clientId, callback, mOptions, topics);
    }

    public long timel = -1;

    /**
     * Hands readMac to a new thread so it runs outside the subscription callback; readMac starts
     * yet another thread for the send.
     */
    public void sysreadMac() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.e("sy", "sysreadMac");
                mMQTTAdmin.readMac();
            }
        }).start();
    }
    public int readNum = 0;
    public boolean isOptions = false;
    public boolean send = true;

    public void stopRead() {
        send = false;
    }

    private void initMqttConnectionOptions() {
        mOptions = new MqttConnectOptions();
        mOptions.setAutomaticReconnect(false);//no automatic MQTT reconnect
        mOptions.setCleanSession(true);//MQTT session will be reset after this connection is disconnected
        mOptions.setConnectionTimeout(10);//MQTT connection time out
        mOptions.setKeepAliveInterval(10); //MQTT ping interval
        // Caps messages awaiting acknowledgement at 30; Paho rejects further publishes with an
        // MqttException until some complete.
        mOptions.setMaxInflight(30);
        mOptions.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);//MQTT protocol version

    }

    /**
     * Creates the client on a new thread and starts an asynchronous connect; until this thread
     * runs mClient is null and isConnected reports false. Messages are kept only in memory. The
     * topics parameter is not read here; subscribe uses the field later.
     */
    private void initClient(final String serviceAddr, final String clientId, final MqttCallback callback,
                            final MqttConnectOptions options, final String[] topics) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    MemoryPersistence pres = new MemoryPersistence();
                    mClient = new MqttAsyncClient(serviceAddr, clientId, pres);
                    mClient.setCallback(callback);
                    mClient.connect(options, null, myconnCallbac);
                } catch (MqttException e) {
                    Log.e("--", e.getMessage() + " " + e.getCause());
                    e.printStackTrace();
                }
            }
        }).start();
    }

    boolean isSendRead = false;

    public void readMac() {
        Log.e("--", "readMac");
        isSendRead = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] cmd0 = new byte[]{(byte) 0xfc, (byte) 0xf0,
                        0x00, 0x00, 0x00, 0x00, 0x00,
                        0, 0, 0x00, 0x00, 0, 0, 0, 0x00,
                        (byte) 0xfd,};
                // The checksum is the XOR of bytes 1 through 13, stored in byte 14 just before the
                // end byte; byte 0 is left out.
                byte sum = 0x00;
                for (int i = 1; i < 14; i++) {
                    sum ^= cmd0[i];
                }
                cmd0[14] = (byte) (sum & 0xff);
                sendData(cmd0);
            }
        }).start();
    }

    /**
     * Publishes at QoS 2 to any topic without waiting for delivery; failures reach the mqttError
     * listener as message plus cause.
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
     * Publishes at QoS 1 to the dev_sub_ topic built by setTopic, without waiting for delivery.
     */
    public void sendData(byte[] data) {
        MqttMessage message = new MqttMessage();
        message.setPayload(data);
        message.setQos(1);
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
     * False until initClient's thread has created the client.
     */
    public boolean isConnected() {
        if (mClient == null) {
            return false;
        }
        return mClient.isConnected();
    }

    /**
     * Clearing isOptions makes connService do nothing until setService runs again; the client
     * object itself is kept.
     */
    public void disconnect() {
        isOptions = false;
        isSendRead = false;
        try {
            if (mClient != null)
                mClient.disconnect();
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the same checksummed frame as readMac, waits one second, then publishes it to the
     * topic named by mac at QoS 1, blocking only its own thread.
     */
    public void readLightState(final String mac) {
        Log.e("--", "readLightState " + mac);
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] cmd0 = new byte[]{(byte) 0xfc, (byte) 0xf0,
                        0x00, 0x00, 0x00, 0x00, 0x00,
                        0, 0, 0x00, 0x00, 0, 0, 0, 0x00,
                        (byte) 0xfd,};
                byte sum = 0x00;
                for (int i = 1; i < 14; i++) {
                    sum ^= cmd0[i];
                }
                cmd0[14] = (byte) (sum & 0xff);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                sendData(mac, cmd0, 1);
            }
        }).start();
    }

    /**
     * Synchronized and blocking: each call waits on its delivery token, so concurrent callers
     * publish one at a time and each stays blocked until delivery completes at the given QoS.
     */
    public synchronized void sendData(String topic, byte[] data, int qos) {

        MqttMessage message = new MqttMessage();
        message.setPayload(data);
        message.setQos(qos);
        message.setRetained(false);
        try {
            IMqttDeliveryToken token = mClient.publish(topic, message);
            token.waitForCompletion();
        } catch (MqttException e) {
            String msg = e.getMessage() + " " + e.getCause();
            Log.e("emsg", "emsg=" + msg);
            if (merror != null) {
                merror.mqttError(msg);
            }
            e.printStackTrace();
        }
    }
}
