/*
 * Entry screen that branches into Wi-Fi or Bluetooth device setup. A Wi-Fi tap passes through a
 * series of gates before it navigates. On API 23 and up it requests location permission if it is
 * missing. Once permission is granted, on API 26 and up it asks the user to turn location on if
 * Tool.isOPen reports it off. Only after these gates does it check the Wi-Fi connection, opening
 * PopMsg when Wi-Fi is not connected and AddWIFIActivity when it is. The isRequest and isopenGPS
 * flags let each prompt interrupt a tap at most once, so a later tap goes on to the network check.
 * The back key sends the user to the home screen instead of closing this activity.
 */
package quavatra.qh.com.quavatra;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import quavatra.qh.com.quavatra.ui.wifi.AddWIFIActivity;
import quavatra.qh.com.quavatra.ui.wifi.PopMsg;

import tools.Tool;

public class AddActivity extends Activity {

	public Context context;
	private RelativeLayout rel_wifi, rel_ble;
	/**
	 * Set to true right after the location-services dialog is shown. After that, taps skip the
	 * location-services check even if location is still off.
	 */
	private boolean isopenGPS = false;
	/**
	 * Set to true in onRequestPermissionsResult for request code 1. From then on, a tap without
	 * permission no longer asks again and falls through to the Wi-Fi check.
	 */
	public boolean isRequest = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scann);
		context = this.getApplicationContext();
		init();
		setLisetener();
	}

	private void init() {
		rel_wifi = findViewById(R.id.rel_wifi);
		rel_ble = findViewById(R.id.rel_ble);
	}

	private void setLisetener() {

		rel_wifi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Build.VERSION.SDK_INT >= 23) {
					// Only coarse location decides the branch, although both coarse and fine are
					// requested. When permission is missing but was already asked for, no return
					// is taken.
					if (AddActivity.this.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
							!= PackageManager.PERMISSION_GRANTED) {
						if(!isRequest) {
							AddActivity.this.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
									Manifest.permission.ACCESS_FINE_LOCATION}, 1);
							Log.e("--", "-requestPermissions-");
							return;
						}
					}else{
						// Reached only when permission is already granted. A tap that triggers the
						// permission request never sees the location-services dialog in the same
						// pass.
						if(Build.VERSION.SDK_INT >= 26 ){
							if(!Tool.isOPen(getApplicationContext()) && !isopenGPS)
							{
								showDig2();
								isopenGPS = true;
								return;
							}
						}
					}
				}

				// Only the Wi-Fi network's connected state picks the next screen. Other network
				// types are not looked at.
				ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                Boolean netState =  conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
				if(!netState){
					Intent intent = new Intent(AddActivity.this, PopMsg.class);
					startActivity(intent);
				}else{
					Intent intent = new Intent(AddActivity.this, AddWIFIActivity.class);
					startActivity(intent);
				}
			}
		});

		rel_ble.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The Bluetooth option only shows the Note string as a long toast. It opens no
				// other screen.
				Toast.makeText(context,getResources().getString(R.string.Note),Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Starts the home launcher with NEW_TASK and returns true, so the default back handling,
		// which would finish this activity, does not run.
		if(KeyEvent.KEYCODE_BACK==keyCode){
			Intent home = new Intent(Intent.ACTION_MAIN);
			home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			home.addCategory(Intent.CATEGORY_HOME);
			startActivity(home);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		Log.e("--","requestCode="+requestCode);
		// Code 1 matches the requestPermissions call in the Wi-Fi listener. Coarse location is
		// checked again, and if it is still denied, showDig offers the app's settings page.
		if(requestCode == 1) {
			isRequest = true;
			if (Build.VERSION.SDK_INT >= 23) {
				if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
						!= PackageManager.PERMISSION_GRANTED) {
					Log.e("--", "拒绝=" + requestCode);
					showDig();
				}
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	/**
	 * Non-cancelable dialog whose positive button opens the system app-details page for this
	 * package, where permissions can be granted by hand. The negative button only dismisses the
	 * dialog.
	 */
	public void showDig() {

		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(getResources().getString(R.string.open_permission_title));
		b.setMessage(getResources().getString(R.string.open_permission_msg));
		b.setCancelable(false);
		b.setPositiveButton(getResources().getString(R.string.gotogps), new
				DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						if (android.os.Build.VERSION.SDK_INT >= 9) {
							intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
							intent.setData(Uri.fromParts("package", AddActivity.this.getPackageName(), null));
							AddActivity.this.startActivity(intent);
						}
					}
				});
		b.setNegativeButton(getResources().getString(R.string.cancel), new
				DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		b.show();
	}
	/**
	 * Non-cancelable dialog whose positive button hands this activity to Tool.openGPS. The
	 * negative button only dismisses the dialog, leaving isopenGPS set so the next tap continues.
	 */
	public void showDig2() {

		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(getResources().getString(R.string.open_gps_title));
		b.setMessage(getResources().getString(R.string.open_gps_msg));
		b.setCancelable(false);
		b.setPositiveButton(getResources().getString(R.string.gotogps), new
				DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Tool.openGPS(AddActivity.this);
					}
				});
		b.setNegativeButton(getResources().getString(R.string.cancel), new
				DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		b.show();
	}
}
