/*
 * Shows a server page in a WebView with JavaScript and file access turned off. onCreate reads the
 * URL extra, titles the screen for the two help documents, refuses any URL outside Contants.URL
 * plus "SSM/", configures the WebView and loads the page; onDestroy releases it.
 */
package quavatra.qh.com.quavatra.ui.wifi;

import quavatra.qh.com.quavatra.constant.Contants;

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

public class WebActivity extends MyActivity {
    private WebView myWeb;
    private RelativeLayout lin_back;
    private TextView tv_title;
    private MyApplication mMyApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        lin_back = findViewById(R.id.lin_back);
        mMyApplication = (MyApplication) getApplication();
        tv_title = findViewById(R.id.tv_title);
        lin_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The help title is set only for the Chinese and English help document paths; other pages
        // keep the layout's title.
        String URL = getIntent().getStringExtra("URL");
        if ((Contants.URL + "SSM/accessDoc/quavaTraCN").equals(URL)
                ||(Contants.URL + "SSM/accessDoc/quavaTraEN").equals(URL)
                ){
            tv_title.setText(getResources().getString(R.string.helpmsg1));
        }
        // A URL outside the prefix shows a toast and closes before the WebView is touched, which
        // leaves myWeb null.
        if(!URL.startsWith(Contants.URL + "SSM/")){
            Toast.makeText(this,"error 404",Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        myWeb = findViewById(R.id.web);
        WebSettings webSettings = myWeb.getSettings();
        //运行JavaScript脚本有风险,禁止
        webSettings.setJavaScriptEnabled(false);
        //不让读取加载到file://本机资源
        webSettings.setAllowFileAccess(false);
        //不让读取加载到file://资源
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        //是否允许JS执行window.open
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        //加载正常比例大小
        webSettings.setLoadWithOverviewMode(true);
        //添加缓存机制
        webSettings.setAppCacheEnabled(true);
        //DOM存储
        webSettings.setDomStorageEnabled(true);
        // Zoom gestures are on with no on-screen buttons, and the wide viewport plus single-column
        // layout fit the page to the screen width.
        webSettings.setSupportZoom(true);
        //出现放大缩小按钮
        webSettings.setBuiltInZoomControls(true);
        //不出现放大缩小按钮
        webSettings.setDisplayZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setLoadWithOverviewMode(true);
        // Each link the page navigates to is loaded into this same WebView, and returning true
        // stops the system from opening it elsewhere.
        myWeb.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e("", "url = " + url);
                view.loadUrl(url);
                //由当前WebView载入
                return true;
            }
        });
        myWeb.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                Log.e("", "newProgress = " + newProgress);
            }
        });
        myWeb.loadUrl(URL);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The check covers the early finish on a refused URL, where myWeb was never assigned.
        if (myWeb != null) {
            myWeb.destroy();
        }
    }
}
