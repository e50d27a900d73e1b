package com.obvirix.snapclap;

import android.content.DialogInterface;

/**
 * Dialog button handler that only dismisses the dialog.
 */
final class DismissClickListener implements DialogInterface.OnClickListener {

    final CameraScreenActivity activity;

    DismissClickListener(final CameraScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
    }
}
