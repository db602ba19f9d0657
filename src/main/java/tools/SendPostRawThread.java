/*
 * Posts a JSONObject as a raw application/json body from its own thread and hands the response
 * text to a callback. run serializes pairs as UTF-8, executes the request and reads the whole
 * body. It calls getResult only when the status is 200. Failures are printed and the callback is
 * not called.
 */
package tools;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class SendPostRawThread extends Thread {

	public String url = "";
	public JSONObject pairs = new JSONObject();
	public HttpResponseInterface mHttpResponseInterface;
	public String mac = "";

	public SendPostRawThread(String url, JSONObject pairs,
			HttpResponseInterface mHttpResponseInterface) {
		super();
		this.url = url;
		this.pairs = pairs;
		this.mHttpResponseInterface = mHttpResponseInterface;
	}

	/**
	 * The callback runs on this worker thread, and run ignores its return value.
	 */
	public interface HttpResponseInterface {
		public String getResult(String result);
	}

	@Override
	public void run() {
		try {
			Log.e("--", "url=" + url);
			Log.e("--", "" + pairs.toString());
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(url);
			StringEntity entity = new StringEntity(pairs.toString(), HTTP.UTF_8);
			httpPost.setEntity(entity);
			httpPost.setHeader("Content-type", "application/json");
			HttpResponse reponse = httpClient.execute(httpPost);
			// The body is consumed before the status check, so a non-200 body is read and then
			// dropped.
			String result = EntityUtils.toString(reponse.getEntity());
			if (reponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				if (mHttpResponseInterface != null) {
					mHttpResponseInterface.getResult(result);
				}
			}
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		super.run();
	}
}
