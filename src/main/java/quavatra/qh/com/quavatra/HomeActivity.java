/*
 * Hosts three tabs (QuavatraActivity, AddActivity and UsActivity) in a TabHost and keeps a bottom
 * bar of icons and labels in step with the selected tab. On creation it publishes homeHandler
 * through MyApplication so other code can post messages to it. A message with what 0 shows the
 * rel_msg panel, calls getGroup(false) and disconnects MQTT. On every resume it compares the
 * installed version code with MyApplication.versionCode and may show an upgrade dialog, which a
 * timestamp in SharedPreferences keeps from repeating too often. onDestroy withdraws the handler
 * only while it is still the registered one.
 */
package quavatra.qh.com.quavatra;

import quavatra.qh.com.quavatra.constant.Contants;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import my.ui.MytabActivity;

import org.json.JSONException;
import org.json.JSONObject;

import quavatra.qh.com.quavatra.ui.wifi.QuavatraActivity;
import quavatra.qh.com.quavatra.ui.wifi.mqtt.MQTTAdmin1;

import tools.Tool;

public class HomeActivity extends MytabActivity {
    private ImageView img_add;
    private ImageView img_adjust;
    private ImageView img_us;
    private TextView tx_add;
    private TextView tx_adjust;
    private TextView tx_us;
    private RelativeLayout tab_us;
    private RelativeLayout tab_add;
    private TextView OK;
    private RelativeLayout rel_msg;
    private RelativeLayout adjust_activity;
    public TabHost mTabHost;
    public Resources mResources;
    private RadioGroup main_radio;
    private int mwhat = 0;
    private MyApplication myApplication;
    private TextView tv_family;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        myApplication= (MyApplication) getApplication();
        // The handler was created on the main thread, so a message posted now is handled only
        // after onCreate returns, by which time init has set rel_msg.
        myApplication.homeHandler=homeHandler;

        context=getApplicationContext();
        Log.e("home","home onCreate");
        init();
        setListener();
        myApplication.getQuavatraVersion();
    }

    /**
     * 初始化
     */
    private void init() {
        OK = findViewById(R.id.OK);
        rel_msg = findViewById(R.id.rel_msg);

        adjust_activity = findViewById(R.id.adjust_activity);
        tab_add = findViewById(R.id.tab_add);
        tab_us = findViewById(R.id.tab_us);

        mTabHost = getTabHost();
        mTabHost.getTabWidget().setStripEnabled(false);

        main_radio = findViewById(R.id.main_radio);

        mResources = getResources();

        // Tabs are added in index order 0, 1, 2. The click listeners and setTABbg use the same
        // indices, so inserting a tab shifts every one of them.
        mTabHost.addTab(mTabHost.newTabSpec("TAG1").setIndicator("0").setContent(new Intent(this, QuavatraActivity.class)));

        mTabHost.addTab(mTabHost.newTabSpec("TAG2").setIndicator("1").setContent(new Intent(this, AddActivity.class)));

        mTabHost.addTab(mTabHost.newTabSpec("TAG3").setIndicator("2").setContent(new Intent(this, UsActivity.class)));

        //底部bar按钮
        img_adjust = findViewById(R.id.img_adjust);
        img_add = findViewById(R.id.img_add);
        img_us = findViewById(R.id.img_us);

        tx_adjust = findViewById(R.id.tx_adjust);
        tx_add = findViewById(R.id.tx_add);
        tx_us = findViewById(R.id.tx_us);

        tv_family = findViewById(R.id.tv_family);
    }

    /**
     * 设置监听
     */
    private void setListener() {
        // An empty listener still makes the panel clickable, so taps on the overlay are consumed
        // and do not reach the views beneath it.
        rel_msg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        OK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the panel that homeHandler shows for message 0.
                rel_msg.setVisibility(View.GONE);
            }
        });


        adjust_activity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching the tab does not restyle the bottom bar, so setTABbg must follow with
                // the same index.
                mTabHost.setCurrentTab(0);
                setTABbg(0);
            }
        });
        tab_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTabHost.setCurrentTab(1);
                setTABbg(1);
            }
        });
        tab_us.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTabHost.setCurrentTab(2);
                setTABbg(2);
            }
        });

        tv_family.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.this, FamilyActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * 按钮切换背景及字体颜色
     */
    public void setTABbg(int what) {
        // All three icons and labels are first reset to the unselected look, then only the chosen
        // one is highlighted. A value outside 0 to 2 leaves every tab unselected.
        img_adjust.setImageResource(R.mipmap.ic_home_page_u);
        img_add.setImageResource(R.mipmap.ic_tab_add);
        img_us.setImageResource(R.mipmap.ic_tab_us);

        tx_adjust.setTextColor(mResources.getColor(R.color.tab_color));
        tx_add.setTextColor(mResources.getColor(R.color.tab_color));
        tx_us.setTextColor(mResources.getColor(R.color.tab_color));

        mwhat = what;
        switch (what) {
            case 0:
                img_adjust.setImageResource(R.mipmap.ic_home_page);
                tx_adjust.setTextColor(mResources.getColor(R.color.tab_select));
                break;
            case 1:
                // Example: setTABbg(1) resets all three, then gives the add tab ic_tab_add_n and
                // the tab_select color.
                img_add.setImageResource(R.mipmap.ic_tab_add_n);
                tx_add.setTextColor(mResources.getColor(R.color.tab_select));

                break;
            case 2:
                img_us.setImageResource(R.mipmap.ic_tab_us_n);
                tx_us.setTextColor(mResources.getColor(R.color.tab_select));
                break;
        }

    }



    /**
     * 升级提示
     */
    public void upgrade(){

        // A value of -1 means no prompt has been shown yet, so the first elapsed-time check is
        // always larger than the interval.
        long upgrade_time = myApplication.settings.getLong("upgrade_time_a", -1L);
        long upgrade_time_a = System.currentTimeMillis();
        // The interval is (8 - leavl) days in milliseconds, computed as long because of 8L. With
        // leavl 1 it is 7 days, or 604800000 ms. With leavl 8 it is zero, and above 8 it is
        // negative, so the prompt appears on every resume.
        if (upgrade_time_a - upgrade_time > ((8L - myApplication.leavl) * 24 * 60 * 60 * 1000)) {
            // The timestamp is committed before the dialog is built, so the interval restarts even
            // if the dialog is never acted on.
            SharedPreferences.Editor pEdit = myApplication.settings.edit();
            pEdit.putLong("upgrade_time_a", upgrade_time_a);
            pEdit.commit();
            // The language resource is the key into msgJSONObject. If that key or a field is
            // missing, the JSONException leaves the resource defaults in place. If only content is
            // missing, the title has already been replaced while the content stays at its default.
            String language=mResources.getString(R.string.language);
            String cont_title =mResources.getString(R.string.upgrade_title);
            String cont_content = mResources.getString(R.string.upgrade_msg);

            if(myApplication.msgJSONObject!=null){
                try {
                    JSONObject jsonObject = myApplication.msgJSONObject.getJSONObject(language);
                    cont_title = jsonObject.getString("title");
                    cont_content = jsonObject.getString("content");
                } catch (JSONException e) {
                    Log.e("e",""+e.getMessage());
                    e.printStackTrace();
                }
            }else {
                Log.e("e","myApplication.msgJSONObject==null");
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setIcon(R.mipmap.ic_launcher)
                    .setTitle(cont_title)
                    .setMessage(cont_content)
                    .setPositiveButton(mResources.getString(R.string.upgrade_btnok), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens Contants.downloadurl with ACTION_VIEW, so any app registered
                            // for that URI handles it.
                            Uri uri = Uri.parse(Contants.downloadurl);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                            dialog.dismiss();
                        }
                    });
            // A cancel button is added only while leavl is 9 or less. Above that, the download
            // button is the only way out, because setCancelable(false) blocks the back key and
            // outside touches.
            if(myApplication.leavl<=9){
                builder.setNegativeButton(mResources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }

            builder.setCancelable(false);
            builder.create().show();
        }


    }

    public Handler homeHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            int id=msg.what;
            Log.e("home","home = "+msg.what);
            // Ids 0 to 2 pass this range check, but only what 0 triggers any action.
            if(id>=0&&id<=2){
                if(id>=0&&id<=2){
                    if(msg.what==0){
                       // Shows the notice panel first, then calls getGroup(false), then
                       // disconnects the MQTT client.
                       rel_msg.setVisibility(View.VISIBLE);
                        myApplication.getGroup(false);
                        MQTTAdmin1.init().disconnect();
                    }

                }
            }


            // Returning false lets the Handler go on to its own handleMessage, which does nothing
            // here.
            return false;
        }
    });

    @Override
    protected void onResume() {
        Log.e("onResume","onResume 090989");
        // vc comes from Tool.getVersionCode. myApplication.versionCode is filled by LoginActivity
        // from the login reply's type field, and an upgrade is offered only when that value is
        // higher.
        int vc= Tool.getVersionCode(context);
        Log.e("vc","vc="+vc);
        Log.e("vc","versionCode="+myApplication.versionCode);
        if (myApplication.versionCode>vc){
            // Any exception thrown inside upgrade is turned into a short toast instead of ending
            // the activity.
            try{
                upgrade();
            }catch (Exception e){
                Toast.makeText(context,"URL Error!",Toast.LENGTH_SHORT).show();
            }
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The reference is cleared only if it still points to this instance, so an older
        // HomeActivity being destroyed cannot unregister the handler of a newer one.
        if (myApplication.homeHandler == homeHandler) {
            myApplication.homeHandler = null;
        }
        super.onDestroy();
    }
}
