/*
 * Keeps a single UDP helper that binds two sockets: one on SERVER_PORT whose thread receives
 * datagrams, and one on CLIENT_PORT used only to send. scanDevice sends a 46-byte frame holding
 * the local IPv4 address and num to SERVER_ADDR. The receive thread checks incoming 16-byte
 * frames, records each sender's MAC in scanningmac and passes the frame plus a prepared 12-byte
 * reply to DeviceMsg. setData sends any given bytes to the same address and port. If a port cannot
 * be bound its socket stays null: no receive thread starts, or the send paths return without
 * sending.
 */
package quavatra.qh.com.quavatra.ui.wifi.udp;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Hashtable;

import quavatra.qh.com.quavatra.constant.Contants;

public class MyUDP {

    /**
     * Destination for both scan frames and setData; because frames go to SERVER_PORT, the port
     * this class also listens on, its own frames can come back to its receive thread.
     */
    private static final String SERVER_ADDR = Contants.lanBroadcast;
    private static final int SERVER_PORT = 54321;
    private static final int CLIENT_PORT = 4000;


    private static final int BUF_LENGTH = 1024;

    private byte[] bufClient = new byte[BUF_LENGTH];
    private byte[] bufServer = new byte[BUF_LENGTH];//1024

    private DatagramPacket dpServerReceive;
    private DatagramPacket dpClientSend;
    private DatagramPacket dpClientReceive;

    private DatagramSocket client;
    private DatagramSocket server;

    private Thread threadClient;
    private Thread threadServer;

    private static MyUDP mMyUDP;
    private String num = "";
    public Context mContext;
    /**
     * Maps a sender's IPv4 text to its MAC text; it is static and shared across threads, a
     * repeated sender overwrites its earlier entry, and Hashtable's methods are synchronized.
     */
    public static Hashtable<String, String> scanningmac = new Hashtable<>();

    private DeviceMsg mDeviceMsg;

    public void setDeviceMsgInterface(DeviceMsg deviceMsg) {
        mDeviceMsg = deviceMsg;

    }

    int servernum = 0;

    /**
     * Sockets are created once here, and the receive thread starts inside createServer.
     */
    private MyUDP(Context context, String num) {
        if (client != null) {
            client.close();
            client = null;
        }
        if (server != null) {
            server.close();
            server = null;
        }
        createServer();
        createClient();
        mContext = context;
        this.num = num;
    }

    private void setNum(String num) {
        this.num = num;
    }

    /**
     * Only the first call builds the instance and binds the ports; later calls just replace num
     * and ignore the given context.
     */
    public static MyUDP initMyUDP(Context context, String num) {
        if (mMyUDP == null) {
            mMyUDP = new MyUDP(context, num);
        } else {
            mMyUDP.setNum(num);
        }

        return mMyUDP;
    }

    /**
     * On a bind failure the exception is only printed and client stays null, which scanDevice and
     * setData check before sending.
     */
    private void createClient() {
        try {
            client = new DatagramSocket(CLIENT_PORT);
            dpClientReceive = new DatagramPacket(bufClient, BUF_LENGTH);
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    /**
     * startServerThread is called only after the bind succeeds, so a failed bind leaves no receive
     * thread.
     */
    private void createServer() {
        try {
            server = new DatagramSocket(SERVER_PORT);
            dpServerReceive = new DatagramPacket(bufServer, BUF_LENGTH);
            startServerThread();
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds and sends one scan frame on a new thread. Layout: 0 = 0x55, 1..4 = local IPv4, 5..7
     * fixed bytes, 8..43 = bytes of num padded with zeros, 44 = XOR checksum, 45 = 0xff.
     */
    private void starClientThread() {

        threadClient = new Thread(new Runnable() {
            public void run() {
                try {
                    InetAddress local = InetAddress.getLocalHost();
                    InetAddress remote = InetAddress.getByName(SERVER_ADDR);
                    // Prepending and then stripping "/" leaves the bare address; when getIp
                    // returns null the text is "null", split yields one part and nothing is sent.
                    String str = "/" + getIp(mContext);
                    str = str.replace("/", "");
                    String[] ips = str.split("\\.");
                    if (ips != null && ips.length == 4) {

                        byte[] sendData = new byte[46];
                        sendData[0] = (byte) 0x55;
                        sendData[1] = (byte) (Integer.parseInt(ips[0]) & 0xff);
                        sendData[2] = (byte) (Integer.parseInt(ips[1]) & 0xff);
                        sendData[3] = (byte) (Integer.parseInt(ips[2]) & 0xff);
                        sendData[4] = (byte) (Integer.parseInt(ips[3]) & 0xff);

                        sendData[5] = (byte) 0x01;
                        sendData[6] = (byte) 0x31;
                        sendData[7] = (byte) 0xd4;
                        byte[] bpass = num.getBytes();
                        // num must fit in bytes 8..43, so more than 36 bytes in the platform
                        // default charset ends the thread without sending.
                        if (bpass.length > 36)
                            return;
                        for (int i = 0; i < bpass.length; i++) {
                            sendData[8 + i] = bpass[i];
                        }

                        byte sum = 0;
                        //校验和是从第一个数组（包头）到最后一个数组（密码）的异或
                        for (int i = 0; i < 44; i++) {
                            sum ^= sendData[i];
                        }
                        // The zero padding leaves the XOR unchanged, so only the header, address,
                        // fixed bytes and num affect the checksum.
                        sendData[44] = (byte) (sum & 0xff);
                        sendData[45] = (byte) 0xff;

                        dpClientSend = new DatagramPacket(sendData, sendData.length, remote, SERVER_PORT);
                        client.send(dpClientSend);
                    }

                } catch (IOException e) {
                    Log.e("e", "myudp " + e.getMessage());
                    e.printStackTrace();
                }
            }
        });
        threadClient.start();
    }

    /**
     * Reads a 2-byte big-endian length followed by modified UTF-8 from the datagram's own slice;
     * returns null if the bytes don't form such a string.
     */
    private String createReceiveData(DatagramPacket dp) {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
                dp.getData(), dp.getOffset(), dp.getLength()));
        String info = null;
        try {
            info = dis.readUTF();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return info;
    }

    /**
     * Returns the packet's backing array itself: the full 1024-byte buffer, not a copy sized to
     * the datagram.
     */
    private byte[] createReceivebytes(DatagramPacket dp) {
        return dp.getData();
    }

    /**
     * Inverse of createReceiveData: writes the length prefix and modified UTF-8, and returns an
     * empty array if writing fails.
     */
    private byte[] createSendData(String msg) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeUTF(msg);
            dos.close();
        } catch (IOException e) {
            e.printStackTrace();
            return new byte[]{};
        }
        return baos.toByteArray();
    }

    /**
     * The loop runs until receive throws, for example once the server socket is closed; the thread
     * then ends and is not restarted.
     */
    private void startServerThread() {

        threadServer = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    try {
                        server.receive(dpServerReceive);

                        //收发时的address的格式是“/192.168.1.10，发送地址时，要去掉/”。
                        String address = dpServerReceive.getAddress().toString();
                        // Computed for each datagram, so a change of local address is picked up;
                        // packet addresses print with a leading "/", hence the prefix for
                        // comparison.
                        String mip = "/" + getIp(mContext);
                        //过滤本机发出的搜索（也是自己发出的搜索数据包）
                        if (mip.equals(dpServerReceive.getAddress().toString()))
                            continue;
                        // receiveData is the same array the next receive fills, so DeviceMsg
                        // implementations must copy it before the next datagram arrives.
                        byte[] receiveData = createReceivebytes(dpServerReceive);
                        if (receiveData != null && receiveData.length > 0) {
                            String hexData = "";
                            for (byte b : receiveData) {
                                hexData += " " + String.format("%02x", b & 0x00FF);
                            }
                        }

                        // The buffer keeps older datagrams' bytes past this one's length.
                        if (dpServerReceive.getLength() >= 16 && (receiveData[0] & 0x00FF) == (byte) 0x55 && (receiveData[15] & 0x00FF) == 0xff && (receiveData[11] & 0x00FF) == (byte) 0x02) {

                            // Accepted frames have at least 16 bytes, with 0x55 at 0, 0x02 at 11
                            // and 0xff at 15; bytes 1..4 and 5..10 are read below.
                            String mips = mip.replace("/", "");
                            String[] ips = mips.split("\\.");

                            if (ips != null && ips.length == 4) {
                                // Reply layout: 0 = 0xaa, 1..4 = local IPv4, 5..8 = bytes 1..4 of
                                // the received frame, 9 = 1, 10 = XOR of bytes 0..9, 11 = 0xff.
                                byte[] sendData = new byte[12];
                                sendData[0] = (byte) 0xaa;
                                sendData[1] = (byte) (Integer.parseInt(ips[0]) & 0xff);
                                sendData[2] = (byte) (Integer.parseInt(ips[1]) & 0xff);
                                sendData[3] = (byte) (Integer.parseInt(ips[2]) & 0xff);
                                sendData[4] = (byte) (Integer.parseInt(ips[3]) & 0xff);

                                sendData[5] = receiveData[1];
                                sendData[6] = receiveData[2];
                                sendData[7] = receiveData[3];
                                sendData[8] = receiveData[4];
                                sendData[9] = 1;
                                sendData[10] = (byte) 0x00;
                                sendData[11] = (byte) 0xff;
                                byte sum = 0;
                                for (int i = 0; i < 10; i++) {
                                    sum ^= sendData[i];//异或
                                }
                                // Byte 10 lies outside the loop's range 0..9, so presetting it to
                                // zero does not change the sum.
                                sendData[10] = (byte) (sum & 0xff);//取出最后8位

                                // Bytes 5..10 of the received frame become six colon-separated
                                // lowercase hex pairs, such as "0a:1b:2c:3d:4e:5f".
                                String mac = String.format("%02x", receiveData[5] & 0x00FF) + ":" + String.format("%02x", receiveData[6] & 0x00FF) + ":" + String.format("%02x", receiveData[7] & 0x00FF) + ":" + String.format("%02x", receiveData[8] & 0x00FF) + ":" + String.format("%02x", receiveData[9] & 0x00FF) + ":" + String.format("%02x", receiveData[10] & 0x00FF);
                                String addr = address.replace("/", "");
                                scanningmac.put(addr, mac);

                                if (mDeviceMsg != null) {
                                    // The reply is only built here; sending it is left to the
                                    // callback, for example through setData.
                                    mDeviceMsg.getDeviceMsg(addr, receiveData, sendData);
                                }

                            }
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                        break;
                    }
                }

            }
        });
        threadServer.start();
    }

    public interface DeviceMsg {
        void getDeviceMsg(String addr, byte[] receiveData, byte[] sendData);
    }


    /**
     * With Wi-Fi enabled the address comes from WifiInfo; otherwise the first non-loopback address
     * of any interface is used, which can be IPv6 or null.
     */
    public String getIp(Context c) {
        WifiManager mWm;
        mWm = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
        String ip_str = "";
        if (mWm.isWifiEnabled()) {
            WifiInfo wifiInfo = mWm.getConnectionInfo();
            ip_str = intToIp(wifiInfo.getIpAddress());
        } else {
            ip_str = this.getLocalIpAddress();
        }

        return ip_str;
    }

    /**
     * The int holds the address low byte first. Example: 0x0A01A8C0 gives 192.168.1.10.
     */
    public String intToIp(int i) {
        return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + (i >> 24 & 0xFF);
    }

    /**
     * Returns null when no non-loopback address exists or the interface list can't be read.
     */
    public String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                 en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                     enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex) {
        }
        return null;
    }


    // 发送UDP广播，扫描设备
    public void scanDevice() {

        // Without a client socket (its port was taken) nothing can be sent.
        if (client != null)
            starClientThread();

    }

    /**
     * Sends the given bytes unchanged to SERVER_ADDR:SERVER_PORT on a new thread; no header or
     * checksum is added, so callers supply a complete frame.
     */
    public void setData(final byte[] sendData) {
        if (client == null)
            return;
        threadClient = new Thread(new Runnable() {
            public void run() {
                try {
                    InetAddress local = InetAddress.getLocalHost();
                    InetAddress remote = InetAddress.getByName(SERVER_ADDR);
                    dpClientSend = new DatagramPacket(sendData, sendData.length, remote, SERVER_PORT);
                    client.send(dpClientSend);
                    String hexData = "";
                    for (int i = 0; i < sendData.length; i++) {

                        hexData += " " + String.format("%02x", sendData[i] & 0x00FF);
                    }
                } catch (IOException e) {
                    Log.e("senddata", "udp error " + e.getMessage());
                    e.printStackTrace();
                }
            }
        });
        threadClient.start();
    }

}
