package com.obvirix.snapclap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A fling on the camera screen opens the last photo in the pager.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageDetailFlingTest extends CameraTestBase
{
	@Test
	public void flingOpensLastPhoto() throws Exception
	{
		start();
		GalleryGridActivityTest.takePhoto(1, 64, 48);
		long down = SystemClock.uptimeMillis();
		for (int step = 0; step <= 4; step++)
		{
			int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * step, action, 20 + 70 * step, 300, 0));
		}
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(ImageDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertArrayEquals(new String[] {"SnapClap1.jpg"}, detail.getStringArrayExtra(ImageFilesFilter.IMGS_ARRAY));

		ImageDetailActivity shown = Robolectric.buildActivity(ImageDetailActivity.class, detail).setup().get();
		assertEquals(1, shown.pagerAdapter.getCount());
		assertEquals(shown.pagerAdapter.getImgFile(0), ImageFileFilter.getImageFile("1"));
	}
}
