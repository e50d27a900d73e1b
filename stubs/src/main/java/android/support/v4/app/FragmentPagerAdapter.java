// Stand-in for the Android support library's FragmentPagerAdapter: each page is a Fragment from getItem,
// kept in the FragmentManager; a page leaving the pager loses its view and gets a new one when it comes back.
package android.support.v4.app;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public abstract class FragmentPagerAdapter extends PagerAdapter {
    private final FragmentManager mFragmentManager;

    public FragmentPagerAdapter(FragmentManager fm) {
        mFragmentManager = fm;
    }

    public abstract Fragment getItem(int position);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The support adapter's tag is "android:switcher:", the view id, ":" and getItemId, which
        // defaults to position.
        String tag = container.getId() + ":" + position;
        Fragment fragment = mFragmentManager.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = getItem(position);
            mFragmentManager.add(tag, fragment);
        }
        if (fragment.mView == null && fragment.createView(container) != null) {
            container.addView(fragment.mView);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment.mView != null) {
            container.removeView(fragment.mView);
            fragment.mView = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }
}
