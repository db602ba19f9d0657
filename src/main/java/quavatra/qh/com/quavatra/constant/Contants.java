package quavatra.qh.com.quavatra.constant;

/**
 * MQTT settings and server endpoints. The hosts are settings: Java system properties
 * (app.cloud.url, app.mqtt.host, app.mqtt.port, app.update.url, app.smartconfig.target,
 * app.device.ap.host, app.lan.broadcast) read once, defaulting to the values below. Every HTTP
 * endpoint is URL plus a path with no leading
 * slash, so URL must keep its trailing slash, and changing URL moves all of them at once.
 */
public class Contants {
	
	/**
	 * MQTT参数
	 */
	public static final String mqtturl=System.getProperty("app.mqtt.host", "cloud.lightvendor.example");//mqtt连接地址
	/**
	 * 1883 is the standard unencrypted MQTT port.
	 */
	public static final int mqttprot=Integer.getInteger("app.mqtt.port", 1883);//mqtt连接端口号
	public static final int overtime=15000;//mqtt链接超时时间
	/**
	 * Where SmartConfig (EsptouchTask) sends its datagrams (UDP port 7001); the broadcast address by default.
	 */
	public static final String smartConfigTarget=System.getProperty("app.smartconfig.target", "255.255.255.255");
	/**
	 * The light's own address on its access point, for the AP-mode TCP step (TCPClient, port 8000).
	 */
	public static final String apHost=System.getProperty("app.device.ap.host", "192.168.66.1");
	/**
	 * Where the LAN scan (MyUDP) and its 0xAA follow-up go, on UDP port 54321.
	 */
	public static final String lanBroadcast=System.getProperty("app.lan.broadcast", "255.255.255.255");
	public static final String URL=System.getProperty("app.cloud.url", "https://cloud.lightvendor.example/");
	public static final String regsterURL=URL+"SSM/user/register";
	public static final String loginURL=URL+"SSM/user/login";
	public static final String findDevListURL=URL+"SSM/device/findDevList";
	public static final String findDevInfoURL=URL+"SSM/device/findDevInfo";
	public static final String getVersion=URL+"SSM/accessDoc/queryVersion";
	public static final String addVersion=URL+"SSM/accessDoc/addVersion";
	//上报连接设备
	public static final String devUsingListURL=URL+"SSM/device/devUsingList";
	//绑定设备
	public static final String bundleDevURL=URL+"SSM/device/bundleDev";
	//检测设备
	public static final String shareTM_Q_URL=URL+"SSM/device/hardwareBindQuery";
	
	//绑定信息
		public static final String shareTM_URL=URL+"SSM/device/bindInformation";
	//解绑设备
	public static final String unbundleDevURL=URL+"SSM/device/unbundling";
	//查会自己信息
	public static final String findUserInfoURL=URL+"SSM/user/findUserInfo";
	//忘记密码
	public static final String verificationZHURL=URL+"SSM/message/sendMessageByforgetPwd";
	//设置密码
	public static final String setpasswordZHURL=URL+"SSM/user/forgetPwd";
	//设置设备名
	public static final String ResetName_URL=URL+"SSM/device/devReName";
	//用户共享
	public static final String shareURL=URL+"SSM/device/share";
	public static final String Delete_Share_URL=URL+"SSM/device/deleteShare";
	public static final String Cancle_Share_URL=URL+"SSM/device/cancleShare";
	/**
	 * 检查验证码
	 */
	public static final String checkCode=URL+"SSM/user/code";
	//修改密码
	public static final String CHANGE_EMAIL_PWD_URL=URL+"SSM/user/changeEmailPwd";
	//忘记密码
	public static final String sendEmailByforgetPwd_URL=URL+"SSM/message/sendEmailByforgetPwd";
	//发送邮件验证码
	public static final String sendEmailCodeURL=URL+"SSM/message/sendEmail";
	//第三方登录
    public static final String loginThirdURL=URL+"SSM/user/thirdLogin";
	//修改设备信息
    public static final String updateBindDeviceInfoURL=URL+"SSM/device/updateBindDeviceInfo";
    //发送短信
	public static final String sendMessageURL=URL+"SSM/message/sendMessage";
	//通过邮件注册
	public static final String sendEmailURL=URL+"SSM/user/emailRegister";
	//分组接口
	public static final String GET_GROUP=URL+"SSM/device/findDevGroupList";
	public static final String QUERY_GROUP=URL+"SSM/device/QueryGroup";
	public static final String MOVE_GROUP=URL+"SSM/device/updateGroupDevice";
	public static final String DEL_GROUP=URL+"SSM/device/deleteGroup";
	public static final String UPDATA_GROUP=URL+"SSM/device/updateGroupName";
	public static final String LIGHTVERSION=URL+"SSM/accessDoc/lightVersion";
	public static final String ADD_GROUP=URL+"SSM/device/addGroup";
	//用户邮箱修改
	public static final String emailENURL=URL+"SSM/user/sendEmailForPwd";
	//删除关联Email
	public static final String delEmail=URL+"SSM/user/delEmail";
	//下载更新
	public static final String GET_UPDATA=System.getProperty("app.update.url", "http://203.0.113.12/pro1/api/getQuavatraVersion");
	/**
	 * Built from URL like the API paths, so the APK comes from the same host as the API.
	 */
	public static final String downloadurl=URL+"APK/QuavaTra.apk";
	
	/**
	 * 各个服务器
	 */
	public static String[] onlines = new String[] {"$SYS/brokers/emq@203.0.113.10/clients/#","$SYS/brokers/emqx@203.0.113.11/clients/#"};
	/**
	 * Same prefixes as onlines without the trailing "#" wildcard. Keep both arrays in the same
	 * order so index i names the same broker in each.
	 */
	public static String[] checktpcs= new String[] {"$SYS/brokers/emq@203.0.113.10/clients/","$SYS/brokers/emqx@203.0.113.11/clients/"};
}
