/*
 * Shows the installed version name and whether a newer build is known, and lets the user open the
 * download address. A newer build is known when the versionCode field on MyApplication is greater
 * than the installed version code read through Tool. That comparison is made twice. In onCreate it
 * sets the marker's visibility, and on each tap of the update row it decides whether anything
 * happens. The back row only finishes the activity.
 */
package quavatra.qh.com.quavatra;

import quavatra.qh.com.quavatra.constant.Contants;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import my.ui.MyActivity;

import tools.Tool;

public class AboutActivity extends MyActivity {
    private RelativeLayout lin_back;
    private TextView tv_version, tv_dian;
    private RelativeLayout rel_updata, rel_main;
    private MyApplication mMyApplication;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        lin_back = this.findViewById(R.id.rl_back);
        mMyApplication = (MyApplication) getApplication();
        mContext = this.getApplicationContext();
        rel_main = findViewById(R.id.rel_main);
        lin_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AboutActivity.this.finish();
            }
        });
        tv_version = findViewById(R.id.tv_version);
        tv_version.setText(getVersion());
        tv_dian = findViewById(R.id.tv_dian);
        int VersionCode = Tool.getVersionCode(mContext);

        // Strictly greater shows the marker. For example, a stored value of 5 against an installed
        // 4 shows it, while 4 against 4 hides it with GONE so it takes no layout space.
        if (mMyApplication.versionCode > VersionCode) {
            tv_dian.setVisibility(View.VISIBLE);
        } else {
            tv_dian.setVisibility(View.GONE);
        }
        rel_updata = findViewById(R.id.rel_updata);
        rel_updata.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The code is read again on the click instead of reusing VersionCode from
                // onCreate, so the tap is judged against the current values.
                int versionCode = Tool.getVersionCode(mContext);

                if (mMyApplication.versionCode > versionCode) {
                    // Any exception from parsing the address or starting the view intent, such as
                    // no activity being able to handle it, ends in the "URL Error!" toast rather
                    // than a crash.
                    try {
                        Uri uri = Uri.parse(Contants.downloadurl);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(mContext, "URL Error!", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Puts the localized Version string in front of versionName from the package manager. If the
     * lookup fails, it logs the error and returns the not_find_version string instead, so the
     * label always gets text.
     */
    public String getVersion() {
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            String version = info.versionName;
            return getString(R.string.Version) + version;
        } catch (Exception e) {
            e.printStackTrace();
            return getString(R.string.not_find_version);
        }
    }

}
