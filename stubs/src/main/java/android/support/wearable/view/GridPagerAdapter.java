// Stand-in for the wearable support library's GridPagerAdapter: supplies a GridViewPager's pages by row and column.
package android.support.wearable.view;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

public abstract class GridPagerAdapter {
    public static final Point POSITION_NONE = new Point(-1, -1);
    public static final Point POSITION_UNCHANGED = new Point(-2, -2);

    GridViewPager mPager;

    public abstract int getRowCount();

    public abstract int getColumnCount(int row);

    protected abstract Object instantiateItem(ViewGroup container, int row, int col);

    protected abstract void destroyItem(ViewGroup container, int row, int col, Object object);

    public abstract boolean isViewFromObject(View view, Object object);

    /**
     * The column shown on arriving at row from column currentColumn: the first one unless overridden.
     */
    public int getCurrentColumnForRow(int row, int currentColumn) {
        return 0;
    }

    /**
     * After a data set change, the page showing object is kept for POSITION_UNCHANGED (the default) and
     * destroyed and built again for POSITION_NONE.
     */
    public Point getItemPosition(Object object) {
        return POSITION_UNCHANGED;
    }

    public void notifyDataSetChanged() {
        if (mPager != null) {
            mPager.dataSetChanged();
        }
    }
}
