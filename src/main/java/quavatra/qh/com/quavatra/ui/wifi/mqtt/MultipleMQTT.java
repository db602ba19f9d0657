/*
 * Keeps one MQTT connection to a broker through the Paho async client and speaks a small binary
 * frame protocol with Wi-Fi lights, each addressed by a mac string. Commands are published on
 * prefixWrite+mac, and answers are subscribed on prefixRead+mac. A caller picks broker and client
 * id with setService, lists the lights with setTopic, then calls connService. A successful connect
 * triggers subscribe, and a successful subscribe starts the read() thread, which sends state
 * queries until each light answers. The callback dispatches incoming frames by length and first
 * byte into the shared per-mac tables isReads, wifiColors, colors and timings. Command methods
 * build 16- or 178-byte frames closed by an XOR checksum on new threads, and the colour, mode and
 * on/off commands send only once isReads marks the light as having reported its state.
 */
package quavatra.qh.com.quavatra.ui.wifi.mqtt;

import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Set;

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
import quavatra.qh.com.quavatra.data.MyColor;
import quavatra.qh.com.quavatra.data.WifiColor;

public class MultipleMQTT
{
    /**
     * Broker address and port from the shared constants; setService combines host and prot into
     * the tcp URI that is actually connected to.
     */
    public static final String url=Contants.mqtturl;
    public static int prot = Contants.mqttprot;

    /**
     * Listener for online/offline changes and for upgrade or reset answers; it may stay null, and
     * every call site here checks it first.
     */
    private quavatra.qh.com.quavatra.ui.wifi.mqtt.OnlineState mOnlineState;
    /**
     * Replaced by a new client on every initClient run; it is null until the first connect
     * attempt, which isConnected treats as disconnected.
     */
    private MqttAsyncClient mClient;
    private MqttConnectOptions mOptions;
    private static MultipleMQTT instance;
    private String service = Contants.mqtturl;
    /** The broker this instance connects to; MultipleMQTT2 gives each instance its own. */
    protected String host = url;
    /**
     * Built by setService as the caller's prefix plus the current time in milliseconds, so each
     * setService call yields a different id.
     */
    private String clientId;
    /**
     * Topics subscribed and unsubscribed as one group; setTopic replaces these default names with
     * one read topic per light.
     */
    private String[] topics=new String[]{"topic1","topic2","topic3"};
    public final int iswaitsend=0;
    private final int readsetnum=20;
    public boolean isRead = false;

    public int readNum=0;
    /**
     * Keys are the light macs. Their set decides which read topics setTopic builds and which
     * lights sendData(byte[]) broadcasts to.
     */
    public Hashtable<String,String> mTopics=new Hashtable<String, String>();//这些是用来组的topic
    /**
     * Set by a successful subscribe and cleared on connection loss or on a failed subscribe,
     * unsubscribe or connect; connService uses it to choose between polling and resubscribing.
     */
    public boolean issubscribe=false;
    /**
     * Gate for connService: setService and both disconnect methods set it, and nothing in this
     * class clears it.
     */
    public boolean isOptions=false;
    /**
     * Start time of the latest connect attempt; initClient drops attempts made within 8000 ms of
     * it, and -1 lets the first one through.
     */
    private long conntime=-1;
    private long timeconn=-1;
    public int errorNum=0;
    public ArrayList<String> aTopics=new ArrayList<String>();
    public final boolean isdebug=false;
    /**
     * Per-light flag that turns true once a 0x11 state frame has arrived since the light's last
     * online or offline notice. Its key set is also the list of lights the read() thread polls,
     * and isRead() gates the colour, mode and on/off commands on it.
     */
    public Hashtable<String,Boolean> isReads=new Hashtable<String, Boolean>();
    /**
     * Latest 178-byte timer table per light, exactly as received; the setLightTimming methods edit
     * it and resend it, so timers can only be changed after one table has arrived.
     */
    public Hashtable<String, byte[]> timings=new Hashtable<String, byte[]>();//定时器数据

    /**
     * Last state decoded from each light's 0x11 frame, plus the on/off flag that open() sets
     * locally; sendRGB, sendw and sendmod check its firmware type before sending.
     */
    public Hashtable<String, WifiColor> wifiColors=new Hashtable<String, WifiColor>();//灯的状态
    /**
     * Colour last sent or reported per light; sendRGB and sendPro read it to scale brightness, and
     * each colour or white command overwrites it.
     */
    public Hashtable<String, MyColor> colors=new Hashtable<String, MyColor>();//灯的颜色状态

    /**
     * setTopic(topic, isRefresh) sets this to false for every listed light.
     */
    public Hashtable<String,Boolean> connecteds=new Hashtable<String, Boolean>();
    public Hashtable<String,Long> sendTimes=new Hashtable<String, Long>();

    /**
     * This class subscribes to prefixRead+mac and publishes to prefixWrite+mac, so stripping
     * either prefix from a topic leaves the mac.
     */
    public String  prefixRead = "dev_pub_";
    public String  prefixWrite = "dev_sub_";

    /**
     * Default Paho callback, replaceable through setMqttCallback; the value this field holds when
     * initClient runs is the one attached to the new client.
     */
    private MqttCallback callback = new MqttCallback()
    {
        @Override
        public void connectionLost(Throwable cause)
        {
            // Clearing isReads empties the polling list and makes isRead false for every light, so
            // gated commands stop until fresh state frames arrive; isReads is only refilled by
            // setTopic.
            Log.e("Lost", "cause " + cause.getMessage());
            isReads.clear();
            issubscribe = false;
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) throws Exception
        {
            byte[] data = message.getPayload();
            // Hex dump of the payload, two lowercase digits per byte, used only by the log below;
            // for example the bytes 0x11 and 0x0a give "110a".
            String hexStr = "";
            for (int i = 0; i < data.length; i++)
            {
                hexStr = hexStr + String.format("%02x", data[i]);
            }
            if (topic.contains(prefixRead))
                Log.e("Arrived", "topic " + topic + " message len " + data.length + " data=" + hexStr);
            //设备上下线通知
            for (String online : Contants.checktpcs)
            {
                // Presence notices: removing the matched prefix and the markers clientid,
                // /disconnected and /connected must leave a 17-character mac that is already a key
                // in isReads, otherwise the notice is ignored.
                if (topic.contains(online))
                {
                    String rest = topic.replace(online, "");
                    String mac = rest.replace("clientid", "").replace("/disconnected", "").replace("/connected", "");
                    if (mac != null && mac.length() == 17 && isReads.containsKey(mac))
                    {
                        // A notice counts as online unless it contains /disconnected. Either way
                        // the light is marked unread, so it gets no gated commands until its next
                        // state frame; an online light also gets a state query at once.
                        boolean isonline = !rest.contains("/disconnected");
                        if (isonline)
                            readLightState(mac);
                        isReads.put(mac, false);
                        if (mOnlineState != null)
                            mOnlineState.online(mac, isonline);
                    }
                }
            }
            // A 178-byte frame on a write topic triggers a clock sync to that light through
            // checkdate.
            if (topic.contains(prefixWrite) && data.length == 178)
            {
                String mac = topic.replace(prefixWrite, "");
                checkdate(mac);
            }
            // A 178-byte frame on a read topic is the light's timer table; it is cached whole for
            // the setLightTimming methods.
            if (topic.contains(prefixRead) && data.length == 178)
            {
                String mac = topic.replace(prefixRead, "");
                timings.put(mac, data);
            }
            // For a topic without the read prefix this leaves the topic unchanged, but mac is only
            // used below under a prefixRead check.
            String mac = topic.replace(prefixRead, "");
            // 16-byte answers go to readResult, which looks only at their first two bytes.
            if (topic.contains(prefixRead) && data != null && data.length == 16)
                readResult(mac, data, mOnlineState);
            //灯状态
            if (topic.contains(prefixRead) && data.length == 23 && data[0] == 0x11)
            {
                // A 23-byte frame starting 0x11 is the light's state. It marks the light read,
                // which removes it from polling and enables gated commands, fills fresh colour
                // objects, asks for the timer table and reports the light online.
                isReads.put(mac, true);
                WifiColor wcolor = new WifiColor();
                MyColor mcolor = new MyColor();
                readState(data, wcolor, mcolor);
                readLightTiming(mac);
                wifiColors.put(mac, wcolor);
                colors.put(mac, mcolor);
                if (mOnlineState != null)
                    mOnlineState.online(mac, true);
            }
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token)
        {
        }
    };

    /**
     * Thread of the latest read() call; every call creates and starts a new one.
     */
    public Thread mThread;
    /**
     * While isread holds, the thread makes up to readnummax passes: with the default of 5, readnum
     * runs 1 to 5, and the sixth pass sees 6 > 5 and returns. Each pass sends a state query to
     * every light still unread, pausing 10 ms after each light, then sleeps sleepTime. Callers set
     * isread and zero readnum before calling, as setTopic and the subscribe callback do.
     */
    public void read()
    {
        mThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                while (isread)
                {
                    readnum++;
                    if(readnum > readnummax)return;
                    Hashtable<String,Boolean> mtable = new Hashtable<String, Boolean>();
                    // The loop works on a copy, so the callback and setTopic can change isReads
                    // while a pass is running.
                    mtable.putAll(isReads);
                    Log.e("read","isReads " + isReads.size());
                    Log.e("read","read " + mtable.size());
                    Set<String> mset = mtable.keySet();
                    for(String key : mset)
                    {
                        boolean readed = mtable.get(key);
                        if(!readed)
                        {
                            readLightState(key);
                        }
                        try
                        {
                            Thread.sleep(10);
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }

                    }
                    try
                    {
                        // sleepTime is read on every pass, so a change takes effect at the next
                        // pause.
                        Thread.sleep(sleepTime);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }

                }

            }
        });
        mThread.start();
    }

    public void setMqttCallback(MqttCallback callback1)
    {
        // Null is ignored and the current callback is kept; a new callback only reaches a client
        // at the next initClient.
        if(callback1 != null)callback = callback1;
    }

    /**
     * Protected, so subclasses can create instances besides the shared one that init() returns.
     */
    protected MultipleMQTT(){
    };
    /**
     * Returns the shared instance, creating it on the first call.
     */
    public static MultipleMQTT init()
    {
        if(instance == null)instance = new MultipleMQTT();
        return instance;
    }
    /**
     * Must run before connService, which does nothing until isOptions is set here.
     */
    public void setService(String pre) {
        long now = System.currentTimeMillis();
        service = "tcp://" + host + ":" + prot;
        clientId = pre + now;
        isOptions = true;
    }


    public void setmqttError(mqttError error)
    {
        merror = error;
    }
    /**
     * Receives publish errors and disconnect notices; it may be null, and every use checks it.
     */
    private mqttError merror;

    public void setOnlineState(quavatra.qh.com.quavatra.ui.wifi.mqtt.OnlineState state)
    {
        mOnlineState = state;
    }

    /**
     * Replaces the light list. Each mac gets a read topic and, if it is new, an unread entry in
     * isReads, while existing flags are kept. Every entry of Contants.onlines is appended so that
     * presence notices are subscribed too, and polling is re-armed by setting isread and zeroing
     * readnum. The new topics array is used by the next subscribe or unsubscribe, not by a
     * subscription already in place.
     */
    public void setTopic(Hashtable<String,String> topic) {
        try
        {
            mTopics.clear();
            mTopics.putAll(topic);
            // If the copy fails, aTopics is still emptied, so the rebuild below starts from an
            // empty list.
            aTopics.clear();

        }
        catch (Exception e)
        {
            aTopics.clear();
        }
        isread = true;
        readnum = 0;
        Set<String> keys = mTopics.keySet();
        try
        {
            for (String mac : keys) {
                aTopics.add(prefixRead + mac);
                if(!isReads.containsKey(mac))isReads.put(mac, false);
            }
            for(String str : Contants.onlines)
            {
                aTopics.add(str);
            }
            // Copied into a new array of the list's size. If iterating mTopics throws
            // ConcurrentModificationException, the exception is logged and topics keeps its
            // previous value.
            topics = new String[aTopics.size()];
            for (int i = 0; i < aTopics.size(); i++) {
                topics[i] = aTopics.get(i);
            }
        }
        catch (ConcurrentModificationException e)
        {
            Log.e("error", "ConcurrentModificationException " + e.getMessage() );
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            Log.e("error", "ArrayIndexOutOfBoundsException " + e.getMessage() );
        }
        catch (Exception e)
        {

        }

    }
    /**
     * Variant that also resets connecteds to false for every light but appends no presence topics,
     * so topics ends up holding only the read topics.
     */
    public void setTopic(Hashtable<String,String> topic,boolean isRefresh) {

        mTopics.clear();
        mTopics.putAll(topic);
        aTopics.clear();
        connecteds.clear();
        isread = true;
        readnum = 0;
        Set<String> keys = mTopics.keySet();
        try
        {
            for (String mac : keys) {
                aTopics.add(prefixRead + mac);
                connecteds.put(mac,false);
                if(!isReads.containsKey(mac))isReads.put(mac, false);
            }
            topics = new String[aTopics.size()];
            for (int i = 0; i < aTopics.size(); i++) {
                topics[i] = aTopics.get(i);
            }
        }
        catch (ConcurrentModificationException e)
        {

        }
        catch (ArrayIndexOutOfBoundsException e)
        {

        }

    }
    /**
     * Time of the last connService call that got past the 100 ms guard.
     */
    public long tt=-1;
    /**
     * Forgets all light state and stops polling: with isread false, the read() loop leaves at its
     * next check after its current sleep. On Android, Thread.stop throws
     * UnsupportedOperationException, which the catch absorbs.
     */
    public void clearData()
    {
        isReads.clear();//重新连接初始化设备状态
        wifiColors.clear();
        issubscribe=false;
        isread=false;
        if(mThread != null && mThread.isAlive())
        {
            try
            {
                mThread.stop();
            }
            catch (UnsupportedOperationException e)
            {

            }

        }
    }
    /**
     * Synchronized entry point for connecting. It returns early when setService has not run, or
     * when the call comes within 100 ms of the last accepted one. When not connected, it builds
     * fresh options and starts initClient; when connected and subscribed, it only restarts
     * polling; when connected but not subscribed, it unsubscribes, and the unsubscribe success
     * handler subscribes again.
     */
    public synchronized void connService() {
        errorNum=0;
        if(!isOptions)return;
        long now=System.currentTimeMillis();
        if(now-tt<100)return;
        tt=now;
        initMqttConnectionOptions();
        if(!isConnected())
        {
            initClient(service, clientId, callback, mOptions, topics);
        }
        else
        {
            if (issubscribe)
            {
                // read() runs here with whatever readnum holds, so after five finished passes the
                // new thread exits at once unless setTopic or a subscribe has reset it.
                read();//订阅后批量读取

            }
            else unsubscribe(true);
        }

        // These are readNum and isRead, which are separate from the readnum and isread that drive
        // read().
        readNum=0;
        isRead=false;
    }
    /**
     * Time of the last subscribe call; the success handler logs the subscribe latency from it.
     */
    public long subscribeT=-1;
    public String[] msubscribeTopics=new String[]{};
    /**
     * Subscribes to every entry of topics at QoS 0 in one request, and only when connected. The
     * QoS array has one entry per topic because the array form of Paho subscribe pairs the two
     * arrays by index. The outcome goes to subscribecallback.
     */
    public void subscribe() {
        subscribeT=System.currentTimeMillis();
        if(topics == null)return;
        int [] senQos= new int[]{};
        if(topics.length>0){
            senQos=new int[topics.length];
            for (int i = 0; i < senQos.length; i++) {
                senQos[i]=0;

                Log.e("--", "subscribe "+topics[i]+" qos="+senQos[i]);
            }

        }

        try {
            if (isConnected())mClient.subscribe(topics,senQos,"123", subscribecallback);

        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /**
     * On success it marks the subscription active, re-arms the poll counters and starts read(), so
     * lights are queried only after their answer topics are subscribed. On failure it only clears
     * issubscribe; nothing here retries.
     */
    IMqttActionListener subscribecallback=new IMqttActionListener() {
        @Override
        public void onSuccess(IMqttToken iMqttToken) {
            Object userContext = iMqttToken.getUserContext();
            Log.e("1221","getUserContext ="+userContext);
            Log.e("2","******* "+(System.currentTimeMillis()-subscribeT)+" *********");
            issubscribe=true;
            isread = true;
            readnum = 0;
            read();//订阅后批量读取
        }

        @Override
        public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
            Object userContext = iMqttToken.getUserContext();
            Log.e("1221","getUserContext ="+userContext);
            Log.e("1221","onFailure ="+throwable.getMessage());
            issubscribe=false;
        }
    };
    /**
     * Drops the current topics, only when connected, and on success calls subscribe(), which reads
     * topics at that moment; connService uses this path while connected. A failure leaves
     * issubscribe false.
     */
    public void unsubscribe(boolean resubs) {
        Log.e("--", "unsubscribe");
        if(topics ==  null)return;
        int[] senQos = new int[]{};
        if(topics.length>0){
            senQos=new int[topics.length];
            for (int i = 0; i < senQos.length; i++) {
                senQos[i]=0;
            }
        }
        try {
            if(isConnected())
            {
                IMqttActionListener unsubscribecallback=new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken iMqttToken) {
                        subscribe();
                    }

                    @Override
                    public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                        Log.e("unsubscribe","unsubscribe onFailure");
                        issubscribe=false;
                    }
                };
                mClient.unsubscribe(topics,"unsubscribe" ,unsubscribecallback);
            }

        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /**
     * 连接结果回调，连接成功后订阅
     */
    IMqttActionListener myconnCallbac=new IMqttActionListener() {
        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
            // With a clean session the broker keeps no earlier subscriptions, so each successful
            // connect has to subscribe again.
            subscribe();
        }

        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable e) {
            issubscribe=false;
            Log.e("--", "onFailure exception " + e.getMessage());
        }
    };
    /**
     * Options for every connect: a clean session each time, a 10 s connect timeout, a 60 s
     * keepalive, up to 1000 messages in flight, and MQTT 3.1.1.
     */
    private void initMqttConnectionOptions() {
        mOptions = new MqttConnectOptions();
        // With automatic reconnect off, reconnecting happens only through connService.
        mOptions.setAutomaticReconnect(false);
        mOptions.setCleanSession(true);
        mOptions.setConnectionTimeout(10);
        mOptions.setKeepAliveInterval(60);
        mOptions.setMaxInflight(1000);
        mOptions.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
    }

    /**
     * 针对不同的服务器地址
     * @param serverURI
     * @param clientId
     */
    private synchronized void initClient(final String serverURI, final String clientId, final MqttCallback callback, final MqttConnectOptions options, final String[] topics) {
        // Runs on its own thread so connService doesn't wait for client creation. An attempt
        // within 8000 ms of the previous one returns without doing anything. Each attempt builds a
        // new client with in-memory persistence, attaches the callback and connects
        // asynchronously, and myconnCallbac then subscribes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    long now=System.currentTimeMillis();
                    if(now-conntime>8000)conntime=now;
                    else return;
                    MemoryPersistence persistence = new MemoryPersistence();
                    mClient = new MqttAsyncClient(serverURI, clientId, persistence);
                    mClient.setCallback(callback);
                    mClient.connect(options, null, myconnCallbac);
                } catch (MqttException e) {
                    // On an error the method calls itself again with the current service and
                    // topics. The new thread applies its own 8000 ms check against the conntime
                    // just set, so inside that window it returns without connecting.
                    String ex=e.getMessage()+" 970 "+e.getCause()+" "+e.getReasonCode()+" "+e.getLocalizedMessage();
                    isOptions=true;
                    initClient(service, clientId, callback, mOptions, MultipleMQTT.this.topics);//连接失败时重连
                    Log.e("-1-", ex);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Polling settings for read(): the pause between passes in milliseconds, the loop switch, the
     * passes made so far and the pass limit.
     */
    public long sleepTime = 3000;
    public boolean isread = true;
    public int readnum = 0;
    public int readnummax = 5;
    /**
     * Switches timer slot which (0..5) on or off in the cached timer table, on a background
     * thread. It returns silently when no 178-byte table has arrived for the light or when which
     * is out of range. The cached array is edited in place, sent at QoS 1 when connected and
     * followed by a clock sync through checkdate, then stored back in timings.
     */
    public void setLightTimming(final String mac , final int which,final boolean isWork)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if(!timings.containsKey(mac))return;

                byte[] timing = timings.get(mac);
                if(timing == null || timing.length != 178 || which < 0 || which >= 6)return;
                Date date = new Date();
                Calendar c = Calendar.getInstance();
                c.setTime(date);

                int year = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH) + 1;
                int day = c.get(Calendar.DAY_OF_MONTH);
                int check = 0;
                // Frame header 0xcc, then 0xf0 at byte 1 where the query frames carry 0x0f.
                timing[0] = (byte) 0xcc;
                timing[1] = (byte) 0xf0;
                byte isStart = 0x0;
                if (!isWork)
                    isStart = 0x0f;
                else
                    isStart = (byte) 0xf0;
                // Each slot spans 29 bytes starting at which*29+2, so slot 2 covers bytes 60..88
                // and slot 5 covers bytes 147..175, just below the checksum at 176. The slot's
                // first byte is 0xf0 when isWork and 0x0f otherwise, followed by the two-digit
                // year, a zero, the month and the day of the edit.
                timing[which * 29 + 2] = isStart;
                timing[which * 29 + 3] = (byte) (((year) % 100) & 0xff);
                timing[which * 29 + 4] = 0x00;
                timing[which * 29 + 5] = (byte) ((month) & 0xff);
                timing[which * 29 + 6] = (byte) (day & 0xff);

                timing[which * 29 + 9] = 0;
                // The last byte of the slot is set to 0x0f.
                timing[which * 29 + 30] = 0x0f;
                timing[177] = (byte) 0xdd;
                // Checksum: the XOR of bytes 1 through 175, stored at 176; the 0xcc header at 0
                // and the 0xdd terminator at 177 lie outside it.
                for (int i = 1; i < 176; i++)
                {
                    check ^= timing[i];
                }

                timing[176] = (byte) (check & 0xff);
                if (isConnected())
                {
                    sendData(mac, timing);
                    checkdate(mac);
                }

                timings.put(mac, timing);
            }
        }).start();

    }
    /**
     * Same edit as the three-argument form, plus the trigger time (hour at +7, minute at +8), the
     * weekday at +10 and the action at +11. The action is 0x23 when isOpen and 0x24 otherwise, the
     * same codes open() sends. Unlike that form, it sends no clock sync afterwards.
     */
    public void setLightTimming(final String mac , final int which,final boolean isOpen,final boolean isWork,final int openHour,final int openMinute,final int weekday)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if(!timings.containsKey(mac))return;

                byte[] timing = timings.get(mac);
                if(timing == null || timing.length != 178 || which < 0 || which >= 6)return;
                Date date = new Date();
                Calendar c = Calendar.getInstance();
                c.setTime(date);

                int year = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH) + 1;
                int day = c.get(Calendar.DAY_OF_MONTH);
                int check = 0;
                timing[0] = (byte) 0xcc;
                timing[1] = (byte) 0xf0;
                byte isStart = 0x0;
                if (!isWork)
                    isStart = 0x0f;
                else
                    isStart = (byte) 0xf0;
                timing[which * 29 + 2] = isStart;
                timing[which * 29 + 3] = (byte) (((year) % 100) & 0xff);
                timing[which * 29 + 4] = 0x00;
                timing[which * 29 + 5] = (byte) ((month) & 0xff);
                timing[which * 29 + 6] = (byte) (day & 0xff);
                timing[which * 29 + 7] =  (byte) openHour;
                timing[which * 29 + 8] = (byte) openMinute;
                timing[which * 29 + 9] = 0;
                timing[which * 29 + 10] = (byte) weekday;
                timing[which * 29 + 11] = isOpen?(byte)0x23:(byte)0x24;
                timing[which * 29 + 30] = 0x0f;
                timing[177] = (byte) 0xdd;
                for (int i = 1; i < 176; i++)
                {
                    check ^= timing[i];
                }

                timing[176] = (byte) (check & 0xff);
                if (isConnected())
                {
                    sendData(mac, timing);
                }

                timings.put(mac, timing);
            }
        }).start();

    }
    /**
     * Asks one light for its timer table with a 178-byte query: header 0xcc 0x0f and all-zero
     * slots, so the checksum at 176 works out to 0x0f. It waits through up to four one-second
     * sleeps for a connection, since the fifth check breaks out, then sends at QoS 1. The answer
     * arrives as a 178-byte frame, which the callback caches in timings.
     */
    public void readLightTiming(final String mac)//查询定时器
    {
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {

                int check = 0;
                int count = 0;
                byte[] timing = new byte[178];
                timing[0] = (byte) 0xcc;
                timing[1] = 0x0f;
                timing[177] = (byte) 0xdd;
                for (int i = 1; i < 176; i++)
                {
                    check ^= timing[i];
                }

                timing[176] = (byte) (check & 0xff);
                while (!isConnected())
                {
                    count++;
                    if (count < 5)
                        try
                        {
                            Thread.sleep(1000);
                        }
                        catch (InterruptedException e)
                        {
                            Log.e("ee", "" + e.getMessage());
                            e.printStackTrace();
                        }
                    else
                        break;

                }

                if (isConnected())
                    sendData(mac, timing, 1);
            }
        });
        thread.start();
    }


    /**
     * Broadcast form: the same query goes to every light in mTopics through sendData(byte[]),
     * after the same wait for a connection.
     */
    public void readLightTiming()//查询定时器
    {
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {

                int check = 0;
                int count = 0;
                byte[] timing = new byte[178];
                timing[0] = (byte) 0xcc;
                timing[1] = 0x0f;
                timing[177] = (byte) 0xdd;
                for (int i = 1; i < 176; i++)
                {
                    check ^= timing[i];
                }

                timing[176] = (byte) (check & 0xff);
                while (!isConnected())
                {
                    count++;
                    if (count < 5)
                        try
                        {
                            Thread.sleep(1000);
                        }
                        catch (InterruptedException e)
                        {
                            Log.e("ee", "" + e.getMessage());
                            e.printStackTrace();
                        }
                    else
                        break;

                }

                if (isConnected())
                    sendData(timing);
            }
        });
        thread.start();
    }

    /**
     * Publishes to prefixWrite+mac at the given QoS, not retained, and blocks the calling thread
     * until Paho reports the delivery complete. Because the method is synchronized, sends from the
     * many command threads go out one at a time, and a slow delivery also holds up connService and
     * open(). mClient must already exist; publish failures go to merror as message plus cause.
     */
    public synchronized void sendData(String mac, final byte[] data, int qos) {
        Log.e("mqtt sendData", "sendData qos="+qos);
        MqttMessage message = new MqttMessage();
        message.setPayload(data);
        if(qos==1){
            message.setQos(qos);
        }
        else {
            message.setQos(qos);
        }

        message.setRetained(false);
        IMqttDeliveryToken token = null;


        try {
            token = mClient.publish(prefixWrite + mac, message);

            token.waitForCompletion();


        } catch (MqttException e) {
            String emsg=e.getMessage()+" "+e.getCause();
            Log.e("emsg","emsg="+emsg);
            if(merror!=null)merror.mqttError(emsg);
            e.printStackTrace();
        }
    }
    /**
     * Same publish at QoS 1, without the log line before sending.
     */
    public synchronized void sendData(String mac, final byte[] data) {
        MqttMessage message = new MqttMessage();
        message.setPayload(data);
        message.setQos(1);
        message.setRetained(false);
        IMqttDeliveryToken token = null;



        try {
            token = mClient.publish(prefixWrite + mac, message);

            token.waitForCompletion();


        } catch (MqttException e) {
            String emsg=e.getMessage()+" "+e.getCause();
            if(merror!=null)merror.mqttError(emsg);
            e.printStackTrace();
        }
    }
    /**
     * Publishes one message object to every light in mTopics at QoS 1, pausing 20 ms between
     * lights and not waiting for delivery. If mTopics changes during the loop, the caught
     * ConcurrentModificationException ends the broadcast at that point.
     */
    public synchronized void sendData(final byte[] data)
    {
        MqttMessage message = new MqttMessage();
        message.setPayload(data);
        message.setQos(1);
        message.setRetained(false);
        try
        {

            Set<String> ks = mTopics.keySet();
            for(String key : ks)
            {
                mClient.publish(prefixWrite + key, message);
                Thread.sleep(20);

            }

        }
        catch (MqttException e)
        {
            String emsg=e.getMessage()+" "+e.getCause();
            if(merror!=null)merror.mqttError(emsg);
            e.printStackTrace();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        catch (ConcurrentModificationException cme )
        {

        }
    }
    /**
     * False until a client exists, then whatever Paho reports.
     */
    public boolean isConnected()
    {
        if(mClient == null)return false;
        return mClient.isConnected();
    }

    /**
     * Clears the light state and sets isOptions so a later connService can reconnect, then
     * disconnects the client and tells merror with the text "disconnect". If the disconnect
     * throws, the exception is only printed and merror is not notified.
     */
    public void disconnect()
    {
        isOptions=true;
        wifiColors.clear();
        isReads.clear();//重新连接初始化设备状态
        try
        {
            if(mClient != null)
            {
                mClient.disconnect();
                if(merror!=null)merror.connection(false,"disconnect");

            }
        }
        catch (MqttException e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Same as disconnect(), but passes mac to merror in place of the fixed text.
     */
    public void disconnect(String mac)
    {
        isOptions=true;
        isReads.clear();//重新连接初始化设备状态
        wifiColors.clear();
        try
        {
            if(mClient != null)
            {
                mClient.disconnect();
                if(merror!=null)merror.connection(false,mac);
            }


        }
        catch (MqttException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * @param mac
     * @param br      brightness 亮度
     * @param isRetain
     */
    public void sendRGB(final String mac, final int br, final boolean isRetain)
    {
        // Each channel defaults to 10000, the top of the 0..10000 range, when no colour is known
        // for the light.
        int r = 10000;
        int g = 10000;
        int b = 10000;
        if(colors.containsKey(mac))
        {
           MyColor the = colors.get(mac);
            r = the.r;
            g = the.g;
            b = the.b;
        }

        // Brightness is clamped to 1..100 and scales each channel; for example r = 10000 at br =
        // 50 gives 5000, sent as the little-endian bytes 0x88, 0x13.
        int brightness = br;
        if(brightness <1) brightness = 1;
        if(brightness > 100) brightness = 100;
        final int cacheR=r*  brightness/ 100;
        final int cacheG =g*  brightness/ 100;
        final int cacheB=b* brightness/ 100;
        // Only a missing entry is filled, with the unscaled channels and white off; a known colour
        // stays as it was.
        if(!colors.containsKey(mac))
        {
            MyColor set = new MyColor();
            set.cw = 0;
            set.ww = 0;
            set.r = r;
            set.g = g;
            set.b = b;
            colors.put(mac,set);
        }
        final int cachebr = brightness;
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // 16-byte colour frame: 0x28 header, r, g and b as little-endian pairs in bytes
                // 1..6, white pairs zeroed, brightness at 11, 0x0f at 13 and 0x29 at 15.
                byte[] buf = new byte[16];
                buf[0] = 0x28;
                buf[1] = (byte) (cacheR & 0xff);
                buf[2] = (byte) ((cacheR >> 8) & 0xff);

                buf[3] = (byte) (cacheG & 0xff);
                buf[4] = (byte) ((cacheG >> 8) & 0xff);

                buf[5] = (byte) (cacheB & 0xff);
                buf[6] = (byte) ((cacheB >> 8) & 0xff);
                buf[7] = 0;
                buf[8] = 0;
                buf[9] = 0;
                buf[10] = 0;
                buf[11] = (byte) cachebr;
                buf[12] = 0x00;
                buf[13] = (byte) 0x0f;
                buf[14] = 0x00;
                buf[15] = 0x29;
                // Checksum: the XOR of bytes 1..13 goes into byte 14. check is a char, so negative
                // bytes sign-extend, but only the low 8 bits are kept.
                char check = 0;
                for (int i = 1; i < 14; i++)
                {
                    check ^= buf[i];
                }
                buf[14] = (byte) (check & 0xff);
                // Sent only after the light has reported its state, at QoS 0 and not retained in
                // both branches.
                if(isRead(mac))
                {
                 if (isRetain)
                            sendData(mac, buf,0);
                        else
                            sendData(mac, buf,0);

                }

            }
        }).start();
    }

    /**
     * @param mac
     * @param br      0~100
     */
    public void sendPro(final String mac, int br,boolean isRetain)
    {

        // Picks a colour or a white command from the light's last known state: the colours entry
        // first, else the decoded wifiColors entry. With no known state, both white defaults are
        // 10000, so a white command is sent.
        int ww = 10000;
        int cw = 10000;
        int red=0,green=0,blue=0;
        if(colors.containsKey(mac))
        {
            MyColor ww_cw_tmp = colors.get(mac);
            red=ww_cw_tmp.r*br/100;
            green=ww_cw_tmp.g*br/100;
            blue=ww_cw_tmp.b*br/100;
            ww =ww_cw_tmp.ww;
            cw =ww_cw_tmp.cw;
        }
        else {
            WifiColor ww_cw_tmp2 = null;
            if(wifiColors.containsKey(mac))
                 ww_cw_tmp2 = wifiColors.get(mac);
            if(ww_cw_tmp2!=null) {
                red=ww_cw_tmp2.r*br/100;
                green=ww_cw_tmp2.g*br/100;
                blue=ww_cw_tmp2.b*br/100;
                ww = ww_cw_tmp2.ww*br/100;
                cw = ww_cw_tmp2.cw*br/100;
            }
        }
        // A non-zero warm or cool value is replaced by 10000*br/100, so br = 40 gives 4000 and the
        // white level follows br alone.
        if(ww!=0) {
            ww = 10000*br/100;
        }
        if(cw!=0) {
            cw = 10000*br/100;
        }
        // With both whites zero, every branch hands over to sendRGB, which rescales the stored
        // colour.
        if(ww==0&&cw==0){
            if(colors.containsKey(mac))
            {
                sendRGB(mac,br,isRetain);
            }
            else if(wifiColors.containsKey(mac)){
                sendRGB(mac,br,isRetain);
            }
            else sendRGB(mac,br,isRetain);
        }
        else {
            // cw comes before ww here, matching the order of sendw's parameters.
            sendw(mac,cw,ww,0,br,isRetain);
        }
    }

    /**
     * @param mac，
     * @param r，[0-10000]
     * @param g，
     * @param b，
     * @param br，亮度百分比[0~100]
     * @param isRetain
     */
    public void sendRGB(final String mac, int r, int g, int b, int br, final boolean isRetain)
    {
        // br is clamped to 1..100 before scaling; for example g = 8000 at br = 25 gives 2000.
        if(br<1)br=1;
        if(br>100)br=100;
        final int cacheR=r*  br/ 100;
        final int cacheG =g* br/ 100;
        final int cacheB=b* br/ 100;
        final int  cachebr=br;
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                byte[] buf = new byte[16];
                buf[0] = 0x28;
                buf[1] = (byte) (cacheR & 0xff);
                buf[2] = (byte) ((cacheR >> 8) & 0xff);

                buf[3] = (byte) (cacheG & 0xff);
                buf[4] = (byte) ((cacheG >> 8) & 0xff);

                buf[5] = (byte) (cacheB & 0xff);
                buf[6] = (byte) ((cacheB >> 8) & 0xff);
                buf[7] = 0;
                buf[8] = 0;
                buf[9] = 0;
                buf[10] = 0;
                buf[11] = (byte) cachebr;
                buf[12]=0x00;
                buf[13] =(byte) 0x0f;
                buf[14] = 0x00;
                buf[15] = 0x29;
                char check = 0;
                for (int i = 1; i < 14; i++)
                {
                    check ^= buf[i];
                }
                buf[14] = (byte) (check & 0xff);
                // Sent only when the light has reported its state. A light with no wifiColors
                // entry gets no frame but its colour is still recorded, while a firmware type
                // other than 243, 244 or 245 makes the thread return before the colour is
                // recorded.
                if(isRead(mac))
                {
                    WifiColor redgreenbule=null;
                    if(wifiColors.containsKey(mac))
                        redgreenbule=wifiColors.get(mac);

                    if(redgreenbule!=null) {
                        if(redgreenbule.firmwareytpe!=243&&redgreenbule.firmwareytpe!=244&&redgreenbule.firmwareytpe!=245)return;
                        if (isRetain)
                            sendData(mac, buf, 0);
                        else
                            sendData(mac, buf, 0);
                    }
                    // Stores the unscaled channels with white zeroed, changing the existing entry
                    // in place when there is one.
                    if(colors.containsKey(mac)){
                        MyColor the = colors.get(mac);
                        the.cw = 0;
                        the.ww = 0;
                        the.r = r;
                        the.g = g;
                        the.b = b;
                        colors.put(mac, the);
                    }
                    else {
                        MyColor set = new MyColor();
                        set.cw = 0;
                        set.ww = 0;
                        set.r = r;
                        set.g = g;
                        set.b = b;
                        colors.put(mac, set);
                    }

                }


            }
        }).start();

    }

    /**
     * @param mac，
     * @param cw，[0-10000]
     * @param ww
     * @param xiao，[0-255]，这里是涂级别的，如果没有就传0
     * @param br，亮度百分比[0~100]
     * @param isRetain
     */
    public void sendw(final String mac, final int cw,final int ww, final int xiao,final int br, final boolean isRetain)
    {

        // White frame: colour pairs zeroed, ww at bytes 7..8 and cw at 9..10 little-endian, xiao
        // at 12, and 0xf0 at 13 where the colour frame has 0x0f.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                byte[] buf = new byte[16];
                buf[0] = 0x28;
                buf[1] = 0;
                buf[2] = 0;

                buf[3] = 0;
                buf[4] = 0;

                buf[5] = 0;
                buf[6] = 0;

                buf[7] = (byte) (ww & 0xff);
                buf[8] = (byte) ((ww >> 8) & 0xff);

                buf[9] = (byte) (cw & 0xff);
                buf[10] = (byte) ((cw >> 8) & 0xff);
                buf[11] = 0;
                buf[12] = (byte) (xiao & 0xff);
                buf[13] = (byte) 0xf0;
                buf[14] = 0;
                buf[15] = 0x29;
                // The checksum over bytes 1..13 is taken now and written to byte 14 further down;
                // the colour-table update in between doesn't touch buf.
                char check = 0;
                for (int i = 1; i < 14; i++)
                {
                    check ^= buf[i];
                }
                //更新状态

                if(colors.containsKey(mac))
                {
                    // The white values replace any stored colour, with r, g and b zeroed, before
                    // any send check, so the table changes even when nothing is sent.
                    final MyColor the = colors.get(mac);
                    the.ww = ww;
                    the.cw = cw;
                    the.r = 0;
                    the.g = 0;
                    the.b = 0;
                    colors.put(mac,the);
                }
                else
                {
                    MyColor set= new MyColor();
                    set.ww = ww;
                    set.cw = cw;
                    set.r = 0;
                    set.g = 0;
                    set.b = 0;
                    colors.put(mac,set);
                }

                buf[14] = (byte) (check & 0xff);
                WifiColor redgreenbule=wifiColors.get(mac);

                // Lights whose decoded firmware type is 243 get no white frame; otherwise it is
                // sent at QoS 0 once isRead holds.
                if(redgreenbule!=null && redgreenbule.firmwareytpe == 243)return;
                  if(isRead(mac))
                {
                         if (isRetain)
                            sendData(mac, buf, 0);
                        else
                            sendData(mac, buf,0);

                }

            }
        }).start();

    }

    /**
     * @param mac，
     * @param mod,灯模式
     * @param sp，灯速度
     * @param br，亮度百分比[0~100]
     */
    public void sendmod(final String mac, final int mod,final int sp,final int br)
    {

        // Mode frame: 0x66 header, mode at byte 1, speed at 3, brightness at 5, 0x99 at 15 and the
        // XOR of bytes 1..13 at 14. It is sent only to lights that have reported state with
        // firmware type 243, 244 or 245.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                byte[] buf = new byte[16];
                buf[0] = (byte) 0x66;
                buf[1] = (byte) (mod & 0xff);
                buf[2] = (byte) 0;

                buf[3] = (byte) (sp & 0xff);
                buf[4] = 0;

                buf[5] = (byte) (br & 0xff);
                buf[6] = 0;


                buf[7] = 0;
                buf[8] = 0;
                buf[9] = 0;
                buf[10] = 0;
                buf[11] = 0;
                buf[12] = (byte) 0x00;
                buf[13] = (byte) 0;
                buf[14] = 0;
                buf[15] = (byte) 0x99;
                char check = 0;
                for (int i = 1; i < 14; i++)
                {
                    check ^= buf[i];
                }
                buf[14] = (byte) (check & 0xff);
                if(isRead(mac)) {
                    WifiColor redgreenbule=null;
                    if(wifiColors.containsKey(mac))
                        redgreenbule=wifiColors.get(mac);
                    if(redgreenbule!=null&&(redgreenbule.firmwareytpe==243||redgreenbule.firmwareytpe==244||redgreenbule.firmwareytpe==245))
                        sendData(mac, buf,0);
                }

            }
        }).start();

    }

    /**
     * Sends the phone's local time to one light at QoS 1 as a 16-byte frame from 0xb0 to 0xb1. It
     * carries the year little-endian in bytes 1..2, then month (1..12), day, hour, minute, second
     * and weekday, 0xf0 at 9 and the XOR of bytes 1..13 at 14. The time is read before the send
     * thread starts.
     */
    public void checkdate(final String mac)
    {
        Log.e("mac","checkdate "+mac );
        Date date = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so this gives 0 for Sunday up to 6 for
        // Saturday; the switch passes 1..6 through and sends 0 for anything else.
        int weekDay = c.get(Calendar.DAY_OF_WEEK) - 1;
        if (weekDay < 0)
            weekDay = 0;
        final int y = c.get(Calendar.YEAR);
        final int m = c.get(Calendar.MONTH) + 1;
        final int d = c.get(Calendar.DAY_OF_MONTH);
        final int h = c.get(Calendar.HOUR_OF_DAY);
        final int mi = c.get(Calendar.MINUTE);
        final int s = c.get(Calendar.SECOND);
        final int w;
        switch (weekDay)
        {
            case 1:
                w = 0x01;
                break;
            case 2:
                w = 0x02;
                break;
            case 3:
                w = 0x03;
                break;
            case 4:
                w = 0x04;
                break;
            case 5:
                w = 0x05;
                break;
            case 6:
                w = 0x06;
                break;
            default:
                w = 0x0;
                break;
        }
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {

                byte[] buff = new byte[16];
                byte check = 0;
                buff[0] =(byte)0xb0 ;
                buff[1] = (byte) (y & 0xff);
                buff[2] = (byte) (y >> 8 &0xff);
                buff[3] = (byte) m;
                buff[4] = (byte) d;
                buff[5] = (byte) h;
                buff[6] = (byte) mi;
                buff[7] = (byte) s;
                buff[8] = (byte) w;
                buff[9] = (byte) 0xf0;
                buff[10] = 0;
                buff[11] = 0;
                buff[12] = 0;
                buff[13] = 0;
                buff[14] = 0;
                buff[15] = (byte) 0xb1;
                for (int i = 1; i < 14; i++)
                {
                    check ^= buff[i];

                }

                buff[14] = (byte) (check & 0xff);
                sendData(mac, buff);

            }


        });
        thread.start();


    }

    /**
     * Same timer-table query as readLightTiming(), broadcast with no wait for a connection, so
     * mClient must already exist.
     */
    public void readLightTimming()//查询所有灯的定时器
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                byte[] timing = new byte[178];
                char check = 0;
                timing[0] = (byte) 0xcc;
                timing[1] = 0x0f;
                timing[177] = (byte) 0xdd;
                for (int i = 1; i < 176; i++)
                {
                    check ^= timing[i];
                }
                timing[176] = (byte) (check & 0xff);
                sendData(timing);
            }
        }).start();
    }

    /**
     * Per-light query sent at QoS 1 straight away, without the connection wait that
     * readLightTiming(mac) does.
     */
    public void readLightTimming(final String mac)//查询定时器
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                byte[] timing = new byte[178];
                char check = 0;
                timing[0] = (byte) 0xcc;
                timing[1] = 0x0f;
                timing[177] = (byte) 0xdd;
                for (int i = 1; i < 176; i++)
                {
                    check ^= timing[i];
                }
                timing[176] = (byte) (check & 0xff);
                sendData(mac, timing);
            }
        }).start();
    }

    /**
     * @param mac
     * open 打开/关闭灯
     */

    public synchronized void open(final String mac, final boolean isopen, final boolean iswait)
    {
        // synchronized covers only starting this thread; the frame is built and sent on it. The
        // frame is 0xfa, the action, zeros, the checksum and 0xfb, with the action 0x23 for on and
        // 0x24 for off. Because every other payload byte is zero, the checksum equals the action
        // byte.
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] data = new byte[]{(byte) 0xfa, 0x23, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xfb};
                int open_on = 0x23;
                if (!isopen) {
                    open_on = 0x24;
                }

                data[1] = (byte) open_on;
                char check = 0;
                for (int i = 1; i < data.length - 2; i++) {
                    check = (char) (check ^ data[i]);
                }
                data[data.length - 2] = (byte) (check & 0xff);

                // Sent at QoS 0, and only after the light has reported its state.
                if (isRead(mac)) {

                        if (iswait)
                            sendData(mac, data, 0);
                        else
                            sendData(mac, data, 0);

                }
                // The local on/off flag is updated whether or not the frame was sent, creating a
                // bare WifiColor if the light has none.
                if (wifiColors.containsKey(mac)) {
                    WifiColor temp = wifiColors.get(mac);
                    if (temp != null) {
                        temp.isOpen = isopen;
                    }
                    wifiColors.put(mac, temp);

                } else {
                    WifiColor temp = new WifiColor();
                    temp.isOpen = isopen;
                    wifiColors.put(mac, temp);
                }
            }
        }).start();
    }

    /**
     * True only for lights whose 0x11 state frame has arrived since their last presence notice or
     * state clear; an unknown mac gives false.
     */
    public boolean isRead(String mac)
    {
        if (isReads.containsKey(mac))
            return isReads.get(mac);
        return false;
    }

    /**
     * 16-byte frame with 0xba at 0, 0xf1 at byte 1 and 0xab at 15, sent at QoS 1 without an isRead
     * check; its checksum works out to 0xf1. The light answers with a 0xae frame, which readResult
     * handles.
     */
    public void resetDevice(final String mac)//重置备份灯
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buff = new byte[16];
                char check = 0;
                buff[0] =(byte)0xba ;
                buff[1] = (byte) 0xf1;
                buff[2] = 0;
                buff[3] =0x0;
                buff[4] = 0x0;
                buff[5] = 0x0;
                buff[6] = 0x0;
                buff[7] = 0x0;
                buff[8] = 0;
                buff[9] =0x0;
                buff[10] = 0x0;
                buff[11] = 0;
                buff[12] = 0x0;
                buff[13] = 0x0;

                buff[15] = (byte) 0xab;
                for (int i = 1; i < 14; i++) {
                    check ^= buff[i];

                }

                buff[14] = (byte) (check & 0xff);
                sendData(mac, buff);
            }
        }).start();

    }
    /**
     * Same frame shape as resetDevice but with 0xf0 at byte 1, so its checksum is 0xf0.
     */
    public void unbind(final String mac)//解绑灯
    {
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                byte[] buff = new byte[16];
                char check = 0;
                buff[0] =(byte)0xba ;
                buff[1] = (byte) 0xf0;
                buff[2] = 0;
                buff[3] =0x0;
                buff[4] = 0x0;
                buff[5] = 0x0;
                buff[6] = 0x0;
                buff[7] = 0x0;
                buff[8] = 0;
                buff[9] =0x0;
                buff[10] = 0x0;
                buff[11] = 0;
                buff[12] = 0x0;
                buff[13] = 0x0;

                buff[15] = (byte) 0xab;
                for (int i = 1; i < 14; i++) {
                    check ^= buff[i];

                }

                buff[14] = (byte) (check & 0xff);
                sendData(mac, buff);
            }
        }).start();

    }
    /**
     * Frame from 0xa9 to 0x9a with 0xf0 at byte 1 and checksum 0xf0, sent at QoS 1; the answer is
     * a 0xa7 frame that readResult passes to the upgrade callback.
     */
    public void upgrade(final String mac)//固件升级
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buff = new byte[16];
                char check = 0;
                buff[0] =(byte)0xa9 ;
                buff[1] = (byte) 0xf0;
                buff[2] = 0;
                buff[3] =0x0;
                buff[4] = 0x0;
                buff[5] = 0x0;
                buff[6] = 0x0;
                buff[7] = 0x0;
                buff[8] = 0;
                buff[9] =0x0;
                buff[10] = 0x0;
                buff[11] = 0;
                buff[12] = 0x0;
                buff[13] = 0x0;

                buff[15] = (byte) 0x9a;
                for (int i = 1; i < 14; i++) {
                    check ^= buff[i];

                }

                buff[14] = (byte) (check & 0xff);
                sendData(mac, buff);
            }
        }).start();

    }
    /**
     * State query from 0xfc to 0xfd with 0xf0 at byte 1 and checksum 0xf0. It is sent at QoS 0 to
     * one light after a one-second delay on its own thread, with no connection or isRead check.
     * The answer is the 23-byte 0x11 frame that messageArrived decodes.
     */
    public void readLightState(final String mac)
    {
        Log.e("--", "readLightState "+mac);
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {

                byte[] data = new byte[]{(byte) 0xfc,(byte)(0xf0)  , 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xfd};
                char check = 0;
                for (int i = 1; i < data.length - 2; i++)
                {
                    check = (char) (check ^ data[i]);
                }
                data[data.length - 2] = (byte) (check & 0xff);
                try
                {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                sendData(mac, data,0);

            }
        }).start();
    }

    /**
     * Listener contract keyed by light mac, with one callback each for presence changes, upgrade
     * results and reset results.
     */
    public interface OnlineState
    {
        void online(String mac,boolean isonline);
        void upgrade(String mac,boolean hasUpgraded);
        void resetDevice(String mac,boolean reseted);

    }
    /**
     * Error listener: publish failures arrive through mqttError with the exception's message and
     * cause, and disconnect() reports through connection(false, ...).
     */
    public interface mqttError
    {
        void mqttError(String emsg);
        void connectionLost();
        void connection(boolean connected,String emsg);
    }

    /** Reads a light's 23-byte state frame (0x11) into its colours; the LAN server (SocketServer) reads it so too. */
    public static void readState(byte[] data, WifiColor wcolor, MyColor mcolor)
    {
        // Five channels r, g, b, ww and cw come from little-endian pairs in bytes 1..10, clamped
        // to 0..10000; for example the bytes 0x10, 0x27 give 16 + 39*256 = 10000.
        int[] values = new int[5];
        for (int k = 0; k < 5; k++)
        {
            int value = (data[1 + k * 2] & 0xff) + (data[2 + k * 2] & 0xff) * 256;
            if (value <= 0) value = 0;
            if (value >= 10000) value = 10000;
            values[k] = value;
        }
        // Mode is little-endian in bytes 13..14; firmware is at 18, on/off at 19 (0x23 means on,
        // the code open() sends) and firmware type at 20.
        int mod = (data[14] & 0xff) * 256 + (data[13] & 0xff);
        if (mod <= 0) mod = 0;
        int firmware = data[18] & 0xff;
        int firmwareType = data[20] & 0xff;
        wcolor.r = values[0];
        mcolor.r = values[0];
        wcolor.g = values[1];
        mcolor.g = values[1];
        wcolor.b = values[2];
        mcolor.b = values[2];
        wcolor.ww = values[3];
        mcolor.ww = values[3];
        wcolor.cw = values[4];
        mcolor.cw = values[4];
        // rgbp and cwp keep the raw signed bytes 11 and 12, unlike the masked fields.
        wcolor.rgbp = data[11];
        wcolor.cwp = data[12];
        wcolor.mod = mod;
        wcolor.firmware = firmware;
        wcolor.firmwareytpe = firmwareType;
        wcolor.isOpen = (data[19] & 0xff) == 0x23;
        // A frame with all five channels zero, byte 11 equal to 30 and firmware type 244 or 245 is
        // stored as full warm white, ww = 10000, in both objects.
        if (values[0] + values[1] + values[2] + values[3] + values[4] == 0 && data[11] == 30
                && (firmwareType == 244 || firmwareType == 245))
        {
            wcolor.ww = 10000;
            mcolor.ww = 10000;
        }
    }

    /** Hands a light's 16-byte upgrade (A7) or reset (AE) answer to the state listener; the LAN server's answers too. */
    public static void readResult(String mac, byte[] data, quavatra.qh.com.quavatra.ui.wifi.mqtt.OnlineState mOnlineState)
    {
        //升级回复
        if ((data[0] & 0xff) == 0xa7)
        {
            // Upgrade answer: it counts as success when byte 1 is 0xf0.
            if (mOnlineState != null)
                mOnlineState.upgrade(mac, (data[1] & 0xff) == 0xf0);
        }
        //重置回复
        if ((data[0] & 0xff) == 0xae)
        {
            // Reset answer: 0xf1 at byte 1 reports success and 0x1f reports failure; any other
            // value notifies nothing.
            if ((data[1] & 0xff) == 0xf1)
            {
                if (mOnlineState != null)
                    mOnlineState.resetDevice(mac, true);
            }
            else if ((data[1] & 0xff) == 0x1f && mOnlineState != null)
            {
                mOnlineState.resetDevice(mac, false);
            }
        }
    }
}
