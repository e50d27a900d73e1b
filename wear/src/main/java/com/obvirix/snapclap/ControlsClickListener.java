package com.obvirix.snapclap;

import android.app.Activity;
import android.view.View;

/**
 * Closes the controls with result 1 for a camera flip and 2 for a timer toggle.
 */
final class ControlsClickListener implements View.OnClickListener {
    final Activity activity;

    ControlsClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Any view other than flipCamera, the camera button, closes with result 2.
        activity.setResult(v.getId() == R.id.flipCamera ? 1 : 2);
        activity.finish();
    }
}
