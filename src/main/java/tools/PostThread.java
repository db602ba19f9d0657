/*
 * Builds and sends one form-encoded account request per thread and reports the outcome to an
 * Android Handler. run chooses form fields from language, index, Id and the URL, then posts them
 * with UTF-8 encoding. It parses the first response line as JSON and sends its flag string back as
 * a Message whose what code depends on index. A non-200 status, or any failure once the request is
 * being sent, is reported as what 1280 with an empty obj.
 */
package tools;

import quavatra.qh.com.quavatra.constant.Contants;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class PostThread extends Thread {

	Handler handler;
	String arg1;
	String arg2;
	String phoneNumber;
	String url;// 指定路径
	/**
	 * index selects both the extra form fields and the reply code, with 1 to 8 mapping to what
	 * 2048 to 2055.
	 */
	int index;// 是哪项请求
	String language;
	/**
	 * Sent as form field id only for the four URLs checked in run, and only when it is neither 86
	 * nor 0.
	 */
	int Id;

	public PostThread(String url, String phoneNumber, String arg1, String arg2,
			int index, Handler handler, String language, int Id) {
		this.phoneNumber = phoneNumber;
		this.arg1 = arg1;
		this.arg2 = arg2;
		this.url = url;
		this.index = index;
		this.handler = handler;
		this.language = language;
		this.Id = Id;
	}

	public PostThread() {

	}

	@Override
	public void run() {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		Log.e("mac", "---url---" + url);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		NameValuePair pair = new BasicNameValuePair("devId", MacUtils.getMac());
		BasicNameValuePair idPair = new BasicNameValuePair("id", Id + "");
		// Example: Id 44 with sendMessageURL adds id=44, while Id 86 or 0 adds nothing.
		if (url.equals(Contants.sendMessageURL)
				|| url.equals(Contants.sendEmailCodeURL)) {
			if (86 != Id && Id != 0) {
				params.add(idPair);
			}
		}
		if (url.equals(Contants.verificationZHURL)
				|| url.equals(Contants.sendEmailByforgetPwd_URL)) {
			if (86 != Id && Id != 0) {
				params.add(idPair);
			}
		}
		// Only "zh" sends the value under phoneNumber; every other language, including "three",
		// sends the same value under email.
		if (language.equals("zh")) {
			pair = new BasicNameValuePair("phoneNumber", phoneNumber);
			Log.e("--", "phoneNumber");
			Log.e("--", "id" + Id);
			params.add(pair);
		} else {
			pair = new BasicNameValuePair("email", phoneNumber);
			Log.e("--", "email");
			params.add(pair);
		}
		if (language.equals("three") && index == 8) {
			params.add(new BasicNameValuePair("type", arg1));
			// arg2 must hold at least three parts separated by "|||". For example, "a|||b|||c"
			// gives uid a, threeName b and iconurl c.
			String userInfo[] = arg2.split("\\|\\|\\|");
			params.add(new BasicNameValuePair("uid", userInfo[0]));
			params.add(new BasicNameValuePair("threeName", userInfo[1]));
			params.add(new BasicNameValuePair("iconurl", userInfo[2]));
		}
		if (index == 2) {
			String md5Password = MD5Util.getNewMD5(arg1);
			BasicNameValuePair passwordPair = new BasicNameValuePair(
					"password", md5Password);
			BasicNameValuePair captchaPair = new BasicNameValuePair("captcha",
					arg2);
			params.add(passwordPair);
			params.add(captchaPair);
		} else if (index == 3) {
			String md5Password = MD5Util.getMD5(arg1);
			params.add(new BasicNameValuePair("password", md5Password));
			// When the getMD5 result is shorter than 32 characters, the getNewMD5 value is also
			// sent under new_passwd; otherwise only password is sent.
			if (md5Password.length() < 32) {
				md5Password = MD5Util.getNewMD5(arg1);
				params.add(new BasicNameValuePair("new_passwd", md5Password));
			}
			// app_type is added only for index 3.
			params.add(new BasicNameValuePair("app_type", "10A"));
		} else if (index == 4) {
			String md5Password = MD5Util.getNewMD5(arg1);
			BasicNameValuePair passwordPair = new BasicNameValuePair("newPwd",
					md5Password);
			BasicNameValuePair captchaPair = new BasicNameValuePair("captcha",
					arg2);
			params.add(passwordPair);
			params.add(captchaPair);
		} else if (index == 5) {
			String md5Password = MD5Util.getMD5(arg1);
			params.add(new BasicNameValuePair("password", md5Password));
			if (md5Password.length() < 32) {
				md5Password = MD5Util.getNewMD5(arg1);
				params.add(new BasicNameValuePair("new_passwd", md5Password));
			}
		} else if (index == 6) {
			String md5Password = MD5Util.getMD5(arg1);
			params.add(new BasicNameValuePair("password", md5Password));
			if (md5Password.length() < 32) {
				md5Password = MD5Util.getNewMD5(arg1);
				params.add(new BasicNameValuePair("new_passwd", md5Password));
			}
		}
		

		HttpResponse httpResponse = null;
		// 5000 ms bounds only the connection attempt, not the wait for the reply.
		httpClient.getParams().setParameter(
				CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
		try {
			UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(params,
					HTTP.UTF_8);
			httpPost.setEntity(formEntity);
			httpResponse = httpClient.execute(httpPost);
			Log.e("--",
					"status "
							+ httpResponse.getStatusLine().getStatusCode());
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = httpResponse.getEntity();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(entity.getContent()));
				// Only the first line of the body is parsed, so the JSON reply must sit on one
				// line.
				String msg = reader.readLine();
				Log.e("HTTP", "POST==============:" + msg);
				JSONObject jObject = new JSONObject(msg);
				// getString throws when msg or flag is missing, and the general catch turns that
				// into what 1280.
				jObject.getString("msg");
				String flag = jObject.getString("flag");
				Log.e("HTTP", "POST==============:" + msg);
				// Flag "4" sends an extra 2051 message before the index-specific one, so the
				// handler can get two messages for one request.
				if ("4".equals(flag) && handler != null) {
					sendMessage(handler, flag, 2051);
				}
				// Each branch sends flag as obj; index 3 also passes the whole response line in
				// the Bundle under json.
				if (index == 1) {
					// 判断是否是请求获取短信请求
					sendMessage(handler, flag, 2048);
				} else if (index == 2) {
					// 判断是否是请求注册
					sendMessage(handler, flag, 2049);
				} else if (index == 3) {
					// 判断是否是请求登陆
					sendMessage(handler, flag, msg, 2050);
				} else if (index == 4) {
					// 判断是否是请求忘记密码
					sendMessage(handler, flag, 2051);
				} else if (index == 5) {
					// 判断是否是请求修改密码
					sendMessage(handler, flag, 2052);
				} else if (index == 6) {
					// 判断是否是请求验证密码
					sendMessage(handler, flag, 2053);
				} else if (index == 7) {
					sendMessage(handler, flag, 2054);
				} else if (index == 8) {
					// 判断是否是第三方登录验证
					sendMessage(handler, flag, 2055);
				}

			} else {
				// 请求失败
				System.out.println("msg-mistakr");
				sendMessage(handler, "", 1280);
			}
		} catch (UnsupportedEncodingException e) {
			// An encoding failure is only logged, so the handler receives no message in that case.
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			sendMessage(handler, "", 1280);
		}
	}

	/**
	 * A new Message is built on each call, and handler must be non-null here.
	 */
	public void sendMessage(Handler handler, String obj, int what) {
		Message msg = new Message();
		msg.obj = obj;
		msg.what = what;
		handler.sendMessage(msg);
	}

	/**
	 * Works like the three-argument form but also attaches json to the Message data Bundle, which
	 * the receiver reads back with the key json.
	 */
	public void sendMessage(Handler handler, String obj, String json, int what) {
		Message msg = new Message();
		msg.obj = obj;
		msg.what = what;
		Bundle mBundle = new Bundle();
		mBundle.putString("json", json);
		msg.setData(mBundle);
		handler.sendMessage(msg);
	}

}
