/*
 * Menu page that gives its bottom menu view the click listener stored by saveOnClickListener.
 */
package com.obvirix.snapclap;

import android.content.Context;
import android.support.wearable.view.BoxInsetLayout;
import android.util.AttributeSet;
import android.view.View;

public class MenuLayout extends BoxInsetLayout {
    View.OnClickListener clickListener;

    public MenuLayout(Context context) {
        super(context);
    }

    public MenuLayout(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    public MenuLayout(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
    }

    public final void saveOnClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    /**
     * Must run after saveOnClickListener, since it copies whatever listener is stored at that
     * moment, including null.
     */
    public final void prepareReferences() {
        findViewById(R.id.menuBottom).setOnClickListener(clickListener);
    }
}
