/*
 * Handles drag and tap on a TouchImageView. Each event first goes to the view's gesture detector.
 * ACTION_DOWN starts a drag, ACTION_MOVE shifts the image matrix by an adjusted delta, and
 * ACTION_UP ends the drag, treating a small movement as a click. The matrix is applied and the
 * view redrawn after every event.
 */
package com.obvirix.snapclap.fragment;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener used for drag handling
 */
final class ImageTouchListener implements View.OnTouchListener {

    final TouchImageView imageView;

    ImageTouchListener(TouchImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        imageView.gestureDetector.onTouchEvent(event);
        final PointF curr = new PointF(event.getX(), event.getY());

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                imageView.lastPoint.set(curr);
                // startPoint keeps the down position, which is used for the click test on
                // ACTION_UP.
                imageView.startPoint.set(imageView.lastPoint);
                // mode 1: dragging
                imageView.mode = 1;
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves are ignored unless a drag is active, for example after a second finger was
                // lifted.
                if (imageView.mode == 1) {
                    float deltaX = curr.x - imageView.lastPoint.x;
                    float deltaY = curr.y - imageView.lastPoint.y;
                    // The content size passed is the scaled image size; for example, origWidth 400
                    // at saveScale 2 gives 800.
                    float fixTransX = TouchImageView.getFixDragTrans(deltaX, imageView.viewWidth, imageView.origWidth * imageView.saveScale);
                    float fixTransY = TouchImageView.getFixDragTrans(deltaY, imageView.viewHeight, imageView.origHeight * imageView.saveScale);
                    imageView.matrix.postTranslate(fixTransX, fixTransY);
                    imageView.fixTranslation();
                    // lastPoint advances each move, so the next delta is measured from this event,
                    // not from the start.
                    imageView.lastPoint.set(curr.x, curr.y);
                }
                break;
            case MotionEvent.ACTION_UP:
                imageView.mode = 0;
                int xDiff = (int) Math.abs(curr.x - imageView.startPoint.x);
                int yDiff = (int) Math.abs(curr.y - imageView.startPoint.y);
                // The movement is truncated to int; for example, from (100,100) to (102.5,101)
                // gives 2 and 1, so it counts as a click.
                if (xDiff < 3 && yDiff < 3) {
                    imageView.performClick();
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                imageView.mode = 0;
                break;
        }
        imageView.setImageMatrix(imageView.matrix);
        imageView.invalidate();
        // Returning true consumes the event, so the listener also receives the following move and
        // up events.
        return true;
    }
}
