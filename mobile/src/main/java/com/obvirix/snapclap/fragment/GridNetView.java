/*
 * Draws two vertical and two horizontal lines that split the view into a 3x3 grid of equal cells.
 * The paint is created on the first layout, so nothing is drawn before the view has been laid out.
 * onDraw reads the current size on every pass, so the grid follows later resizes.
 */
package com.obvirix.snapclap.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.obvirix.snapclap.R;

public class GridNetView extends View {

    private Paint mPaint;

    public GridNetView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public GridNetView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GridNetView(Context context) {
        super(context);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (null == mPaint) {
            mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            Resources res = getResources();
            // In the layout editor, plain black is used instead of the resource color.
            mPaint.setColor(isInEditMode() ? Color.BLACK : res.getColor(R.color.bgGridNet));
            mPaint.setStrokeWidth(res.getDimension(R.dimen.gridNetStroke));

            Log.v("GridNetView", "Grid left = " + left + ", top = " + top + ", right = " + right + ", bottom = " + bottom);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (null != mPaint) {
            int width = getWidth();
            int height = getHeight();
            // The lines sit at one and two thirds of each side: a width of 300 puts the vertical
            // lines at 100 and 200.
            float third1 = width / 3f;
            float third2 = 2f * width / 3f;
            float thirdH1 = height / 3f;
            float thirdH2 = 2f * height / 3f;
            canvas.drawLine(third1, 0, third1, height, mPaint);
            canvas.drawLine(third2, 0, third2, height, mPaint);
            canvas.drawLine(0, thirdH1, width, thirdH1, mPaint);
            canvas.drawLine(0, thirdH2, width, thirdH2, mPaint);
        }
    }

}
