package quavatra.qh.com.quavatra.ui.wifi.espressif.iot.esptouch;

import java.net.InetAddress;

/**
 * One answer of an EsptouchTask: a light that joined (MAC as 12 lowercase hex digits, its IPv4),
 * or the failed result returned when no light answered (bssid and address null).
 */
public class EsptouchResult implements IEsptouchResult {
    private final boolean suc;
    private final String bssid;
    private final InetAddress inetAddress;
    private volatile boolean cancelled;

    public EsptouchResult(boolean suc, String bssid, InetAddress inetAddress) {
        this.suc = suc;
        this.bssid = bssid;
        this.inetAddress = inetAddress;
    }

    void setCancelled() {
        cancelled = true;
    }

    @Override
    public boolean isSuc() {
        return suc;
    }

    @Override
    public String getBssid() {
        return bssid;
    }

    @Override
    public InetAddress getInetAddress() {
        return inetAddress;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
