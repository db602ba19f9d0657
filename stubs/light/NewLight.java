// Stand-in for a new, unbound Wi-Fi light as the app's set-up screens see it (HOSTS.md section 4).
// It learns the router's Wi-Fi credentials one of two ways, then joins the broker:
// - SmartConfig: listens on UDP 7001 and decodes the length-coded datagrams that EsptouchTask's header comment
//   describes (index datagram 288+i, then value datagram 32+P[i]; P = [N, s, SSID, password, BSSID(6), CRC-8]);
//   answers the sender's address on port 18266 with 11 bytes [N, MAC(6), IPv4(4)]; then joins the broker for the
//   bind handshake on dev_sub_/dev_pub_<router BSSID>: read MAC 34 F0 11 -> 12 <type> 11 06 <mac6>, account
//   34 0F 88 <len> <name> -> 12 <type> 88 06 <mac6> (bind end).
// - Access point: a TCP server on port 8000 reads the 145-byte credentials frame (FF, SSID, password, BSSID, 01,
//   account, F0, XOR 1..141, EF), answers "HW:" <type> <way> "MAC:" + 12 hex digits, reads the phone's 5F F0 00 F5.
// After the bind end, or after the acknowledgement, it is the ordinary light of Light.java (client id = its mac).
// Frames with a wrong checksum or trailer are ignored, as a light would.
package light;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NewLight {
    public static final int SMARTCONFIG_PORT = 7001, ANSWER_PORT = 18266, AP_PORT = 8000;

    public final Light light;
    /** Learned: SSID, password, router BSSID (aa:bb:.. lowercase) and account (AP frame or bind handshake). */
    public volatile String ssid, password, bssid, account;
    /** The last AP credentials frame as received, and the bytes the phone sent after the reply. */
    public volatile byte[] apFrame, apAck;
    /** Print what happens. */
    public volatile boolean verbose;

    private final String brokerHost;
    private final int brokerPort;
    private final List<Closeable> open = new CopyOnWriteArrayList<>();
    private volatile MqttAsyncClient handshake;
    private volatile boolean joined;

    public NewLight(Light light, String brokerHost, int brokerPort) {
        this.light = light;
        this.brokerHost = brokerHost;
        this.brokerPort = brokerPort;
    }

    /** Whether it has joined the broker as the ordinary light. */
    public boolean isJoined() { return joined && light.isConnected(); }

    // ---- SmartConfig ----

    /** Listens for SmartConfig on address:7001 until the credentials are complete. */
    public NewLight listenSmartConfig(String address) throws IOException {
        DatagramSocket s = new DatagramSocket(new InetSocketAddress(address, SMARTCONFIG_PORT));
        open.add(s::close);
        run("smartconfig", () -> {
            int[] p = new int[256];
            Arrays.fill(p, -1);
            int index = -1;
            DatagramPacket d = new DatagramPacket(new byte[1024], 1024);
            while (true) {
                d.setLength(1024);
                s.receive(d);
                int len = d.getLength();
                if (len >= 288 && len <= 543) { index = len - 288; continue; }
                if (len >= 32 && len <= 287 && index >= 0) p[index] = len - 32;
                index = -1;
                byte[] payload = complete(p);
                if (payload == null) continue;
                InetAddress own = s.getLocalAddress();
                s.close();
                learn(payload);
                answer(payload.length, d.getAddress(), own);
                joinForBind();
                return;
            }
        });
        return this;
    }

    /** P when all N bytes are known and the CRC matches; on a mismatch the bytes are dropped. */
    private static byte[] complete(int[] p) {
        int n = p[0];
        if (n < 9 || p[1] < 0 || p[1] > n - 9) return null;
        byte[] out = new byte[n];
        for (int i = 0; i < n; i++) {
            if (p[i] < 0) return null;
            out[i] = (byte) p[i];
        }
        if (crc8(out, n - 1) == out[n - 1]) return out;
        Arrays.fill(p, -1);
        return null;
    }

    static byte crc8(byte[] data, int len) {
        int crc = 0;
        for (int i = 0; i < len; i++) {
            crc ^= data[i] & 0xFF;
            for (int b = 0; b < 8; b++) crc = (crc & 0x80) != 0 ? (crc << 1 ^ 0x07) & 0xFF : crc << 1 & 0xFF;
        }
        return (byte) crc;
    }

    private void learn(byte[] p) {
        int n = p.length, s = p[1] & 0xFF;
        ssid = new String(p, 2, s, StandardCharsets.UTF_8);
        password = new String(p, 2 + s, n - 9 - s, StandardCharsets.UTF_8);
        bssid = macText(p, n - 7);
        log("SmartConfig: ssid " + ssid + ", bssid " + bssid);
    }

    /** [N, MAC, IPv4] to the phone's port 18266, a few times as lights do. */
    private void answer(int n, InetAddress phone, InetAddress own) throws IOException {
        byte[] a = new byte[11];
        a[0] = (byte) n;
        System.arraycopy(macBytes(), 0, a, 1, 6);
        System.arraycopy(own.getAddress(), 0, a, 7, 4);
        try (DatagramSocket out = new DatagramSocket()) {
            for (int i = 0; i < 3; i++) out.send(new DatagramPacket(a, 11, phone, ANSWER_PORT));
        }
    }

    /** Joins the broker as itself and answers the bind handshake on the router BSSID's topics. */
    private void joinForBind() throws MqttException {
        MqttAsyncClient c = new MqttAsyncClient("tcp://" + brokerHost + ":" + brokerPort, light.mac, new MemoryPersistence());
        handshake = c;
        c.setCallback(new MqttCallback() {
            public void connectionLost(Throwable cause) { }
            public void messageArrived(String topic, MqttMessage m) { handshake(m.getPayload()); }
            public void deliveryComplete(IMqttDeliveryToken token) { }
        });
        c.connect(new MqttConnectOptions()).waitForCompletion(10_000);
        c.subscribe("dev_sub_" + bssid, 1).waitForCompletion(10_000);
        log("bind handshake on dev_sub_" + bssid);
    }

    private void handshake(byte[] f) {
        if (f.length != 42 || (f[0] & 0xFF) != 0x34 || f[40] != Light.xor(f, 1, 39)) return;
        int b1 = f[1] & 0xFF, code = f[2] & 0xFF, trailer = f[41] & 0xFF;
        if (b1 == 0xF0 && code == 0x11 && trailer == 0x23) {
            reply(0x11);
        } else if (b1 == 0x0F && code == 0x88 && trailer == 0x45 && f[3] >= 0 && f[3] <= 36) {
            account = new String(f, 4, f[3], StandardCharsets.UTF_8);
            reply(0x88);
            run("bound", () -> {
                handshake.disconnect().waitForCompletion(5_000);
                handshake.close();
                join();
            });
        }
    }

    /** 12 <type> <code> 06 <mac6> 00.. <XOR 1..39> 23 on dev_pub_<router BSSID>. */
    private void reply(int code) {
        byte[] r = new byte[42];
        r[0] = 0x12;
        r[1] = (byte) light.getFirmwareType();
        r[2] = (byte) code;
        r[3] = 6;
        System.arraycopy(macBytes(), 0, r, 4, 6);
        r[40] = Light.xor(r, 1, 39);
        r[41] = 0x23;
        try {
            handshake.publish("dev_pub_" + bssid, r, 1, false);
            log("-> " + Light.hex(r));
        } catch (MqttException e) {
            log("reply failed: " + e);
        }
    }

    // ---- access point ----

    /** Serves the access point's TCP port 8000 on address. */
    public NewLight listenAccessPoint(String address) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(address, AP_PORT));
        open.add(server);
        run("ap", () -> {
            while (true) {
                Socket c = server.accept();
                open.add(c);
                run("ap-client", () -> serve(c));
            }
        });
        return this;
    }

    private void serve(Socket c) throws Exception {
        try (c) {
            c.setSoTimeout(10_000);
            byte[] f = new byte[145];
            new DataInputStream(c.getInputStream()).readFully(f);
            if ((f[0] & 0xFF) != 0xFF || (f[142] & 0xFF) != 0xF0 || (f[144] & 0xFF) != 0xEF
                    || f[143] != Light.xor(f, 1, 141)) {
                log("bad credentials frame: " + Light.hex(f));
                return;
            }
            apFrame = f;
            ssid = text(f, 1, 33);
            password = text(f, 34, 98);
            bssid = macText(f, 99);
            account = text(f, 106, 141);
            int type = light.getFirmwareType();
            String hex = light.mac.replace(":", "").toUpperCase();
            ByteArrayOutputStream r = new ByteArrayOutputStream();
            r.writeBytes("HW:".getBytes(StandardCharsets.US_ASCII));
            r.write(type);
            r.write(type == 0xF2 || type == 0xF3 ? '3' : type == 0xF4 ? '4' : '5');
            r.writeBytes(("MAC:" + hex).getBytes(StandardCharsets.US_ASCII));
            OutputStream out = c.getOutputStream();
            out.write(r.toByteArray());
            out.flush();
            apAck = readUpTo(c.getInputStream(), 4);
            log("AP: ssid " + ssid + ", ack " + Light.hex(apAck));
        }
        if (Arrays.equals(apAck, new byte[]{0x5F, (byte) 0xF0, 0, (byte) 0xF5})) join();
    }

    private static byte[] readUpTo(InputStream in, int n) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try {
            for (int x; b.size() < n && (x = in.read()) >= 0; ) b.write(x);
        } catch (IOException e) {
            // closed or silent: what came so far
        }
        return b.toByteArray();
    }

    // ---- common ----

    /** On the router now: the ordinary light (client id = mac, dev_sub_/dev_pub_<mac>). */
    private synchronized void join() throws MqttException {
        if (joined) return;
        light.connect(brokerHost, brokerPort);
        joined = true;
    }

    public void close() {
        for (Closeable c : open) {
            try { c.close(); } catch (IOException e) { /* closing anyway */ }
        }
        try {
            if (handshake != null && handshake.isConnected()) handshake.disconnect().waitForCompletion(5_000);
        } catch (MqttException e) {
            log("close: " + e);
        }
        light.disconnect();
    }

    private byte[] macBytes() {
        byte[] m = new byte[6];
        for (int i = 0; i < 6; i++) m[i] = (byte) Integer.parseInt(light.mac.substring(3 * i, 3 * i + 2), 16);
        return m;
    }

    private static String macText(byte[] f, int at) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 6; i++) s.append(i > 0 ? ":" : "").append(String.format("%02x", f[at + i] & 0xFF));
        return s.toString();
    }

    /** Bytes from..to up to the first zero, as text. */
    private static String text(byte[] f, int from, int to) {
        int end = from;
        while (end <= to && f[end] != 0) end++;
        return new String(f, from, end - from, StandardCharsets.UTF_8);
    }

    private interface Body { void run() throws Exception; }

    private void run(String name, Body body) {
        Thread t = new Thread(() -> {
            try {
                body.run();
            } catch (Exception e) {
                log(name + " ended: " + e);
            }
        }, "new-light-" + name);
        t.setDaemon(true);
        t.start();
    }

    private void log(String s) { if (verbose) System.out.println("[new light " + light.mac + "] " + s); }

    /** Usage: light.NewLight brokerHost brokerPort listenAddress mac[:typeHex]  (SmartConfig and access point). */
    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("usage: light.NewLight brokerHost brokerPort listenAddress mac[:typeHex]");
            System.exit(2);
        }
        NewLight l = new NewLight(Light.parse(args[3]), args[0], Integer.parseInt(args[1]));
        l.verbose = l.light.verbose = true;
        l.listenSmartConfig(args[2]).listenAccessPoint(args[2]);
        Runtime.getRuntime().addShutdownHook(new Thread(l::close));
        System.out.println("new light " + l.light.mac + " waiting on " + args[2] + " (UDP 7001, TCP 8000)");
        Thread.currentThread().join();
    }
}
