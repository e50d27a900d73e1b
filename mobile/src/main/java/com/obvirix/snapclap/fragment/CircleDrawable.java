/*
 * Drawable that shows a bitmap inside a circle. The constructor scales the source to the given
 * width, keeping its aspect ratio, and falls back to the app icon when the source is null. The
 * scaled bitmap becomes a clamped BitmapShader on an anti-aliased paint. draw then fills an oval
 * over a square of the scaled width, so the image appears only inside the circle.
 */
package com.obvirix.snapclap.fragment;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import com.obvirix.snapclap.R;

/**
 * Circular image drawable for drawing circular image
 */
public final class CircleDrawable extends Drawable {

    private final RectF bounds;
    private final Paint paint;
    /**
     * These keep the unscaled source size, not the drawn size.
     */
    private final int width, height;
    private boolean visible = true;

    public CircleDrawable(Resources resources, Bitmap sourceImage, int size) {
        final Bitmap image = sourceImage == null ? BitmapFactory.decodeResource(resources, R.mipmap.ic_snapclap) : sourceImage;
        width = image.getWidth();
        height = image.getHeight();
        // The height keeps the aspect ratio; for example, a 200×100 image with size 50 gives
        // (100/200)×50 = 25.
        final int scaleHeight = height == width ? size :(int) (((float) height / (float) width) * size);
        final Bitmap scaled = Bitmap.createScaledBitmap(image, size, scaleHeight, true);
        // Only the bitmap decoded here is recycled, unless scaling returned it unchanged; the
        // caller keeps its own.
        if (sourceImage == null && scaled != image) {
            image.recycle();
        }

        final BitmapShader circleShader = new BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        int shaderSize = scaled.getWidth();
        // The bounds are square with the scaled width, so in the 50×25 case the lower half of the
        // circle is filled by clamped edge pixels.
        bounds = new RectF(0, 0, shaderSize, shaderSize);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(circleShader);
    }

    @Override
    public final void draw(Canvas canvas) {
        // When visible is false, draw paints nothing.
        if (visible) {
            canvas.drawOval(bounds, paint);
        }
    }

    @Override
    public final int getOpacity() {
        // Translucent, because pixels outside the circle are left transparent.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public final void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }
}
