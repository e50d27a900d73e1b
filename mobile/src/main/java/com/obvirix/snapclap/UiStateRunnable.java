package com.obvirix.snapclap;

import android.view.View;

/**
 * Applies a three-flag UI state to the camera screen. Each flag sets one fullscreen view's
 * visibility, and the first two also decide whether the flash mode button can show.
 */
final class UiStateRunnable implements Runnable {

    final CameraScreenActivity activity;
    /**
     * Must hold at least three entries, indexes 0 to 2.
     */
    final boolean[] flags;

    UiStateRunnable(final CameraScreenActivity activity, final boolean[] flags) {
        this.activity = activity;
        this.flags = flags;
    }

    @Override
    public final void run() {

        CameraScreenActivity.setFullscreenViewVisible(activity, 2, flags[0]);
        CameraScreenActivity.setFullscreenViewVisible(activity, 3, flags[1]);
        CameraScreenActivity.setFullscreenViewVisible(activity, 4, flags[2]);
        activity.updateFlashIcon();
        CameraScreenActivity.hideFlashModes(activity);

        // The computed visibility is stored even in tutorial mode, where the button itself stays
        // hidden.
        activity.flashModeVisibility = (flags[0] || flags[1]) ? View.VISIBLE : View.GONE;
        activity.flashModeButton.setVisibility((activity.tutorialMode) ?
                View.GONE : activity.flashModeVisibility);
    }
}
