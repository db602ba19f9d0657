/*
 * Home screen with two tabs sharing one area. adjust_activity shows rel_main1 and tab_add shows
 * rel_main2, each also swapping both tab icons and text colours so only one tab looks selected.
 * tab_us only logs. rel_wifi opens ScanwifiActivity1 on top of this screen.
 */
package quavatra.qh.com.quavatra;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import my.ui.MyActivity;

public class FristActivity1 extends MyActivity {

    private RelativeLayout adjust_activity, tab_add, tab_us, rel_main1, rel_main2;
    private ImageView img_adjust, img_add;
    private TextView tx_adjust, tx_add;
    private RelativeLayout rel_ble, rel_wifi;
    
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frist1);
        init();
        setLinster();
    }

    /**
     * 控件初始化
     */
    private void init() {
        adjust_activity = findViewById(R.id.adjust_activity);
        tab_add = findViewById(R.id.tab_add);
        tab_us = findViewById(R.id.tab_us);

        rel_main1 = findViewById(R.id.rel_main1);
        rel_main2 = findViewById(R.id.rel_main2);

        img_adjust = findViewById(R.id.img_adjust);
        img_add = findViewById(R.id.img_add);

        tx_adjust = findViewById(R.id.tx_adjust);
        tx_add = findViewById(R.id.tx_add);


        rel_ble=findViewById(R.id.rel_ble);
        rel_wifi=findViewById(R.id.rel_wifi);

    }

    private void setLinster() {
        // The two tab handlers must stay mirror images: each sets both panels, both icons and both
        // colours, so the final look never depends on which tab was tapped before.
        adjust_activity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("--", "adjust_activity");
                rel_main1.setVisibility(View.VISIBLE);
                rel_main2.setVisibility(View.GONE);
                img_adjust.setImageResource(R.mipmap.ic_home_page);
                img_add.setImageResource(R.mipmap.ic_tab_add);
                tx_adjust.setTextColor(getResources().getColor(R.color.tab_select));
                tx_add.setTextColor(getResources().getColor(R.color.tab_color));

            }
        });

        tab_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("--", "tab_add");
                rel_main1.setVisibility(View.GONE);
                rel_main2.setVisibility(View.VISIBLE);
                img_adjust.setImageResource(R.mipmap.ic_home_page_u);
                img_add.setImageResource(R.mipmap.ic_tab_add_n);
                tx_adjust.setTextColor(getResources().getColor(R.color.tab_color));
                tx_add.setTextColor(getResources().getColor(R.color.tab_select));
            }
        });

        // No panel or icon changes here, so the previously selected tab stays highlighted.
        tab_us.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("--", "tab_us");


            }
        });


        rel_wifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This screen is not finished, so Back from the Wi-Fi scan returns here.
                Intent intent=new Intent(FristActivity1.this,ScanwifiActivity1.class);

                startActivity(intent);
            }
        });
    }


}
