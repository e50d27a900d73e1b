package com.obvirix.snapclap;

import android.graphics.Rect;
import android.support.wearable.view.GridViewPager;
import android.support.wearable.view.WatchViewStub;
import android.view.WindowInsets;

/**
 * When the stub's layout is in: the pager gets its controller and the preview shows the default
 * image. As the pager's page listener it keeps the controller's active column, and the last
 * photo page asks the phone for the next gallery burst.
 */
final class WatchInflatedListener implements WatchViewStub.OnLayoutInflatedListener, GridViewPager.OnPageChangeListener {
    final MainWearActivity activity;

    WatchInflatedListener(MainWearActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onLayoutInflated(WatchViewStub stub) {
        final WindowInsets insets = stub.getRootWindowInsets();
        // Only the bottom inset is kept. With no insets it is 0, so no margins shift.
        final Rect insetRect = new Rect(0, 0, 0, insets == null ? 0 : insets.getSystemWindowInsetBottom());
        activity.pager = (GridViewPager) stub.findViewById(R.id.pager);
        // Until this runs, controller is null and UiUpdateRunnable drops incoming messages.
        activity.controller = new PreviewController(activity, activity.getResources().getConfiguration().isScreenRound(), insetRect);
        activity.pager.setAdapter(activity.controller);
        activity.pager.setOnPageChangeListener(this);
        // The preview shows the default image before any frame arrives.
        activity.controller.decodeImage(PreviewController.BYTES_DEFAULT, null, null);
    }

    @Override
    public final void onPageScrolled(int row, int column, float rowOffset, float columnOffset, int rowOffsetPixels, int columnOffsetPixels) {
    }

    @Override
    public final void onPageSelected(int row, int column) {
        if (row == 0) {
            activity.controller.setActColumn(column);
            // getColumnCount(0) is at least 1, so column > 0 limits this to the last photo page
            // and never matches the preview alone.
            if (column > 0 && column == activity.controller.getColumnCount(0) - 1) {
                activity.sendGalleryCommand();
            }
        }
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }
}
