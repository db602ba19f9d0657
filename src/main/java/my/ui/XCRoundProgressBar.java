package my.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round progress ring out of 100, with the percentage written in the middle. The arc starts at
 * 12 o'clock and grows clockwise.
 */
public class XCRoundProgressBar extends View {

    private static final int MAX = 100;

    private int progress = 0;

    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();

    public XCRoundProgressBar(Context context) {
        super(context);
        init();
    }

    public XCRoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public XCRoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setColor(0xFFDDDDDD);

        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
        mProgressPaint.setColor(0xFF2E9BFF);

        mTextPaint.setColor(0xFF2E9BFF);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Sets the progress and redraws. Values are held to 0..100.
     */
    public void setProgress(int progress) {
        if (progress < 0) {
            progress = 0;
        }
        if (progress > MAX) {
            progress = MAX;
        }
        if (this.progress != progress) {
            this.progress = progress;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float size = Math.min(w, h);
        if (size <= 0) {
            return;
        }
        float cx = getPaddingLeft() + w / 2f;
        float cy = getPaddingTop() + h / 2f;
        float stroke = size / 14f;
        // The stroke is centred on the oval, so inset by half of it to stay inside the view.
        float radius = (size - stroke) / 2f;
        mRingPaint.setStrokeWidth(stroke);
        mProgressPaint.setStrokeWidth(stroke);
        mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);

        canvas.drawCircle(cx, cy, radius, mRingPaint);
        canvas.drawArc(mOval, -90, 360f * progress / MAX, false, mProgressPaint);

        mTextPaint.setTextSize(radius / 2.5f);
        // Centre the text's glyph box on cy rather than its baseline.
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        float baseline = cy - (fm.ascent + fm.descent) / 2f;
        canvas.drawText(progress + "%", cx, baseline, mTextPaint);
    }
}
