/*
 * Stores one bulb's owner id, name, MAC, family number and flags.
 */
package quavatra.qh.com.quavatra.ui.wifi.data;

/**
 * 类描述：灯泡数据储存
 */
public class LightData {
    public String userid = "";
    public String name = "";
    public String mac = "";
    public int family = 0;
    public boolean isResetName = false;
    public String ip = "";
    public boolean isbind = false;

    public LightData(){}

    public LightData(String userid, String name, String mac, int family) {
        this.userid = userid;
        this.mac = mac;
        this.name = name;
        this.family = family;
        // isResetName is true only when the name differs from the MAC, e.g. name "Desk" with mac
        // "AA11" gives true; a null name throws here.
        if (name.equals(mac))isResetName = false;
        else isResetName = true;
    }
}
