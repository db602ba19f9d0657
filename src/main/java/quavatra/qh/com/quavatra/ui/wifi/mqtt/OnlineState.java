/*
 * Callback reporting a device's online, upgrade and reset status by MAC.
 */
package quavatra.qh.com.quavatra.ui.wifi.mqtt;

public interface OnlineState {
    void online(String mac, boolean online);

    void upgrade(String mac, boolean hasUpgraded);

    void resetDevice(String mac, boolean reseted);
}
