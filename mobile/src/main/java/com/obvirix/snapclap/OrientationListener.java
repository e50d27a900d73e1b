package com.obvirix.snapclap;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

final class OrientationListener extends OrientationEventListener {

    final CameraScreenActivity activity;
    final int orientationMode;
    private int lastOrientation;

    OrientationListener(final CameraScreenActivity activity,
            final Context context, final int mode) {
        super(context, SensorManager.SENSOR_DELAY_UI);
        this.activity = activity;
        orientationMode = mode;
    }

    @Override
    public final void onOrientationChanged(final int orientation) {
        // In tutorial mode the sensor value is ignored and a fixed orientation from the mode's
        // parity is applied.
        if (activity.tutorialMode) {
            updateOrientation(orientationMode % 2);
        } else if (!activity.isFinishing() && orientation != ORIENTATION_UNKNOWN && ((orientation % 90) < 10)) {
            // Only readings up to 9 degrees past a quarter turn count, so 270 to 279 give 3 and
            // none rounds up to 4; a device lying flat reports no orientation and changes nothing.
            updateOrientation((int) Math.round(orientation / 90.0d));
        }
    }

    private void updateOrientation(final int orientation) {
        // applyDeviceOrientation is called only when the rounded value actually changes.
        if (lastOrientation != orientation) {
            CameraScreenActivity.logState("ORIENTATION LISTENER = ".concat(Integer.toString(orientation)));
            CameraScreenActivity.applyDeviceOrientation(activity, orientation, orientationMode);
            lastOrientation = orientation;
        }
    }
}
