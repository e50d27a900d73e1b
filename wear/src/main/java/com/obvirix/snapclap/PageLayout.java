/*
 * One gallery page. It finds its index text and photo image on first use and caches them. It then
 * sets the index number, adjusts the index text for round-screen insets and releases the photo
 * when the page goes away.
 */
package com.obvirix.snapclap;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class PageLayout extends FrameLayout {
    ImageView photoView;
    private TextView indexText;

    public PageLayout(Context context) {
        super(context);
    }

    public PageLayout(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    public PageLayout(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
    }

    public void setPhotoIndex(int index) {
        if(indexText == null) {
            indexText = (TextView) findViewById(R.id.photoIndex);
        }
        // Shows the index as a plain decimal number, for example 3 as "3".
        indexText.setText(Integer.toString(index));

    }

    public ImageView getPhotoImage() {
        if(photoView == null) {
            photoView = (ImageView) findViewById(R.id.photo);
        }
        return photoView;
    }

    /**
     * Lifts the index text above the bottom inset of a round screen.
     */
    public void updateRoundInset(int bottomInset) {
        if(indexText == null) {
            indexText = (TextView) findViewById(R.id.photoIndex);
        }
        LayoutParams params = (LayoutParams) indexText.getLayoutParams();
        // Adds to the current margin rather than setting it, so calling twice with 20 raises the
        // text by 40 in total.
        params.bottomMargin += bottomInset;
        indexText.setLayoutParams(params);
    }

    /**
     * Drops the photo's bitmap when the page is destroyed.
     */
    public void clearPhotoImage() {
        getPhotoImage().setImageDrawable(null);
    }

    static void logMessage(String message) {
        Log.v("PageLayout", message);
    }
}
