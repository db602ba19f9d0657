package quavatra.qh.com.quavatra;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import my.ui.MyActivity;
import my.ui.WheelView.WheelView;
import my.ui.WheelView.WheelViewAdapter;
import quavatra.qh.com.quavatra.ui.wifi.TimingActivity1;

/**
 * Edits one of a light's six timer slots. TimingActivity1 starts it for result with the extras
 * index (slot 0..5), MAC, day (mask), hour, minite, isNO (true: the timer turns the light on,
 * false: off) and isWork (slot enabled). OK sends the slot through
 * MyApplication.setLightTimming(mac, index, isNO, isWork, hour, minute, dayMask) and returns
 * RESULT_OK; Cancel returns RESULT_CANCELED. isWork is sent back as it came.
 */
public class PopActivity extends MyActivity {

    /** The day toggles in the order of DAY_BITS. */
    private static final int[] DAY_IDS = { R.id.cb_mon, R.id.cb_tue, R.id.cb_wed, R.id.cb_thu,
            R.id.cb_fri, R.id.cb_sat, R.id.cb_sun };
    private static final int[] DAY_BITS = { TimingActivity1.MON, TimingActivity1.TUE,
            TimingActivity1.WED, TimingActivity1.THU, TimingActivity1.FRI, TimingActivity1.SAT,
            TimingActivity1.SUN };

    private WheelView hour_wheelview;
    private WheelView minute_wheelview;
    private final CheckBox[] dayBoxes = new CheckBox[DAY_IDS.length];
    private RadioButton rb_on;
    private RadioButton rb_off;
    private String mac = "";
    private int index;
    private boolean isWork;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pop_timer);

        Bundle extras = getIntent().getExtras();
        if (extras == null) extras = new Bundle();
        mac = extras.getString("MAC", "");
        index = extras.getInt("index", 0);
        isWork = extras.getBoolean("isWork", false);
        int day = extras.getInt("day", 0);

        hour_wheelview = initWheel(R.id.hour_wheelview, 24, extras.getInt("hour", 0));
        minute_wheelview = initWheel(R.id.minute_wheelview, 60, extras.getInt("minite", 0));
        for (int i = 0; i < DAY_IDS.length; i++) {
            dayBoxes[i] = (CheckBox) findViewById(DAY_IDS[i]);
            dayBoxes[i].setChecked((day & DAY_BITS[i]) != 0);
        }
        rb_on = (RadioButton) findViewById(R.id.rb_on);
        rb_off = (RadioButton) findViewById(R.id.rb_off);
        if (extras.getBoolean("isNO", false)) rb_on.setChecked(true); else rb_off.setChecked(true);

        findViewById(R.id.OK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MyApplication) getApplication()).setLightTimming(mac, index, rb_on.isChecked(),
                        isWork, hour_wheelview.getCurrentItem(), minute_wheelview.getCurrentItem(),
                        getDayMask());
                setResult(RESULT_OK);
                finish();
            }
        });
        findViewById(R.id.Cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    /** The chosen days as a mask: MON = 2 ... SUN = 128, so all seven give 254. */
    private int getDayMask() {
        int mask = 0;
        for (int i = 0; i < DAY_IDS.length; i++) {
            if (dayBoxes[i].isChecked()) mask |= DAY_BITS[i];
        }
        return mask;
    }

    /** A cyclic wheel of the numbers 0..count-1, shown as two digits, opened on value. */
    private WheelView initWheel(int id, int count, int value) {
        WheelView wheel = (WheelView) findViewById(id);
        wheel.setVisibleItems(3);
        wheel.setCyclic(true);
        wheel.setViewAdapter(new NumberAdapter(count));
        wheel.setCurrentItem(value);
        return wheel;
    }

    private class NumberAdapter implements WheelViewAdapter {
        private final int count;
        private final LayoutInflater mInflator = getLayoutInflater();

        NumberAdapter(int count) {
            this.count = count;
        }

        @Override
        public int getItemsCount() {
            return count;
        }

        @Override
        public View getItem(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView : mInflator.inflate(R.layout.wheel_item, null);
            ((TextView) view.findViewById(R.id.tx_lable)).setText(String.format("%02d", position));
            return view;
        }

        @Override
        public View getEmptyItem(View convertView, ViewGroup parent) {
            return null;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
        }
    }
}
