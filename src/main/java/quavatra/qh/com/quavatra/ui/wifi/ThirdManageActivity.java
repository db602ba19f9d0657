/*
 * Shows two grids of service tiles: seven in the first and one in the second, each built from
 * parallel arrays of icons and strings. Tapping one of the first four tiles of the first grid
 * opens WebActivity on a matching help page. Every other tile shows a note toast. The back area
 * finishes the screen, and the settings icon opens AudioSetActivity. onCreate must run initData
 * before init, because init wraps the lists that initData builds.
 */
package quavatra.qh.com.quavatra.ui.wifi;

import quavatra.qh.com.quavatra.constant.Contants;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import my.ui.MyActivity;

import quavatra.qh.com.quavatra.AudioSetActivity;
import quavatra.qh.com.quavatra.MyApplication;
import quavatra.qh.com.quavatra.R;
import quavatra.qh.com.quavatra.ui.wifi.data.BindDevData;
import quavatra.qh.com.quavatra.ui.wifi.mqtt.MQTTAdmin;

public class ThirdManageActivity extends MyActivity {
    public String[] topics;
    public TextView tv_name;
    public Context mContext;
    public static String dev_pub_ = "dev_pub_";
    public static String dev_sub_ = "dev_sub_";
    public static String url = "203.0.113.10";
    public int prot = 1883;
    private GridView services1;
    private RelativeLayout rel_name, lin_back;
    private ImageView img_set;
    private SimpleAdapter adapter;
    private Resources mResources;
    private List<Map<String, Object>> dataList;
    private List<Map<String, Object>> dataList2;
    private SimpleAdapter adapter2;
    private GridView services2;
    private MQTTAdmin mMQTTAdmin;
    private Handler mHandler = new Handler();
    private boolean isopen = false;
    private BindDevData myBindDevData;
    private MyApplication myApplication;
    /**
     * Read from settings in onCreate, and empty when no login name is stored.
     */
    public String name = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.third_manage);
        setTintColor(Color.BLACK);
        myApplication = (MyApplication) getApplication();
        mResources = getResources();
        mContext = ThirdManageActivity.this;
        name = myApplication.settings.getString("login_name", "");
        // Fills dataList and dataList2 before init hands them to the adapters. Reversing the order
        // would give the adapters null lists.
        initData();
        init();
        setListener();
    }

    private void init() {
        lin_back = findViewById(R.id.rel_back);
        /**
         * 第一部分服务
         */
        String[] from = new String[]{"img", "text"};
        // Matched to "from" by index, so the "img" value goes to R.id.img and the "text" value
        // goes to R.id.text.
        int[] to = new int[]{R.id.img, R.id.text};
        services1 = findViewById(R.id.services1);
        adapter = new SimpleAdapter(this, dataList, R.layout.voiceservice_item, from, to);
        services1.setAdapter(adapter);
        /**
         * 第二部分服务
         */
        services2 = findViewById(R.id.services2);
        // The second grid reuses the same item layout and key-to-view mapping as the first.
        adapter2 = new SimpleAdapter(this, dataList2, R.layout.voiceservice_item, from, to);
        services2.setAdapter(adapter2);
        img_set = findViewById(R.id.img_set);
    }

    void initData() {
        // Parallel arrays: entry i of img and entry i of text make one tile. The loop runs over
        // img.length, so text needs at least as many entries.
        int img[] = new int[]{R.mipmap.ic_tianmaojingling, R.mipmap.ic_alexa, R.mipmap.ic_google,
                R.mipmap.ic_xiaodu, R.mipmap.ic_dingdong, R.mipmap.ic_xiaowei, R.mipmap.ic_rokid};
        String text[] = new String[]{mResources.getString(R.string.Tmall), mResources.getString(R.string.Alexa),
                mResources.getString(R.string.Google), mResources.getString(R.string.XiaoDu),
                mResources.getString(R.string.DingDong), mResources.getString(R.string.XiaoWei), mResources.getString(R.string.Rikid)};
        int img2[] = new int[]{R.mipmap.ic_ifttt};
        String text2[] = new String[]{mResources.getString(R.string.IFTTT)};
        // Each map uses the keys "img" and "text", which the from array in init reads.
        dataList = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < img.length; i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("img", img[i]);
            map.put("text", text[i]);
            dataList.add(map);
        }

        dataList2 = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < img2.length; i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("img", img2[i]);
            map.put("text", text2[i]);
            dataList2.add(map);
        }
    }

    private void setListener() {
        lin_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("--", "--");
                finish();
            }
        });

        img_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ThirdManageActivity.this, AudioSetActivity.class);
                startActivity(intent);

            }
        });


        // Positions 0 to 3 all go to openWeb, which picks the page. Positions 4 to 6 only show the
        // note toast.
        services1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.e("position2", "position1=" + position);
                if (position == 0 || position == 1) {
                    openWeb(position);
                } else if (position == 2) {
                    openWeb(position);
                } else if (position == 3) {
                    openWeb(position);
                } else {
                    Toast.makeText(mContext, mResources.getString(R.string.Note), Toast.LENGTH_LONG).show();
                }
            }
        });

        // Every tile in the second grid just shows the note toast.
        services2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.e("position2", "position2=" + position);
                Toast.makeText(mContext, mResources.getString(R.string.Note), Toast.LENGTH_LONG).show();
            }
        });

    }

    public void openWeb(int position) {
        // The position-0 page is the starting value, so any position outside 0 to 3 also opens it.
        String url = Contants.URL + mResources.getString(R.string.TamllHelpUrl);
        switch (position) {
            case 0:
                url = Contants.URL + mResources.getString(R.string.TamllHelpUrl);
                break;
            case 1:
                url = Contants.URL + mResources.getString(R.string.AlexaHelpUrl);
                break;
            case 2:
                url = Contants.URL + mResources.getString(R.string.GoogleHelpUrl);
                break;
            case 3:
                url = Contants.URL + mResources.getString(R.string.XiaoduHelpUrl);
                break;
            default:
                break;
        }
        Intent intent2= new Intent(ThirdManageActivity.this, WebActivity.class);
        // The chosen address is passed under the extra key "URL".
        intent2.putExtra("URL", url);
        startActivity(intent2);
    }


}
