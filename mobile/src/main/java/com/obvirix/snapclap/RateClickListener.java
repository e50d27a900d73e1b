package com.obvirix.snapclap;

import android.content.DialogInterface;

/**
 * Rating dialog handler that records the package name under "ratedPackage" and sets
 * "hasRatingOpen" to true in preferences.
 */
final class RateClickListener implements DialogInterface.OnClickListener {

    final CameraScreenActivity activity;

    RateClickListener(final CameraScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        PrefsWriter.putString(activity, "ratedPackage", activity.getPackageName());
        PrefsWriter.putBoolean(activity, "hasRatingOpen", true);
    }
}
