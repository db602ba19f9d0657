/*
 * Runs a TCP server that lights connect to, keeps one reader thread per connection keyed by the
 * light's IP address, and offers static methods that build command frames and write them to a
 * chosen light. Every frame has a head byte, a body, a checksum at length-2 (the XOR of bytes 1
 * through length-3) and a tail byte. The static hashtables are shared by the send methods, which
 * run on a fresh thread per call, and by the reader threads, which fill them from the lights'
 * replies. The send methods read the stored firmware type, state and timer table from them. Each
 * accepted connection is registered first, then started, then asked for its state.
 */
package quavatra.qh.com.quavatra.ui.wifi.tcp;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import quavatra.qh.com.quavatra.data.MyColor;
import quavatra.qh.com.quavatra.data.WifiColor;
import quavatra.qh.com.quavatra.ui.wifi.mqtt.MultipleMQTT;

/**
 * SocketServer的本地服务器端，
 * 实时监听客户端。
 */

public class SocketServer {
    /**
     * Listening socket, opened on servicePort by initServerSocket; accept() on it drives the
     * connection loop.
     */
    private ServerSocket serverSocket;

    private Socket socket;
    String tag="ss";


    /**
     * Port used by the no-argument constructor; the int constructor overwrites it before the
     * socket is opened.
     */
    private int servicePort = 18266;

    //保存客户端的信息，用键值对。
    public static Hashtable<String, ServerThread> mServerThreads = new
            Hashtable<String, ServerThread>();

    /**
     * Raw payload bytes of a light's MAC, keyed by IP; written by ServerThread.received only when
     * the decoded MAC string is 17 characters long, and dropped when that IP's current connection
     * ends.
     */
    public static Hashtable<String,byte[]> deviccemacsbyte=new Hashtable<>();

    /**
     * Last known colour per IP. A 0x11 state frame replaces it, and the RGB and white send methods
     * overwrite its fields. The RGB methods store the values as passed, before any brightness
     * scaling.
     */
    public static Hashtable<String,MyColor> colors=new Hashtable<>();
    public static Hashtable<String,WifiColor> mWifiColor=new Hashtable<>();

    private String deviceIP="127.0.0.1";

    /**
     * Last 0xCC timer frame (178 bytes) received from each light; both setLightTimming overloads
     * edit this very array in place and send it back.
     */
    public static Hashtable<String,byte[]> timmings=new Hashtable<>();

    /**
     * MAC string per IP, as "xx:xx:xx:xx:xx:xx" or as the text the light reported with its
     * dev_sub_/dev_pub_ prefix removed; stored only when 17 characters long.
     */
    public static Hashtable<String,String> deviccemacs=new Hashtable<>();

    /**
     * Maps each connected IP to itself; set when a connection is accepted and removed together
     * with the other per-IP entries when that connection's thread ends.
     */
    public static Hashtable<String,String> connecteddevicceip=new Hashtable<>();

    /**
     * Error callback; service is "service" when the accept loop fails and the light's IP when a
     * read or write on one connection fails. It runs on whichever thread hit the error.
     */
    public interface SocketServerInterfaceError {
        void socketServerError(String service, String error);
    }

    /**
     * Error listener shared by the accept loop and every ServerThread; each caller checks it for
     * null before use, so leaving it unset only silences errors.
     */
    public static SocketServerInterfaceError mSocketServerInterfaceError;

    public static void setSocketServerInterfaceError(SocketServerInterfaceError listener) {
        mSocketServerInterfaceError = listener;
    }

    //监听到的回调函数
    public static ReceivedDeviceDataInterface receivedDeviceData;

    /**
     * Installs the listener that every ServerThread calls after it has stored a frame in the
     * tables; one listener serves all connections.
     */
    public static void setReceivedDeviceDataInterface(ReceivedDeviceDataInterface receivedDeviceDataListener) {
        receivedDeviceData = receivedDeviceDataListener;

    }

    /**
     * Receives each complete frame with the sending light's IP; it is called on that connection's
     * reader thread, after the frame's contents have been written to the shared tables.
     */
    public interface ReceivedDeviceDataInterface {
        void receivedData(String ip, byte[] data);
    }

    /**
     * Opens the server on the default port and runs the accept loop on the calling thread, so the
     * constructor returns only after accept or the bind fails.
     */
    public SocketServer() {

        initServerSocket();
    }

    /**
     * Same as the default constructor but listens on the given port; the port must be set before
     * initServerSocket because that method binds immediately.
     */
    public SocketServer(int port) {
        this.servicePort = port;

        initServerSocket();

    }

    /**
     * 初始化ServerSocket
     */
    private void initServerSocket() {
        try {
            // Binding fails if the port is in use, which lands in the catch below and ends the
            // server before any connection is accepted.
            serverSocket = new ServerSocket(servicePort);
            Log.e("---", "***服务器即将启动，等待客户端的连接***");

            //不断的监听socket，如果有前来连接的，就启动一个服务线程来响应
            while (true) {
                // Blocks until a light connects; each connection gets its own ServerThread, so a
                // slow light never holds up later accepts.
                Socket socket = serverSocket.accept();
                ServerThread serverThread = new ServerThread(socket);
                InetAddress ia = socket.getInetAddress();
                // The thread must be in the tables before it starts (it removes itself when the
                // light goes) and before readLightState(ip) looks it up by IP. A second
                // connection from the same address replaces the earlier entry.
                mServerThreads.put(ia.getHostAddress().toString(), serverThread);
                connecteddevicceip.put(ia.getHostAddress().toString(),ia.getHostAddress().toString());
                serverThread.start();
                // Runs after start() so the reader is already waiting when the light answers the
                // state request; the 0x11 reply then fills mWifiColor and colors for this IP.
                readLightState(ia.getHostAddress().toString());

            }

        } catch (Exception e) {
            // Any exception leaves the while loop, so after one failure no further lights are
            // accepted; the listener is told with "service" as the source.
            if (mSocketServerInterfaceError != null) {
                mSocketServerInterfaceError.socketServerError("service", e.getMessage());
            }
        }

    }


    /**
     * Sends an RGB colour scaled by a brightness percentage. Each channel is multiplied by the
     * clamped brightness and divided by 100 before sending, and the brightness itself goes in byte
     * 11. The call returns at once while a worker thread does the lookup and the write.
     */
    public static void sendRGB(final String ip, final int r, final int g, final int b,
                               final int bri) {
        int cacher = r;
        int cacheg = g;
        int cacheb = b;

        int cachebr = bri;
        // Brightness is forced into 1..100; 0 or a negative value becomes 1 and 150 becomes 100,
        // so the scaled channels never exceed the inputs.
        if (cachebr < 1)
            cachebr = 1;
        if (cachebr > 100)
            cachebr = 100;
        // Integer arithmetic: r=200 at bri=50 gives 200*50/100 = 100, and r=255 at bri=1 gives 2;
        // the remainder is dropped.
        cacher = r * cachebr / 100;
        cacheg = g * cachebr / 100;
        cacheb = b * cachebr / 100;
        Log.e("ip", "ip=" + ip);
        Log.e("亮度", "cacheR=" + cacher + " cacheG=" + cacheg + " cacheB=" + cacheb);
        final int cacheR = cacher;
        final int cacheG = cacheg;
        final int cacheB = cacheb;
        final int cacheBr = cachebr;
        new Thread(new Runnable() {
            @Override
            public void run() {

                if (mServerThreads.containsKey(ip)) {
                    ServerThread serverThread = mServerThreads.get(ip);
                    // Layout: 0x28 head, R, G and B as low byte then high byte at 1–6, zeros for
                    // the white channels at 7–10, brightness at 11, 0x0F at 13, checksum at 14,
                    // 0x29 tail.
                    byte[] data = {(byte) 0x28, (byte) (cacheR & 0xFF), (byte) ((cacheR >> 8) & 0xFF), (byte) (cacheG & 0xFF),
                            (byte) ((cacheG >> 8) & 0xFF), (byte) (cacheB & 0xFF), (byte) ((cacheB >> 8) & 0xFF),
                            (byte) (0x00), (byte) (0x00),
                            (byte) (0x00), (byte) (0x00),
                            (byte) cacheBr, (byte) (0x00), (byte) (0x0F), (byte) (0x00), (byte) (0x29)};
                    // XOR of indices 1 through 13, leaving out the head, the checksum slot and the
                    // tail; summing a byte with ^= keeps the result in one byte, so no overflow
                    // handling is needed.
                    byte sum = 0;
                    for (int i = 1; i < data.length - 2; i++) {
                        sum ^= data[i];
                    }
                    data[14] = (byte) (sum & 0xFF);

                    // 只有固件类型 0xf3/0xf4/0xf5 支持RGB
                    if(mWifiColor.containsKey(ip)){
                        WifiColor localWifiColor=mWifiColor.get(ip);
                        if(null!=localWifiColor){
                            if(localWifiColor.firmwareytpe!=0xf3&&localWifiColor.firmwareytpe!=0xf4&&localWifiColor.firmwareytpe!=0xf5){
                                return;
                            }
                            if(null!=serverThread){
                                serverThread.sendData(data);
                            }
                        }
                    }

                    // The stored colour is the unscaled r, g, b with both whites zeroed. This runs
                    // only when the IP is connected. It runs even when no state entry exists for
                    // the IP, but not when the firmware check returned early.
                    if(colors.containsKey(ip)){
                        MyColor  mColor=colors.get(ip);
                        mColor.ww=0;
                        mColor.cw=0;
                        mColor.r=r;
                        mColor.g=g;
                        mColor.b=b;
                        colors.put(ip,mColor);
                    }else{
                        MyColor  mColor=new MyColor();
                        mColor.ww=0;
                        mColor.cw=0;
                        mColor.r=r;
                        mColor.g=g;
                        mColor.b=b;
                        colors.put(ip,mColor);
                    }
                }
            }
        }).start();
    }

    /**
     * Like the brightness overload but with the colour unscaled and the brightness byte fixed at
     * 0x64, which is 100, the top of the range the other overload allows.
     */
    public static void sendRGB(final String ip, final int r, final int g, final int b) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (mServerThreads.containsKey(ip)) {
                    ServerThread serverThread = mServerThreads.get(ip);
                    byte[] data = {(byte) 0x28, (byte) (r & 0xFF), (byte) ((r >> 8) & 0xFF), (byte)(g & 0xFF),
                            (byte) ((g >> 8) & 0xFF),(byte) (b & 0xFF), (byte) ((b >> 8) & 0xFF),
                            (byte) (0x00),(byte)(0x00),
                            (byte) (0x00),(byte)(0x00),
                            (byte) (0x64),(byte)(0x00), (byte) (0x0F), (byte) (0x00), (byte) (0x29)};
                    byte sum = 0;
                    for (int i = 1; i < data.length - 2; i++) {
                        sum ^= data[i];
                    }
                    data[14] = (byte) (sum & 0xFF);

                    // Without a mWifiColor entry for the IP nothing is written to the socket, yet
                    // the colour below is still recorded.
                    if(mWifiColor.containsKey(ip)){
                        WifiColor localWifiColor=mWifiColor.get(ip);
                        if(null!=localWifiColor){
                            if(localWifiColor.firmwareytpe!=0xf3&&localWifiColor.firmwareytpe!=0xf4&&localWifiColor.firmwareytpe!=0xf5){
                                return;
                            }
                            if(null!=serverThread){
                                serverThread.sendData(data);
                            }
                        }
                    }
                    if(colors.containsKey(ip)){
                        MyColor  mColor=colors.get(ip);
                        mColor.ww=0;
                        mColor.cw=0;
                        mColor.r=r;
                        mColor.g=g;
                        mColor.b=b;
                        colors.put(ip,mColor);
                    }else{
                        MyColor  mColor=new MyColor();
                        mColor.ww=0;
                        mColor.cw=0;
                        mColor.r=r;
                        mColor.g=g;
                        mColor.b=b;
                        colors.put(ip,mColor);
                    }

                }
            }
        }).start();
    }
    /**
     * Sends warm-white and cool-white levels with a mode byte. Lights whose firmware type is 0xf2,
     * 0xf4 or 0xf5 get the white frame. Any other known type gets a grey RGB frame instead, and
     * the call then returns without recording the colour.
     */
    public static void sendw(final String ip, final int cw, final int ww,final int bri,final int mod) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                if (mServerThreads.containsKey(ip)) {
                    ServerThread serverThread = mServerThreads.get(ip);
                    // Layout: 0x28 head, zero RGB at 1–6, ww low/high at 7–8, cw low/high at 9–10,
                    // zero at 11, mod at 12, 0xF0 at 13, checksum at 14, 0x29 tail.
                    byte[] data = {(byte) 0x28, (byte) (0x00), (byte) (0x00), (byte) (0x00),
                            (byte) (0x00), (byte) (0x00), (byte) (0x00),
                            (byte) (ww & 0xFF),(byte)((ww >> 8)& 0xFF),
                            (byte) (cw & 0xFF), (byte) ((cw >> 8)& 0xFF), (byte) (0x00),(byte)mod, (byte) (0xF0), (byte) (0x00), (byte) (0x29)};

                    byte sum = 0;
                    for (int i = 1; i < data.length - 2; i++) {
                        sum ^= data[i];
                    }
                    data[14] = (byte) (sum & 0xFF);
                    if(mWifiColor.containsKey(ip)){
                        WifiColor localWifiColor=mWifiColor.get(ip);
                        if(null!=localWifiColor){
                            // The white frame goes only to these three firmware types; a null
                            // WifiColor or a missing entry sends nothing and falls through to the
                            // colour update.
                            if(localWifiColor.firmwareytpe==0xf2||localWifiColor.firmwareytpe==0xf4||localWifiColor.firmwareytpe==0xf5){
                                if(null!=serverThread){
                                    serverThread.sendData(data);
                                }
                            }else{
                                // 不支持白光的固件：用相同亮度的RGB代替
                                int b=cw;
                                // The grey level is ww when it is positive, else cw: cw=80, ww=0
                                // sends 80 in each of R, G and B; cw=80, ww=30 sends 30.
                                if(ww>0){
                                    b=ww;
                                }
                                byte[] data2 = {(byte) 0x28, (byte) (b & 0xFF), (byte) ((b >> 8)& 0xFF),
                                        (byte) (b & 0xFF),(byte)((b >> 8)& 0xFF),
                                        (byte) (b & 0xFF),(byte) ((b >> 8)& 0xFF),
                                        (byte) (0x00),(byte)(0x00),
                                        (byte) (0x00),(byte)(0x00),
                                        (byte) (0x00),(byte)(0x00), (byte) (0x0F), (byte) (0x00), (byte) (0x29)};
                                byte sum1 = 0;
                                for (int i = 1; i < data2.length - 2; i++) {
                                    sum1 ^= data2[i];
                                }
                                data2[14] = (byte) (sum1 & 0xFF);
                                serverThread.sendData(data2);
                                Log.e("---","return");
                                // Returning here skips the colors update, so the stored colour
                                // keeps its previous values after a grey fallback.
                                return;
                            }
                        }
                    }

                }

                Log.e("---","colors.containsKey(ip)");
                // Sits outside the connection check, so the white levels are stored for the IP
                // even when no connection exists for it; r, g and b keep their earlier values.
                if(colors.containsKey(ip)){
                    MyColor  mColor=colors.get(ip);
                    mColor.ww=ww;
                    mColor.cw=cw;
                    colors.put(ip,mColor);
                }else{
                    MyColor  mColor=new MyColor();
                    mColor.ww=ww;
                    mColor.cw=cw;
                    colors.put(ip,mColor);

                }




            }
        }).start();
    }

    /**
     * Sends a mode frame with 0x66 head and 0x99 tail, with mod at 1, speed at 3 and brightness at
     * 5, each cut to its low byte. Unlike the colour methods it checks no firmware type and
     * records nothing in the tables.
     */
    public static void sendmod(final String ip, final int mod,final int speed,
                               final int brightness) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                if (mServerThreads.containsKey(ip)) {
                    ServerThread serverThread = mServerThreads.get(ip);
                    byte[] data = {(byte) 0x66, (byte) (mod & 0xFF), (byte) (0x00), (byte) (speed & 0xFF),
                            (byte) (0x00), (byte) (brightness & 0xFF), (byte) (0x00),
                            (byte) (0x00),(byte)(0x00),
                            (byte) (0x00),(byte)(0x00),
                            (byte) (0x00),(byte)(0x00), (byte) (0x00), (byte) (0x00), (byte) (0x99)};
                    byte sum = 0;
                    for (int i = 1; i < data.length - 2; i++) {
                        sum ^= data[i];
                    }
                    data[14] = (byte) (sum & 0xFF);
                    if (null != serverThread) {
                        serverThread.sendData(data);
                    }
                }


            }
        }).start();
    }
    /**
     * Broadcasts one colour to every connected light, with each channel's high byte placed before
     * its low byte and the brightness byte left at zero. Lights whose firmware is not
     * 0xf3/0xf4/0xf5 are skipped without any colour being recorded.
     */
    public static void sendRGB(final int r, final int g, final int b){
        new Thread(new Runnable() {
            @Override
            public void run() {
                for(String ip:mServerThreads.keySet()){
                    if (mServerThreads.containsKey(ip)) {
                        ServerThread serverThread = mServerThreads.get(ip);
                        byte[] data = {(byte) 0x28, (byte) ((r>>8) & 0xFF), (byte) ((r) & 0xFF), (byte)((g>>8) & 0xFF),
                                (byte) ((g) & 0xFF),(byte) ((b>>8) & 0xFF), (byte) ((b) & 0xFF),
                                (byte) (0x00),(byte)(0x00),
                                (byte) (0x00),(byte)(0x00),
                                (byte) (0x00),(byte)(0x00), (byte) (0x0F), (byte) (0x00), (byte) (0x29)};
                        byte sum = 0;
                        for (int i = 1; i < data.length - 2; i++) {
                            sum ^= data[i];
                        }
                        data[14] = (byte) (sum & 0xFF);


                        if(mWifiColor.containsKey(ip)){
                            WifiColor localWifiColor=mWifiColor.get(ip);
                            if(null!=localWifiColor){
                                if(localWifiColor.firmwareytpe!=0xf3&&localWifiColor.firmwareytpe!=0xf4&&localWifiColor.firmwareytpe!=0xf5){
                                    // continue skips both the send and the colour update for this
                                    // IP and moves to the next key.
                                    continue;
                                }
                                if(null!=serverThread){
                                    serverThread.sendData(data);
                                }
                            }
                        }
                    }

                    // Runs for every key not skipped above, including IPs that have no mWifiColor
                    // entry and so received nothing.
                    if(colors.containsKey(ip)){
                        MyColor  mColor=colors.get(ip);
                        mColor.ww=0;
                        mColor.cw=0;
                        mColor.r=r;
                        mColor.g=g;
                        mColor.b=b;
                        colors.put(ip,mColor);
                    }else{
                        MyColor  mColor=new MyColor();
                        mColor.ww=0;
                        mColor.cw=0;
                        mColor.r=r;
                        mColor.g=g;
                        mColor.b=b;
                        colors.put(ip,mColor);
                    }
                }
            }
        }).start();
    }


    /**
     * Asks every connected light for its state; replies arrive as 0x11 frames on each light's own
     * reader thread and refresh mWifiColor and colors.
     */
    public static void readLightState(){
        new Thread(new Runnable() {
            @Override
            public void run() {

                for(String ip:mServerThreads.keySet()){
                    if (mServerThreads.containsKey(ip)) {
                        ServerThread serverThread = mServerThreads.get(ip);
                        // Only byte 1 is non-zero among indices 1–13, so the checksum works out to
                        // 0xF0.
                        byte[] data = {(byte) 0xFC, (byte) 0xF0, (byte)(0x00), (byte)(0x00),
                                (byte) (0x00), (byte) (0x00), (byte)(0x00),
                                (byte) (0x00),(byte)(0x00),
                                (byte) (0x00),(byte)(0x00),
                                (byte) (0x00),(byte)(0x00), (byte) (0x00), (byte)(0x00), (byte)(0xFD)};
                        byte sum = 0;
                        for (int i = 1; i < data.length-2; i++) {
                            sum ^= data[i];
                        }
                        data[14] = (byte)(sum & 0xFF);
                        if (null != serverThread) {
                            Log.e("88","readLightState");
                            serverThread.sendData(data);
                            try {
                                // Pauses 50 ms after each light before writing to the next one; an
                                // interrupt only prints the trace and the loop carries on.
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }).start();
    }
    /**
     * Requests the state of one light; the accept loop calls it right after registering and
     * starting the connection's thread.
     */
    public void readLightState(final String ip){
        new Thread(new Runnable() {
            @Override
            public void run() {

                if (mServerThreads.containsKey(ip)) {
                    ServerThread serverThread = mServerThreads.get(ip);
                    byte[] data = {(byte) 0xFC, (byte) 0xF0, (byte)(0x00), (byte)(0x00),
                            (byte) (0x00), (byte) (0x00), (byte)(0x00),
                            (byte) (0x00),(byte)(0x00),
                            (byte) (0x00),(byte)(0x00),
                            (byte) (0x00),(byte)(0x00), (byte) (0x00), (byte)(0x00), (byte)(0xFD)};
                    byte sum = 0;
                    for (int i = 1; i < data.length-2; i++) {
                        sum ^= data[i];
                    }
                    data[14] = (byte)(sum & 0xFF);
                    if (null != serverThread) {
                        Log.e("88","readLightState");
                        serverThread.sendData(data);
                    }
                }
            }
        }).start();
    }

    /**
     * Sends the phone's current date, time and weekday to a light. The clock is read on the
     * calling thread, before the worker starts. The year goes low byte first, and byte 9 is 0xF0.
     */
    public static void checkdate(final String ip){

        Date date = new Date();

        Calendar mycalendar = Calendar.getInstance();
        mycalendar.setTime(date);
        // Calendar gives 1 for Sunday through 7 for Saturday, so week runs 0 to 6: a Wednesday (4)
        // becomes 3.
        int week = mycalendar.get(Calendar.DAY_OF_WEEK) - 1;

        if (week < 0)
            week = 0;
        final int my = mycalendar.get(Calendar.YEAR);
        final int mm = mycalendar.get(Calendar.MONTH) + 1;
        final int md = mycalendar.get(Calendar.DAY_OF_MONTH);
        final int mh = mycalendar.get(Calendar.HOUR_OF_DAY);
        final int mt = mycalendar.get(Calendar.MINUTE);
        final int ms = mycalendar.get(Calendar.SECOND);
        int wk=0;
        // The cases cover every value week can take, so wk always ends up equal to week.
        switch (week) {
            case 0:
                wk=0;
                break;
            case 1:
                wk=1;
                break;
            case 2:
                wk=2;
                break;
            case 3:
                wk=3;
                break;
            case 4:
                wk=4;
                break;
            case 5:
                wk=5;
                break;
            case 6:
                wk=6;
                break;
            default:
                break;
        }
        int ww=wk;
        new Thread(new Runnable() {
            @Override
            public void run() {

                if (mServerThreads.containsKey(ip)) {
                    ServerThread serverThread = mServerThreads.get(ip);
                    // Layout: 0xB0 head, year low at 1 and high at 2, month (1–12) at 3, day 4,
                    // hour 5, minute 6, second 7, weekday 8, 0xF0 at 9, checksum at 14, 0xB1 tail.
                    byte[] data = {(byte) 0xB0, (byte) (my&0XFF), (byte) ((my>>8)&0XFF), (byte)mm,
                            (byte) md, (byte) mh, (byte)mt,(byte)ms,(byte)ww,(byte)0xF0,
                            (byte) (0x00),(byte)(0x00),
                            (byte) (0x00),(byte)(0x00), (byte) (0x00), (byte)(0xB1)};
                    byte sum = 0;
                    for (int i = 1; i < data.length-2; i++) {
                        sum ^= data[i];
                    }
                    data[14] = (byte)(sum & 0xFF);
                    if (null != serverThread) {
                        serverThread.sendData(data);
                    }
                }
            }
        }).start();
    }
    /**
     * Same fields as checkdate, but the frame differs in two bytes: the year goes high byte first
     * at 1–2, and byte 9 is 0x0F instead of 0xF0.
     */
    public static void readcheckdate(final String ip){

        Date date = new Date();

        Calendar mycalendar = Calendar.getInstance();
        mycalendar.setTime(date);
        int week = mycalendar.get(Calendar.DAY_OF_WEEK) - 1;

        if (week < 0)
            week = 0;
        final int my = mycalendar.get(Calendar.YEAR);
        final int mm = mycalendar.get(Calendar.MONTH) + 1;
        final int md = mycalendar.get(Calendar.DAY_OF_MONTH);
        final int mh = mycalendar.get(Calendar.HOUR_OF_DAY);
        final int mt = mycalendar.get(Calendar.MINUTE);
        final int ms = mycalendar.get(Calendar.SECOND);
        int wk=0;
        switch (week) {
            case 0:
                wk=0;
                break;
            case 1:
                wk=1;
                break;
            case 2:
                wk=2;
                break;
            case 3:
                wk=3;
                break;
            case 4:
                wk=4;
                break;
            case 5:
                wk=5;
                break;
            case 6:
                wk=6;
                break;
            default:
                break;
        }
        int ww=wk;
        new Thread(new Runnable() {
            @Override
            public void run() {

                if (mServerThreads.containsKey(ip)) {
                    ServerThread serverThread = mServerThreads.get(ip);
                    byte[] data = {(byte) 0xB0, (byte) ((my>>8)&0XFF), (byte) (my&0XFF), (byte)mm,
                            (byte) md, (byte) mh, (byte)mt,(byte)ms,(byte)ww,(byte)0x0F,
                            (byte) (0x00),(byte)(0x00),
                            (byte) (0x00),(byte)(0x00), (byte) (0x00), (byte)(0xB1)};
                    byte sum = 0;
                    for (int i = 1; i < data.length-2; i++) {
                        sum ^= data[i];
                    }
                    data[14] = (byte)(sum & 0xFF);
                    if (null != serverThread) {
                        serverThread.sendData(data);
                    }
                }
            }
        }).start();

    }

    /**
     * Asks a light for its timer table. The reply is a 178-byte 0xCC frame that ServerThread
     * stores in timmings, and both setLightTimming overloads need it to be there.
     */
    public static void readLightTimming(final String ip){
        new Thread(new Runnable() {
            @Override
            public void run() {

                if (mServerThreads.containsKey(ip)) {
                    ServerThread serverThread = mServerThreads.get(ip);
                    // All bytes are zero except 0x0F at index 1, so the XOR over indices 1–175 is
                    // 0x0F, stored at 176 ahead of the 0xDD tail.
                    byte[] data = new byte[178];
                    data[0]=(byte)0xCC;
                    data[1]=(byte)0x0F;
                    data[data.length-1]=(byte)0xDD;
                    byte sum = 0;
                    for (int i = 1; i < data.length-2; i++) {
                        sum ^= data[i];
                    }
                    data[data.length-2] = (byte)(sum & 0xFF);
                    if (null != serverThread) {
                        serverThread.sendData(data);
                    }
                }
            }
        }).start();
    }

    /**
     * Rewrites slot num of the stored timer table with the current date and the always flag and
     * sends the whole table back. It does nothing when no table of the right size has been
     * received for the IP or when num is outside 0..5.
     */
    public static void setLightTimming(final String ip,final int num, final boolean alway){
        new Thread(new Runnable() {
            @Override
            public void run() {

                if (mServerThreads.containsKey(ip)) {
                    ServerThread serverThread = mServerThreads.get(ip);

                    // Without a prior 0xCC reply from readLightTimming there is nothing to edit,
                    // so the call silently does nothing.
                    if(timmings.containsKey(ip)){

                    }else{
                        return ;
                    }
                    byte[] data =timmings.get(ip);
                    if(null==data){
                        return;
                    }

                    // Six slots of 29 bytes starting at index 2 end at 175; slot 5 spans 147..175,
                    // just before the checksum at 176.
                    if(data.length!=178){
                        return;
                    }
                    if(num<0||num>=6){
                        return;
                    }
                    int my =0;
                    int mm=0;
                    int md=0;
                    int mh=0;
                    int mt=0;
                    int ms=0;
                    Date date;
                    Calendar mycalendar;
                    date = new Date();
                    mycalendar = Calendar.getInstance();
                    mycalendar.setTime(date);
                    my = mycalendar.get(Calendar.YEAR);
                    mm = mycalendar.get(Calendar.MONTH) + 1;
                    md = mycalendar.get(Calendar.DAY_OF_MONTH);
                    mh = mycalendar.get(Calendar.HOUR_OF_DAY);
                    mt = mycalendar.get(Calendar.MINUTE);
                    ms = mycalendar.get(Calendar.SECOND);
                    // 每个定时占29字节，从下标2开始
                    data[0]=(byte)0xCC;
                    // Byte 1 turns from the 0x0F of a read request into 0xF0. The array comes from
                    // timmings, so this edit and the slot edits below also change the stored
                    // table.
                    data[1]=(byte)0xF0;
                    if(alway){
                        data[2+29*num]=(byte)0xF0;
                    }else{
                        data[2+29*num]=(byte)0x0F;
                    }
                    // Keeps the last two decimal digits of the year, so a year ending in 07 is
                    // written as 7.
                    data[3+29*num]=(byte)(my%100);
                    data[4+29*num]=(byte)0;
                    data[5+29*num]=(byte)mm;
                    data[6+29*num]=(byte)md;
                    data[9+29*num]=(byte)0;
                    // Offset 28 in the slot is the last byte of that slot: 30+29*0 = 30 for slot 0
                    // and 30+29*5 = 175 for slot 5.
                    data[30+29*num]=(byte)0x0F;
                    data[data.length-1]=(byte)0xDD;
                    byte sum = 0;
                    for (int i = 1; i < data.length-2; i++) {
                        sum ^= data[i];
                    }
                    data[data.length-2] = (byte)(sum & 0xFF);
                    if (null != serverThread) {
                        serverThread.sendData(data);
                    }
                }
            }
        }).start();
    }

    /**
     * Full timer edit: besides the date it writes hour h at slot offset 5, minute m at 6, the mask
     * at 8 and an on/off byte at 9. isWork picks 0xF0 or 0x0F at offset 0. The same preconditions
     * apply as in the other overload.
     */
    public static void setLightTimming(final String ip,final int num, final boolean isOpen,final boolean isWork,final int h,final int m,final int mask){
        new Thread(new Runnable() {
            @Override
            public void run() {

                if (mServerThreads.containsKey(ip)) {
                    ServerThread serverThread = mServerThreads.get(ip);

                    if(timmings.containsKey(ip)){

                    }else{
                        return ;
                    }
                    byte[] data =timmings.get(ip);
                    if(null==data){
                        return;
                    }

                    if(data.length!=178){
                        return;
                    }
                    if(num<0||num>=6){
                        return;
                    }
                    int my =0;
                    int mm=0;
                    int md=0;
                    int mh=0;
                    int mcm=0;
                    int ms=0;
                    Date date;
                    Calendar mycalendar;
                    date = new Date();
                    mycalendar = Calendar.getInstance();
                    mycalendar.setTime(date);
                    my = mycalendar.get(Calendar.YEAR);
                    mm = mycalendar.get(Calendar.MONTH) + 1;
                    md = mycalendar.get(Calendar.DAY_OF_MONTH);
                    mh = mycalendar.get(Calendar.HOUR_OF_DAY);
                    mcm = mycalendar.get(Calendar.MINUTE);
                    ms = mycalendar.get(Calendar.SECOND);

                    data[0]=(byte)0xCC;
                    data[1]=(byte)0xF0;
                    if(isWork){
                        data[2+29*num]=(byte)0xF0;
                    }else{
                        data[2+29*num]=(byte)0x0F;
                    }
                    data[3+29*num]=(byte)(my%100);
                    data[4+29*num]=(byte)0;
                    data[5+29*num]=(byte)mm;
                    data[6+29*num]=(byte)md;
                    // h and m are cast straight to bytes, so values outside 0..255 wrap; the mask
                    // is stored as given.
                    data[7+29*num]=(byte)h;
                    data[8+29*num]=(byte)m;
                    data[9+29*num]=(byte)0;
                    data[10+29*num]=(byte)mask;

                    // 0x23 and 0x24 are the same on and off codes that open() places in byte 1 of
                    // its frame.
                    if(isOpen){
                        data[11+29*num]=(byte)0x23;
                    }else{
                        data[11+29*num]=(byte)0x24;
                    }
                    data[30+29*num]=(byte)0x0F;
                    data[data.length-1]=(byte)0xDD;
                    byte sum = 0;
                    for (int i = 1; i < data.length-2; i++) {
                        sum ^= data[i];
                    }
                    data[data.length-2] = (byte)(sum & 0xFF);
                    if (null != serverThread) {
                        serverThread.sendData(data);
                    }
                }
            }
        }).start();
    }

    public static void readDeviceInfo(){

    }
    /**
     * Asks a light for one item of device information, chosen by an index into types. An
     * out-of-range index returns before any thread is started.
     */
    public static void readDeviceInfo(final String ip,final int index){
        if(index<0||types.length<=index){
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {

                if (mServerThreads.containsKey(ip)) {
                    ServerThread serverThread = mServerThreads.get(ip);
                    byte[] data = new byte[42];
                    data[0]=(byte)0x34;
                    data[1]=(byte)0xF0;
                    // The frame is 42 bytes: 0x34 head, 0xF0 at 1, the type byte at 2 and 0x23
                    // tail. Index 0 puts 0x11 at byte 2, so the checksum is 0xF0 ^ 0x11 = 0xE1.
                    data[2]=types[index];
                    data[data.length-1]=(byte)0x23;
                    byte sum = 0;
                    for (int i = 1; i < data.length-2; i++) {
                        sum ^= data[i];
                    }
                    data[data.length-2] = (byte)(sum & 0xFF);
                    if (null != serverThread) {
                        serverThread.sendData(data);
                    }
                }
            }
        }).start();
    }
    /**
     * Closes every connection in the table; each connection's thread then removes its entries.
     */
    public static void closeShocker() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Iterates over a copy because each closed connection's thread removes itself from
                // mServerThreads, and changing the table while iterating it directly would disturb
                // the loop.
                for (ServerThread s : new ArrayList<ServerThread>(mServerThreads.values())) {
                    s.closesocket();
                }
            }
        }).start();
    }

    /**
     * Closing the socket ends the blocking read in that connection's run(). Because closed is set
     * first, no error is reported, and run()'s finally then clears every table entry for the IP.
     */
    public static void closeShocker(final String deviceIP) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (mServerThreads.containsKey(deviceIP)) {
                    ServerThread s = mServerThreads.get(deviceIP);
                    if (null != s) {

                        s.closesocket();

                    }
                }
            }
        }).start();



    }

    /**
     * Prefixes added to the MAC or topic by binddev and bingdev_pub; ServerThread.received strips
     * them from 0x12 replies to recover the bare MAC.
     */
    public static final String dev_sub_="dev_sub_";
    public static final String dev_pub_="dev_pub_";
    /**
     * Writes "dev_sub_" plus the MAC into a 42-byte 0x34 frame under type types[3]. Byte 1 is
     * 0x0F, byte 3 holds the payload length, the payload starts at 4, and the tail is 0x45.
     */
    public static void binddev(final String deviceIP, final String mac) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (mServerThreads.containsKey(deviceIP)) {
                    ServerThread s = mServerThreads.get(deviceIP);
                    // The encoded name has to fit in bytes 4..39; index 40 holds the checksum and
                    // 41 the tail, so the payload is at most 36 bytes.
                    String name=dev_sub_+mac;
                    byte[] by=name.getBytes();
                    byte[] data = new byte[42];
                    data[0] = (byte) 0x34;
                    data[1] = (byte) (0x0F);
                    data[2] = types[3];
                    data[3] = (byte) by.length;
                    for(int u=0;u<by.length;u++){
                        data[4+u] = by[u];
                    }
                    byte sum = 0;
                    for (int i = 1; i < data.length - 2; i++) {
                        sum ^= data[i];
                    }
                    data[data.length - 2] = (byte) (sum & 0xFF);

                    // The tail goes in after the checksum, which is safe because the XOR loop
                    // stops at index 39 and never reads index 41.
                    data[data.length - 1] = (byte) 0x45;
                    if (null != s) {
                        s.sendData(data);
                    }
                }
            }
        }).start();
    }

    /**
     * Same frame as binddev, but it carries "dev_pub_" plus the topic under type types[6] and logs
     * the name it sends.
     */
    public static void bingdev_pub(final String deviceIP, final String topic) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (mServerThreads.containsKey(deviceIP)) {
                    ServerThread s = mServerThreads.get(deviceIP);
                    String name=dev_pub_+topic;
                    Log.e("binddev","binddev dev_pub_ -  "+deviceIP+" "+name);
                    byte[] by=name.getBytes();
                    byte[] data = new byte[42];
                    data[0] = (byte) 0x34;
                    data[1] = (byte) (0x0F);
                    data[2] = types[6];
                    data[3] = (byte) by.length;
                    for(int u=0;u<by.length;u++){
                        data[4+u] = by[u];
                    }
                    byte sum = 0;
                    for (int i = 1; i < data.length - 2; i++) {
                        sum ^= data[i];
                    }
                    data[data.length - 2] = (byte) (sum & 0xFF);

                    data[data.length - 1] = (byte) 0x45;
                    if (null != s) {
                        s.sendData(data);
                    }
                }
            }
        }).start();
    }


    /**
     * Sends the client id unprefixed under type types[5], in the same 42-byte length-prefixed
     * frame as binddev.
     */
    public static void bingclientId(final String deviceIP, final String clientId) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (mServerThreads.containsKey(deviceIP)) {
                    ServerThread s = mServerThreads.get(deviceIP);

                    Log.e("binddev","binddev clientId -  "+deviceIP+" "+clientId);
                    byte[] by=clientId.getBytes();
                    byte[] data = new byte[42];
                    data[0] = (byte) 0x34;
                    data[1] = (byte) (0x0F);
                    data[2] = types[5];
                    data[3] = (byte) by.length;
                    for(int u=0;u<by.length;u++){
                        data[4+u] = by[u];
                    }
                    byte sum = 0;
                    for (int i = 1; i < data.length - 2; i++) {
                        sum ^= data[i];
                    }
                    data[data.length - 2] = (byte) (sum & 0xFF);

                    data[data.length - 1] = (byte) 0x45;
                    if (null != s) {
                        s.sendData(data);
                    }
                }
            }
        }).start();
    }
    /**
     * Sends num as text under type types[7] in the same 42-byte frame; the text is the string's
     * bytes, not a binary number.
     */
    public static void bingNum(final String deviceIP, final String num) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (mServerThreads.containsKey(deviceIP)) {
                    ServerThread s = mServerThreads.get(deviceIP);
                    byte[] by=num.getBytes();
                    byte[] data = new byte[42];
                    data[0] = (byte) 0x34;
                    data[1] = (byte) (0x0F);
                    data[2] = types[7];
                    data[3] = (byte) by.length;
                    for(int u=0;u<by.length;u++){
                        data[4+u] = by[u];
                    }
                    byte sum = 0;
                    for (int i = 1; i < data.length - 2; i++) {
                        sum ^= data[i];
                    }
                    data[data.length - 2] = (byte) (sum & 0xFF);

                    data[data.length - 1] = (byte) 0x45;
                    if (null != s) {
                        s.sendData(data);
                    }
                }
            }
        }).start();
    }


    /**
     * A 16-byte 0xBA/0xAB frame with 0xF0 at byte 1 and all other body bytes zero, so the checksum
     * is 0xF0.
     */
    public static void unbind(final String deviceIP) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (mServerThreads.containsKey(deviceIP)) {
                    ServerThread s = mServerThreads.get(deviceIP);
                    byte[] data = new byte[16];
                    data[0] = (byte) 0xBA;
                    data[1] = (byte) (0xF0);
                    byte sum = 0;
                    for (int i = 1; i < data.length - 2; i++) {
                        sum ^= data[i];
                    }
                    data[data.length - 2] = (byte) (sum & 0xFF);
                    data[data.length - 1] = (byte) 0xAB;
                    if (null != s) {
                        s.sendData(data);
                    }
                }
            }
        }).start();
    }

    /**
     * Same frame as unbind but with 0xF1 at byte 1, which also makes the checksum 0xF1.
     */
    public static void resetDevice(final String deviceIP) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (mServerThreads.containsKey(deviceIP)) {
                    ServerThread s = mServerThreads.get(deviceIP);
                    byte[] data = new byte[16];
                    data[0] = (byte) 0xBA;
                    data[1] = (byte) (0xF1);
                    byte sum = 0;
                    for (int i = 1; i < data.length - 2; i++) {
                        sum ^= data[i];
                    }
                    data[data.length - 2] = (byte) (sum & 0xFF);
                    data[data.length - 1] = (byte) 0xAB;
                    if (null != s) {
                        s.sendData(data);
                    }
                }
            }
        }).start();
    }
    /**
     * Type codes indexed by the device-info and binding methods; readDeviceInfo bounds-checks its
     * index against this array's length of eight.
     */
    public static final byte[] types={(byte)0x11,(byte)0x22,(byte)0x33,(byte)0x44,(byte)0x55,(byte)0x66, (byte)0x77, (byte)0x88};
    /**
     * Switches a light on or off with a 16-byte 0xFA/0xFB frame and records the new state in
     * mWifiColor. The state is recorded whether or not a connection exists.
     */
    public static void open(final String ip, final boolean isopen) {


        new Thread(new Runnable() {
            @Override
            public void run() {

                byte[] data = {(byte) 0xFA, (byte) 0x23, (byte) 0x00, (byte) 0x00,
                        (byte) 0x00, (byte) 0x00, (byte) 0x00,
                        (byte) 0x00,(byte)0x00,
                        (byte) 0x00,(byte)0x00,
                        (byte) 0x00,(byte)0x00,(byte) 0x00,(byte)0x00,(byte) 0xFB};

                if(isopen){
                    data[1]=(byte)0x23;
                }else{
                    data[1]=(byte)0x24;
                }

                // Byte 1 is the only non-zero byte among indices 1–13, so the checksum equals it:
                // 0x23 when opening, 0x24 when closing.
                byte sum = 0;
                for (int i = 1; i < data.length - 2; i++) {
                    sum ^= data[i];
                }
                Log.e("--","--kai -"+isopen);
                data[data.length - 2] = (byte)(sum & 0xFF);
                // With no connection for the IP the frame is dropped silently; the state update
                // below still runs.
                if (mServerThreads != null&&mServerThreads.containsKey(ip)) {
                    ServerThread s = mServerThreads.get(ip);
                    if (null != s) {
                        s.sendData(data);
                    }
                }

                // Only an existing entry is updated; a light that has not yet sent a 0x11 frame
                // gets no entry here.
                if(mWifiColor.containsKey(ip)){
                    WifiColor localWifiColor=mWifiColor.get(ip);
                    if(null!=localWifiColor){
                        localWifiColor.isOpen=isopen;
                    }
                    mWifiColor.put(ip,localWifiColor);
                }

            }
        }).start();

    }

    /**
     * Sends a 16-byte 0xA9/0x9A frame with 0xF0 at byte 1, whose checksum is therefore 0xF0; the
     * light's answer, if any, reaches receivedDeviceData.
     */
    public static void upgrade(final String deviceIP){
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (mServerThreads.containsKey(deviceIP)) {
                    ServerThread s = mServerThreads.get(deviceIP);
                    Log.e("upgrade","upgrade  "+deviceIP);
                    byte[] data = new byte[16];
                    data[0] = (byte) 0xA9;
                    data[1] = (byte) (0xF0);
                    byte sum = 0;
                    for (int i = 1; i < data.length - 2; i++) {
                        sum ^= data[i];
                    }
                    data[data.length - 2] = (byte) (sum & 0xFF);
                    data[data.length - 1] = (byte) 0x9A;
                    if (null != s) {
                        s.sendData(data);
                    }
                }
            }
        }).start();
    }

    /**
     * One light's connection: its own thread reads the frames the light sends, back to back, and
     * tells them apart by the first byte (11 state, 23 bytes; CC timer table, 178; 12 answer, 42;
     * A7/AE result, 16). An unknown byte is skipped. Each frame fills the tables under the light's
     * IP and then goes to receivedDeviceData. When the socket closes, the IP's entries go.
     */
    public static class ServerThread extends Thread {
        /**
         * The accepted connection; reads happen only on this thread, while writes may come from
         * any sender thread through sendData.
         */
        private final Socket socket;
        private final String ip;
        /**
         * Set by closesocket before closing, so the read failure that the close causes is not
         * reported as an error.
         */
        private volatile boolean closed;

        /**
         * The IP is captured once here and used as the key for every table entry this connection
         * writes or removes.
         */
        public ServerThread(Socket socket) {
            this.socket = socket;
            this.ip = socket.getInetAddress().getHostAddress();
        }

        /**
         * Returns the full frame length for a head byte, head included, or 0 for an unknown head:
         * 0x11 gives 23, so 22 more bytes are read.
         */
        private static int frameLength(int head) {
            switch (head) {
                case 0x11: return 23;
                case 0xCC: return 178;
                case 0x12: return 42;
                case 0xA7: case 0xAE: return 16;
                default: return 0;
            }
        }

        @Override
        public void run() {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                // read() returns -1 when the light closes the connection cleanly between frames,
                // which ends the loop and goes to finally.
                for (int head; (head = in.read()) >= 0; ) {
                    int n = frameLength(head);
                    // An unknown byte is dropped on its own, so the reader resynchronises one byte
                    // at a time until it meets a known head.
                    if (n == 0) continue;
                    byte[] f = new byte[n];
                    f[0] = (byte) head;
                    // Blocks until the rest of the frame has arrived, so partial TCP segments are
                    // joined; a close partway through throws EOFException.
                    in.readFully(f, 1, n - 1);
                    received(f);
                }
            } catch (EOFException e) {
                // the light closed mid-frame
            } catch (IOException e) {
                // An IOException after closesocket is expected and stays quiet; any other read
                // failure reaches the error listener with this IP.
                if (!closed && mSocketServerInterfaceError != null) {
                    mSocketServerInterfaceError.socketServerError(ip, e.getMessage());
                }
            } finally {
                // Closing again is harmless, since closesocket swallows the IOException, and it
                // makes sure the socket is released on every exit path.
                closesocket();
                // A newer connection from the same IP keeps its entries.
                if (mServerThreads.remove(ip, this)) {
                    connecteddevicceip.remove(ip);
                    mWifiColor.remove(ip);
                    colors.remove(ip);
                    timmings.remove(ip);
                    deviccemacs.remove(ip);
                    deviccemacsbyte.remove(ip);
                }
            }
        }

        /**
         * Stores a frame's contents under this connection's IP according to its head byte, then
         * passes the unchanged frame on. Frames other than 0x11, 0xCC and 0x12 touch no table.
         */
        private void received(byte[] f) {
            int head = f[0] & 0xFF;
            if (head == 0x11) {
                WifiColor w = new WifiColor();
                MyColor c = new MyColor();
                // Gets a new WifiColor and MyColor for each state frame, passes them to
                // MultipleMQTT.readState together with the frame, and stores them afterwards,
                // replacing any earlier entries.
                MultipleMQTT.readState(f, w, c);
                mWifiColor.put(ip, w);
                colors.put(ip, c);
            } else if (head == 0xCC) {
                // The frame array itself is stored, so setLightTimming later edits and resends
                // these very bytes.
                timmings.put(ip, f);
            } else if (head == 0x12) {
                // [3] payload length, [4..] payload: 6 MAC bytes, or ASCII "dev_sub_"/"dev_pub_" + mac.
                int len = Math.max(0, Math.min(f[3], 38));
                // f[3] is a signed byte, so values above 127 come out negative and clamp to 0. The
                // upper bound of 38 keeps 4+len within the 42-byte frame.
                String mac = "";
                for (int i = 0; i < len; i++) {
                    // Each byte becomes two lower-case hex digits joined by colons, so six bytes
                    // give 6*2+5 = 17 characters.
                    mac += (i == 0 ? "" : ":") + String.format("%02x", f[4 + i] & 0xFF);
                }
                if (len != 6) {
                    // Any other length is read as text and the prefixes are removed; a 25-byte
                    // "dev_sub_" plus 17-character MAC also leaves 17 characters.
                    mac = new String(f, 4, len).replace(dev_sub_, "").replace(dev_pub_, "");
                }
                // Only 17-character results are kept; any other length leaves the stored MAC
                // entries as they were.
                if (mac.length() == 17) {
                    deviccemacs.put(ip, mac);
                    deviccemacsbyte.put(ip, Arrays.copyOfRange(f, 4, 4 + len));
                }
            }
            // Runs after the table updates above, so a listener that reads the tables for this IP
            // already sees the new data.
            if (receivedDeviceData != null) {
                receivedDeviceData.receivedData(ip, f);
            }
        }

        /**
         * Synchronized because several sender threads can write to the same light at once; the
         * lock keeps each frame's bytes from interleaving with another's. A failed write is
         * reported but not retried.
         */
        public synchronized void sendData(byte[] data) {
            try {
                socket.getOutputStream().write(data);
                socket.getOutputStream().flush();
            } catch (IOException e) {
                if (mSocketServerInterfaceError != null) {
                    mSocketServerInterfaceError.socketServerError(ip, e.getMessage());
                }
            }
        }

        /**
         * Called by closeShocker from other threads and by run() itself; setting the volatile flag
         * before closing ensures the reader sees it when its read fails.
         */
        public void closesocket() {
            closed = true;
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
