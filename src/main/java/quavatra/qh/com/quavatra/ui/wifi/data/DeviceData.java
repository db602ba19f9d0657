/*
 * Carries a device type, a source number and a message, all overwritten by its only constructor.
 */
package quavatra.qh.com.quavatra.ui.wifi.data;

public class DeviceData {
    public int deviceType = 0;
    public int src = 0;
    public String msg = "";

    public DeviceData(int deviceType, int src, String msg) {
        this.deviceType = deviceType;
        this.src = src;
        this.msg = msg;
    }
}
