package quavatra.qh.com.quavatra.ui.wifi.espressif.iot.esptouch;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import quavatra.qh.com.quavatra.constant.Contants;

/**
 * Stand-in for Espressif's ESP-Touch library class {@code EsptouchTask}, which this build can't have: it speaks an
 * encoding of its own (below) that only the new-light stand-in (stubs/light/NewLight.java) decodes, so real lights
 * are not expected to answer it.
 * <p>
 * SmartConfig sender: hands the router's SSID, password and BSSID to lights that are not yet on
 * the network, and collects the answers of the lights that joined.
 *
 * <h3>Wire encoding (phone to light, UDP to Contants.smartConfigTarget port 7001)</h3>
 * Only the LENGTH of each datagram carries data; the content is zero bytes and must be ignored.
 * <pre>
 * Payload P, N bytes, N = s + p + 9 (at most 255):
 *   P[0]            N
 *   P[1]            s = number of SSID bytes (UTF-8)
 *   P[2 .. 1+s]     SSID
 *   P[2+s .. 1+s+p] password (UTF-8, p bytes, may be 0)
 *   P[2+s+p .. 7+s+p] router BSSID, 6 bytes in written order (all 00 when not 12 hex digits)
 *   P[N-1]          CRC-8 of P[0 .. N-2]: poly 0x07, init 0x00, not reflected, no final XOR
 *                   (check value of ASCII "123456789" is 0xF4)
 * One cycle, repeated until the task ends:
 *   4 guide datagrams of length 600 (cycle start; a receiver may ignore them)
 *   then for i = 0 .. N-1 a pair: index datagram, length 288 + i; value datagram, length 32 + P[i]
 * Length ranges: 32..287 value, 288..543 index, 600 guide; anything else is not ours.
 * Decoding: a value datagram counts only if the datagram just before it (same source) was an index
 * datagram; it sets P[i]. Once P[0] = N is known (N >= 9, P[1] <= N - 9) and P[0..N-1] all are,
 * P is complete if the CRC matches; on a mismatch drop the collected bytes and keep listening.
 * </pre>
 * After each datagram the phone waits up to 5 ms for an answer, so a cycle of 4 + 2N datagrams
 * lasts about (4 + 2N) x 5 ms (0.3 s for N = 32).
 *
 * <h3>Answer (light to phone, UDP port 18266; the phone sends from that port too)</h3>
 * 11 bytes: [0] = N (= s + p + 9), [1..6] light MAC, [7..10] light IPv4. Other datagrams are
 * ignored; each new MAC is one result (getBssid = 12 lowercase hex digits) and one listener call,
 * made on the executing thread.
 *
 * <h3>End</h3>
 * An execute returns when the expected number of lights answered (expectCount <= 0: no limit),
 * after TIMEOUT_MS, or when interrupt() is called or its thread is interrupted (the callers cancel
 * their AsyncTask at about 23 s, before the timeout). It always returns at least one result: a
 * failed one when no light answered. After an interrupt every returned result isCancelled(), and
 * a later execute returns at once. A socket error (port 18266 taken, no route) ends it early.
 */
public class EsptouchTask implements IEsptouchTask {
    public static final int TARGET_PORT = 7001, LISTEN_PORT = 18266;
    static final int VALUE_BASE = 32, INDEX_BASE = 288, GUIDE_LEN = 600, GUIDES = 4;
    static final int INTERVAL_MS = 5;
    static final long TIMEOUT_MS = 60000;

    private final byte[] payload;
    private IEsptouchListener listener;
    private volatile boolean cancelled;

    public EsptouchTask(String apSsid, String apBssid, String apPassword, Context context) {
        payload = encode(apSsid, apBssid, apPassword);
    }

    /** The payload P described above; null if SSID and password together exceed 246 bytes. */
    static byte[] encode(String ssid, String bssid, String password) {
        byte[] s = (ssid == null ? "" : ssid).getBytes(StandardCharsets.UTF_8);
        byte[] p = (password == null ? "" : password).getBytes(StandardCharsets.UTF_8);
        int n = s.length + p.length + 9;
        if (n > 255) return null;
        byte[] out = new byte[n];
        out[0] = (byte) n;
        out[1] = (byte) s.length;
        System.arraycopy(s, 0, out, 2, s.length);
        System.arraycopy(p, 0, out, 2 + s.length, p.length);
        String hex = bssid == null ? "" : bssid.replaceAll("[^0-9A-Fa-f]", "");
        if (hex.length() == 12) {
            for (int i = 0; i < 6; i++) {
                out[2 + s.length + p.length + i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
        }
        out[n - 1] = crc8(out, n - 1);
        return out;
    }

    static byte crc8(byte[] data, int len) {
        int crc = 0;
        for (int i = 0; i < len; i++) {
            crc ^= data[i] & 0xFF;
            for (int b = 0; b < 8; b++) {
                crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xFF : (crc << 1) & 0xFF;
            }
        }
        return (byte) crc;
    }

    /** Datagram lengths of one cycle. */
    private int[] cycle() {
        int[] lens = new int[GUIDES + 2 * payload.length];
        for (int i = 0; i < GUIDES; i++) lens[i] = GUIDE_LEN;
        for (int i = 0; i < payload.length; i++) {
            lens[GUIDES + 2 * i] = INDEX_BASE + i;
            lens[GUIDES + 2 * i + 1] = VALUE_BASE + (payload[i] & 0xFF);
        }
        return lens;
    }

    @Override
    public IEsptouchResult executeForResult() throws RuntimeException {
        return executeForResults(1).get(0);
    }

    @Override
    public List<IEsptouchResult> executeForResults(int expectCount) throws RuntimeException {
        List<IEsptouchResult> results = new ArrayList<>();
        List<String> macs = new ArrayList<>();
        DatagramSocket socket = null;
        try {
            if (payload == null || cancelled) return finish(results);
            InetAddress target = InetAddress.getByName(Contants.smartConfigTarget);
            socket = new DatagramSocket(null);
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(LISTEN_PORT));
            socket.setBroadcast(true);
            socket.setSoTimeout(INTERVAL_MS);
            int[] lens = cycle();
            DatagramPacket out = new DatagramPacket(new byte[GUIDE_LEN], 0, target, TARGET_PORT);
            DatagramPacket in = new DatagramPacket(new byte[64], 64);
            long end = System.currentTimeMillis() + TIMEOUT_MS;
            for (int k = 0; System.currentTimeMillis() < end; k = (k + 1) % lens.length) {
                if (cancelled || Thread.currentThread().isInterrupted()) {
                    cancelled = true;
                    break;
                }
                out.setLength(lens[k]);
                socket.send(out);
                try {
                    in.setLength(64);
                    socket.receive(in);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                byte[] a = in.getData();
                if (in.getLength() != 11 || (a[0] & 0xFF) != payload.length) continue;
                StringBuilder mac = new StringBuilder();
                for (int i = 1; i <= 6; i++) mac.append(String.format("%02x", a[i] & 0xFF));
                if (macs.contains(mac.toString())) continue;
                macs.add(mac.toString());
                EsptouchResult r = new EsptouchResult(true, mac.toString(),
                        InetAddress.getByAddress(new byte[]{a[7], a[8], a[9], a[10]}));
                results.add(r);
                if (listener != null) listener.onEsptouchResultAdded(r);
                if (expectCount > 0 && results.size() >= expectCount) break;
            }
        } catch (IOException e) {
            Log.e("EsptouchTask", "SmartConfig stopped: " + e);
        } finally {
            if (socket != null) socket.close();
        }
        return finish(results);
    }

    private List<IEsptouchResult> finish(List<IEsptouchResult> results) {
        if (results.isEmpty()) results.add(new EsptouchResult(false, null, null));
        if (cancelled) {
            for (IEsptouchResult r : results) ((EsptouchResult) r).setCancelled();
        }
        return results;
    }

    @Override
    public void interrupt() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setEsptouchListener(IEsptouchListener esptouchListener) {
        listener = esptouchListener;
    }
}
