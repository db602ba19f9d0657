/*
 * Entry screen of the Wi-Fi pairing flow, using the same layout as AddAPWIFIActivity. It starts
 * the hint animation and opens a help page chosen by language. On confirm it applies the same
 * Wi-Fi check before opening SetWIFIActivity and closing. The tv_ptp link switches to
 * AddAPWIFIActivity instead. Unlike the AP screen, it stores no bind flag.
 */
package quavatra.qh.com.quavatra.ui.wifi;

import quavatra.qh.com.quavatra.constant.Contants;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import quavatra.qh.com.quavatra.R;

import tools.Tool;

public class AddWIFIActivity extends Activity {
	private TextView tv_help ,tv_ok;
	private RelativeLayout rel_back;
	private TextView tv_ptp;
	private ImageView img_shan;
	public Context context;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addwifi);
		context = this.getApplicationContext();
		init();
		setLisetener();
	}
	private void init() {
		img_shan = findViewById(R.id.img_shan);
		// No background is set here, so the cast relies on the layout giving img_shan an
		// AnimationDrawable background.
		AnimationDrawable myAnimationDrawable = (AnimationDrawable) img_shan.getBackground();
		myAnimationDrawable.start();
		tv_help = findViewById(R.id.tv_help);
		tv_ok = findViewById(R.id.tv_ok);
		rel_back = findViewById(R.id.rel_back);
		tv_ptp = findViewById(R.id.tv_ptp);
		tv_help.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
	}
	private void setLisetener() {
		tv_help.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String help_url = "";
				// Only the language 'zh' gets the CN page; every other locale, for example 'en' or
				// 'de', gets the EN one.
				String language = getResources().getConfiguration().locale.getLanguage();
		    	if ("zh".equals(language)) {
		    		help_url = Contants.URL + "SSM/accessDoc/easyConnectCN";
				}else {
					help_url = Contants.URL + "SSM/accessDoc/easyConnectEN";
				}
		    	Intent intent = new Intent(AddWIFIActivity.this,WebActivity2.class);
				intent.putExtra("URL", help_url);
				intent.putExtra("type", 1);
				startActivity(intent);
			}
		});
		tv_ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent;
				// Same gate as the AP screen: without Wi-Fi an error or message popup opens and
				// this screen stays open.
				if (!Tool.isWifiConn(context)) {
					if (Tool.checkNETisTECHorError(context)) {
						intent = new Intent(AddWIFIActivity.this, PopErrorMsg.class);
						startActivity(intent);
						return;
					}
					
					intent = new Intent(AddWIFIActivity.this, PopMsg.class);
			        startActivity(intent);
				}else {
					intent = new Intent(AddWIFIActivity.this,
							SetWIFIActivity.class);
					startActivity(intent);
					finish();
				}

			}
		});
		rel_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Finishing here means pressing back on the AP screen does not return to this one.
		tv_ptp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AddWIFIActivity.this,
						AddAPWIFIActivity.class);
				startActivity(intent);
				finish();
			}
		});
	}

}
