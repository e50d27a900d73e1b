package com.obvirix.snapclap;

import android.view.View;

/**
 * Ends the clap animation by hiding its text view and removing the animated background set by
 * ClapAnimationRunner.
 */
final class HideClapRunnable implements Runnable {

    final ClapAnimationRunner parent;

    HideClapRunnable(final ClapAnimationRunner parent) {
        this.parent = parent;
    }

    @Override
    public final void run() {
        parent.textView.setVisibility(View.GONE);
        parent.textView.setBackgroundDrawable(null);
    }
}
