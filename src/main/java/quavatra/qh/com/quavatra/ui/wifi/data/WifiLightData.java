/*
 * Holds a bulb's colour, on/off state, mode and speed, plus the byte array lightstate; nothing
 * here copies the other fields into that array.
 */
package quavatra.qh.com.quavatra.ui.wifi.data;

/**
 * 类描述：灯泡状态信息
 */
public class WifiLightData {
    public int red = 0;
    public int greed = 0;
    public int blue = 0;
    public boolean isopen = false;
    public int mod = 0x41;
    public int modspeed = 1;

    public byte[] lightstate = {0x11, 0x26, (byte) 0x9A, 0x00, 0x00, 0x27, 0x10, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x41, 0x00, 0x00, 0x00, 0x00, 0x00, 0x23, 0x00, (byte) 0xE9, 0x22};
}
