package my.ui.WheelView;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel picker. It shows visibleItems rows, built by a WheelViewAdapter, with the
 * current item in the middle row. A drag scrolls the rows, a fling keeps them going, and on release
 * the wheel settles on the item nearest the middle. A cyclic wheel wraps around; otherwise it stops
 * at the first and last items.
 * <p>
 * The item views are not attached to this view: it measures, lays out and draws them itself, so an
 * item view is shown as it was last drawn here (this view redraws after each scroll callback).
 */
public class WheelView extends View {

    /** Duration of the settle onto the nearest item, in ms. */
    private static final int JUSTIFY_DURATION = 200;
    /** Fling bounds: far enough never to be reached. */
    private static final int FLING_LIMIT = 0x7FFFFFF;

    private int mVisibleItems = 5;
    private boolean mCyclic = false;
    private WheelViewAdapter mAdapter;

    private int mCurrentItem = 0;
    /** How far the rows are moved down from rest, in px; held to about half a row either way. */
    private int mOffset = 0;

    /** Item views of the rows last drawn, by adapter index. */
    private SparseArray<View> mItemViews = new SparseArray<>();
    private View mEmptyView;
    private View mRecycledView;
    private int mLastCount = -1;

    private final List<OnWheelScrollListener> mScrollingListeners = new ArrayList<>();
    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            resetItems();
        }

        @Override
        public void onInvalidated() {
            resetItems();
        }
    };

    private Scroller mScroller;
    private int mLastScrollerY;
    private VelocityTracker mVelocityTracker;
    private int mTouchSlop;
    private int mMinFlingVelocity;
    private int mMaxFlingVelocity;
    private float mDownY;
    private float mLastY;
    private boolean mTouching;
    /** True from the start of a user scroll until the wheel has settled on an item. */
    private boolean mScrolling;

    public WheelView(Context context) {
        super(context);
        init(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mScroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    public void setVisibleItems(int count) {
        mVisibleItems = Math.max(1, count);
        requestLayout();
        invalidate();
    }

    public void setCyclic(boolean isCyclic) {
        mCyclic = isCyclic;
        invalidate();
    }

    public void setViewAdapter(WheelViewAdapter viewAdapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = viewAdapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataObserver);
        }
        mEmptyView = null;
        resetItems();
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        mScrollingListeners.add(listener);
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    /**
     * Shows the given item in the middle at once. No scrolling callbacks are fired.
     */
    public void setCurrentItem(int index) {
        int count = getItemsCount();
        if (count > 0) {
            index = mCyclic ? wrap(index, count) : Math.max(0, Math.min(count - 1, index));
        }
        mScroller.forceFinished(true);
        mOffset = 0;
        mCurrentItem = Math.max(0, index);
        invalidate();
    }

    private int getItemsCount() {
        return mAdapter == null ? 0 : mAdapter.getItemsCount();
    }

    private static int wrap(int index, int count) {
        return ((index % count) + count) % count;
    }

    /** Drops the built item views, so they are built again from the adapter. */
    private void resetItems() {
        mItemViews.clear();
        mRecycledView = null;
        mLastCount = -1;
        requestLayout();
        invalidate();
    }

    /**
     * Re-reads the item count; if it changed, forgets the built views, keeps the current item in
     * range and, outside measuring, asks for a new layout.
     */
    private int checkItemsCount(boolean relayout) {
        int count = getItemsCount();
        if (count != mLastCount) {
            if (relayout && mLastCount != -1) {
                requestLayout();
            }
            mLastCount = count;
            mItemViews.clear();
            if (mCurrentItem >= count) {
                mCurrentItem = Math.max(0, count - 1);
                mOffset = 0;
            }
        }
        return count;
    }

    private int getItemHeight() {
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        return Math.max(1, height / mVisibleItems);
    }

    /**
     * The view for a row at position current + k: the item it shows, or the adapter's empty item
     * (maybe null) past the ends of a non-cyclic wheel.
     */
    private View getRowView(int position, int count, SparseArray<View> shown) {
        int index = mCyclic ? wrap(position, count) : position;
        if (index < 0 || index >= count) {
            if (mEmptyView == null) {
                mEmptyView = mAdapter.getEmptyItem(null, null);
            }
            return mEmptyView;
        }
        View view = shown.get(index);
        if (view == null) {
            view = mItemViews.get(index);
            if (view != null) {
                mItemViews.remove(index);
            } else {
                view = mAdapter.getItem(index, mRecycledView, null);
                if (view == mRecycledView) {
                    mRecycledView = null;
                }
            }
            shown.put(index, view);
        }
        return view;
    }

    /** Builds the views of every row that can show, and forgets the others. */
    private SparseArray<View> buildRows(int count) {
        SparseArray<View> shown = new SparseArray<>();
        int half = mVisibleItems / 2 + 1;
        for (int k = -half; k <= half; k++) {
            getRowView(mCurrentItem + k, count, shown);
        }
        if (mItemViews.size() > 0) {
            mRecycledView = mItemViews.valueAt(0);
        }
        mItemViews = shown;
        return shown;
    }

    /** Measures and lays out an item view at the given width and its own height, if needed. */
    private void layoutItem(View view, int width) {
        if (view.isLayoutRequested() || view.getWidth() != width) {
            view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, width, view.getMeasuredHeight());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = checkItemsCount(false);
        int itemWidth = 0;
        int itemHeight = 0;
        if (count > 0) {
            // Natural size of the rows around the current item.
            SparseArray<View> rows = buildRows(count);
            int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            for (int i = 0; i < rows.size(); i++) {
                View view = rows.valueAt(i);
                view.measure(unspecified, unspecified);
                itemWidth = Math.max(itemWidth, view.getMeasuredWidth());
                itemHeight = Math.max(itemHeight, view.getMeasuredHeight());
                view.forceLayout();
            }
        }
        int width = resolveSize(itemWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize(itemHeight * mVisibleItems + getPaddingTop() + getPaddingBottom(),
                heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = checkItemsCount(true);
        if (count == 0) {
            return;
        }
        SparseArray<View> rows = buildRows(count);
        int left = getPaddingLeft();
        int width = getWidth() - left - getPaddingRight();
        int itemHeight = getItemHeight();
        // Top of the middle row at rest.
        int centerTop = getPaddingTop()
                + (getHeight() - getPaddingTop() - getPaddingBottom() - itemHeight) / 2;

        int save = canvas.save();
        canvas.clipRect(left, getPaddingTop(), left + width, getHeight() - getPaddingBottom());
        int half = mVisibleItems / 2 + 1;
        for (int k = -half; k <= half; k++) {
            int position = mCurrentItem + k;
            int index = mCyclic ? wrap(position, count) : position;
            View view = (index < 0 || index >= count) ? mEmptyView : rows.get(index);
            if (view == null) {
                continue;
            }
            layoutItem(view, width);
            // Each item is centred in its row.
            int top = centerTop + k * itemHeight + mOffset + (itemHeight - view.getHeight()) / 2;
            canvas.save();
            canvas.translate(left, top);
            view.draw(canvas);
            canvas.restore();
        }
        canvas.restoreToCount(save);
    }

    /**
     * Moves the rows down by dy px (up if negative), changing the current item as rows pass the
     * middle. Returns false if a non-cyclic wheel hit its first or last item.
     */
    private boolean scrollBy(int dy) {
        int count = checkItemsCount(true);
        if (count == 0) {
            mOffset = 0;
            return false;
        }
        int itemHeight = getItemHeight();
        mOffset += dy;
        int steps = Math.round((float) mOffset / itemHeight);
        int item = mCurrentItem - steps;
        mOffset -= steps * itemHeight;
        boolean inRange = true;
        if (mCyclic) {
            item = wrap(item, count);
        } else if (item < 0 || (item == 0 && mOffset > 0)) {
            item = 0;
            mOffset = 0;
            inRange = false;
        } else if (item > count - 1 || (item == count - 1 && mOffset < 0)) {
            item = count - 1;
            mOffset = 0;
            inRange = false;
        }
        mCurrentItem = item;
        invalidate();
        return inRange;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getItemsCount() == 0) {
            return false;
        }
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTouching = true;
                // A touch stops a fling or a settle; the scroll goes on under the finger.
                mScroller.forceFinished(true);
                mDownY = y;
                mLastY = y;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mScrolling && Math.abs(y - mDownY) > mTouchSlop) {
                    mScrolling = true;
                    for (OnWheelScrollListener listener : mScrollingListeners) {
                        listener.onScrollingStarted(this);
                    }
                }
                if (mScrolling) {
                    int dy = (int) (y - mLastY);
                    mLastY += dy;
                    scrollBy(dy);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mTouching = false;
                if (mScrolling) {
                    mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                    int velocity = (int) mVelocityTracker.getYVelocity();
                    if (event.getActionMasked() == MotionEvent.ACTION_UP
                            && Math.abs(velocity) > mMinFlingVelocity) {
                        mLastScrollerY = 0;
                        mScroller.fling(0, 0, 0, velocity, 0, 0, -FLING_LIMIT, FLING_LIMIT);
                    }
                    // computeScroll settles the wheel once the fling, if any, is over.
                    invalidate();
                }
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            int y = mScroller.getCurrY();
            if (!scrollBy(y - mLastScrollerY)) {
                mScroller.forceFinished(true);
            }
            mLastScrollerY = y;
            postInvalidateOnAnimation();
        } else if (mScrolling && !mTouching) {
            if (mOffset != 0) {
                // Settle onto the item nearest the middle.
                mLastScrollerY = 0;
                mScroller.startScroll(0, 0, 0, -mOffset, JUSTIFY_DURATION);
                postInvalidateOnAnimation();
            } else {
                mScrolling = false;
                for (OnWheelScrollListener listener : mScrollingListeners) {
                    listener.onScrollingFinished(this);
                }
                // Listeners may restyle item views, which are not attached to redraw themselves.
                invalidate();
            }
        }
    }

}
