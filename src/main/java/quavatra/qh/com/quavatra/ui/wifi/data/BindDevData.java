/*
 * Plain holder of a bound device's fields. deviceReName through groupName start non-null (way as
 * "5", the others empty) and groupId starts at 0, while clientId onward start null and need checks
 * before use.
 */
package quavatra.qh.com.quavatra.ui.wifi.data;

/**
 * 类描述：绑定到用户设备信息
 */
public class BindDevData {
    public String deviceReName = "";
    public String ip = "";
    public String deviceName = "";
    public String zone = "";
    public String deviceType = "";
    public String way = "5";
    public String ishost = "";
    public String groupName = "";
    public int groupId = 0;
    public String clientId;
    public String devId;
    public String email;
    public String hardwareId;
    public String hardwareMacIp;
    public String onlineStatus;
    public String phoneNumber;
    public String topic;
    public String userId;
}
