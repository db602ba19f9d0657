/*
 * Shows a title with two buttons. A true "iserror" extra swaps in a connection message as the
 * title. OK only closes the screen, and the other button closes it and opens the system Wi-Fi
 * settings.
 */
package quavatra.qh.com.quavatra.ui.wifi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import my.ui.MyActivity;

import quavatra.qh.com.quavatra.R;

public class PopErrorMsg extends MyActivity {


    public TextView tv_cancel;
    public TextView OK;
    public TextView tv_title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pop_error_msg);
        tv_cancel = findViewById(R.id.tv_cancel);
        OK = findViewById(R.id.tv_ok);
        tv_title = findViewById(R.id.tv_title);
        boolean   iserror = getIntent().getBooleanExtra("iserror",false);
        if(iserror){
            tv_title.setText(getResources().getString(R.string.ap_wifi_conn_msg1));
        }
        OK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Launching from a finishing activity still works, because finish() only schedules
                // the close.
                startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
            }
        });
    }


}
