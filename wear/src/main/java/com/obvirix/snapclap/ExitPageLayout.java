/*
 * Exit page that routes its close and back-to-preview views to one click listener.
 */
package com.obvirix.snapclap;

import android.content.Context;
import android.support.wearable.view.BoxInsetLayout;
import android.util.AttributeSet;
import android.view.View;

public class ExitPageLayout extends BoxInsetLayout {
    View.OnClickListener clickListener;

    public ExitPageLayout(Context context) {
        super(context);
    }

    public ExitPageLayout(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    public ExitPageLayout(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
    }

    public final void saveOnClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    /**
     * Reads the listener field at call time, so saveOnClickListener must run first. A listener
     * saved later never reaches the views, and a null one clears theirs.
     */
    public final void prepareReferences() {
        findViewById(R.id.closePreview).setOnClickListener(clickListener);
        findViewById(R.id.backToPreview).setOnClickListener(clickListener);
    }
}
