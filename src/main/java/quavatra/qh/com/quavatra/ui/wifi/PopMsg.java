/*
 * Shows a message screen with one button that closes it. When the "iserror" extra is true, init
 * puts the configuration-successful text in the title.
 */
package quavatra.qh.com.quavatra.ui.wifi;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import my.ui.MyActivity;

import quavatra.qh.com.quavatra.R;

public class PopMsg extends MyActivity {


    public TextView OK;
    public boolean iserror = false;
    public TextView ap_msg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pop_msg);
        OK = findViewById(R.id.OK);
        OK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The extra defaults to false, which keeps the layout's own title text.
        iserror = getIntent().getBooleanExtra("iserror", false);
        ap_msg = findViewById(R.id.tv_title);
        // init reads both iserror and ap_msg, so it must run after both are set here.
        init();
    }

    /**
     * 初始化，设置控件状态
     */
    public void init() {

        if (iserror) {
            ap_msg.setText(getResources().getString(R.string.configsuccessful));
            OK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }
}
