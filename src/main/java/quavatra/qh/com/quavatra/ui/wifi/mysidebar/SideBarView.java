/*
 * Draws 27 labels in cells of equal height between the top and bottom padding, and maps each
 * touch's y to those same cells, so drawing and hit-testing agree. mChoose is the shared state:
 * onTouchEvent sets it and invalidates, and onDraw paints that letter bold in the selected colour.
 * The listener gets setLetter only when the index changes, and gets visibility changes on press
 * and on lift or cancel.
 */
package quavatra.qh.com.quavatra.ui.wifi.mysidebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The letter index down the side of the contact list: A to Z, then "#". Touching or sliding over
 * it reports the letter under the finger and shows the big letter; lifting the finger hides it.
 */
public class SideBarView extends View {

    /**
     * Told which letter is touched, and when to show or hide the big letter.
     */
    public interface LetterTouchListener {
        void setLetter(String letter);

        void setLetterVisibility(int visibility);
    }

    private static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J",
            "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    /**
     * Both colours have alpha FF, so the letters are drawn fully opaque.
     */
    private static final int COLOR_NORMAL = 0xFF666666;
    private static final int COLOR_SELECTED = 0xFF2E9BFF;

    private LetterTouchListener mLetterTouchListener;
    /** Index of the letter under the finger, or -1 when not touched. */
    private int mChoose = -1;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SideBarView(Context context) {
        super(context);
        init();
    }

    public SideBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SideBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setLetterTouchListener(LetterTouchListener listener) {
        mLetterTouchListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float top = getPaddingTop();
        // Example: a height of 560 with 14 px of padding above and below leaves 532 px, so each of
        // the 27 cells is about 19.7 px tall.
        float cellHeight = (getHeight() - top - getPaddingBottom()) / (float) LETTERS.length;
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        // A view too small for any cell draws nothing, rather than setting a zero or negative text
        // size.
        if (cellHeight <= 0 || width <= 0) {
            return;
        }
        float cx = getPaddingLeft() + width / 2f;
        // The text is 70% of the smaller of cell height and width, so the letters also fit a
        // narrow bar.
        mPaint.setTextSize(Math.min(cellHeight, width) * 0.7f);
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        for (int i = 0; i < LETTERS.length; i++) {
            boolean selected = i == mChoose;
            mPaint.setColor(selected ? COLOR_SELECTED : COLOR_NORMAL);
            mPaint.setFakeBoldText(selected);
            // Centre each letter vertically in its cell.
            float cy = top + cellHeight * i + cellHeight / 2f;
            // ascent is negative and descent positive, so subtracting their half-sum puts the
            // middle of the glyphs at cy.
            canvas.drawText(LETTERS[i], cx, cy - (fm.ascent + fm.descent) / 2f, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // Lifting or cancelling always clears the selection and hides the big letter.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mChoose = -1;
            if (mLetterTouchListener != null) {
                mLetterTouchListener.setLetterVisibility(View.GONE);
            }
            invalidate();
            return true;
        }

        float contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (contentHeight <= 0) {
            return true;
        }
        // Uses the same cells as onDraw. Example: 540 px of content and y 100 below the top
        // padding gives 100/540*27 = 5, the letter F; the clamp turns touches above or below the
        // bar into A or #.
        int index = (int) ((event.getY() - getPaddingTop()) / contentHeight * LETTERS.length);
        index = Math.max(0, Math.min(LETTERS.length - 1, index));

        // Only a new press shows the big letter; moves just update it.
        if (action == MotionEvent.ACTION_DOWN) {
            if (mLetterTouchListener != null) {
                mLetterTouchListener.setLetterVisibility(View.VISIBLE);
            }
        }
        // Sliding within one cell reports nothing, so setLetter fires once per change of letter.
        if (index != mChoose) {
            mChoose = index;
            if (mLetterTouchListener != null) {
                mLetterTouchListener.setLetter(LETTERS[index]);
            }
            invalidate();
        }
        return true;
    }
}
