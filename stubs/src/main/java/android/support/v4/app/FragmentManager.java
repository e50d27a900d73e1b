// Stand-in for the Android support library's FragmentManager: keeps an activity's fragments by tag
// and attaches each added fragment to the activity.
package android.support.v4.app;

import android.app.Activity;

import java.util.HashMap;

public class FragmentManager {
    private final Activity mActivity;
    private final HashMap<String, Fragment> mFragments = new HashMap<>();

    public FragmentManager(Activity activity) {
        mActivity = activity;
    }

    public Fragment findFragmentByTag(String tag) {
        return mFragments.get(tag);
    }

    final void add(String tag, Fragment fragment) {
        fragment.mActivity = mActivity;
        mFragments.put(tag, fragment);
    }
}
