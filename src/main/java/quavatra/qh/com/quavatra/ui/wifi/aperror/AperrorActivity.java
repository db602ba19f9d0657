/*
 * Shows a help screen with two links and a back area that finishes the activity. Each link reads
 * the device locale's language, picks a Chinese or English document path under Contants.URL, and
 * opens WebActivity2. The document address goes in the "URL" extra, and a "type" extra of 0 or 1
 * tells which link was used.
 */
package quavatra.qh.com.quavatra.ui.wifi.aperror;

import quavatra.qh.com.quavatra.constant.Contants;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import my.ui.MyActivity;

import quavatra.qh.com.quavatra.R;
import quavatra.qh.com.quavatra.ui.wifi.WebActivity2;

public class AperrorActivity extends MyActivity {

    private TextView tv_ap;
    private TextView tv_esp;
    private RelativeLayout rel_back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_aperror);
        tv_ap = findViewById(R.id.tv_ap);
        tv_esp = findViewById(R.id.tv_esp);
        rel_back = findViewById(R.id.rel_back);
        // Must run after the three findViewById calls, since it sets listeners on those views.
        setlisetener();
    }

    public void setlisetener() {
        rel_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        tv_ap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the exact language "zh" selects the CN page; any other, such as "en" or
                // "fr", gets the EN page.
                String lan = getResources().getConfiguration().locale.getLanguage();
                String url = "";
                if ("zh".equals(lan)) url = Contants.URL + "SSM/accessDoc/compatibleConnectCN";
                else url = Contants.URL + "SSM/accessDoc/compatibleConnectEN";
                Intent aerror = new Intent(AperrorActivity.this, WebActivity2.class);
                aerror.putExtra("URL", url);
                // 0 marks the tv_ap link; the tv_esp handler below sends 1 for the same screen.
                aerror.putExtra("type",0);
                startActivity(aerror);
            }
        });
        tv_esp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String lan = getResources().getConfiguration().locale.getLanguage();
                String url = "";
                if ("zh".equals(lan)) url = Contants.URL + "SSM/accessDoc/easyConnectCN";
                else url = Contants.URL + "SSM/accessDoc/easyConnectEN";
                Intent aerror = new Intent(AperrorActivity.this, WebActivity2.class);
                aerror.putExtra("URL", url);
                aerror.putExtra("type",1);
                startActivity(aerror);
            }
        });
    }
}
