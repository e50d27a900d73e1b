/*
 * Camera preview page on the watch. After inflation, prepareReferences finds the trigger button,
 * countdown frame and text, preview image and bottom menu, and gives them one shared click
 * listener, which saveOnClickListener must have stored first. showPreviewFrame swaps in decoded
 * frames but keeps only ones newer than the frame already shown. showBottomPanel slides the bottom
 * menu into view.
 */
package com.obvirix.snapclap;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class CameraPreview extends FrameLayout {
    View triggerButton;
    TextView statusText;
    int mode;
    ImageView photoImage;
    View.OnClickListener clickListener;
    View bottomPanel;
    FrameLayout overlayLayout;
    /**
     * Counter of the frame on screen. It starts at zero, so a frame needs a counter of at least 1
     * to be shown, and nothing here lowers it again.
     */
    int frameCounter;

    public CameraPreview(Context context) {
        super(context);
    }

    public CameraPreview(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    public CameraPreview(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
    }

    public final void showBottomPanel(boolean show) {
        int visibility = show ? View.VISIBLE : View.INVISIBLE;
        // Acting only on a change keeps repeated show calls from restarting the slide or snapping
        // the panel back down.
        if (bottomPanel.getVisibility() != visibility) {
            if(show) {
                // The panel is pushed down by its own height before it becomes visible, so it
                // appears below its resting place and slides up over 300 ms. Hiding is instant.
                bottomPanel.setTranslationY(bottomPanel.getHeight());
            }
            bottomPanel.setVisibility(visibility);
            if(show) {
                bottomPanel.animate().setDuration(300).translationY(0);
            }
        }
    }

    public void setTriggerEnabled(boolean enabled) {
        triggerButton.setEnabled(enabled);
    }

    public final void saveOnClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    /**
     * Looks up the page's views and gives the clickable ones the saved listener.
     */
    public final void prepareReferences() {
        photoImage = (ImageView) findViewById(R.id.previewImage);
        triggerButton = findViewById(R.id.snapClapTrigger);
        overlayLayout = (FrameLayout) findViewById(R.id.countdownRoundFrame);
        statusText = (TextView) findViewById(R.id.countdownTxt);
        bottomPanel = findViewById(R.id.bottomMenuSelector);
        triggerButton.setOnClickListener(clickListener);
        overlayLayout.setOnClickListener(clickListener);
        statusText.setOnClickListener(clickListener);
        bottomPanel.setOnClickListener(clickListener);
    }

    /**
     * Shows a decoded frame unless a frame with a higher counter is shown already: frames decode
     * on a thread pool and can finish out of order.
     */
    public final void showPreviewFrame(Bitmap bitmap, int counter) {
        if (counter > frameCounter) {
            frameCounter = counter;
            photoImage.setImageBitmap(bitmap);
        }
    }
}
