/*
 * Drives a light-control screen with three panels: an RGB panel with twelve colour swatches, a
 * colour dot and a colour wheel; a warm/cold white panel with six presets, a ratio bar and a
 * brightness bar; and a single-white panel. Each touch is turned into channel values and passed to
 * MyApplication (sendRGB, sendPro, setWW, open, openWW), which also holds the shared on/off flags,
 * the SharedPreferences in settings and the handlers used to refresh other screens.
 * setFirmwareTypeUI reads a boolean array of at least five flags and decides which panels, toggles
 * and special white swatch are shown. The activity registers mHandler with the application so that
 * message 3 re-runs that layout step.
 */
package quavatra.qh.com.quavatra.ui.wifi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ConcurrentModificationException;

import my.ui.ColorWheelView;
import my.ui.DianView;
import my.ui.MyWSB;

import quavatra.qh.com.quavatra.MyApplication;
import quavatra.qh.com.quavatra.R;
import quavatra.qh.com.quavatra.RoundImageView;
import quavatra.qh.com.quavatra.data.MyColor;

import tools.Tool;

public class AdjustActivity extends Activity {

    /**
     * Tinted with cacheColor while the main switch is on and with grey while it is off, so it
     * mirrors the last colour sent.
     */
    private ImageView mImgSun;//太阳
    private TextView mTvOff;
    private RelativeLayout mRelRgbAll;//rgb
    private RelativeLayout mRelWwAll;//ww或者cw
    private SeekBar mSbPro;//进度
    private ImageView mImgRgb,//切换色环/之前颜色
            mImgWwRgb2;//切换到rgb


    boolean islock = false;

    public Resources mResources;
    //切换到ww
    private ImageView mImgRgbWw1;


    //===R/G/B
    public ImageView
            img_color1,
            img_color2,
            img_color3,
            img_color4,
            img_color5,
            img_color6,
    //专有版本
    img_color1c,
            img_color2c,
            img_color3c,
            img_color4c,
            img_color5c,
            img_color6c;


    /**勾叉***/
    public ImageView ic_hook1,
            ic_hook2,
            ic_hook3,
            ic_hook4,
            ic_hook5,
            ic_hook6,
    //专有版本
    ic_hook1c,
            ic_hook2c,
            ic_hook3c,
            ic_hook4c,
            ic_hook5c,
            ic_hook6c;

    public DianView color_dian;
    private ColorWheelView mColorWheelView;

    /**
     * Last colour picked from the dot or the wheel. It is also the sun tint after the main switch
     * is turned on, so it starts as a visible default before any pick.
     */
    public int cacheColor = 0xff7472e5;
    /**
     * The six editable swatches. getCommonColors overwrites entries from preferences, and
     * saveCommonColor overwrites them while a dot or wheel drag runs with one of these swatches
     * selected.
     */
    public int[] commonColor = {Color.RED, Color.GREEN, Color.BLUE, Color.CYAN, Color.YELLOW, Color.MAGENTA};
    /**
     * The six fixed swatches. saveCommonColor never edits them, but setFirmwareTypeUI rewrites
     * index 1, so the colour sent by the second fixed swatch depends on the firmware flags.
     */
    public int[] classicColor = {0xFFFFF900, Color.CYAN, Color.MAGENTA, Color.RED, Color.GREEN, Color.BLUE};

    /**
     * W/WW/CW
     **/
    private SeekBar sb_w_pro;

    /**
     * Shown only when setFirmwareTypeUI sets is4, marking that the first fixed swatch sends a
     * white command.
     */
    public ImageView img_is4;

    public TextView tv_ww_open;
    private RelativeLayout rel_wwpg;

    /**
     * Colour-temperature bar. Its type is switched with setType and it reports a 0..100 position
     * plus a stop flag through setmWSeekBarChange.
     */
    private MyWSB mMyWSB;
    private TextView tv_ww, tv_cw;
    private SeekBar sb_ww_pro;
    //rgb：调色  \u2192 ww：色温调光，

    private RoundImageView img_ww_color1, img_ww_color2, img_ww_color3,
            img_ww_color4, img_ww_color5, img_ww_color6;
    private ImageView ic_ww_hook1, ic_ww_hook2, ic_ww_hook3,
            ic_ww_hook4, ic_ww_hook5, ic_ww_hook6;

    /**
     * Last view painted by setBG. Together with setbgtime it decides whether a repeat paint of the
     * same view is skipped.
     */
    public ImageView imgcache;
    public MyApplication myApplication;

    /**
     * Returning false lets Handler's own handleMessage run after this callback. Only what 3 has an
     * effect; every other value is just logged.
     */
    public Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Log.e("**", "mHandler-" + msg.what);
            switch (msg.what) {
                case 3:
                    // The firmware layout is re-read 10 ms later on the same looper, so it runs
                    // after the current message has finished rather than inside it.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (myApplication != null) {
                                boolean[] ty = myApplication.getFirmwareType();
                                setFirmwareTypeUI(ty);
                            }
                        }
                    }, 10);

                    break;
            }
            return false;
        }
    });

    /**
     * The call order matters. init, initww and initw look up every view; setListener uses img_ty
     * and the colour views found in init, and setwwListener uses views from initww.
     * setFirmwareTypeUI touches tv_ww_open and rel_w_all, so it must come last.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adjust);
        mResources = getResources();
        myApplication = (MyApplication) getApplication();
        // Message 3 sent through this reference makes the screen re-read the firmware type and
        // rebuild its layout.
        myApplication.AdjustHandler = mHandler;
        init();
        initww();
        initw();
        setListener();
        setwwListener();

        //获取固件类型配置
        if (myApplication.settings != null) {
            boolean[] ty = myApplication.getFirmwareType();
            setFirmwareTypeUI(ty);
        }
    }

    /**
     * getCommonColors runs before the swatches are painted, so saved colours replace the defaults
     * on the first paint. Twelve consecutive setBG calls all paint because each targets a
     * different view.
     */
    private void init() {
        getCommonColors();
        mImgSun = findViewById(R.id.img_sun);
        mTvOff = findViewById(R.id.tv_off);
        mRelRgbAll = findViewById(R.id.rel_rgb_all);
        mRelWwAll = findViewById(R.id.rel_ww_all);
        mSbPro = findViewById(R.id.sb_pro);
        mImgRgb = findViewById(R.id.img_rgb);
        mImgWwRgb2 = findViewById(R.id.img_ww_rgb2);
        mImgRgbWw1 = findViewById(R.id.img_rgb_ww1);


        img_color1 = findViewById(R.id.img_color1);
        img_color2 = findViewById(R.id.img_color2);
        img_color3 = findViewById(R.id.img_color3);
        img_color4 = findViewById(R.id.img_color4);
        img_color5 = findViewById(R.id.img_color5);
        img_color6 = findViewById(R.id.img_color6);
        img_color1c = findViewById(R.id.img_color1c);
        img_color2c = findViewById(R.id.img_color2c);
        img_color3c = findViewById(R.id.img_color3c);
        img_color4c = findViewById(R.id.img_color4c);
        img_color5c = findViewById(R.id.img_color5c);
        img_color6c = findViewById(R.id.img_color6c);

        ic_hook1 = findViewById(R.id.ic_hook1);
        ic_hook2 = findViewById(R.id.ic_hook2);
        ic_hook3 = findViewById(R.id.ic_hook3);
        ic_hook4 = findViewById(R.id.ic_hook4);
        ic_hook5 = findViewById(R.id.ic_hook5);
        ic_hook6 = findViewById(R.id.ic_hook6);

        ic_hook1c = findViewById(R.id.ic_hook1c);
        ic_hook2c = findViewById(R.id.ic_hook2c);
        ic_hook3c = findViewById(R.id.ic_hook3c);
        ic_hook4c = findViewById(R.id.ic_hook4c);
        ic_hook5c = findViewById(R.id.ic_hook5c);
        ic_hook6c = findViewById(R.id.ic_hook6c);


        setBG(img_color1, commonColor[0]);
        setBG(img_color2, commonColor[1]);
        setBG(img_color3, commonColor[2]);
        setBG(img_color4, commonColor[3]);
        setBG(img_color5, commonColor[4]);
        setBG(img_color6, commonColor[5]);

        setBG(img_color1c, classicColor[0]);
        setBG(img_color2c, classicColor[1]);
        setBG(img_color3c, classicColor[2]);
        setBG(img_color4c, classicColor[3]);
        setBG(img_color5c, classicColor[4]);
        setBG(img_color6c, classicColor[5]);


        color_dian = findViewById(R.id.color_dian);
        mColorWheelView = findViewById(R.id.my_wheel);

        // Field initialisers run at construction, before onCreate, so isColorWheelView is already
        // false here and the wheel starts hidden.
        if (isColorWheelView) {
            mColorWheelView.setVisibility(View.VISIBLE);
        } else {
            mColorWheelView.setVisibility(View.GONE);
        }

        img_is4 = findViewById(R.id.img_is4);

        img_ty = findViewById(R.id.img_ty);
        img_ww = findViewById(R.id.img_ww);
        img_cw = findViewById(R.id.img_cw);
        rel_wwpg = findViewById(R.id.rel_wwpg);
    }

    /**
     * 点击事件
     **/
    private void setListener() {
        // All three toggle images share mOnClick, which tells them apart by view id.
        mImgWwRgb2.setOnClickListener(mOnClick);
        mImgRgbWw1.setOnClickListener(mOnClick);
        mImgRgb.setOnClickListener(mOnClick);


        img_color1.setOnClickListener(mOnColorClick);//RGB 1
        img_color2.setOnClickListener(mOnColorClick);//RGB 2
        img_color3.setOnClickListener(mOnColorClick);//RGB 3
        img_color4.setOnClickListener(mOnColorClick);//RGB 4
        img_color5.setOnClickListener(mOnColorClick);//RGB 5
        img_color6.setOnClickListener(mOnColorClick);//RGB 6

        img_color1c.setOnClickListener(mOnColorClick);//R/G/B 1
        img_color2c.setOnClickListener(mOnColorClick);//R/G/B 2
        img_color3c.setOnClickListener(mOnColorClick);//R/G/B 3
        img_color4c.setOnClickListener(mOnColorClick);//R/G/B 4
        img_color5c.setOnClickListener(mOnColorClick);//R/G/B 5
        img_color6c.setOnClickListener(mOnColorClick);//R/G/B 6


        // Sets the switch text and sun tint from the application's flag, so the screen matches a
        // state that was set before it opened.
        if (myApplication.isopen) {//判断开关
            mTvOff.setText(mResources.getString(R.string.ON));
            setBG(mImgSun, cacheColor);
        } else {
            mTvOff.setText(mResources.getString(R.string.OFF));
            setBG(mImgSun, 0xFF999999);
        }
        //太阳开关点击
        mTvOff.setOnClickListener(new View.OnClickListener() {
            // A tap flips the shared flag first, then updates the view and sends the new state.
            // Any exception from open is only logged, so the view can show a state the device did
            // not get.
            @Override
            public void onClick(View v) {
                myApplication.isopen = !myApplication.isopen;//把开关取反
                if (myApplication.isopen) {//判断开关器状态
                    mTvOff.setText(mResources.getString(R.string.ON));
                    //日出
                    setBG(mImgSun, cacheColor);
                } else {
                    mTvOff.setText(mResources.getString(R.string.OFF));
                    //日落
                    setBG(mImgSun, 0xFF999999);
                }
                // While music is playing, isOpenMusicHop is cleared before the switch command is
                // sent. Every send path in this class repeats this step.
                try {
                    if (myApplication.myMediaPlayer != null && myApplication.myMediaPlayer.isPlaying()) {
                        myApplication.isOpenMusicHop = false;
                    }
                    myApplication.open(myApplication.isopen, true);
                } catch (Exception e) {
                    Log.e("error", "" + e.getMessage());
                }


                // opHandler receives message 0 half a second after the command, and only if it is
                // registered.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (myApplication.opHandler != null) {
                            myApplication.opHandler.sendEmptyMessage(0);
                        }
                    }
                }, 500);
            }
        });


        //点颜色点
        color_dian.setOnchangeColor(new DianView.OnchangeColor() {
            // Runs for each dot movement. isStop is forwarded both to saveCommonColor, which
            // persists only when it is true, and to setColors as the final flag.
            @Override
            public void changeColor(int color, boolean isStop) {

                // Dropping the selection of the first fixed swatch means a free colour ends the
                // white-slider mode that the brightness bar uses when is4 is set.
                if (shouImg == img_color1c) {
                    shouImg = null;
                }


                AdjustActivity.this.cacheColor = color;

                Log.e("isStop", "isStop=" + isStop);
                //本地保存颜色
                saveCommonColor(cacheColor, isStop);
                //太阳显示颜色
                if (myApplication.isopen) {
                    //日出
                    setBG(mImgSun, cacheColor);
                }
                //获取Sb_pro的进度  如30%
                int pro = mSbPro.getProgress();
                // Brightness is never sent as 0. A bar at 0 is sent as 1, so choosing a colour
                // never switches the light off.
                pro = pro <= 0 ? 1 : pro;
                //把颜色数据对象MyColor（）代入
                MyColor cc = new MyColor(color, (byte) 0, (byte) 0, pro);
                // Both white bytes are 0, so setColors takes the RGB branch.
                setColors(cc, false, isStop);//发送指令
            }
        });
        //点色环
        //回调
        mColorWheelView.setOnColorChangeInterface(new ColorWheelView.ColorChangeInterface() {
            // Same steps as the dot callback. The angle argument is not used here; only the colour
            // and the stop flag are.
            @Override
            public void colorChange(int color, float angle, boolean isStop) {
                cacheColor = color;
                if (shouImg == img_color1c) {
                    shouImg = null;
                }


                saveCommonColor(cacheColor, isStop);
                if (myApplication.isopen) {
                    setBG(mImgSun, cacheColor);
                }
                // Brightness comes from the main bar at the moment of the drag. For example, a bar
                // at 0 is sent as 1.
                int pro = mSbPro.getProgress();
                pro = pro <= 0 ? 1 : pro;
                MyColor cc = new MyColor(color, (byte) 0, (byte) 0, pro);
                setColors(cc, false, isStop);

            }
        });


        //进度条
        mSbPro.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Changes made from code are ignored, so setting the bar programmatically sends
                // nothing.
                if (!fromUser) {
                    return;
                }
                if (myApplication.myMediaPlayer != null && myApplication.myMediaPlayer.isPlaying()) {
                    myApplication.isOpenMusicHop = false;
                }

                // The bar value is treated as a percentage with a floor of 1, the same floor used
                // by the colour callbacks.
                progress = progress > 0 ? progress : 1;
                try {
                    // With the is4 firmware and the first fixed swatch selected, the bar sets a
                    // white level instead of overall brightness. For example, 50 gives
                    // 50*2.55=127.49…, which truncates to 127 in the white byte. Otherwise sendPro
                    // sends the value with its flag false.
                    if (is4 && shouImg == img_color1c) {
                        Log.e("img_color1c", "img_color1c");
                        MyColor cc = new MyColor(0, (byte) ((int) (progress * 2.55f) & 0xff), (byte) (0), progress);
                        setColors(cc, false, false);
                    } else {
                        myApplication.sendPro(progress, false);
                    }

                } catch (ConcurrentModificationException e) {

                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Repeats the last value with the final flag true on the white path, so a stop is
                // always sent even when the drag ended on an unchanged value. The sendPro path
                // still sends false.
                int progress = seekBar.getProgress();
                if (myApplication.myMediaPlayer != null && myApplication.myMediaPlayer.isPlaying()) {
                    myApplication.isOpenMusicHop = false;
                }

                progress = progress > 0 ? progress : 1;
                try {
                    // A ConcurrentModificationException from either send is swallowed, so that
                    // drag step is simply lost.
                    if (is4 && shouImg == img_color1c) {
                        Log.e("img_color1c", "img_color1c");
                        MyColor cc = new MyColor(0, (byte) ((int) (progress * 2.55f) & 0xff), (byte) (0), progress);
                        setColors(cc, false, true);
                    } else {
                        myApplication.sendPro(progress, false);//指令
                    }

                } catch (ConcurrentModificationException e) {

                }
            }
        });


        // These type buttons get their listener here but are hidden straight away, so their clicks
        // only matter if they are made visible later.
        img_ty.setOnClickListener(mywwClickListener);
        img_ww.setOnClickListener(mywwClickListener);
        img_cw.setOnClickListener(mywwClickListener);
        img_ty.setVisibility(View.GONE);
        img_ww.setVisibility(View.GONE);
        img_cw.setVisibility(View.GONE);


    }

    //旋转
    public void Rotation(ImageView mIv, float to) {
        // Pivots on the centre, using integer halves of the width and height, and sets an absolute
        // angle in degrees. Before layout the size is 0, so the pivot is the top-left corner.
        mIv.setPivotX(mIv.getWidth() / 2);
        mIv.setPivotY(mIv.getHeight() / 2);
        mIv.setRotation(to);
    }

    //获得角度
    private float getPOSAngle(int cwidth, float kx, float ky) {
        // Returns a clockwise angle in degrees from 0 to 360 for the vector (kx, ky). The vector
        // is first scaled to length r, which changes the sizes but not the signs used to pick the
        // quadrant.
        float r = cwidth;
        float sinx, siny;

        // For (0,0) the distance is 0, both parts become NaN, every comparison below fails, and 0
        // is returned.
        double dis = kx * kx + ky * ky;

        sinx = r / (float) Math.sqrt(dis) * kx;
        siny = r / (float) Math.sqrt(dis) * ky;
        //  0～180就是 0-（-180）, -180～-360 就是（180-360）
        float angle = 0;


        // The ranges overlap on the axes and later matches win. For example, kx=0, ky=1 first
        // gives 0, then the fourth test gives 360-0=360. kx=-1, ky=1 gives |atan(-1)|=45.
        if (sinx <= 0 && siny >= 0) {//第一象限 0～90
            angle = (float) Math.abs(Math.toDegrees(Math.atan(sinx / siny)));
        }
        if (sinx <= 0 && siny <= 0) {//第二象限 90～180
            angle = 180 - (float) Math.abs(Math.toDegrees(Math.atan(sinx / siny)));
        }
        if (sinx >= 0 && siny <= 0) {// 第3象限 180- 270
            angle = 180 + (float) Math.abs(Math.toDegrees(Math.atan(sinx / siny)));
        }
        // Example: kx=1, ky=1 gives 360-45=315. kx=1, ky=-1 is caught by the third test as
        // 180+45=225.
        if (sinx >= 0 && siny >= 0) {// 第4象限 270- 360
            angle = 360 - (float) Math.abs(Math.toDegrees(Math.atan(sinx / siny)));
        }

        // Inside each quadrant, atan of the ratio is made positive and offset by 0, 180 or 360 as
        // above.
        return angle;
    }

    /**
     * 切换rgb/ww区域以及色环的点击监听
     **/
    private View.OnClickListener mOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Tool.Log("onClick");
            switch (v.getId()) {
                case R.id.img_ww_rgb2:
                    mRelRgbAll.setVisibility(View.VISIBLE);
                    mRelWwAll.setVisibility(View.GONE);
                    Tool.Log("img_ww_rgb2");
                    break;
                case R.id.img_rgb_ww1:
                    mRelRgbAll.setVisibility(View.GONE);
                    mRelWwAll.setVisibility(View.VISIBLE);
                    Tool.Log("img_rgb_ww1");
                    break;
                case R.id.img_rgb:
                    isColorWheelView = !isColorWheelView;
                    if (isColorWheelView) {
                        mColorWheelView.setVisibility(View.VISIBLE);
                        mImgRgb.setImageResource(R.mipmap.ic_rgb);
                    } else {
                        mColorWheelView.setVisibility(View.GONE);
                        mImgRgb.setImageResource(R.mipmap.ic_rgb2);
                    }
                    break;
            }
        }
    };

    /**
     * 颜色图片的点击监听
     **/
    private View.OnClickListener mOnColorClick = new View.OnClickListener() {
        // A swatch tap selects it and sends its colour immediately as a final command.
        @Override
        public void onClick(View v) {
            // Storing the tapped view lets later dot or wheel drags recolour and save this swatch,
            // and lets the brightness bar detect the first fixed swatch.
            shouImg = (ImageView) v;
            int pro = mSbPro.getProgress();
            // Uses the current bar value with a floor of 1. For example, a bar at 0 sends progress
            // 1.
            pro = pro > 0 ? pro : 1;
            switch (v.getId()) {
                case R.id.img_color1:
                    setselect(0);//赋值并让操作hook
                    MyColor cc1 = new MyColor(commonColor[0], (byte) 0, (byte) 0, pro);

                    setColors(cc1, false, true);
                    break;
                // setselect numbers the fixed swatches 6..11, after the editable ones at 0..5.
                case R.id.img_color1c:
                    setselect(6);//赋值并让操作hook
                    // With is4 the first fixed swatch sends a white level of pro*255/100. For
                    // example, 100 gives 255, which is (byte)-1 and becomes 255 again after the &
                    // 0xff in setColors. Without is4 it sends its RGB colour like any other
                    // swatch.
                    if (is4) {
                        MyColor cc1c = new MyColor(0, (byte) (pro * 255 / 100), (byte) (0), pro);
                        setColors(cc1c, false, true);

                    } else {
                        MyColor cc1c = new MyColor(classicColor[0], (byte) 0, (byte) 0, pro);
                        setColors(cc1c, false, true);
                    }

                    break;
                case R.id.img_color2:
                    setselect(1);//赋值并让操作hook
                    MyColor cc2 = new MyColor(commonColor[1], (byte) 0, (byte) 0, pro);
                    setColors(cc2, false, true);
                    break;
                case R.id.img_color2c:
                    setselect(7);//赋值并让操作hook
                    MyColor cc2c = new MyColor(classicColor[1], (byte) 0, (byte) 0, pro);
                    setColors(cc2c, false, true);
                    break;
                case R.id.img_color3:
                    setselect(2);//赋值并让操作hook
                    MyColor cc3 = new MyColor(commonColor[2], (byte) 0, (byte) 0, pro);
                    setColors(cc3, false, true);
                    break;
                case R.id.img_color3c:
                    setselect(8);//赋值并让操作hook
                    MyColor cc3c = new MyColor(classicColor[2], (byte) 0, (byte) 0, pro);
                    setColors(cc3c, false, true);
                    break;
                case R.id.img_color4:
                    setselect(3);//赋值并让操作hook
                    MyColor cc4 = new MyColor(commonColor[3], (byte) 0, (byte) 0, pro);
                    setColors(cc4, false, true);
                    break;
                case R.id.img_color4c:
                    setselect(9);//赋值并让操作hook
                    MyColor cc4c = new MyColor(classicColor[3], (byte) 0, (byte) 0, pro);
                    setColors(cc4c, false, true);
                    break;
                case R.id.img_color5:
                    setselect(4);//赋值并让操作hook
                    MyColor cc5 = new MyColor(commonColor[4], (byte) 0, (byte) 0, pro);
                    setColors(cc5, false, true);
                    break;
                case R.id.img_color5c:
                    setselect(10);//赋值并让操作hook
                    MyColor cc5c = new MyColor(classicColor[4], (byte) 0, (byte) 0, pro);
                    setColors(cc5c, false, true);
                    break;
                case R.id.img_color6:
                    setselect(5);//赋值并让操作hook
                    MyColor cc6 = new MyColor(commonColor[5], (byte) 0, (byte) 0, pro);
                    setColors(cc6, false, true);
                    break;
                case R.id.img_color6c:
                    setselect(11);//赋值并让操作hook
                    MyColor cc6c = new MyColor(classicColor[5], (byte) 0, (byte) 0, pro);
                    setColors(cc6c, false, true);
                    break;

            }


        }
    };
    /**
     * 勾勾选择
     **/

    //当前选中的颜色序号
    private int index = -1;

    /**
     * Stores the selection and hides all twelve check marks, then shows the one matching num. A
     * value outside 0..11, such as the initial -1, leaves all of them hidden.
     */
    public void setselect(int num) {
        index = num;
        //先隐藏所有对钩，再显示选中的
        ic_hook1.setVisibility(View.GONE);
        // Every mark is hidden first, so at most one check mark is visible after the switch.
        ic_hook2.setVisibility(View.GONE);
        ic_hook3.setVisibility(View.GONE);
        ic_hook4.setVisibility(View.GONE);
        ic_hook5.setVisibility(View.GONE);
        ic_hook6.setVisibility(View.GONE);

        ic_hook1c.setVisibility(View.GONE);
        ic_hook2c.setVisibility(View.GONE);
        ic_hook3c.setVisibility(View.GONE);
        ic_hook4c.setVisibility(View.GONE);
        ic_hook5c.setVisibility(View.GONE);
        ic_hook6c.setVisibility(View.GONE);
        // 0..5 map to the editable row and 6..11 to the fixed row, the same numbers mOnColorClick
        // passes.
        switch (num) {
            case 0:
                ic_hook1.setVisibility(View.VISIBLE);
                break;
            case 1:
                ic_hook2.setVisibility(View.VISIBLE);
                break;
            case 2:
                ic_hook3.setVisibility(View.VISIBLE);
                break;
            case 3:
                ic_hook4.setVisibility(View.VISIBLE);
                break;
            case 4:
                ic_hook5.setVisibility(View.VISIBLE);
                break;
            case 5:
                ic_hook6.setVisibility(View.VISIBLE);
                break;
            case 6:
                ic_hook1c.setVisibility(View.VISIBLE);
                break;
            case 7:
                ic_hook2c.setVisibility(View.VISIBLE);
                break;
            case 8:
                ic_hook3c.setVisibility(View.VISIBLE);
                break;
            case 9:
                ic_hook4c.setVisibility(View.VISIBLE);
                break;
            case 10:
                ic_hook5c.setVisibility(View.VISIBLE);
                break;
            case 11:
                ic_hook6c.setVisibility(View.VISIBLE);
                break;
        }

    }


    /**
     * 更改颜色 对象
     **/
    @SuppressLint("Range")
    private void setColors(MyColor cc, boolean istouch, boolean isandroid) {
        // isandroid is passed through as the last argument of the send call; callers use it as the
        // stop or final flag.
        if (cc == null) return;
        // Any exception from the send below is swallowed, so a failed send leaves no trace.
        if (myApplication.myMediaPlayer != null && myApplication.myMediaPlayer.isPlaying()) {
            myApplication.isOpenMusicHop = false;
        }
        try {

            // If both white bytes are 0 the colour is sent as RGB; otherwise only the white bytes
            // are sent, at fixed 100 and 100. The & 0xff turns negative bytes back into 0..255.
            if (cc.coldwhite == 0 && cc.warmWhite == 0) {
                //rgb
                int red = Color.red(cc.color) * 10000 / 255;
                // Each channel is scaled from 0..255 to 0..10000 with integer division. For
                // example, 255 gives 10000 and 128 gives 1280000/255 = 5019.
                int green = Color.green(cc.color) * 10000 / 255;
                int blue = Color.blue(cc.color) * 10000 / 255;
                // The brightness percentage is passed separately from the channel values, so the
                // colour keeps its full scale.
                myApplication.sendRGB(red, green, blue, cc.progress, isandroid);

            } else {
                //cw or ww
                myApplication.setWW(cc.warmWhite & 0xff, cc.coldwhite & 0xff, 100, 100, isandroid);

            }
        } catch (Exception exception) {
        }
    }

    /**
     * 更改临时颜色
     **/
    private void saveCommonColor(int cacheColor, boolean isStop) {
        // Nothing is stored until a swatch has been tapped, or after the dot or wheel has cleared
        // the first fixed swatch's selection.
        if (shouImg == null) {
            return;
        }

        // Editable swatches take the new colour. The six fixed swatches return early, so they are
        // neither repainted nor saved.
        switch (shouImg.getId()) {
            case R.id.img_color1:
                commonColor[0] = cacheColor;
                break;
            case R.id.img_color2:
                commonColor[1] = cacheColor;
                break;
            case R.id.img_color3:
                commonColor[2] = cacheColor;
                break;
            case R.id.img_color4:
                commonColor[3] = cacheColor;
                break;
            case R.id.img_color5:
                commonColor[4] = cacheColor;
                break;
            case R.id.img_color6:
                commonColor[5] = cacheColor;
                break;

            // Each fixed swatch exits here, which leaves classicColor untouched.
            case R.id.img_color1c:
                return;

            case R.id.img_color2c:
                return;
            case R.id.img_color3c:
                return;
            case R.id.img_color4c:
                return;
            case R.id.img_color5c:
                return;
            case R.id.img_color6c:
                return;
        }
        // The swatch is repainted on every drag step, subject to setBG's 50 ms skip for the same
        // view.
        if (shouImg != null) {
            setBG(shouImg, cacheColor);
        }
        //isStop =true 时保存到本地
        if (isStop) {
            // Saved only when the drag ends, under the decimal text of the view id, which is the
            // key getCommonColors reads back. commit writes synchronously.
            SharedPreferences.Editor ed = myApplication.settings.edit();
            ed.putInt("" + shouImg.getId(), cacheColor);
            ed.commit();
        }
    }

    /**
     * 获得本地颜色
     **/
    public void getCommonColors() {

        // A missing key keeps the default in commonColor for a swatch that has not been saved yet;
        // -1 is also opaque white, so the key itself is looked for.
        int tem = -1;
        // All six reads use the same id-text keys that saveCommonColor writes.
        int c1 = myApplication.settings.getInt("" + R.id.img_color1, tem);
        int c2 = myApplication.settings.getInt("" + R.id.img_color2, tem);
        int c3 = myApplication.settings.getInt("" + R.id.img_color3, tem);
        int c4 = myApplication.settings.getInt("" + R.id.img_color4, tem);
        int c5 = myApplication.settings.getInt("" + R.id.img_color5, tem);
        int c6 = myApplication.settings.getInt("" + R.id.img_color6, tem);
        if (myApplication.settings.contains("" + R.id.img_color1)) {
            commonColor[0] = c1;
        }
        if (myApplication.settings.contains("" + R.id.img_color2)) {
            commonColor[1] = c2;
        }
        if (myApplication.settings.contains("" + R.id.img_color3)) {
            commonColor[2] = c3;
        }
        if (myApplication.settings.contains("" + R.id.img_color4)) {
            commonColor[3] = c4;
        }
        if (myApplication.settings.contains("" + R.id.img_color5)) {
            commonColor[4] = c5;
        }
        if (myApplication.settings.contains("" + R.id.img_color6)) {
            commonColor[5] = c6;
        }

    }

    /**
     * ww
     ***/

    public void initww() {

        //w，ww
        //开关
        tv_ww_open = findViewById(R.id.tv_ww_open);
        //判断开关器状态
        if (!(myApplication.ww_isopen)) {
            // Text and background reflect the shared white-switch flag, so the screen shows the
            // state it had before opening.
            tv_ww_open.setText(getResources().getString(R.string.OFF));
            tv_ww_open.setBackgroundResource(R.drawable.btn_bg7_u);
        } else {
            tv_ww_open.setText(getResources().getString(R.string.ON));
            tv_ww_open.setBackgroundResource(R.drawable.btn_bg7);
        }


        // The labels start from the field defaults of 255 warm and 0 cold, set at construction
        // before onCreate runs.
        tv_ww = findViewById(R.id.tv_ww);
        tv_cw = findViewById(R.id.tv_cw);
        mMyWSB = findViewById(R.id.mywsb);
        sb_ww_pro = findViewById(R.id.sb_ww_pro);
        tv_ww.setText(mResources.getString(R.string.ww) + wwProgress);//255
        tv_cw.setText(mResources.getString(R.string.cw) + cwProgress);//0


        img_ww_color1 = findViewById(R.id.img_ww_color1);
        img_ww_color2 = findViewById(R.id.img_ww_color2);
        img_ww_color3 = findViewById(R.id.img_ww_color3);
        img_ww_color4 = findViewById(R.id.img_ww_color4);
        img_ww_color5 = findViewById(R.id.img_ww_color5);
        img_ww_color6 = findViewById(R.id.img_ww_color6);

        ic_ww_hook1 = findViewById(R.id.ic_ww_hook1);
        ic_ww_hook2 = findViewById(R.id.ic_ww_hook2);
        ic_ww_hook3 = findViewById(R.id.ic_ww_hook3);
        ic_ww_hook4 = findViewById(R.id.ic_ww_hook4);
        ic_ww_hook5 = findViewById(R.id.ic_ww_hook5);
        ic_ww_hook6 = findViewById(R.id.ic_ww_hook6);

    }

    /**
     * The six presets share one listener. The ratio bar and the brightness bar both work from the
     * stored wwProgress/cwProgress pair.
     */
    public void setwwListener() {
        img_ww_color1.setOnClickListener(mywwOnClickListener);
        img_ww_color2.setOnClickListener(mywwOnClickListener);
        img_ww_color3.setOnClickListener(mywwOnClickListener);
        img_ww_color4.setOnClickListener(mywwOnClickListener);
        img_ww_color5.setOnClickListener(mywwOnClickListener);
        img_ww_color6.setOnClickListener(mywwOnClickListener);


        //色温条
        mMyWSB.setmWSeekBarChange(new MyWSB.WSeekBarChange() {
            // The bar position is 0..100. Brightness is read from sb_ww_pro on each call, not
            // passed in.
            @Override
            public void OnSeekBarChange(int progress, boolean isStop) {
                float cacheprogress = sb_ww_pro.getProgress();
                // A brightness of 3 or less becomes 3.5, so the scaled values below stay above
                // zero.
                cacheprogress = cacheprogress > 3 ? cacheprogress : 3.5f;
                Log.e("==", "cacheprogress=" + cacheprogress);

                // Any movement shows the brightness row, whatever the current type.
                rel_wwpg.setVisibility(View.VISIBLE);
                // The type comes from wwtype: 0 mixes both whites, 1 is warm only and 2 is cold
                // only.
                switch (wwtype) {
                    case 0:
                        //按比例计算

                        wwProgress = 255 - (int) (progress * 255d / 100d);
                        // The two parts always add up to about 255. For example, position 40 gives
                        // cw=(int)102.0=102 and ww=255-102=153.
                        cwProgress = (int) (progress * 255d / 100d);

                        // Brightness scales both parts. With 153/102 at brightness 50 this gives
                        // round(76.5)=77 and round(51.0)=51, and setWW(77, 51, 50, isStop) is
                        // sent.
                        int w1 = Math.round(wwProgress * cacheprogress / 100);
                        int c1 = Math.round(cwProgress * cacheprogress / 100);


                        // (int) on the 3.5 floor sends 3 as the brightness argument.
                        myApplication.setWW(w1, c1, (int) cacheprogress, isStop);

                        tv_ww.setText(mResources.getString(R.string.ww) + w1);
                        tv_cw.setText(mResources.getString(R.string.cw) + c1);

                        break;
                    case 1:
                        //按比例计算
                        wwProgress = (int) (progress * 255d / 100d);
                        // Warm-only mode has a floor of 9 and sends the same value as the
                        // brightness argument. For example, position 2 gives (int)5.1=5, which is
                        // raised to 9. Brightness from sb_ww_pro is not applied in this mode.
                        wwProgress = wwProgress > 9 ? wwProgress : 9;
                        cwProgress = 0;
                        // cwProgress is set to 0, so a later brightness drag scales only the warm
                        // value.
                        myApplication.setWW(wwProgress, cwProgress, wwProgress, isStop);

                        tv_ww.setText(mResources.getString(R.string.ww) + wwProgress);
                        tv_cw.setText(mResources.getString(R.string.cw) + cwProgress);
                        break;
                    case 2:
                        // Cold-only mode mirrors case 1, with the same floor of 9.
                        wwProgress = 0;
                        cwProgress = (int) (progress * 255d / 100d);
                        cwProgress = cwProgress > 9 ? cwProgress : 9;
                        // The cold value doubles as the brightness argument, as warm does in case
                        // 1.
                        myApplication.setWW(wwProgress, cwProgress, cwProgress, isStop);
                        tv_ww.setText(mResources.getString(R.string.ww) + wwProgress);
                        tv_cw.setText(mResources.getString(R.string.cw) + cwProgress);
                        break;
                }

            }
        });

        // Scales the pair last set by the ratio bar. Presets do not update wwProgress/cwProgress,
        // so after a preset tap this bar scales the bar's earlier values.
        sb_ww_pro.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // The same 3.5 floor as the ratio bar. With warm 255 at bar 0 this gives
                // round(8.925)=9.
                float cacheprogress = progress > 3 ? progress : 3.5f;
                Log.e("--", "wwProgress=" + wwProgress);
                Log.e("--", "cwProgress=" + cwProgress);

                Log.e("--", " wwProgress * progress=" + wwProgress * cacheprogress);
                Log.e("--", "progress=" + cacheprogress);
                Log.e("--", "ww=" + wwProgress * cacheprogress / 100);
                Log.e("--", "cw=" + cwProgress * cacheprogress / 100);

                // Math.round on a float rounds halves up. For example, 153*50/100=76.5 gives 77.
                int w1 = Math.round(wwProgress * cacheprogress / 100);
                int c1 = Math.round(cwProgress * cacheprogress / 100);

                // fromUser is not checked here, so changes made from code also send. These steps
                // are sent with the final flag false.
                myApplication.setWW(w1, c1, (int) cacheprogress, false);

                tv_ww.setText(mResources.getString(R.string.ww) + w1 + "");
                tv_cw.setText(mResources.getString(R.string.cw) + c1);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Recomputes from the bar's final position and sends it with the final flag true,
                // so the device gets a finishing value.
                int progress = seekBar.getProgress();
                float cacheprogress = progress > 3 ? progress : 3.5f;

                Log.e("--", "wwProgress=" + wwProgress);
                Log.e("--", "cwProgress=" + cwProgress);

                Log.e("--", " wwProgress * progress=" + wwProgress * cacheprogress);
                Log.e("--", "progress=" + cacheprogress);
                Log.e("--", "ww=" + wwProgress * cacheprogress / 100);
                Log.e("--", "cw=" + cwProgress * cacheprogress / 100);

                int w1 = Math.round(wwProgress * cacheprogress / 100);
                int c1 = Math.round(cwProgress * cacheprogress / 100);


                // The brightness argument is truncated, so 3.5 is sent as 3.
                myApplication.setWW(w1, c1, (int) cacheprogress, true);

                tv_ww.setText(mResources.getString(R.string.ww) + w1);
                tv_cw.setText(mResources.getString(R.string.cw) + c1);
            }
        });

        //开关
        tv_ww_open.setOnClickListener(new View.OnClickListener() {
            // Flips the shared flag first, so the text, background and openWW all use the new
            // state.
            @Override
            public void onClick(View v) {
                //开关取反
                myApplication.ww_isopen = !(myApplication.ww_isopen);
                //判断开关器状态
                if (!(myApplication.ww_isopen)) {
                    tv_ww_open.setText(getResources().getString(R.string.OFF));
                    tv_ww_open.setBackgroundResource(R.drawable.btn_bg7_u);
                } else {
                    tv_ww_open.setText(getResources().getString(R.string.ON));
                    tv_ww_open.setBackgroundResource(R.drawable.btn_bg7);
                }

                // Only the white channel is switched here, and the second argument is false,
                // unlike the RGB switch which passes true.
                myApplication.openWW(myApplication.ww_isopen, false);


                // opHandler receives message 0 one second later, and only if it is registered.
                if (myApplication.opHandler != null) {
                    myApplication.opHandler.sendEmptyMessageDelayed(0, 1000);
                }
            }
        });

    }

    //wwtype=0  ty
    //wwtype=1  ww
    //wwtype=2  cw

    private int wwtype = 0;
    private int wwProgress = 255;
    private int cwProgress = 0;


    /**
     * Each preset sends a fixed warm/cold pair at brightness 100 as a final command and shows its
     * check mark.
     */
    private View.OnClickListener mywwOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // cacheww holds the last mark shown, so only that one needs hiding. It starts null, so
            // the first tap hides nothing.
            if (cacheww != null) {
                cacheww.setVisibility(View.GONE);
            }

            switch (v.getId()) {
                case R.id.img_ww_color1:
                    cacheww = ic_ww_hook1;
                    cacheww.setVisibility(View.VISIBLE);

                    // Labels show the raw preset values. wwProgress and cwProgress are left
                    // unchanged.
                    myApplication.setWW(255, 0, 100, true);

                    tv_ww.setText(mResources.getString(R.string.ww) + 255 + "");
                    tv_cw.setText(mResources.getString(R.string.cw) + 0);

                    break;
                case R.id.img_ww_color2:
                    cacheww = ic_ww_hook2;
                    cacheww.setVisibility(View.VISIBLE);
                    myApplication.setWW(0, 255, 100, true);
                    tv_ww.setText(mResources.getString(R.string.ww) + 0);
                    tv_cw.setText(mResources.getString(R.string.cw) + 255);

                    break;
                case R.id.img_ww_color3:
                    cacheww = ic_ww_hook3;
                    cacheww.setVisibility(View.VISIBLE);

                    // The half-and-half preset uses 127 and 128 so the two parts add up to 255.
                    myApplication.setWW(127, 128, 100, true);
                    tv_ww.setText(mResources.getString(R.string.ww) + 127);
                    tv_cw.setText(mResources.getString(R.string.cw) + 128);

                    break;
                case R.id.img_ww_color4:
                    cacheww = ic_ww_hook4;
                    cacheww.setVisibility(View.VISIBLE);

                    myApplication.setWW(64, 64, 100, true);
                    tv_ww.setText(mResources.getString(R.string.ww) + 64);
                    tv_cw.setText(mResources.getString(R.string.cw) + 64);

                    break;
                case R.id.img_ww_color5:
                    cacheww = ic_ww_hook5;
                    cacheww.setVisibility(View.VISIBLE);

                    myApplication.setWW(32, 32, 100, true);
                    tv_ww.setText(mResources.getString(R.string.ww) + 32);
                    tv_cw.setText(mResources.getString(R.string.cw) + 32);

                    break;
                case R.id.img_ww_color6:
                    cacheww = ic_ww_hook6;
                    cacheww.setVisibility(View.VISIBLE);

                    myApplication.setWW(13, 13, 100, true);
                    tv_ww.setText(mResources.getString(R.string.ww) + 13);
                    tv_cw.setText(mResources.getString(R.string.cw) + 13);

                    break;

            }

        }
    };
    /**
     * Check mark currently shown in the white preset row, or null before the first preset tap.
     */
    public ImageView cacheww;

    /**
     * Switching type updates the icons and the bar's type. Only the mixed type also shows the
     * brightness row.
     */
    private View.OnClickListener mywwClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // wwtype is assigned here and again inside setwwtype; both write the same value.
            switch (v.getId()) {
                case R.id.img_ty:
                    wwtype = 0;
                    setwwtype(wwtype);
                    mMyWSB.setType(wwtype);
                    // The brightness row only affects the mixed type, since cases 1 and 2 of the
                    // ratio bar ignore sb_ww_pro.
                    rel_wwpg.setVisibility(View.VISIBLE);

                    break;
                case R.id.img_ww:
                    wwtype = 1;
                    setwwtype(wwtype);
                    mMyWSB.setType(wwtype);

                    break;
                case R.id.img_cw:
                    wwtype = 2;
                    setwwtype(wwtype);
                    mMyWSB.setType(wwtype);
                    break;
            }
        }
    };

    private ImageView img_ty, img_ww, img_cw;

    /**
     * True when the firmware flags call for the first fixed swatch to act as a white level. Both
     * the brightness bar and the swatch tap read it.
     */
    public boolean is4 = false;

    /**
     * The flag tests below are separate ifs, not an else-if chain, so a later match overrides
     * visibility set by an earlier one.
     */
    public void setFirmwareTypeUI(boolean[] types) {
        // A null array or one shorter than five flags leaves the layout unchanged.
        if (types != null && types.length >= 5) {
            // The white-swatch mode is reset and the first fixed swatch repainted on every call,
            // so a change of firmware type undoes the white tint set below.
            is4 = false;
            img_is4.setVisibility(View.GONE);
            setBG(img_color1c, classicColor[0]);


            // Flag 1 alone shows only the white panel, offers only the toggle to reach it, and
            // shows the white switch.
            if (types[1] && !types[2] && !types[3] && !types[4]) {
                //显示ww区域
                showWWCW();

                mImgWwRgb2.setVisibility(View.INVISIBLE);//调色
                mImgRgbWw1.setVisibility(View.VISIBLE);//调光
                tv_ww_open.setVisibility(View.VISIBLE);
            }

            // Flag 2 alone shows only the RGB panel and tints the second fixed swatch light grey.
            // Every other combination resets it to cyan, and that array entry is what a tap on
            // that swatch sends.
            if (!types[1] && types[2] && !types[3] && !types[4]) {
                //显示rgb区域
                showColor();

                mImgWwRgb2.setVisibility(View.VISIBLE);//调色
                mImgRgbWw1.setVisibility(View.INVISIBLE);//调光
                classicColor[1] = 0xffeeeeee;
                tv_ww_open.setVisibility(View.GONE);

            } else {
                classicColor[1] = Color.CYAN;
            }

            // Flags 1 and 2 together show the RGB panel with both toggles, whatever flags 3 and 4
            // are.
            if (types[1] && types[2]) {
                showColor();

                mImgWwRgb2.setVisibility(View.VISIBLE);//调色
                mImgRgbWw1.setVisibility(View.VISIBLE);//调光
                tv_ww_open.setVisibility(View.GONE);

            }
            // Flags 1 and 3 without 2 or 4 behave like the previous case.
            if (types[1] && !types[2] && types[3] && !types[4]) {
                showColor();
                mImgWwRgb2.setVisibility(View.VISIBLE);//调色
                mImgRgbWw1.setVisibility(View.VISIBLE);//调光
                tv_ww_open.setVisibility(View.GONE);
            }

            // Flags 2 and 3 alone turn on the white-swatch mode. showColor is not called, so the
            // panel stays as it was.
            if (!types[1] && types[2] && types[3] && !types[4]) {
                mImgWwRgb2.setVisibility(View.VISIBLE);//调色
                mImgRgbWw1.setVisibility(View.INVISIBLE);//调光
                is4 = true;
                // The direct setColorFilter bypasses setBG, so the 50 ms skip and its stored view
                // do not apply.
                img_color1c.setColorFilter(Color.WHITE);
                img_is4.setVisibility(View.VISIBLE);
                tv_ww_open.setVisibility(View.GONE);
            }

            // Flag 3 alone also turns on white-swatch mode, and here the RGB panel is shown.
            if (!types[1] && !types[2] && types[3] && !types[4]) {
                showColor();
                mImgWwRgb2.setVisibility(View.VISIBLE);//调色
                mImgRgbWw1.setVisibility(View.INVISIBLE);//调光
                is4 = true;
                img_color1c.setColorFilter(Color.WHITE);
                img_is4.setVisibility(View.VISIBLE);
                tv_ww_open.setVisibility(View.GONE);
            }

            // Flag 4 only enables both toggles. It leaves the panel choice to the earlier tests.
            if (types[4]) {
                mImgWwRgb2.setVisibility(View.VISIBLE);//调色
                mImgRgbWw1.setVisibility(View.VISIBLE);//调光
                tv_ww_open.setVisibility(View.GONE);
            }
            // Repaints the second fixed swatch with the colour chosen above. It paints because the
            // previous setBG call in this method targeted a different view.
            setBG(img_color2c, classicColor[1]);

            //w
            if (types[0] && !types[1] && !types[2] && !types[3] && !types[4]) {
                // The single-white panel appears only when flag 0 is set and flags 1 to 4 are all
                // clear.
                rel_w_all.setVisibility(View.VISIBLE);
            } else {
                rel_w_all.setVisibility(View.GONE);
            }

        }
    }

    //50ms内对同一个控件重复着色时跳过
    public void setBG(ImageView imgcache, int color) {

        // A repeat call for the same view within 50 ms is dropped, while a different view always
        // paints. During a fast drag the swatch can therefore lag a little behind the colour that
        // was sent.
        if (imgcache == null) return;

        if (imgcache == this.imgcache && System.currentTimeMillis() - setbgtime < 50)
            return;

        // Colours go through a colour filter on the image, not through its background.
        imgcache.setColorFilter(color);

        // Storing the view and time here is what lets the next call detect a repeat.
        this.imgcache = imgcache;
        setbgtime = System.currentTimeMillis();
    }

    /**
     * Only the selected type's icon uses the _n image; the other two use _u. A value outside 0..2
     * stores the type but leaves the icons as they were.
     */
    private void setwwtype(int wwtype) {
        this.wwtype = wwtype;
        switch (wwtype) {
            case 0:
                img_ty.setImageResource(R.mipmap.ic_ty_n);
                img_ww.setImageResource(R.mipmap.ic_ww_u);
                img_cw.setImageResource(R.mipmap.ic_cw_u);
                break;
            case 1:
                img_ty.setImageResource(R.mipmap.ic_ty_u);
                img_ww.setImageResource(R.mipmap.ic_ww_n);
                img_cw.setImageResource(R.mipmap.ic_cw_u);
                break;
            case 2:
                img_ty.setImageResource(R.mipmap.ic_ty_u);
                img_ww.setImageResource(R.mipmap.ic_ww_u);
                img_cw.setImageResource(R.mipmap.ic_cw_n);
                break;
        }

    }

    /**
     * Shows the white panel and hides the RGB panel.
     */
    public void showWWCW() {
        mRelRgbAll.setVisibility(View.GONE);//rgb
        mRelWwAll.setVisibility(View.VISIBLE);//ww

    }

    /**
     * Shows the RGB panel and hides the white panel.
     */
    public void showColor() {
        mRelRgbAll.setVisibility(View.VISIBLE);//rgb
        mRelWwAll.setVisibility(View.GONE);//ww
    }

    //W开关
    private ImageView img_w_open;

    /**
     * Last tapped colour swatch, used by saveCommonColor and by the brightness bar's white path.
     * It is null until a tap, and cleared by dot or wheel changes when it is the first fixed
     * swatch.
     */
    private ImageView shouImg;
    /**
     * Controls only the wheel's visibility and the icon on its toggle.
     */
    public boolean isColorWheelView = false;//之前颜色-false
    private float mRotate = 0;
    private View v_touch;
    private long oldtime = 0;
    private float oldangle = 0;
    private boolean isDown = true;
    private int wx = 0;
    private int wy = 0;
    /**
     * Single-white panel. setFirmwareTypeUI makes it visible only for firmware with flag 0 alone.
     */
    private RelativeLayout rel_w_all;

    //****w

    private void initw() {
        rel_w_all = findViewById(R.id.rel_w_all);
        //拦截点击
        rel_w_all.setOnClickListener(new View.OnClickListener() {
            // An empty listener makes the panel clickable, so taps on it are consumed instead of
            // reaching views beneath it.
            @Override
            public void onClick(View v) {

            }
        });
        // The switch icon starts from the shared flag, so it matches a state set before the screen
        // opened.
        img_w_open = findViewById(R.id.img_w_open);
        if (myApplication.iswopen)
            img_w_open.setImageResource(R.mipmap.ic_w_on);
        else
            img_w_open.setImageResource(R.mipmap.ic_w_off);
        // Flips the shared flag and the icon. A command is sent only when open_remote is set, and
        // opHandler receives message 0 after one second in either case.
        img_w_open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myApplication.iswopen = !myApplication.iswopen;
                if (myApplication.iswopen) {
                    img_w_open.setImageResource(R.mipmap.ic_w_on);
                } else {
                    img_w_open.setImageResource(R.mipmap.ic_w_off);
                }
                if (myApplication.open_remote) {
                    myApplication.open(myApplication.iswopen, true);
                }

                if (myApplication.opHandler != null) {
                    myApplication.opHandler.sendEmptyMessageDelayed(0, 1000);
                }
            }
        });
        // Single-white brightness bar.
        sb_w_pro = findViewById(R.id.sb_w_pro);
        sb_w_pro.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // A floor of 3 applies to the brightness argument. The white level is computed as
                // progress*255/100, truncated, with a floor of 9. For example, 3 gives 7, which is
                // raised to 9, and 100 gives 255.
                progress = progress > 3 ? progress : 3;
                wProgress = (int) (progress * 255d / 100);
                wProgress = wProgress > 9 ? wProgress : 9;
                Log.e("--", "-wProgress-" + wProgress);
                Log.e("--", "-cacheprogress-" + progress);

                // The cold part is always 0. fromUser is not checked, so changes made from code
                // also send, with the final flag false.
                myApplication.setWW(wProgress, 0, progress, false);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                progress = progress > 3 ? progress : 3;
                // This uses the raw position rather than the clamped one, with the same result,
                // because any position up to 3 yields at most 7 and is raised to 9.
                wProgress = (int) (seekBar.getProgress() * 255d / 100);
                wProgress = wProgress > 9 ? wProgress : 9;
                Log.e("--", "-wProgress-" + wProgress);
                Log.e("--", "-cacheprogress-" + progress);

                // The final command is sent with the flag true when the drag ends.
                myApplication.setWW(wProgress, 0, progress, true);
            }
        });
    }


    /**
     * Last single-white level sent; starts at the floor of 9.
     */
    private int wProgress = 9;

    /**
     * Time of the last setBG paint. Starting at -1 makes the first elapsed time large, though the
     * first call also differs by view because imgcache starts null.
     */
    public long setbgtime = -1;


}
