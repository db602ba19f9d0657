// Stand-in for a Wi-Fi light's local-network side as the app's LAN scan (MyUDP) and LAN server (SocketServer)
// see it (HOSTS.md section 5). Run it on another host than the app: the app holds UDP 54321 itself, so the tests
// start it inside a network namespace of their own (build/lan-netns.sh, README "LAN test").
// - UDP 54321: answers the app's 46-byte scan (55 …, [44] = XOR 0..43, [45] = FF) with its 16-byte answer
//   55 <its IPv4> <its MAC> 02 <firmware type> 00 <XOR 1..13> FF, sent to the scan's source address and the port in
//   scan bytes 6..7 (little-endian); on the 12-byte 0xAA frame that names its IPv4 ([5..8]) it connects to the
//   app's TCP server at the frame's source address.
// - TCP (port 18266 of the app): the frames of Light (state query, power, colour, white, mode, clock, timers, reset,
//   upgrade) with the same answers as over MQTT, and the 42-byte 34 F0 <code> reads (SocketServer.readDeviceInfo),
//   each answered 12 <firmware type> <code> 06 <MAC> 00… <XOR 1..39> 23. The bind frames (34 0F …) are only recorded.
// Prints one line per datagram or frame ("udp <- HEX", "tcp <- HEX", "tcp -> HEX") and per connection change
// ("tcp connected ADDR", "tcp closed"); reads commands on standard input: "connect [ADDR]" connects (as after
// set-up) to ADDR or to the last scan's source, "close" closes the connection, "fail reset" makes the reset's answer a
// failure (AE 1F); ends when its input closes.
// Usage: light.LanLight mac[:typeHex] [serverPort]   e.g. light.LanLight 0a:1b:2c:3d:4e:5f:F5
package light;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

public class LanLight extends Light {
    public static final int SCAN_PORT = 54321, SERVER_PORT = 18266;

    private final int serverPort;
    private final byte[] macBytes = new byte[6];
    private DatagramSocket udp;
    private volatile Socket tcp;
    private volatile InetAddress phone;   // source of the last scan
    private volatile byte[] ownIp;        // the IPv4 that the last answer named

    public LanLight(String mac, int firmwareType, int serverPort) {
        super(mac, firmwareType);
        this.serverPort = serverPort;
        for (int i = 0; i < 6; i++) macBytes[i] = (byte) Integer.parseInt(this.mac.substring(3 * i, 3 * i + 2), 16);
    }

    /** Binds UDP 54321 and answers on a daemon thread. */
    public void start() throws IOException {
        udp = new DatagramSocket(SCAN_PORT);
        Thread t = new Thread(this::serveUdp, "lan-light-udp");
        t.setDaemon(true);
        t.start();
    }

    private void serveUdp() {
        byte[] buf = new byte[1024];
        while (!udp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                byte[] f = Arrays.copyOf(p.getData(), p.getLength());
                report("udp <- " + hex(f));
                int h = f[0] & 0xff;
                if (f.length == 46 && h == 0x55 && f[44] == xor(f, 0, 43) && (f[45] & 0xff) == 0xFF) {
                    phone = p.getAddress();
                    byte[] a = answer(p.getAddress());
                    udp.send(new DatagramPacket(a, a.length, p.getAddress(), (f[6] & 0xff) | (f[7] & 0xff) << 8));
                } else if (f.length == 12 && h == 0xAA && f[10] == xor(f, 0, 9) && (f[11] & 0xff) == 0xFF
                        && ownIp != null && Arrays.equals(Arrays.copyOfRange(f, 5, 9), ownIp)) {
                    connect(p.getAddress());
                }
            } catch (IOException e) {
                if (!udp.isClosed()) report("udp error " + e);
            }
        }
    }

    /** The 16-byte scan answer; its IPv4 is the address this host reaches the phone from. */
    private byte[] answer(InetAddress to) throws IOException {
        try (DatagramSocket probe = new DatagramSocket()) {
            probe.connect(to, SCAN_PORT);   // only picks the route; sends nothing
            ownIp = probe.getLocalAddress().getAddress();
        }
        byte[] a = new byte[16];
        a[0] = 0x55;
        System.arraycopy(ownIp, 0, a, 1, 4);
        System.arraycopy(macBytes, 0, a, 5, 6);
        a[11] = 0x02;
        a[12] = (byte) getFirmwareType();
        a[14] = xor(a, 1, 13);
        a[15] = (byte) 0xFF;
        return a;
    }

    /** Connects to the phone's server (unless connected) and reads its frames on a daemon thread. */
    public synchronized void connect(InetAddress host) {
        if (tcp != null && !tcp.isClosed()) return;
        try {
            Socket s = new Socket();
            s.connect(new InetSocketAddress(host, serverPort), 5000);
            tcp = s;
            report("tcp connected " + host.getHostAddress());
            Thread t = new Thread(() -> serveTcp(s), "lan-light-tcp");
            t.setDaemon(true);
            t.start();
        } catch (IOException e) {
            report("tcp connect failed " + e);
        }
    }

    public void close() {
        Socket s = tcp;
        try {
            if (s != null) s.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private void serveTcp(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            for (int h; (h = in.read()) >= 0; ) {
                int n = h == 0x34 ? 42 : h == 0xCC ? 178 : switch (h) {
                    case 0xFC, 0xFA, 0x28, 0x66, 0xB0, 0xBA, 0xA9 -> 16;
                    default -> 0;
                };
                if (n == 0) {
                    report("tcp <- " + hex(new byte[]{(byte) h}) + " (skipped)");
                    continue;
                }
                byte[] f = new byte[n];
                f[0] = (byte) h;
                in.readFully(f, 1, n - 1);
                report("tcp <- " + hex(f));
                if (h == 0x34) {
                    if ((f[1] & 0xff) == 0xF0) send(deviceInfo(f[2]));
                } else {
                    receive(f);
                }
            }
        } catch (IOException e) {
            // closed
        }
        close();
        report("tcp closed");
    }

    /** 12 <type> <code> 06 <mac> 00… <XOR 1..39> 23 */
    private byte[] deviceInfo(byte code) {
        byte[] f = new byte[42];
        f[0] = 0x12;
        f[1] = (byte) getFirmwareType();
        f[2] = code;
        f[3] = 6;
        System.arraycopy(macBytes, 0, f, 4, 6);
        f[40] = xor(f, 1, 39);
        f[41] = 0x23;
        return f;
    }

    /** Writes a frame to the phone's server (every answer goes this way). */
    @Override
    public void send(byte[] payload) {
        Socket s = tcp;
        if (s == null) return;
        try {
            synchronized (s) {
                OutputStream out = s.getOutputStream();
                out.write(payload);
                out.flush();
            }
            report("tcp -> " + hex(payload));
        } catch (IOException e) {
            report("tcp send failed " + e);
        }
    }

    private static synchronized void report(String line) {
        System.out.println(line);
        System.out.flush();
    }

    public static void main(String[] args) {
        try {
            run(args);
        } catch (IOException e) {
            report("failed: " + e);
            System.exit(1);
        }
    }

    private static void run(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: light.LanLight mac[:typeHex] [serverPort]");
            System.exit(2);
        }
        Light spec = parse(args[0]);
        LanLight l = new LanLight(spec.mac, spec.getFirmwareType(), args.length > 1 ? Integer.parseInt(args[1]) : SERVER_PORT);
        l.start();
        report("listening on udp " + SCAN_PORT);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+");
            if (w[0].equals("connect")) {
                InetAddress to = w.length > 1 ? InetAddress.getByName(w[1]) : l.phone;
                if (to != null) l.connect(to);
                else report("no phone known yet");
            } else if (w[0].equals("close")) {
                l.close();
            } else if (line.trim().equals("fail reset")) {
                l.resetOk = false;
            }
        }
        l.close();
        System.exit(0);
    }
}
