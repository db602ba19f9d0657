// Stand-in for a Wi-Fi light as the app's light-control client sees it over MQTT (HOSTS.md section 3).
// Connects to the broker with its mac as client id, subscribes dev_sub_<mac>, publishes on dev_pub_<mac>.
// Keeps power, R, G, B, WW, CW, brightness, mode, speed, firmware, a clock and the 178-byte timer table;
// answers the state query, timer read/write, reset and upgrade, and applies power, colour, white, mode and clock.
// Frames whose checksum or trailer is wrong are recorded but not applied (the app always sends them right).
package light;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Light {
    public final String mac;
    /** Reply to an upgrade request: A7 F0 when true, A7 0F when false. */
    public volatile boolean upgradeOk = true;
    /** Reply to a reset request: AE F1 (and state forgotten) when true, AE 1F when false. */
    public volatile boolean resetOk = true;
    /** Print every frame received and sent. */
    public volatile boolean verbose;

    private MqttAsyncClient client;
    private boolean power;
    private int r, g, b, ww, cw, rgbBrightness, cwBrightness, mode, speed, modeBrightness;
    private int firmware, firmwareType;
    private int[] clock;   // year, month, day, hour, minute, second, weekday (0 = Sunday); null until set
    private byte[] table = emptyTable();
    private final List<byte[]> history = new ArrayList<>(), pending = new ArrayList<>();

    /** A light with firmware byte 0x51 and the given firmware type (0xF1..0xF5); power off, all channels 0. */
    public Light(String mac, int firmwareType) {
        this.mac = mac.toLowerCase();
        this.firmwareType = firmwareType;
        this.firmware = 0x51;
    }

    /** "aa:bb:cc:dd:ee:ff" or "aa:bb:cc:dd:ee:ff:F5" (type in hex, default F5). */
    public static Light parse(String spec) {
        return new Light(spec.substring(0, 17), spec.length() > 18 ? Integer.parseInt(spec.substring(18), 16) : 0xF5);
    }

    public String subTopic() { return "dev_sub_" + mac; }
    public String pubTopic() { return "dev_pub_" + mac; }

    public void connect(String host, int port) throws MqttException {
        client = new MqttAsyncClient("tcp://" + host + ":" + port, mac, new MemoryPersistence());
        client.setCallback(new MqttCallback() {
            public void connectionLost(Throwable cause) { log("connection lost: " + cause); }
            public void messageArrived(String topic, MqttMessage m) { receive(m.getPayload()); }
            public void deliveryComplete(IMqttDeliveryToken token) { }
        });
        MqttConnectOptions o = new MqttConnectOptions();
        o.setCleanSession(true);
        o.setKeepAliveInterval(60);
        client.connect(o).waitForCompletion(10_000);
        // QoS 0: on a light's PUBACK for a QoS 1 command, moquette 0.17 can release the message twice
        // (IllegalReferenceCountException, seen when the app drops its connection on a reload), which ends one of
        // the broker's session loops and leaves later clients unanswered.
        client.subscribe(subTopic(), 0).waitForCompletion(10_000);
        log("connected to " + host + ":" + port);
    }

    public void disconnect() {
        try {
            if (client != null && client.isConnected()) client.disconnect().waitForCompletion(5_000);
            if (client != null) client.close();
        } catch (MqttException e) {
            log("disconnect: " + e);
        }
    }

    public boolean isConnected() { return client != null && client.isConnected(); }

    // ---- frames ----

    void receive(byte[] f) {
        List<byte[]> replies = new ArrayList<>();
        String what = handle(f, replies);
        synchronized (this) {
            history.add(f);
            pending.add(f);
            notifyAll();
        }
        log("<- " + hex(f) + "  " + what);
        replies.forEach(this::send);
    }

    /** Applies one frame, adds any reply to out; returns a short description. */
    private String handle(byte[] f, List<byte[]> out) {
        int h = f.length > 0 ? f[0] & 0xff : -1, s = f.length > 1 ? f[1] & 0xff : -1;
        if (f.length == 178) {
            if (h != 0xCC || (f[177] & 0xff) != 0xDD || f[176] != xor(f, 1, 175)) return "bad timer frame, ignored";
            if (s == 0x0F) { out.add(getTimerTable()); return "timer read -> table"; }
            if (s == 0xF0) {
                synchronized (this) { table = f.clone(); }
                out.add(getTimerTable());
                return "timer write -> stored, table";
            }
            return "unknown timer frame";
        }
        if (f.length != 16) return "unknown frame (" + f.length + " bytes)";
        int trailer = switch (h) { case 0xFC -> 0xFD; case 0xFA -> 0xFB; case 0x28 -> 0x29; case 0x66 -> 0x99;
            case 0xB0 -> 0xB1; case 0xBA -> 0xAB; case 0xA9 -> 0x9A; default -> -1; };
        if (trailer < 0) return "unknown frame";
        if ((f[15] & 0xff) != trailer || f[14] != xor(f, 1, 13)) return "bad checksum or trailer, ignored";
        synchronized (this) {
            switch (h) {
                case 0xFC:
                    if (s != 0xF0) return "unknown query";
                    out.add(stateFrame());
                    return "state query -> state";
                case 0xFA:
                    if (s != 0x23 && s != 0x24) return "unknown power";
                    power = s == 0x23;
                    return power ? "power on" : "power off";
                case 0x28: {
                    int kind = f[13] & 0xff;
                    if (kind != 0x0F && kind != 0xF0) return "unknown colour frame";
                    r = le(f, 1); g = le(f, 3); b = le(f, 5); ww = le(f, 7); cw = le(f, 9);
                    mode = 0;
                    if (kind == 0x0F) {
                        rgbBrightness = f[11] & 0xff;
                        return "rgb " + r + "," + g + "," + b + " br " + rgbBrightness;
                    }
                    cwBrightness = f[12] & 0xff;
                    return "white ww " + ww + " cw " + cw + " level " + cwBrightness;
                }
                case 0x66:
                    mode = f[1] & 0xff; speed = f[3] & 0xff; modeBrightness = f[5] & 0xff;
                    return "mode " + mode + " speed " + speed + " br " + modeBrightness;
                case 0xB0:
                    clock = new int[]{le(f, 1), f[3], f[4], f[5], f[6], f[7], f[8]};
                    for (int i = 1; i < 7; i++) clock[i] &= 0xff;
                    return "clock " + Arrays.toString(clock);
                case 0xBA:
                    if (s != 0xF1) return "unbind/unknown, ignored";
                    if (resetOk) forget();
                    out.add(frame(0xAE, resetOk ? 0xF1 : 0x1F, 0xEA));
                    return "reset -> " + (resetOk ? "ok, state forgotten" : "failure");
                case 0xA9:
                    if (s != 0xF0) return "unknown upgrade";
                    out.add(frame(0xA7, upgradeOk ? 0xF0 : 0x0F, 0x7A));
                    return "upgrade -> " + (upgradeOk ? "ok" : "failure");
                default:
                    return "unknown frame";
            }
        }
    }

    private void forget() {
        power = false;
        r = g = b = ww = cw = rgbBrightness = cwBrightness = mode = speed = modeBrightness = 0;
        clock = null;
        table = emptyTable();
    }

    /** The 23-byte state frame (HOSTS.md 3.4). */
    public synchronized byte[] stateFrame() {
        byte[] f = new byte[23];
        f[0] = 0x11;
        int[] ch = {r, g, b, ww, cw};
        for (int k = 0; k < 5; k++) putLe(f, 1 + 2 * k, ch[k]);
        f[11] = (byte) rgbBrightness;
        f[12] = (byte) cwBrightness;
        putLe(f, 13, mode);
        putLe(f, 15, speed);
        f[18] = (byte) firmware;
        f[19] = (byte) (power ? 0x23 : 0x24);
        f[20] = (byte) firmwareType;
        return f;
    }

    /** Publishes the state frame unasked (the app accepts it at any time). */
    public void publishState() { send(stateFrame()); }

    /** Publishes any payload on dev_pub_<mac>. */
    public void send(byte[] payload) {
        try {
            MqttMessage m = new MqttMessage(payload);
            m.setQos(0);
            client.publish(pubTopic(), m);
            log("-> " + hex(payload));
        } catch (MqttException e) {
            log("send failed: " + e);
        }
    }

    // ---- waiting for frames ----

    /** Waits for the next frame with this header not yet returned here; null on timeout.
     *  The frame is applied when returned; its reply may still be on the way. */
    public byte[] awaitFrame(int header, long timeoutMs) { return awaitFrame(header, -1, timeoutMs); }

    /** As above, also matching byte 1 unless second is -1 (e.g. 0xCC, 0xF0 for a timer write). */
    public synchronized byte[] awaitFrame(int header, int second, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            for (byte[] f : pending)
                if (f.length > 1 && (f[0] & 0xff) == header && (second < 0 || (f[1] & 0xff) == second)) {
                    pending.remove(f);
                    return f;
                }
            long left = end - System.currentTimeMillis();
            if (left <= 0) return null;
            try { wait(left); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return null; }
        }
    }

    /** Every frame received so far, in order. */
    public synchronized List<byte[]> frames() { return new ArrayList<>(history); }

    public synchronized void clearFrames() { history.clear(); pending.clear(); }

    // ---- state getters and setters ----

    public synchronized boolean isPower() { return power; }
    public synchronized int getR() { return r; }
    public synchronized int getG() { return g; }
    public synchronized int getB() { return b; }
    public synchronized int getWW() { return ww; }
    public synchronized int getCW() { return cw; }
    public synchronized int getRgbBrightness() { return rgbBrightness; }
    public synchronized int getCwBrightness() { return cwBrightness; }
    public synchronized int getMode() { return mode; }
    public synchronized int getSpeed() { return speed; }
    public synchronized int getModeBrightness() { return modeBrightness; }
    public synchronized int getFirmware() { return firmware; }
    public synchronized int getFirmwareType() { return firmwareType; }
    /** {year, month, day, hour, minute, second, weekday 0 = Sunday} of the last clock frame, or null. */
    public synchronized int[] getClock() { return clock == null ? null : clock.clone(); }
    public synchronized byte[] getTimerTable() { return table.clone(); }

    public synchronized void setPower(boolean on) { power = on; }
    public synchronized void setRgb(int r, int g, int b, int brightness) {
        this.r = r; this.g = g; this.b = b; rgbBrightness = brightness;
    }
    public synchronized void setWhite(int ww, int cw, int level) { this.ww = ww; this.cw = cw; cwBrightness = level; }
    public synchronized void setMode(int mode, int speed) { this.mode = mode; this.speed = speed; }
    public synchronized void setFirmware(int firmware) { this.firmware = firmware; }
    public synchronized void setFirmwareType(int type) { firmwareType = type; }

    /** Replaces the timer table (178 bytes); header, checksum and trailer are set here. */
    public synchronized void setTimerTable(byte[] t) {
        if (t.length != 178) throw new IllegalArgumentException("timer table must be 178 bytes");
        table = t.clone();
        table[0] = (byte) 0xCC;
        table[176] = xor(table, 1, 175);
        table[177] = (byte) 0xDD;
    }

    /** Sets slot k (0..5): enabled, date (year 2 digits), hour, minute, weekday mask, turn on (23) or off (24). */
    public synchronized void setTimerSlot(int k, boolean enabled, int year, int month, int day, int hour, int minute,
                                          int weekdays, boolean turnOn) {
        byte[] t = table.clone();
        int o = 2 + 29 * k;
        byte[] v = {(byte) (enabled ? 0xF0 : 0x0F), (byte) (year % 100), 0, (byte) month, (byte) day, (byte) hour,
                (byte) minute, 0, (byte) weekdays, (byte) (turnOn ? 0x23 : 0x24)};
        System.arraycopy(v, 0, t, o, v.length);
        t[o + 28] = 0x0F;
        setTimerTable(t);
    }

    /** Six disabled slots. */
    private static byte[] emptyTable() {
        byte[] t = new byte[178];
        t[0] = (byte) 0xCC;
        t[1] = 0x0F;
        for (int k = 0; k < 6; k++) { t[2 + 29 * k] = 0x0F; t[2 + 29 * k + 28] = 0x0F; }
        t[176] = xor(t, 1, 175);
        t[177] = (byte) 0xDD;
        return t;
    }

    // ---- helpers ----

    /** 16-byte frame: header, one data byte, zeros, XOR 1..13, trailer. */
    private static byte[] frame(int header, int data, int trailer) {
        byte[] f = new byte[16];
        f[0] = (byte) header;
        f[1] = (byte) data;
        f[14] = xor(f, 1, 13);
        f[15] = (byte) trailer;
        return f;
    }

    static byte xor(byte[] f, int from, int to) {
        byte c = 0;
        for (int i = from; i <= to; i++) c ^= f[i];
        return c;
    }

    private static int le(byte[] f, int i) { return (f[i] & 0xff) | (f[i + 1] & 0xff) << 8; }
    private static void putLe(byte[] f, int i, int v) { f[i] = (byte) v; f[i + 1] = (byte) (v >> 8); }

    public static String hex(byte[] f) {
        StringBuilder s = new StringBuilder();
        for (byte x : f) s.append(String.format("%02X ", x));
        return s.toString().trim();
    }

    private void log(String s) { if (verbose) System.out.println("[light " + mac + "] " + s); }

    /** Usage: light.Light host port mac[:type] ...  e.g. light.Light 127.0.0.1 18830 0a:1b:2c:3d:4e:5f:F5 */
    public static void main(String[] args) throws MqttException {
        if (args.length < 3) {
            System.err.println("usage: light.Light host port mac[:typeHex] ...");
            System.exit(2);
        }
        List<Light> lights = new ArrayList<>();
        for (int i = 2; i < args.length; i++) {
            Light l = parse(args[i]);
            l.verbose = true;
            l.connect(args[0], Integer.parseInt(args[1]));
            lights.add(l);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> lights.forEach(Light::disconnect)));
    }
}
