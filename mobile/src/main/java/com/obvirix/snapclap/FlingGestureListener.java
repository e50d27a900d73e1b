package com.obvirix.snapclap;

import android.content.pm.PackageManager;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.obvirix.snapclap.gallery.PhotoGallery;

import java.util.Locale;

/**
 * Turns gestures on the camera screen into shortcuts. A horizontal fling opens the most recent
 * photo in the detail screen, and a double tap shows the app version. Both do nothing in tutorial
 * mode or while the user panel is open. The fling threshold and the bottom-controls position are
 * measured lazily on the first qualifying fling.
 */
final class FlingGestureListener extends GestureDetector.SimpleOnGestureListener {

    /**
     * Zero means the threshold and the layout position have not been measured yet.
     */
    private int minFlingDistance;
    private View bottomControls;
    private final int[] screenLocation = new int[2];
    /**
     * Screen y of the bottom controls minus the large bottom menu height. It is only logged here.
     */
    private int bottomY;
    final CameraScreenActivity activity;

    FlingGestureListener(final CameraScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onFling(final MotionEvent firstEvent,
            final MotionEvent lastEvent, final float velocityX, final float velocityY) {
        boolean handled;
        // Flings and double taps are ignored in tutorial mode or while the user panel is open.
        if (activity.tutorialMode || activity.userPanelOpen) {
            handled = false;
        } else {
            if ((firstEvent != null) && (lastEvent != null)) {
                // If the dimension resolves to 0, this measurement repeats on every fling.
                if (minFlingDistance == 0) {
                    minFlingDistance = activity.getResources()
                            .getDimensionPixelOffset(R.dimen.flingDistance);
                    CameraScreenActivity.logState("minFlingDistance " + minFlingDistance);
                    bottomControls = activity.findViewById(
                            R.id.bottomControls);
                    bottomControls.getLocationOnScreen(screenLocation);
                    bottomY = screenLocation[1] - activity.getResources()
                            .getDimensionPixelOffset(R.dimen.bottomMenuLargeHeight);
                    CameraScreenActivity.logState("BOTTOM Y " + bottomY + "  " +
                            bottomControls.getY());
                }
                // Raw coordinates are used, so the distance is in screen pixels independent of the
                // view that received the events.
                final float xdiff = lastEvent.getRawX() -
                        firstEvent.getRawX();
                final float ydiff = lastEvent.getRawY() -
                        firstEvent.getRawY();

                CameraScreenActivity.logState(String.format(Locale.UK,
                        "FLING PAGE DETECTED X %f Y %f",
                        xdiff, ydiff));

                // The last photo opens only when fast share is enabled, no gallery or share screen
                // is open, and the swipe exceeds the threshold.
                if (activity.fastShareEnabled
                        && !activity.galleryOpened
                        && !activity.shareOpened
                        && Math.abs(xdiff) > minFlingDistance) {
                    // The detail screen counts as the share screen, so no second one opens
                    // before onResume; the settings drawer is closed behind it.
                    CameraScreenActivity.markShareOpened(activity);
                    // The detail screen gets a one-item list with the latest image's name and id,
                    // opened at index 0.
                    final String[] filenames = {PhotoGallery.getLastImageName()};
                    final long[] fileids = {PhotoGallery.getLastImageId()};
                    ImageDetailActivity.openImageDetail(
                            activity, filenames, fileids, 0, true);
                    CameraScreenActivity.closeSettings(activity);
                }
            }
            // SimpleOnGestureListener's defaults return false, so the result reports the gesture
            // as unconsumed even after the detail screen opens.
            handled = super.onFling(firstEvent, lastEvent, velocityX, velocityY);
        }
        return handled;
    }

    @Override
    public final boolean onDoubleTap(final MotionEvent event) {
        final boolean handled;
        if (activity.tutorialMode || activity.userPanelOpen) {
            handled = false;
        } else {
            // Shown when the package lookup fails.
            String ver = "1.0";
            try {
                ver = activity.getPackageManager()
                        .getPackageInfo(activity.getPackageName(), 0)
                        .versionName;
            } catch (final PackageManager.NameNotFoundException e) {
                CameraScreenActivity.logVerbose("pkg name", e);
            }
            if (activity.cameraPreview != null) {
                final Toast toast = Toast.makeText(activity, ver,
                        Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP, 0, 120);
                toast.show();
                // When the preview is not ready, the vision keywords view is also reset with an
                // empty string.
                if (!activity.cameraPreview.previewReady) {
                    activity.showVisionKeywords("");
                }
            }
            handled = super.onDoubleTap(event);
        }
        return handled;
    }
}
