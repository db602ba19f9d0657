/*
 * Horizontal slider that draws a background bitmap chosen by type, with a thumb bitmap on top, and
 * reports touch progress from 0 to 100 to an optional listener. Sizes come from onMeasure, and
 * init does nothing while the width is still 0. onDraw calls init every frame, so the bitmaps are
 * loaded and scaled on the first draw after measuring. After that, init leaves them alone, even if
 * the size changes.
 */
package my.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import quavatra.qh.com.quavatra.R;

import tools.Tool;

public class MyWSB extends View {
    private int mWidth;
    private int mHeight;
    private int paddingLeft = 0;
    private int paddingRight = 0;
    private int paddingBottom = 0;
    private int paddingTop = 0;
    private Context mcontext;
    private Bitmap mCanvasBitmap;
    private Bitmap mthumb;
    private int thumbOffset = 0;
    private int thumbx = 0;
    public int type = 0;
    private int Progress = 0;

    private WSeekBarChange mWSeekBarChange;

    public MyWSB(Context context) {
        super(context);
        mcontext = context;
        init();
    }

    public MyWSB(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mcontext = context;
        init();
    }

    public MyWSB(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mcontext = context;
        init();
    }

    /**
     * Unlike the other constructors this skips init, which would return early anyway because
     * nothing is measured yet.
     */
    public MyWSB(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
        mcontext = context;
    }

    public void setmWSeekBarChange(WSeekBarChange mWSeekBarChange) {
        this.mWSeekBarChange = mWSeekBarChange;
    }

    /**
     * Scales to the last measured size minus padding, so the view must already be measured.
     * Bitmap.createScaledBitmap rejects a zero or negative size. Other values of type keep the
     * current background.
     */
    public void setType(int type) {
        this.type = type;
        switch (type) {
            case 0:
                mCanvasBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_wwcw_pro);  // 背景图片
                mCanvasBitmap = Bitmap.createScaledBitmap(mCanvasBitmap, mWidth - paddingLeft - paddingRight, mHeight - paddingTop - paddingBottom, true);//自适应
                break;
            case 1:
                mCanvasBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_ww_pro);  // 背景图片
                mCanvasBitmap = Bitmap.createScaledBitmap(mCanvasBitmap, mWidth - paddingLeft - paddingRight, mHeight - paddingTop - paddingBottom, true);//自适应
                break;
            case 2:
                mCanvasBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_cw_pro);  // 背景图片
                mCanvasBitmap = Bitmap.createScaledBitmap(mCanvasBitmap, mWidth - paddingLeft - paddingRight, mHeight - paddingTop - paddingBottom, true);//自适应
                break;
        }
        invalidate();
    }

    /**
     * Paddings and thumbOffset are set on every call, but each bitmap is created only while its
     * field is still null.
     */
    private void init() {
        if (mWidth == 0) {
            return;
        }

        paddingLeft = Tool.dp2px(mcontext, 2);
        paddingRight = Tool.dp2px(mcontext, 2);
        paddingBottom = Tool.dp2px(mcontext, 0.1f);
        paddingTop = Tool.dp2px(mcontext, 0.1f);
        thumbOffset = Tool.dp2px(mcontext, 2.4f);

        if (mCanvasBitmap == null) {
            mCanvasBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_wwcw_pro);  // 背景图片
            mCanvasBitmap = Bitmap.createScaledBitmap(mCanvasBitmap, mWidth - paddingLeft - paddingRight, mHeight - paddingTop - paddingBottom, true);//自适应
        }
        if (mthumb == null) {
            mthumb = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_ww_thumb);  // 按钮图片
            // The thumb is one fifth of the inner height wide and as tall as the inner height. It
            // starts at the left limit that onTouchEvent also clamps to.
            mthumb = Bitmap.createScaledBitmap(mthumb, (mHeight - paddingTop) / 5, mHeight - paddingTop - paddingBottom, true);//自适应
            thumbx = -(mWidth - thumbOffset) / 2;
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mWidth = getDefaultSize(Tool.dp2px(mcontext, 240), widthMeasureSpec);
        // Falls back to 240dp by 80dp when the parent sets no size.
        mHeight = getDefaultSize(Tool.dp2px(mcontext, 80), heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        init();
        canvas.translate(mWidth / 2, mHeight / 2);
        // Drawing is relative to the centre after the translate, so the background's left edge
        // sits half the left padding in from the view edge.
        canvas.drawBitmap(mCanvasBitmap, -(mWidth - paddingLeft) / 2, -(mHeight - paddingTop) / 2, null);
        canvas.drawBitmap(mthumb, thumbx, -mHeight / 2, null);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The thumb position is centre-relative and clamped. With width 720, thumbOffset 7 and
        // thumb width 48, the left limit is -(713)/2 = -356 and the right limit is (720 - 28 -
        // 96)/2 = 298.
        thumbx = (int) (event.getX() - mWidth / 2 - thumbOffset / 2);
        thumbx = thumbx <= -(mWidth - thumbOffset) / 2 ? -(mWidth - thumbOffset) / 2 : thumbx;
        thumbx = thumbx >= (mWidth - thumbOffset * 4 - mthumb.getWidth() * 2) / 2 ? (mWidth - thumbOffset * 4 - mthumb.getWidth() * 2) / 2 : thumbx;

        // Progress comes from the raw touch x over the full width, not the thumb position: x = 360
        // of 720 gives 50. Drags past either edge clamp to 0 or 100.
        Progress = Math.round((event.getX() * 100.0f / mWidth));
        Progress = Progress <= 0 ? 0 : Progress;
        Progress = Progress >= 100 ? 100 : Progress;

        // The listener hears every touch event; isFinish is true only for ACTION_UP, so a
        // cancelled gesture never reports true.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (mWSeekBarChange != null) mWSeekBarChange.OnSeekBarChange(Progress, true);
        } else {
            if (mWSeekBarChange != null) mWSeekBarChange.OnSeekBarChange(Progress, false);
        }

        invalidate();
        return true;
    }

    public int getProgress() {
        return Progress;
    }

    public interface WSeekBarChange {
        void OnSeekBarChange(int progress, boolean isFinish);
    }
}
