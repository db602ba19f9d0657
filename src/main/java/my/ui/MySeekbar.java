/*
 * Draws a single dot on a ring around the view centre and colours it by sampling a colour-wheel
 * bitmap that is loaded but never drawn. A touch is projected onto a circle of radius r, and the
 * result is stored in wx/wy as offsets from the centre. getcolor maps that offset into bitmap
 * pixels and sets the paint colour, and onDraw paints the dot after shifting the canvas to the
 * centre. The initial dot sits at (-64dp, 76dp), and its colour is sampled in init.
 */
package my.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import quavatra.qh.com.quavatra.R;

import tools.Tool;

public class MySeekbar extends View {

    private int mHeight, mWidth;
    private int[] mCircleColors;
    public Bitmap mBitmap;
    public Handler mHandler = new Handler();
    private int wx = 148;
    private int wy = 133;
    private Paint mBlackp = new Paint();
    private int dr = 3;
    private int dr_px = 0;
    private int offset = 0;
    private int r = 0;
    public int cachecolor = 0xff7472e5;
    /**
     * Field initializers run after the super constructor and before the constructor body, so this
     * is already set when init uses it.
     */
    public Context mcontext = getContext();

    public MySeekbar(Context context) {
        super(context);
        init();
    }

    public MySeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        Tool.Log("DianView 2");
        init();
    }

    public MySeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
        Tool.Log("DianView 3");
    }

    public void setHandler(Handler mHandler) {
        this.mHandler = mHandler;

    }

    /**
     * The dot radius and the paint stroke are both 3dp, converted to pixels.
     */
    public void init() {
        mBlackp = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBlackp.setStrokeWidth(Tool.dp2px(mcontext, dr));
        offset = (int) (Tool.dp2px(mcontext, dr) * 2.05f);
        dr_px = Tool.dp2px(mcontext, dr);
        mCircleColors = new int[]{0xff00aa00, 0xff00aaaa, 0xff0000aa, 0xffaa00aa, 0xffaa0000, 0xffaaaa00, 0xff00aa00};
        mBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_huan);
        wx = Tool.dp2px(mcontext, -64.0f);
        wy = Tool.dp2px(mcontext, 76);
        cachecolor = getcolor(wx, wy);
        mBlackp.setColor(cachecolor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // After this shift, wx and wy are read as offsets from the view centre.
        canvas.translate(mWidth / 2, mHeight / 2);
        canvas.drawCircle(wx, wy, dr_px, mBlackp);
        Tool.Log("wx=" + wx + " wy=" + wy);
        Tool.Log("wx=" + Tool.px2dp(mcontext, wx) + " wy=" + Tool.px2dp(mcontext, wy));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // The size falls back to 240dp when the parent sets no size. The ring radius is half the
        // width minus 20dp, so a 720px width with 20dp = 60px gives r = 300.
        mWidth = getDefaultSize(Tool.dp2px(mcontext, 240), widthMeasureSpec);
        mHeight = getDefaultSize(Tool.dp2px(mcontext, 240), heightMeasureSpec);
        r = mWidth / 2 - Tool.dp2px(mcontext, 20);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x1 = event.getX(), y1 = event.getY();
        float x = x1 - mWidth / 2;
        float y = y1 - mHeight / 2;

        // Scaling (x, y) by r / |(x, y)| keeps the direction and snaps the dot onto the ring. A
        // touch exactly at the centre gives 0/0 = NaN, which casts to 0 and puts the dot at the
        // centre.
        wx = (int) calculateX(r, getR(x, y), x);
        wy = (int) calculateX(r, getR(x, y), y);

        int part = 0;
        float p = (float) (Math.atan2(y, x) / Math.PI / 2);
        if (p < 0) {
            part = -1;
        } else if (p == 0) {
            part = 0;
        } else
            part = 1;

        int cX = mWidth / 3;
        int minX = cX + wx;
        int maxX = mWidth / 3 + wy;
        cachecolor = getcolor(wx, wy);
        mBlackp.setColor(cachecolor);
        invalidate();
        // Returning true for every action keeps the move events coming for the whole drag.
        return true;
    }


    /**
     * Spreads unit over the colour stops. With 7 stops, unit 0.25 gives position 1.5, so it blends
     * colors[1] and colors[2] half and half. Values at or below 0 return the first stop, and
     * values at or above 1 return the last.
     */
    private int interpCircleColor(int[] colors, float unit) {
        if (unit <= 0) {
            return colors[0];
        }
        if (unit >= 1) {
            return colors[colors.length - 1];
        }

        float colorPosition = unit * (colors.length - 1);
        int i = (int) colorPosition;
        float p = colorPosition - i;

        int c0 = colors[i];
        int c1 = colors[i + 1];
        int a = ave(Color.alpha(c0), Color.alpha(c1), p);
        int r = ave(Color.red(c0), Color.red(c1), p);
        int g = ave(Color.green(c0), Color.green(c1), p);
        int b = ave(Color.blue(c0), Color.blue(c1), p);
        return Color.argb(a, r, g, b);
    }

    /**
     * Linear blend of one channel, rounded: s=0, d=170, p=0.5 gives 85.
     */
    private int ave(int s, int d, float p) {
        return s + Math.round(p * (d - s));
    }

    private float getR(float x, float y) {
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Scales the offset by 0.78 * 0.89 ≈ 0.694 around the bitmap centre. The bitmap width is used
     * for both axes, so with cX = 200 an offset of 100 lands on pixel 269. A coordinate outside
     * the bitmap makes getPixel throw, and opaque red is returned instead.
     */
    public int getcolor(float x, float y) {
        int cX = mBitmap.getWidth() / 2;

        int x_2 = (int) (cX + x * 0.78f * 0.89f);
        int y_2 = (int) (cX + y * 0.78f * 0.89f);
        int c = 0;
        try {
            c = mBitmap.getPixel(x_2, y_2);
        } catch (Exception e) {
            Tool.Log("get color error!");
            return 0xffff0000;
        }
        return c;
    }

    /**
     * Returns the coordinate scaled so the vector has length r1; the touch handler uses it for
     * both axes.
     */
    private float calculateX(float r1, float r2, float x) {
        return r1 * x / r2;
    }

    private float calculateY(float r1, float r2, float y) {
        return r1 * y / r2;
    }


}
