// Stand-in for the wearable support library's GridViewPager: a ViewGroup that shows its GridPagerAdapter's
// current page (row, column) full size, keeps it and its four neighbours instantiated (the others destroyed),
// changes page on setCurrentItem or a fling, and tells its OnPageChangeListener of the page selected.
// setCurrentItem drops a pending repopulation and jumps, doing nothing for the current page; mPopulatePending
// is true while the repopulation after a data set change waits for the main thread, and it first destroys the
// pages whose adapter's getItemPosition is POSITION_NONE; mFirstLayout is true until the first layout.
package android.support.wearable.view;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;

public class GridViewPager extends ViewGroup {
    public interface OnPageChangeListener {
        void onPageScrolled(int row, int column, float rowOffset, float columnOffset, int rowOffsetPixels,
                int columnOffsetPixels);

        void onPageSelected(int row, int column);

        void onPageScrollStateChanged(int state);
    }

    private static final class Item {
        final int row;
        final int col;
        final Object object;

        Item(int row, int col, Object object) {
            this.row = row;
            this.col = col;
            this.object = object;
        }
    }

    private boolean mPopulatePending;
    private boolean mFirstLayout = true;
    private final ArrayList<Item> mItems = new ArrayList<>();
    private final GestureDetector mDetector;
    private GridPagerAdapter mAdapter;
    private OnPageChangeListener mListener;
    private int mRow;
    private int mCol;

    public GridViewPager(Context context) {
        this(context, null);
    }

    public GridViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            // Only a fling turns the page, one step in its main direction; unlike the library's
            // pager, a drag never moves pages under the finger.
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (mAdapter == null) {
                    return false;
                }
                if (Math.abs(velocityX) > Math.abs(velocityY)) {
                    setCurrentItem(mRow, mCol + (velocityX < 0 ? 1 : -1));
                } else {
                    int row = mRow + (velocityY < 0 ? 1 : -1);
                    setCurrentItem(row, mAdapter.getCurrentColumnForRow(row, mCol));
                }
                return true;
            }
        });
    }

    public void setAdapter(GridPagerAdapter adapter) {
        if (mAdapter != null) {
            for (Item item : mItems) {
                mAdapter.destroyItem(this, item.row, item.col, item.object);
            }
            mItems.clear();
            mAdapter.mPager = null;
        }
        mAdapter = adapter;
        mRow = 0;
        mCol = 0;
        if (adapter != null) {
            adapter.mPager = this;
            populate();
        }
    }

    public GridPagerAdapter getAdapter() {
        return mAdapter;
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        mListener = listener;
    }

    public Point getCurrentItem() {
        return new Point(mCol, mRow);
    }

    public void setCurrentItem(int row, int col) {
        mPopulatePending = false;
        setCurrentItemInternal(row, col, !mFirstLayout, false);
    }

    /**
     * smoothScroll is taken but never used: the stub jumps at once, where the library animates the
     * move once it has been laid out.
     */
    private void setCurrentItemInternal(int row, int col, boolean smoothScroll, boolean always) {
        if (mAdapter == null || mAdapter.getRowCount() == 0) {
            return;
        }
        row = Math.max(0, Math.min(row, mAdapter.getRowCount() - 1));
        col = Math.max(0, Math.min(col, mAdapter.getColumnCount(row) - 1));
        if (!always && row == mRow && col == mCol) {
            return;
        }
        mRow = row;
        mCol = col;
        populate();
        // onPageSelected is the only callback made; unlike the library, onPageScrolled and
        // onPageScrollStateChanged are never called.
        if (mListener != null) {
            mListener.onPageSelected(row, col);
        }
    }

    void dataSetChanged() {
        mPopulatePending = true;
        post(new Runnable() {
            @Override
            public void run() {
                if (mPopulatePending && mAdapter != null) {
                    for (Iterator<Item> it = mItems.iterator(); it.hasNext(); ) {
                        Item item = it.next();
                        if (GridPagerAdapter.POSITION_NONE.equals(mAdapter.getItemPosition(item.object))) {
                            it.remove();
                            mAdapter.destroyItem(GridViewPager.this, item.row, item.col, item.object);
                        }
                    }
                    populate();
                }
            }
        });
    }

    private void populate() {
        mPopulatePending = false;
        int rows = mAdapter.getRowCount();
        mRow = Math.max(0, Math.min(mRow, rows - 1));
        mCol = Math.max(0, Math.min(mCol, mAdapter.getColumnCount(mRow) - 1));
        int[][] wanted = {{mRow, mCol}, {mRow, mCol - 1}, {mRow, mCol + 1},
                {mRow - 1, mRow > 0 ? mAdapter.getCurrentColumnForRow(mRow - 1, mCol) : 0},
                {mRow + 1, mRow + 1 < rows ? mAdapter.getCurrentColumnForRow(mRow + 1, mCol) : 0}};
        for (Iterator<Item> it = mItems.iterator(); it.hasNext(); ) {
            Item item = it.next();
            if (indexOf(wanted, item.row, item.col) < 0) {
                it.remove();
                mAdapter.destroyItem(this, item.row, item.col, item.object);
            }
        }
        for (int[] page : wanted) {
            if (page[0] >= 0 && page[0] < rows && page[1] >= 0 && page[1] < mAdapter.getColumnCount(page[0])
                    && itemAt(page[0], page[1]) == null) {
                mItems.add(new Item(page[0], page[1], mAdapter.instantiateItem(this, page[0], page[1])));
            }
        }
        requestLayout();
        invalidate();
    }

    private static int indexOf(int[][] pages, int row, int col) {
        for (int i = 0; i < pages.length; i++) {
            if (pages[i][0] == row && pages[i][1] == col) {
                return i;
            }
        }
        return -1;
    }

    private Item itemAt(int row, int col) {
        for (Item item : mItems) {
            if (item.row == row && item.col == col) {
                return item;
            }
        }
        return null;
    }

    private Item itemFor(View child) {
        for (Item item : mItems) {
            if (mAdapter.isViewFromObject(child, item.object)) {
                return item;
            }
        }
        return null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mDetector.onTouchEvent(ev)) {
            ev.setAction(MotionEvent.ACTION_CANCEL);
        }
        super.dispatchTouchEvent(ev);
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(width, height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        mFirstLayout = false;
        int width = r - l;
        int height = b - t;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            Item item = mAdapter == null ? null : itemFor(child);
            if (item == null) {
                child.layout(0, 0, 0, 0);
                continue;
            }
            int left = item.row == mRow ? (item.col - mCol) * width : 0;
            int top = (item.row - mRow) * height;
            child.layout(left, top, left + width, top + height);
        }
    }
}
