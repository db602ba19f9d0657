/*
 * Holds a phone number and email; the empty constructor keeps the fixed default number and leaves
 * Email null.
 */
package quavatra.qh.com.quavatra.ui.wifi.data;

/**
 * 类描述：绑定用户信息数据
 */
public class BindData {
    public String phoneNumber = "1234567890101";
    public String Email;
    public BindData(){}

    public BindData(String phoneNumber, String email) {
        this.phoneNumber = phoneNumber;
        this.Email = email;
    }
}
