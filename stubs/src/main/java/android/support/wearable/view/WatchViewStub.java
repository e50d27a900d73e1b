// Stand-in for the wearable support library's WatchViewStub: a FrameLayout that, when attached to its window,
// inflates into itself the round layout on a round screen (Configuration.isScreenRound) or else the rect layout,
// then calls its OnLayoutInflatedListener.
// How a layout names the layouts: attributes rectLayout / roundLayout holding a layout reference, read by name in
// any namespace: either without a prefix, which aapt takes undeclared:
//   <android.support.wearable.view.WatchViewStub android:id="@+id/watch_view_stub" rectLayout="@layout/rect_main"
//       roundLayout="@layout/round_main" android:layout_width="match_parent" android:layout_height="match_parent"/>
// or as app:rectLayout / app:roundLayout (xmlns:app="http://schemas.android.com/apk/res-auto") with
// <attr name="rectLayout" format="reference"/> and <attr name="roundLayout" format="reference"/> declared in res/values.
// Code may instead call setRectLayout(int) / setRoundLayout(int) before the stub is attached.
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

public class WatchViewStub extends FrameLayout {
    public interface OnLayoutInflatedListener {
        void onLayoutInflated(WatchViewStub stub);
    }

    private int mRectLayout;
    private int mRoundLayout;
    private boolean mInflated;
    private OnLayoutInflatedListener mListener;

    public WatchViewStub(Context context) {
        this(context, null);
    }

    public WatchViewStub(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            if ("rectLayout".equals(attrs.getAttributeName(i))) {
                mRectLayout = attrs.getAttributeResourceValue(i, 0);
            } else if ("roundLayout".equals(attrs.getAttributeName(i))) {
                mRoundLayout = attrs.getAttributeResourceValue(i, 0);
            }
        }
    }

    public void setRectLayout(int layoutId) {
        mRectLayout = layoutId;
    }

    public void setRoundLayout(int layoutId) {
        mRoundLayout = layoutId;
    }

    public void setOnLayoutInflatedListener(OnLayoutInflatedListener listener) {
        mListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mInflated) {
            return;
        }
        mInflated = true;
        // Roundness comes from the configuration here; the real stub inflates once its first
        // window insets arrive, by WindowInsets.isRound().
        boolean round = getResources().getConfiguration().isScreenRound();
        int layout = (round && mRoundLayout != 0) || mRectLayout == 0 ? mRoundLayout : mRectLayout;
        if (layout != 0) {
            LayoutInflater.from(getContext()).inflate(layout, this);
        }
        if (mListener != null) {
            mListener.onLayoutInflated(this);
        }
    }
}
