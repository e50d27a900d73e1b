/*
 * Shows a drawable through its own matrix so it can be pinch-zoomed and moved. While the zoom is
 * 1, onMeasure fits the image centred in the view and records the fitted size in origWidth and
 * origHeight. ScaleListener multiplies saveScale, keeps it within 1 to 3, and scales the matrix by
 * the part of the factor that remains after clamping. fixTranslation then pulls the translation
 * back into range. The shared state fields are package-visible, so the ImageTouchListener
 * installed in the constructor can reach them.
 */
package com.obvirix.snapclap.fragment;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that fits its image, zooms by pinch and drags through ImageTouchListener.
 */
public class TouchImageView extends ImageView {
    /**
     * Zoom is relative to the fitted size: 1 shows the whole image and 3 shows it at three times
     * that size.
     */
    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 3f;

    /**
     * The current image transform; onMeasure and onScale change it in place.
     */
    final Matrix matrix = new Matrix();
    // 0: none, 1: drag, 2: zoom
    int mode;
    final PointF lastPoint = new PointF();
    final PointF startPoint = new PointF();
    /**
     * The zoom factor relative to the fitted image; onScale keeps it in [MIN_SCALE, MAX_SCALE],
     * and onMeasure refits only while it equals 1.
     */
    float saveScale = 1f;
    int viewWidth;
    int viewHeight;
    /**
     * The fitted image width in view pixels, so origWidth * saveScale is the width currently on
     * screen.
     */
    float origWidth;
    float origHeight;
    final ScaleGestureDetector gestureDetector;
    /**
     * A scratch buffer for Matrix.getValues, reused on each call.
     */
    private final float[] values = new float[9];

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new ScaleGestureDetector(context, new ScaleListener());
        setImageMatrix(matrix);
        // MATRIX makes ImageView draw with the image matrix instead of its own fitting.
        setScaleType(ScaleType.MATRIX);
        setOnTouchListener(new ImageTouchListener(this));
    }

    /**
     * Pulls the image back so that it never leaves a gap at an edge it is wider (or taller) than.
     */
    void fixTranslation() {
        matrix.getValues(values);
        // The content size comes from the fitted size times the zoom, not from the matrix's scale
        // entries.
        final float fixTransX = getFixTrans(values[Matrix.MTRANS_X], viewWidth, origWidth * saveScale);
        final float fixTransY = getFixTrans(values[Matrix.MTRANS_Y], viewHeight, origHeight * saveScale);
        if (fixTransX != 0 || fixTransY != 0) {
            matrix.postTranslate(fixTransX, fixTransY);
        }
    }

    /**
     * Returns the shift that brings trans into [minTrans, maxTrans]. With view 1000 and content
     * 1500, the range is -500..0, so trans 100 gives -100. With content 800, the range is 0..200,
     * so trans 250 gives -50, and smaller content may rest anywhere inside the view.
     */
    private static float getFixTrans(float trans, float viewSize, float contentSize) {
        final float minTrans = contentSize <= viewSize ? 0 : viewSize - contentSize;
        final float maxTrans = contentSize <= viewSize ? viewSize - contentSize : 0;
        if (trans < minTrans) {
            return minTrans - trans;
        }
        return trans > maxTrans ? maxTrans - trans : 0;
    }

    /**
     * Content no bigger than the view does not drag on that axis.
     */
    static float getFixDragTrans(float delta, float viewSize, float contentSize) {
        return contentSize <= viewSize ? 0 : delta;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // These are the sizes from the measure specs, read before any later change of the measured
        // dimension.
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        final Drawable drawable = getDrawable();
        // Fits the image while not zoomed; a zoomed image keeps its matrix.
        if (saveScale == 1 && drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            final int bmWidth = drawable.getIntrinsicWidth();
            final int bmHeight = drawable.getIntrinsicHeight();
            // Example: for a 1080x1920 view and a 4000x3000 bitmap, scale is min(0.27, 0.64) =
            // 0.27. The image is drawn at 1080x810, redundantY is 1110, and the image is shifted
            // 555 down to centre it.
            final float scale = Math.min((float) viewWidth / bmWidth, (float) viewHeight / bmHeight);
            matrix.setScale(scale, scale);
            final float redundantX = viewWidth - scale * bmWidth;
            final float redundantY = viewHeight - scale * bmHeight;
            matrix.postTranslate(redundantX / 2, redundantY / 2);
            // This equals scale * bmWidth, the fitted width.
            origWidth = viewWidth - redundantX;
            origHeight = viewHeight - redundantY;
            setImageMatrix(matrix);
        }
        // This runs even when zoomed, so a size change cannot leave the zoomed image past an edge.
        fixTranslation();
    }

    private final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Mode 2 marks a zoom, as the field comment lists.
            mode = 2;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            final float origScale = saveScale;
            // Example: saveScale 2.8 with factor 1.2 would give 3.36, which is clamped to 3, so
            // factor becomes 3 / 2.8 ≈ 1.07 and the matrix only grows by the allowed part.
            saveScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, saveScale * detector.getScaleFactor()));
            final float factor = saveScale / origScale;
            // While either axis still fits the view, zoom about the view centre; otherwise zoom
            // about the pinch focus.
            if (origWidth * saveScale <= viewWidth || origHeight * saveScale <= viewHeight) {
                matrix.postScale(factor, factor, viewWidth / 2f, viewHeight / 2f);
            } else {
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
            }
            fixTranslation();
            // Returning true marks the event handled, so the next getScaleFactor is measured from
            // this event.
            return true;
        }
    }
}
