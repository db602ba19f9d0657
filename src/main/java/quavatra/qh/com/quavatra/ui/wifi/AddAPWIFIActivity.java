/*
 * Screen that starts access-point pairing: it shows an animated hint and instructions, and it
 * opens a help page in WebActivity2. On confirm it checks whether the phone is on Wi-Fi. With
 * Wi-Fi it opens SetAPWIFIActivity, records bind=true in both the application's settings and its
 * bind field, and closes itself. Without Wi-Fi it opens PopErrorMsg or PopMsg and stays open.
 * onCreate must run init before setLisetener, because the listeners are attached to the views that
 * init looks up.
 */
package quavatra.qh.com.quavatra.ui.wifi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import quavatra.qh.com.quavatra.MyApplication;
import quavatra.qh.com.quavatra.R;
import quavatra.qh.com.quavatra.constant.Contants;

import tools.Tool;

public class AddAPWIFIActivity extends Activity {
	private TextView tv_help ,tv_ok;
	private RelativeLayout rel_back;
	private TextView tv_ptp;
	private ImageView img_shan;
	private MyApplication mMyApplication;
	private TextView title_all,tv_msg1,tv_msg2,tv_msg3;
	public Context context;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addwifi);
		// Application context, which outlives this screen, is what the Tool network checks
		// receive.
		context = this.getApplicationContext();
		mMyApplication = (MyApplication) getApplication();
		init();
		setLisetener();
	}
	private void init() {
		img_shan = findViewById(R.id.img_shan);
		// The background must be set before getBackground is cast to AnimationDrawable; otherwise
		// the cast would get whatever background the layout supplies.
		img_shan.setBackgroundResource(R.drawable.shan_animation2);
		AnimationDrawable myAnimationDrawable = (AnimationDrawable) img_shan.getBackground();
		myAnimationDrawable.start();
		tv_help = findViewById(R.id.tv_help);
		// setFlags replaces every other paint flag, including anti-aliasing.
		tv_help.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		tv_ok = findViewById(R.id.tv_ok);
		rel_back = findViewById(R.id.rel_back);
		tv_ptp = findViewById(R.id.tv_ptp);
		// Hides the link that, on the shared layout in AddWIFIActivity, leads to this screen.
		tv_ptp.setVisibility(View.GONE);
		title_all = findViewById(R.id.title_all);
		title_all.setText(getResources().getString(R.string.ptp));
		tv_msg1 = findViewById(R.id.tv_msg1);
		tv_msg2 = findViewById(R.id.tv_msg2);
		tv_msg3 = findViewById(R.id.tv_msg3);
		tv_msg2.setText(getResources().getString(R.string.add_wifi_device_msg0));	
		tv_msg3.setText(getResources().getString(R.string.add_ap_wifi_device_msg));
		tv_ok.setText(getResources().getString(R.string.add_ap_wifi_device_msg1));
	}
	private void setLisetener() {
		tv_help.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String help_url = "";
				// URL ends in a slash, so the string resource must be a relative path without a
				// leading slash.
				help_url = Contants.URL+getResources().getString(R.string.SeeHelpUrl);
				Intent intent = new Intent(AddAPWIFIActivity.this,WebActivity2.class);
				intent.putExtra("URL", help_url);
				// type is 0 here and 1 in AddWIFIActivity.
				intent.putExtra("type", 0);
				startActivity(intent);
			}
		});
		tv_ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent;
				// Not on Wi-Fi: checkNETisTECHorError picks PopErrorMsg over PopMsg, and either
				// way this screen stays open.
				if (!Tool.isWifiConn(context)) {
					if (Tool.checkNETisTECHorError(context)) {
						intent = new Intent(AddAPWIFIActivity.this, PopErrorMsg.class);
						startActivity(intent);
						return;
					}
					
					intent = new Intent(AddAPWIFIActivity.this, PopMsg.class);
			        startActivity(intent);
				}else {
					intent = new Intent(AddAPWIFIActivity.this,
							SetAPWIFIActivity.class);
					startActivity(intent);
					// commit stores bind before the in-memory flag is set, so both hold true
					// before the screen finishes.
					SharedPreferences.Editor editor = mMyApplication.settings.edit();
					editor.putBoolean("bind",true);
					editor.commit();
					mMyApplication.bind = true;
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
	}

}
