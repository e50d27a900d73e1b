/*
 * Plays the clap frame animation as a text view's background, then after 900 ms posts
 * HideClapRunnable. That runnable reaches the same view through this runner's textView field.
 */
package com.obvirix.snapclap;

import android.graphics.drawable.AnimationDrawable;
import android.widget.TextView;

final class ClapAnimationRunner implements Runnable {
    
    final CameraScreenActivity activity;
    final TextView textView;

    ClapAnimationRunner(final CameraScreenActivity activity, final  TextView textView) {
        this.activity = activity;
        this.textView = textView;
    }

    @Override
    public final void run() {
        textView.setBackgroundResource(R.drawable.clap_animated);
        // The cast assumes the clap_animated resource is an animation-list drawable.
        final AnimationDrawable frameAnimation =
                (AnimationDrawable) textView.getBackground();
        frameAnimation.start();
        textView.postDelayed(new HideClapRunnable(this), 900);
    }
}
