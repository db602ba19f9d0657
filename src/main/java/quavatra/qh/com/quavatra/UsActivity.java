/*
 * Shows the user's own menu screen. It reads the login name and a version code from the shared
 * MyApplication object and shows the name in a text view. Four rows open the user info, about,
 * third-party management and web help screens. A dot is shown when the application's stored
 * version code is higher than the installed one. The back key sends the app to the home screen
 * rather than closing this activity.
 */
package quavatra.qh.com.quavatra;

import quavatra.qh.com.quavatra.constant.Contants;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import quavatra.qh.com.quavatra.ui.wifi.ThirdManageActivity;
import quavatra.qh.com.quavatra.ui.wifi.WebActivity;

import tools.Tool;

public class UsActivity extends Activity {
    private TextView tv_dian,tv_name;
    private MyApplication myApplication;
    private RelativeLayout rel_user, rel_about, rel_3, rel_5;
    private Context mContext;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_us);
        myApplication = (MyApplication) getApplication();
        mContext = getApplicationContext();
        tv_name=findViewById(R.id.tv_name);
        // The name is only written when loginName is not the empty string. An empty name leaves
        // whatever text the layout defines.
        if (!"".equals(myApplication.loginName)) {
            tv_name.setText(myApplication.loginName);
        }
        rel_user = findViewById(R.id.rel_user);
        rel_user.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UsActivity.this, UserInfoActivity.class);
                startActivity(intent);
            }
        });

        rel_about = findViewById(R.id.rel_about);
        rel_about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UsActivity.this, AboutActivity.class);
                startActivity(intent);
            }
        });

        rel_3 = findViewById(R.id.rel_3);
        rel_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UsActivity.this, ThirdManageActivity.class);
                startActivity(intent);
            }
        });

        rel_5 = findViewById(R.id.rel_5);
        rel_5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The help address is Contants.URL followed by the HelpManualUrl string resource.
                // It is passed to WebActivity under the extra key "URL".
                String url = Contants.URL + getResources().getString(R.string.HelpManualUrl);

                Intent intent = new Intent(UsActivity.this, WebActivity.class);
                intent.putExtra("URL", url);
                startActivity(intent);
            }
        });

        tv_dian=findViewById(R.id.tv_dian);
       int code= Tool.getVersionCode(mContext);
        // The comparison is strictly greater-than. For example, a stored 12 against an installed
        // 11 shows the dot, while 11 against 11 hides it.
        if(myApplication.versionCode >code){
            tv_dian.setVisibility(View.VISIBLE);
        }else{
            tv_dian.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        // The name is read again on each resume, so a change to loginName made while this screen
        // was paused is shown.
        tv_name=findViewById(R.id.tv_name);
        if (!"".equals(myApplication.loginName)) {
            tv_name.setText(myApplication.loginName);
        }
        super.onResume();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back starts the home intent with NEW_TASK, and returning true consumes the key. The
        // activity is not finished and stays in its task.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

}
