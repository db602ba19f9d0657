/*
 * Runs the second page of the access-point setup, where the user joins the device's own network
 * through the system Wi-Fi settings. The page opens with only the tv_ok button showing. Tapping it
 * opens the settings and swaps in the lin_next row with reset and next buttons. Next reads the
 * current SSID and tells the host activity's handler which step follows, message 3 or message 5.
 */
package quavatra.qh.com.quavatra.ui.wifi.MyFragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import quavatra.qh.com.quavatra.MyApplication;
import quavatra.qh.com.quavatra.R;
import quavatra.qh.com.quavatra.ui.wifi.SetAPWIFIActivity;

import tools.Tool;

public class SetAPWIFIFragment2 extends Fragment {

    private TextView tv_reset;
    private TextView tv_next;
    private LinearLayout lin_next;
    private TextView tv_ok;

    public Context mContext;

    public MyApplication mMyApplication;
    private SetAPWIFIActivity mSetAPWIFIActivity;
    public Resources mResources;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        Log.e("onCrView2", "onCreateView Fragment2");
        View view = inflater.inflate(R.layout.fra_setapwifi2, container, false);
        mMyApplication = (MyApplication) this.getActivity().getApplication();
        mContext = getContext();
        mResources = getResources();
        // The cast assumes this fragment is hosted only by SetAPWIFIActivity; the next button uses
        // this reference to post messages to its handler.
        mSetAPWIFIActivity = (SetAPWIFIActivity) getActivity();



        tv_reset = view.findViewById(R.id.tv_reset);
        tv_next = view.findViewById(R.id.tv_next);

        lin_next = view.findViewById(R.id.lin_next);
        // Starting state: the reset and next row stays hidden until the user has tapped tv_ok
        // once.
        lin_next.setVisibility(View.GONE);

        tv_ok = view.findViewById(R.id.tv_ok);
        tv_ok.setVisibility(View.VISIBLE);

        setListener();

        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("onCreate2", "SetWIFIFragment2 onCreate Fragment2");

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("onResume", "SetWIFIFragment2 onResume Fragment2");
    }

    @Override
    public void onDestroy() {
        Log.e("onDestroy", "SetWIFIFragment2 onDestroy Fragment2");
        super.onDestroy();
    }


    public void setListener() {
        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system Wi-Fi settings and switches this page to its reset and next
                // state. Coming back does not restore tv_ok.
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                tv_ok.setVisibility(View.GONE);
                lin_next.setVisibility(View.VISIBLE);
            }
        });

        tv_reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reopens the settings without changing visibility, so the user can pick another
                // network and press next again.
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });
        tv_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whether message 3 or 5 is sent depends only on the current SSID containing
                // "AP-QuavaTra".
                if (checkNETisTECH()) {
                    if (mSetAPWIFIActivity != null) {
                        mSetAPWIFIActivity.mHandler.sendEmptyMessage(3);
                    }
                } else {
                    if (mSetAPWIFIActivity != null) {
                        mSetAPWIFIActivity.mHandler.sendEmptyMessage(5);
                    }
                }
            }
        });

    }

    /**
     * Because ssid starts empty, the first check always passes and Tool.getssid supplies the
     * value. A null or empty result gives false. Otherwise the match is a case-sensitive substring
     * test, so "AP-QuavaTra-01" gives true and "ap-quavatra" gives false.
     */
    public boolean checkNETisTECH() {
        String ssid = "";
        if (TextUtils.isEmpty(ssid)) {
            ssid = Tool.getssid(mContext);
        }
        if (TextUtils.isEmpty(ssid)) {
            return false;
        }
        if (ssid.contains("AP-QuavaTra")) {
            return true;
        } else {
            return false;

        }
    }

}
