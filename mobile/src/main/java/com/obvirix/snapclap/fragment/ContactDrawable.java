/*
 * Draws a contact photo, or a bundled icon when the photo is null, as an antialiased oval filled
 * by a shader over a copy scaled to a given width. The constructor does all the decoding and
 * scaling and builds the paint once. Draw, alpha and color-filter calls then only act on that
 * paint. A flag lets callers hide the image without replacing the drawable.
 */
package com.obvirix.snapclap.fragment;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.obvirix.snapclap.R;

public class ContactDrawable extends Drawable {

	private static final String LOG_NAME = "ContactDrawable";

	private final Paint mBitmapPaint;
	private final RectF mBitmapRect;
	private final int mBitmapWidth;
	private final int mBitmapHeight;

	private boolean mIconToShow = true;

	public boolean iconToShow() {
		return mIconToShow;
	}

	public void setIconToShow(boolean iconToShow) {
		this.mIconToShow = iconToShow;
	}

	public ContactDrawable(Resources res, Bitmap thumbBitmap, float strokeWidth, int contactViewSize) {

		// Use the default snapclap icon when the contact has no
		// photo!
		Bitmap bitmap = thumbBitmap;
		if (null == thumbBitmap) {
			bitmap = BitmapFactory.decodeResource(res, R.drawable.ic_snapclap);
		}
		mBitmapWidth = bitmap.getWidth();
		mBitmapHeight = bitmap.getHeight();
		final int availableWidth = contactViewSize;
		// Height keeps the aspect ratio: a 200x100 bitmap with contactViewSize 80 gives (100 /
		// 200) * 80 = 40.
		final int availableHeight = (mBitmapHeight == mBitmapWidth ? availableWidth : (int)(((float)mBitmapHeight / mBitmapWidth) * availableWidth));
		Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, availableWidth, availableHeight, true);
		// Only the decoded fallback icon is recycled here, unless scaling returned it unchanged; a
		// caller's thumbnail stays with the caller.
		if (null == thumbBitmap && scaledBitmap != bitmap) { bitmap.recycle(); }

		final BitmapShader bitmapShader = new BitmapShader(scaledBitmap, Shader.TileMode.CLAMP,
				Shader.TileMode.CLAMP);
		int scaledWidth = scaledBitmap.getWidth();
		// The oval's box is square, using the scaled width on both axes and inset by strokeWidth
		// on every side: width 80 and stroke 4 give 4..76. Where the oval reaches past a shorter
		// bitmap, CLAMP extends its edge pixels.
		mBitmapRect = new RectF(strokeWidth, strokeWidth, scaledWidth-strokeWidth, scaledWidth-strokeWidth);

		mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mBitmapPaint.setShader(bitmapShader);
	}

	/**
	 * This shares the paint's single filter slot with setColorFilter, so whichever is called last
	 * wins.
	 */
	public void setMonochromeFilter(ColorMatrixColorFilter filter) {
		if (null != mBitmapPaint) {
			mBitmapPaint.setColorFilter(filter);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		if (mIconToShow) {
			canvas.drawOval(mBitmapRect, mBitmapPaint);
		}
	}

	@Override
	public int getOpacity() {
		// Translucent because the corners outside the oval stay transparent.
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {
		mBitmapPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mBitmapPaint.setColorFilter(cf);
	}

	private static void logMsg(String message) {
		Log.v(LOG_NAME, message);
	}
}
