/*
 * Shows a web page inside the app, taking the address from the "URL" intent extra. Only addresses
 * that start with Contants.URL + "SSM/" are loaded. Any other address shows a short "error 404"
 * toast and closes the screen. The "type" extra decides where the bottom button leads: 0 opens
 * SetAPWIFIActivity, 1 opens SetWIFIActivity, and both close this screen. Links clicked inside the
 * page are loaded in the same WebView.
 */
package quavatra.qh.com.quavatra.ui.wifi;

import quavatra.qh.com.quavatra.constant.Contants;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import my.ui.MyActivity;

import quavatra.qh.com.quavatra.MyApplication;
import quavatra.qh.com.quavatra.R;
import quavatra.qh.com.quavatra.ui.wifi.SetAPWIFIActivity;
import quavatra.qh.com.quavatra.ui.wifi.SetWIFIActivity;

public class WebActivity2 extends MyActivity {

    private WebView myWeb;
    private RelativeLayout lin_back;
    private MyApplication mMyApplication;
    private TextView tv_openwifi;
    private TextView tv_title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web2);

        lin_back = findViewById(R.id.lin_back);
        mMyApplication = (MyApplication) getApplication();
        tv_openwifi = findViewById(R.id.tv_openwifi);

        tv_title = findViewById(R.id.tv_title);

        lin_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        String url = getIntent().getStringExtra("URL");
        // The help title is set only for these two exact help addresses. Other allowed pages keep
        // the layout's default title.
        if ((Contants.URL + "SSM/accessDoc/helpCN").equals(url) || (Contants.URL + "SSM/accessDoc/helpEN").equals(url)) {
            tv_title.setText(getResources().getString(R.string.helpmsg1));
        }

        // This check comes before the WebView setup, so a rejected address returns while myWeb is
        // still null.
        if (!url.startsWith(Contants.URL + "SSM/")) {
            Toast.makeText(this, "error 404", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // A missing extra defaults to 0, which means the access-point flow. Values other than 0
        // and 1 leave the button's text and click handler unset.
        int type = getIntent().getIntExtra("type", 0);
        if (type == 0) {
            tv_openwifi.setText(getResources().getString(R.string.add_ap_wifi_device_msg1));
            tv_openwifi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(WebActivity2.this, SetAPWIFIActivity.class);
                    startActivity(i);
                    finish();
                }
            });
        } else if (type == 1) {
            tv_openwifi.setText(getResources().getString(R.string.add_wifi_device_msg1));
            tv_openwifi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(WebActivity2.this, SetWIFIActivity.class);
                    startActivity(i);
                    finish();
                }
            });
        }

        myWeb = findViewById(R.id.web);

        // JavaScript is on, file access and pop-up windows are off, and DOM storage is on. A wide
        // viewport with overview mode fits the page to the screen width, and zoom works by gesture
        // without on-screen controls.
        WebSettings ws = myWeb.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setAllowFileAccess(false);
        ws.setAllowUniversalAccessFromFileURLs(false);
        ws.setJavaScriptCanOpenWindowsAutomatically(false);

        ws.setLoadWithOverviewMode(true);
        ws.setAppCacheEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setSupportZoom(true);
        ws.setBuiltInZoomControls(true);
        ws.setDisplayZoomControls(false);
        ws.setUseWideViewPort(true);

        ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        ws.setLoadWithOverviewMode(true);
        myWeb.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e("", "url = " + url);
                view.loadUrl(url);
                return true;
            }
        });
        myWeb.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                Log.e("", "newProgress = " + newProgress);
            }
        });
        myWeb.loadUrl(url);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers the early finish for a rejected address, where the WebView was
        // never looked up. destroy releases the WebView's resources.
        if (myWeb != null) {
            myWeb.destroy();
        }
    }
}
