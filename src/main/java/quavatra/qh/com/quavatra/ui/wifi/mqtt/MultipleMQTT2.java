package quavatra.qh.com.quavatra.ui.wifi.mqtt;

/**
 * One light-control connection per broker: MultipleMQTT connecting to the given host instead of
 * the one static broker.
 */
public class MultipleMQTT2 extends MultipleMQTT {

    public MultipleMQTT2(String ip) {
        host = ip;
    }
}
