// Stand-in for the Android support library's Fragment: a piece of an activity's screen whose view
// is made by onCreateView when a FragmentPagerAdapter shows it.
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
    Activity mActivity;
    View mView;
    private Bundle mArguments;

    public void setArguments(Bundle args) {
        mArguments = args;
    }

    public final Bundle getArguments() {
        return mArguments;
    }

    public Context getContext() {
        return mActivity;
    }

    public View getView() {
        return mView;
    }

    public final boolean isVisible() {
        return mActivity != null && mView != null && mView.getWindowToken() != null
                && mView.getVisibility() == View.VISIBLE;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    /**
     * Only onCreateView and onViewCreated run here, with a null saved state and no onAttach,
     * onCreate or later lifecycle calls, unlike the support library's Fragment.
     */
    final View createView(ViewGroup container) {
        mView = onCreateView(LayoutInflater.from(mActivity), container, null);
        if (mView != null) {
            onViewCreated(mView, null);
        }
        return mView;
    }
}
