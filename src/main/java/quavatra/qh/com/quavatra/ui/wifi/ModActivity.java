/*
 * Shows lighting modes on a cyclic wheel and a speed on a seek bar, and sends the chosen mode code
 * and speed through the application when remote control is on. The wheel index picks a label from
 * data and a code from mods, and setModType swaps these two parallel arrays together based on the
 * firmware flags the application reports. onCreate registers mModHandler with the application, and
 * a message with what 1 reruns setModType. Moving the wheel or the speed bar while the
 * application's player is playing clears its music-hop flag.
 */
package quavatra.qh.com.quavatra.ui.wifi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.HashMap;

import my.ui.WheelView.OnWheelScrollListener;
import my.ui.WheelView.WheelView;
import my.ui.WheelView.WheelViewAdapter;

import quavatra.qh.com.quavatra.MyApplication;
import quavatra.qh.com.quavatra.R;

public class ModActivity extends Activity {
    public MyApplication mMyApplication;

    private Context mContext;
    private ImageView cacheImageView;
    private TextView cacheTextView;
    public WheelView myWheelView;
    public SeekBar seekbar_speed;
    /**
     * Labels indexed in step with mods. onCreate and setModType replace them from string-array
     * resources, so this literal list is only seen before onCreate.
     */
    public String[] data = {"七彩渐变", "红色渐变", "绿色渐变", "蓝色渐变", "黄色渐变", "青色渐变", "紫色渐变", "白色渐变", "红绿渐变", "红蓝渐变", "绿蓝渐变", "七彩频闪", "红色频闪", "绿色频闪", "蓝色频闪", "黄色频闪", "青色频闪", "紫色频闪", "白色频闪", "七彩跳变"};
    /**
     * Mode codes sent for each wheel index: 37 to 56 and then 81 to 87, 27 codes in all.
     * setModType assigns one of the arrays below by reference.
     */
    public int[] mods = new int[]{37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 81, 82, 83, 84, 85, 86, 87};
    public int[] mods2 = new int[]{81, 82, 83, 84, 85, 86, 87};
    public int[] mods3 = new int[]{37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56};
    public int[] mods4 = new int[]{37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56};
    public int[] mods5 = new int[]{37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 81, 82, 83, 84, 85, 86, 87};
    public Resources mResources;
    /**
     * Sent with every mode and kept as 31 minus the seek bar progress, so it runs from 1 to 31
     * once the bar has been moved. It stays 16 until then.
     */
    public int speed = 16;
    /**
     * Returning false lets the Handler's own handleMessage run too, and that method does nothing
     * for a Handler built from a callback.
     */
    public Handler mModHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                setModType();
            }
            return false;
        }
    });
    private LayoutInflater mInflator;
    /**
     * Maps a wheel index to the TextView most recently inflated for it, so the selected row can be
     * recoloured. Inflating the same index again replaces the entry.
     */
    private HashMap<Integer, TextView> mTextViews = new HashMap<>();
    private WheelViewAdapter myWheelViewAdapter = new WheelViewAdapter() {
        @Override
        public int getItemsCount() {
            return data.length;
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            // Inflates a new row on every call and ignores cachedView, so each call also refreshes
            // the mTextViews entry for that index.
            View view = mInflator.inflate(R.layout.wheel_item, null);
            TextView item = view.findViewById(R.id.tx_lable);
            item.setText("" + data[index]);
            mTextViews.put(index, item);
            return view;
        }

        @Override
        public View getEmptyItem(View cachedView, ViewGroup parent) {
            return null;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mod);
        mContext = getApplicationContext();
        mResources = getResources();
        data = mResources.getStringArray(R.array.mods);

        mInflator = getLayoutInflater();
        myWheelView = findViewById(R.id.myWheelView);
        seekbar_speed = findViewById(R.id.seekbar_speed);
        // Progress 0 to 30 maps to speed 31 down to 1 in onStopTrackingTouch.
        seekbar_speed.setMax(30);
        mMyApplication = (MyApplication) getApplication();
        // Lets the application post what 1 to this screen so the mode set is reloaded. onDestroy
        // removes it.
        mMyApplication.mModHandler = mModHandler;
        myWheelView.setVisibleItems(3);
        myWheelView.setCyclic(true);
        myWheelView.setViewAdapter(myWheelViewAdapter);
        myWheelView.addScrollingListener(new OnWheelScrollListener() {

            @Override
            public void onScrollingStarted(WheelView wheel) {
                if (mMyApplication.myMediaPlayer != null && mMyApplication.myMediaPlayer.isPlaying()) {
                    mMyApplication.isOpenMusicHop = false;
                }
            }

            @Override
            public void onScrollingFinished(WheelView view) {
                Log.e("", "---Finished---" + view.getCurrentItem() + " " + speed);
                // Only rows that have been inflated can be highlighted. The previously highlighted
                // row returns to the normal colour unless it is the same view.
                if (mTextViews.containsKey(view.getCurrentItem())) {
                    TextView currentItemView = mTextViews.get(view.getCurrentItem());
                    currentItemView.setTextColor(mResources.getColor(R.color.tab_select));
                    if (cacheTextView != null && cacheTextView != currentItemView) {
                        cacheTextView.setTextColor(mResources.getColor(R.color.tab_color));
                    }
                    cacheTextView = currentItemView;
                }
                int current = view.getCurrentItem();
                // The wheel's item count comes from data, which can be longer than mods, so an
                // index past the end of mods sends nothing.
                if (mods.length > current) {
                    setMod(mods[current], speed, 100);
                }
            }
        });

        seekbar_speed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mMyApplication.myMediaPlayer != null && mMyApplication.myMediaPlayer.isPlaying()) {
                    mMyApplication.isOpenMusicHop = false;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // For example, progress 30 gives speed 1 and progress 0 gives speed 31.
                speed = 31 - seekBar.getProgress();

                Log.e("--", "seekBar.getProgress() = " + (31 - seekBar.getProgress()));
                // Re-sends the mode under the wheel with the new speed, so a speed change takes
                // effect without scrolling.
                int current = myWheelView.getCurrentItem();
                if (mods.length > current) {
                    setMod(mods[current], speed, 100);
                }
            }
        });
        // Applies the firmware-specific mode set before the user interacts.
        setModType();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens the home screen and returns true to consume the key, so this activity is not
        // finished by Back.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            home.addCategory(Intent.CATEGORY_HOME);
            startActivity(home);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // The application forgets this screen's handler unless a newer screen has set its own.
        if (mMyApplication.mModHandler == mModHandler) {
            mMyApplication.mModHandler = null;
        }
        super.onDestroy();
    }

    /**
     * Does nothing unless the application's open_remote flag is set. len is always 100 from this
     * class.
     */
    private void setMod(int mod, int mSpeed, int len) {
        if (mMyApplication.open_remote) {
            mMyApplication.sendmod(mod, mSpeed, len);
        }
    }

    public void setModType() {
        // Road 1 and any unmatched value keep the current arrays. Road 5 pairs mods5 with the
        // R.array.mods labels.
        int road = getroad(mMyApplication.getFirmwareType());
        switch (road) {
            case 1:
                break;
            case 2:
                mods = mods2;
                data = mResources.getStringArray(R.array.mods2);
                break;
            case 3:
                mods = mods3;
                data = mResources.getStringArray(R.array.mods3);
                break;
            case 4:
                mods = mods4;
                data = mResources.getStringArray(R.array.mods4);
                break;
            case 5:
                mods = mods5;
                data = mResources.getStringArray(R.array.mods);
                break;
            default:
                break;
        }
    }

    // Maps the firmware type flags to a mode set (1..5)
    public int getroad(boolean[] firmwaretype) {
        // Branches are tried in order and the first match wins. For example,
        // {true,false,false,false,false} gives 1, and {false,true,true,false,false} fails the
        // single-flag tests and gives 3 from flags 1 and 2. Null or fewer than five flags gives 5.
        // Flag 0 only matters for road 1.
        if (firmwaretype != null && firmwaretype.length >= 5) {
            if (firmwaretype[0] && !firmwaretype[1] && !firmwaretype[2] && !firmwaretype[3] && !firmwaretype[4]) {
                return 1;
            } else if (firmwaretype[1] && !firmwaretype[2] && !firmwaretype[3] && !firmwaretype[4]) {
                return 2;
            } else if (!firmwaretype[1] && firmwaretype[2] && !firmwaretype[3] && !firmwaretype[4]) {
                return 3;
            } else if (!firmwaretype[1] && !firmwaretype[2] && firmwaretype[3] && !firmwaretype[4]) {
                return 4;
            } else if (firmwaretype[1] && firmwaretype[2]) {
                return 3;
            } else if (firmwaretype[1] && firmwaretype[3]) {
                return 4;
            } else if (firmwaretype[2] && firmwaretype[3]) {
                return 4;
            } else if (firmwaretype[4]) {
                // Flag 4 and every combination not matched above both end in road 5.
                return 5;
            } else {
                return 5;
            }
        }
        return 5;
    }
}
