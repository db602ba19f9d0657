package quavatra.qh.com.quavatra.ui.wifi.espressif.iot.esptouch;

import java.net.InetAddress;

/**
 * base esp_touch result
 */
public interface IEsptouchResult {

    /**
     * whether the configure is suc, true is suc, otherwirse false
     *
     * @return return true while isSuc, otherwise false
     */
    boolean isSuc();

    /**
     * get the BSSID of the device who has been configured successful
     *
     * @return the MAC as 12 lowercase hex digits, eg. "fc4482c71255"
     */
    String getBssid();

    /**
     * get the IP of the device who has been configured successful
     *
     * @return the device running the esptouch task's IP
     */
    InetAddress getInetAddress();

    /**
     * whether the esptouch task is cancelled, if it is cancelled, the result will be dropped
     *
     * @return return true while cancelled, otherwise false
     */
    boolean isCancelled();
}
