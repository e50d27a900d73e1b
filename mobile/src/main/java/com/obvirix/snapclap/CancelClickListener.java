package com.obvirix.snapclap;

import android.content.DialogInterface;

/**
 * Dialog button handler that takes no action, so choosing it leaves the image and the detail
 * screen as they are.
 */
final class CancelClickListener implements DialogInterface.OnClickListener {

    final ImageDetailActivity activity;

    CancelClickListener(final ImageDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
    }
}
