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

}
