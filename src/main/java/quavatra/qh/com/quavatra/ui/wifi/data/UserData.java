/*
 * User data to submit; every field starts as an empty string except clientId, which starts as
 * "error".
 */
package quavatra.qh.com.quavatra.ui.wifi.data;

/**
 * 类描述：提交用户的数据
 */
public class UserData {
    public String clientId = "error";
    public String devId = "";
    public String email = "";
    public String hardwareId = "";
    public String hardwareMacIp = "";
    public String onlineStatus = "";
    public String phoneNumber = "";
    public String topic = "";
    public String userId = "";
}
