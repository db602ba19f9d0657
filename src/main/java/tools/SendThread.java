/*
 * Posts a list of form fields as a UTF-8 url-encoded body on a worker thread. It passes the first
 * line of a 200 response, together with the isRefresh flag, to a callback. The constructors copy
 * the supplied pairs into the thread's own list, and setRefresh can be chained before start() to
 * carry a flag through to the callback. Non-200 responses and I/O errors produce no callback.
 */
package tools;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;

public class SendThread extends Thread {

	public String url = "";
	public ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
	public HttpResponseInterface mHttpResponseInterface;
	public String mac = "";
	public boolean isRefresh = false;

	public SendThread(String url, List<? extends NameValuePair> pairs,
			HttpResponseInterface mHttpResponseInterface) {
		super();
		this.url = url;
		// addAll copies the caller's entries, so later changes to the caller's list do not reach
		// the request.
		this.pairs.addAll(pairs);
		this.mHttpResponseInterface = mHttpResponseInterface;
	}

	public interface HttpResponseInterface {
		/**
		 * isRefresh echoes whatever setRefresh stored, and it is false by default.
		 */
		public String getResult(String result, boolean isRefresh);
	}

	public SendThread(String url, List<? extends NameValuePair> pairs,
			HttpResponseInterface mHttpResponseInterface, String mac) {
		super();
		this.url = url;
		this.pairs.addAll(pairs);
		this.mHttpResponseInterface = mHttpResponseInterface;
		this.mac = mac;
	}

	@Override
	public void run() {
		HttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost(url);
		HttpResponse response = null;
		// 15000 ms limits only connection setup.
		client.getParams().setParameter(
				CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);
		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(pairs,
					HTTP.UTF_8);
			post.setEntity(entity);
			response = client.execute(post);
			Log.e("HTTP", "StatusCode = "
					+ response.getStatusLine().getStatusCode());
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity httpEntity = response.getEntity();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(httpEntity.getContent()));
				// Only the first line is delivered, so a multi-line body is cut at its first line
				// break and an empty body gives null.
				String result = reader.readLine();
				Log.e("HTTP", "result = " + result);
				if (mHttpResponseInterface != null) {
					mHttpResponseInterface.getResult(result, isRefresh);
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

	/**
	 * Returns this so the call can be chained onto the constructor, and it must happen before
	 * start() for run to see the value.
	 */
	public SendThread setRefresh(boolean isRefresh) {
		this.isRefresh = isRefresh;
		return this;
	}
}
