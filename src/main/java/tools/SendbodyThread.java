/*
 * Posts a JSONObject as a UTF-8 string body with token and account headers, then passes the
 * response text to a callback from the worker thread. Both headers are empty strings unless
 * setToken is chained before start(). Unlike the other senders here, the callback receives the
 * body for any status code. A thrown exception is only logged, and no callback is made.
 */
package tools;

import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class SendbodyThread extends Thread {

	public String url = "";
	public JSONObject pairs = new JSONObject();
	public HttpResponseInterface mHttpResponseInterface;
	public String mac = "";
	private String token = "";
	private String account = "";

	public SendbodyThread(String url, JSONObject pairs,
			HttpResponseInterface mHttpResponseInterface) {
		super();
		this.url = url;
		this.pairs = pairs;
		this.mHttpResponseInterface = mHttpResponseInterface;
	}

	public interface HttpResponseInterface {
		public String getResult(String result);
	}

	public SendbodyThread(String url, JSONObject pairs,
			HttpResponseInterface mHttpResponseInterface, String mac) {
		super();
		this.url = url;
		this.pairs = pairs;
		this.mHttpResponseInterface = mHttpResponseInterface;
		this.mac = mac;
	}

	@Override
	public void run() {
		HttpPost post = new HttpPost(url);
		Log.e("--", "url=" + url);
		Log.e("--", "" + pairs.toString());
		// Both headers are always added, even while still empty.
		post.addHeader("token", token);
		post.addHeader("account", account);
		try {

			StringEntity stringEntity = new StringEntity(pairs.toString(),
					"UTF-8");
			post.setEntity(stringEntity);
			HttpResponse httpResponse = new DefaultHttpClient()
					.execute(post);

			// The whole body is read whatever the status is.
			String retSrc = EntityUtils.toString(httpResponse.getEntity());
			Log.e("retSrc", "retSrc=" + retSrc);

			// 获取返回结果
			if (mHttpResponseInterface != null) {
				mHttpResponseInterface.getResult(retSrc);
			}

		} catch (Exception e) {
			Log.e("--", "--" + e.getMessage());
			e.printStackTrace();
		}
		super.run();
	}

	/**
	 * The arguments come in the order account first, then token, the reverse of the field order
	 * below.
	 */
	public SendbodyThread setToken(String account, String token) {
		this.token = token;
		this.account = account;
		return this;
	}

}
