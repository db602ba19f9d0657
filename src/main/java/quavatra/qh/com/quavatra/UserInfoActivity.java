/*
 * Shows an account screen with the login name in two text views. One row clears auto-login and
 * moves to LoginActivity, another opens DelUserActivity, and the back arrow closes the screen.
 * init both looks up the views and fills in the name. It runs in onCreate and again in onResume,
 * so the name is refreshed whenever the screen returns to the front.
 */
package quavatra.qh.com.quavatra;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import my.ui.MyActivity;

public class UserInfoActivity extends MyActivity {
    private MyApplication myApplication;

    private RelativeLayout rel_switch, rel_15;

    private ImageView img_back;

    private TextView tv_user_i, tv_user_i1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userinfo);
        myApplication = (MyApplication) getApplication();
        init();
        // This call must come after init, because it attaches listeners to the fields that init
        // assigns.
        setLisener();
    }

    private void init() {
        rel_switch = findViewById(R.id.rel_switch);
        rel_15 = findViewById(R.id.rel_15);
        tv_user_i=findViewById(R.id.tv_user_i);
        tv_user_i1 = findViewById(R.id.tv_user_i1);
        // The same empty-string check as on the menu screen, so an empty name keeps the layout's
        // default text.
        if (!"".equals(myApplication.loginName)) {
            tv_user_i.setText(myApplication.loginName + "");
            tv_user_i1.setText(myApplication.loginName + "");
        }

        img_back = findViewById(R.id.img_back);
    }

    private void setLisener() {
        rel_switch.setOnClickListener(new View.OnClickListener() { // 退出
            @Override
            public void onClick(View v) {
                // The auto-login flag is cleared before opening the login screen. This screen
                // finishes, so it does not stay on the back stack.
                myApplication.autologin = false;
                Intent intent = new Intent(UserInfoActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        });
        rel_15.setOnClickListener(new View.OnClickListener() { // 注销账号
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserInfoActivity.this, DelUserActivity.class);
                startActivity(intent);
            }
        });

        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow only finishes, returning to whatever screen started this one.
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        // Running init again looks up the same views from the unchanged layout, so the listeners
        // set in onCreate stay attached and only the name text is refreshed.
        init();

        super.onResume();
    }

}
