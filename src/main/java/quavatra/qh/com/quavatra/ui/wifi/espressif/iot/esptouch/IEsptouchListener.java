package quavatra.qh.com.quavatra.ui.wifi.espressif.iot.esptouch;

/**
 * ESP8266配网监听，当有WiFi信息返回时，回调此接口的方法
 */
public interface IEsptouchListener {

    /**
     * Interact with each coming IEsptouchResult
     *
     * @param result IEsptouchResult
     */
    void onEsptouchResultAdded(IEsptouchResult result);
}
