// Stand-in for the Android support library's ViewPager: a ViewGroup that shows its adapter's current page
// full size, keeps the pages within the offscreen limit of it instantiated (the others destroyed), changes
// page on setCurrentItem or a horizontal fling, and tells its OnPageChangeListeners of the page selected.
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;

public class ViewPager extends ViewGroup {
    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    private static final class Item {
        int position;
        final Object object;

        Item(int position, Object object) {
            this.position = position;
            this.object = object;
        }
    }

    private final ArrayList<Item> mItems = new ArrayList<>();
    private final ArrayList<OnPageChangeListener> mListeners = new ArrayList<>();
    private final GestureDetector mDetector;
    private PagerAdapter mAdapter;
    private int mCurItem;
    private int mOffscreenPageLimit = 1;

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Only a fling with more horizontal than vertical speed turns the page, one page
                // at a time; the support ViewPager also follows drags and settles by distance.
                if (Math.abs(velocityX) <= Math.abs(velocityY)) {
                    return false;
                }
                setCurrentItem(mCurItem + (velocityX < 0 ? 1 : -1));
                return true;
            }
        });
    }

    public void setAdapter(PagerAdapter adapter) {
        if (mAdapter != null) {
            for (Item item : mItems) {
                mAdapter.destroyItem(this, item.position, item.object);
            }
            mItems.clear();
            mAdapter.mPager = null;
        }
        mAdapter = adapter;
        mCurItem = 0;
        if (adapter != null) {
            adapter.mPager = this;
            populate();
        }
    }

    public PagerAdapter getAdapter() {
        return mAdapter;
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        mListeners.add(listener);
    }

    public void setOffscreenPageLimit(int limit) {
        mOffscreenPageLimit = Math.max(1, limit);
        populate();
    }

    public int getCurrentItem() {
        return mCurItem;
    }

    public void setCurrentItem(int item) {
        setCurrentItem(item, true);
    }

    /**
     * smoothScroll is ignored: the page changes at once, and listeners get only onPageSelected,
     * never onPageScrolled or onPageScrollStateChanged, whereas the support ViewPager animates and
     * reports scrolling.
     */
    public void setCurrentItem(int item, boolean smoothScroll) {
        if (mAdapter == null || mAdapter.getCount() == 0) {
            return;
        }
        item = Math.max(0, Math.min(item, mAdapter.getCount() - 1));
        if (item == mCurItem) {
            return;
        }
        mCurItem = item;
        populate();
        for (OnPageChangeListener listener : new ArrayList<>(mListeners)) {
            listener.onPageSelected(item);
        }
    }

    void dataSetChanged() {
        for (Iterator<Item> it = mItems.iterator(); it.hasNext(); ) {
            Item item = it.next();
            int position = mAdapter.getItemPosition(item.object);
            if (position == PagerAdapter.POSITION_NONE) {
                it.remove();
                mAdapter.destroyItem(this, item.position, item.object);
            } else if (position != PagerAdapter.POSITION_UNCHANGED) {
                item.position = position;
            }
        }
        mCurItem = Math.max(0, Math.min(mCurItem, mAdapter.getCount() - 1));
        populate();
    }

    /**
     * No startUpdate, setPrimaryItem or finishUpdate calls wrap the adapter calls here, as they do
     * in the support ViewPager.
     */
    private void populate() {
        // As in the real pager, pages are made once the pager has been measured.
        if (mAdapter == null || getMeasuredWidth() == 0) {
            return;
        }
        int first = Math.max(0, mCurItem - mOffscreenPageLimit);
        int last = Math.min(mAdapter.getCount() - 1, mCurItem + mOffscreenPageLimit);
        for (Iterator<Item> it = mItems.iterator(); it.hasNext(); ) {
            Item item = it.next();
            if (item.position < first || item.position > last) {
                it.remove();
                mAdapter.destroyItem(this, item.position, item.object);
            }
        }
        for (int position = first; position <= last; position++) {
            if (itemAt(position) == null) {
                mItems.add(new Item(position, mAdapter.instantiateItem(this, position)));
            }
        }
        requestLayout();
        invalidate();
    }

    private Item itemAt(int position) {
        for (Item item : mItems) {
            if (item.position == position) {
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
        if (mItems.isEmpty()) {
            populate();
        }
        int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(width, height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            Item item = mAdapter == null ? null : itemFor(child);
            // Pages sit side by side at (position − current) × width, so the current page is at 0
            // without scrolling; the support pager lays them out at position × width and scrolls.
            int left = item == null ? 0 : (item.position - mCurItem) * width;
            child.layout(left, 0, item == null ? left : left + width, item == null ? 0 : b - t);
        }
    }
}
