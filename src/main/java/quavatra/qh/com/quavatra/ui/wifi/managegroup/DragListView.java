/*
 * Dragging works through a small shared state. On a press, onInterceptTouchEvent calls startDrag,
 * which copies the row into dragBitmap; that field being non-null is what marks a drag in
 * progress. While it lasts, onTouchEvent tracks touchY, dispatchDraw paints the copy there, and
 * the autoScroll runnable reposts itself. On lift the row under the finger is looked up, stopDrag
 * clears the state, and then change is called.
 */
package quavatra.qh.com.quavatra.ui.wifi.managegroup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import quavatra.qh.com.quavatra.R;

/**
 * A ListView whose device rows can be dragged by their handle (R.id.dragImgView) and dropped on
 * another row: the drop reports change(dragged row, row under the finger). While dragging, a
 * half-transparent copy of the row follows the finger, and the list scrolls near its edges.
 * Long-press and tap stay with the ListView's own listeners.
 */
public class DragListView extends ListView {
    private DragListChange dragListChange;
    private final Paint paint = new Paint();
    private Bitmap dragBitmap;
    private MyListData dragData;
    private int dragPosition = INVALID_POSITION;
    private int touchY;
    private int offsetInRow;

    /**
     * Runs every 30 ms during a drag and scrolls only inside the top or bottom sixth of the view.
     * Example: a height of 600 gives an edge of 100 and a step of 25 px, upward when touchY < 100
     * and downward when touchY > 500.
     */
    private final Runnable autoScroll = new Runnable() {
        @Override
        public void run() {
            // stopDrag clears the bitmap, so a tick that is already queued ends the loop here.
            if (dragBitmap == null) {
                return;
            }
            int edge = getHeight() / 6;
            int step = touchY < edge ? -edge / 4 : touchY > getHeight() - edge ? edge / 4 : 0;
            if (step != 0) {
                scrollListBy(step);
                invalidate();
            }
            postDelayed(this, 30);
        }
    };

    public DragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setAlpha(160);
    }

    public DragListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setAlpha(160);
    }

    public void setDragListChange(DragListChange change) {
        dragListChange = change;
    }

    DragListChange getDragListChange() {
        return dragListChange;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true takes the rest of the gesture from the rows and the ListView's scrolling,
        // so later events go to onTouchEvent.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && startDrag((int) ev.getX(), (int) ev.getY())) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragBitmap == null) {
            return super.onTouchEvent(ev);
        }
        touchY = (int) ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // Only the finger's height picks the row. Dropping on the dragged row itself, or
                // off every row, gives no target and no callback.
                int target = pointToPosition(getWidth() / 2, touchY);
                MyListData src = dragData;
                Object targetData = target == INVALID_POSITION || target == dragPosition ? null : getItemAtPosition(target);
                // Saved in src first, because stopDrag clears dragData; the listener then runs
                // with no drag in progress.
                stopDrag();
                if (targetData instanceof MyListData && dragListChange != null) {
                    dragListChange.change(src, (MyListData) targetData);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                stopDrag();
                break;
        }
        return true;
    }

    /** Starts a drag when (x, y) is on the visible drag handle of a device row. */
    private boolean startDrag(int x, int y) {
        int position = pointToPosition(x, y);
        if (position == INVALID_POSITION) {
            return false;
        }
        Object item = getItemAtPosition(position);
        // getChildAt counts only visible children, hence the offset.
        View row = getChildAt(position - getFirstVisiblePosition());
        View handle = row == null ? null : row.findViewById(R.id.dragImgView);
        if (!(item instanceof MyListData) || ((MyListData) item).isGroup
                || handle == null || handle.getVisibility() != VISIBLE) {
            return false;
        }
        Rect hit = new Rect();
        handle.getDrawingRect(hit);
        offsetDescendantRectToMyCoords(handle, hit);
        // After the offset the handle's rect is in list coordinates, so it compares directly with
        // the touch point. A row with zero size cannot be copied into a bitmap.
        if (!hit.contains(x, y) || row.getWidth() <= 0 || row.getHeight() <= 0) {
            return false;
        }
        dragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(dragBitmap));
        dragData = (MyListData) item;
        dragPosition = position;
        touchY = y;
        // Keeps the finger at the same spot on the copy: dispatchDraw puts the copy's top at
        // touchY minus this offset.
        offsetInRow = y - row.getTop();
        post(autoScroll);
        invalidate();
        return true;
    }

    private void stopDrag() {
        removeCallbacks(autoScroll);
        dragBitmap = null;
        dragData = null;
        dragPosition = INVALID_POSITION;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dragBitmap != null) {
            canvas.drawBitmap(dragBitmap, 0, touchY - offsetInRow, paint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Ends the drag and the scroll loop if the view leaves the window during a gesture.
        stopDrag();
        super.onDetachedFromWindow();
    }

    /**
     * DragListAdapter's buttons call delect and resetname; this view calls change after a drop.
     */
    public interface DragListChange {
        void change(MyListData src, MyListData target);

        void delect(MyListData data);

        void resetname(MyListData data);
    }
}
