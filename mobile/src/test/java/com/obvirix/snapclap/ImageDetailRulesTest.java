/*
 * Unit checks of the detail screen's helpers with no activity running. An ImagePagerAdapter, built
 * with null as its first and last arguments, must keep names and ids aligned through deletes, drop
 * ImageCache2's bitmap at a deleted position, ignore positions out of range and find a file by its
 * extension. BitmapCache must return a photo-sized bitmap it was given, and a TouchImageView whose
 * image fits must stay fitted and centred under a drag.
 */
package com.obvirix.snapclap;

import static com.obvirix.snapclap.ImageDetailActivityTest.touch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;

import com.obvirix.snapclap.fragment.TouchImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ImageDetailRulesTest {
    @Test
    public void namesAndIdsPageTogether() {
        // Three names paired by index with ids 7, 8 and 9.
        ImagePagerAdapter adapter = new ImagePagerAdapter(null, new String[] {"a", "b", "c"}, new long[] {7, 8, 9}, null);
        ImageCache2.setImage(1, Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // Deletes "b" (id 8) at position 1.
        adapter.deleteImg(1);
        // "c" moved up to position 1 and is not shown as the deleted "b"
        assertNull(ImageCache2.getImage(1));
        // Position 5 is past the two left, so nothing changes.
        adapter.deleteImg(5);
        assertArrayEquals(new String[] {"a", "c"}, adapter.getImgsArray());
        assertArrayEquals(new long[] {7, 9}, adapter.getImgIdsArray());
        assertEquals(9, adapter.getImgId(1));
        // Past the end the id is -1.
        assertEquals(-1, adapter.getImgId(2));
    }

    @Test
    public void cacheHoldsAPhotoSizedBitmap() {
        // 1500 * 1500 pixels at 4 bytes each is 9,000,000 bytes, and the very same bitmap must
        // come back.
        Bitmap photo = Bitmap.createBitmap(1500, 1500, Bitmap.Config.ARGB_8888);
        BitmapCache.cacheBitmap(1, photo);
        assertSame(photo, BitmapCache.getCachedBitmap(1));
    }

    @Test
    public void fileFoundByExtension() throws Exception {
        File dir = ImageFilesFilter.getSnapClapFotoDir();
        // "SnapClap3" has no extension and is found as .jpeg on disk; "SnapClap4.jpg" already has
        // one and is used as given.
        new File(dir, "SnapClap3.jpeg").createNewFile();
        new File(dir, "SnapClap4.jpg").createNewFile();
        ImagePagerAdapter adapter = new ImagePagerAdapter(null, new String[] {"SnapClap3", "SnapClap4.jpg", "SnapClap5"}, new long[3], null);
        assertEquals(new File(dir, "SnapClap3.jpeg"), adapter.getImgFile(0));
        assertEquals(new File(dir, "SnapClap4.jpg"), adapter.getImgFile(1));
        // none found: the .png name
        assertEquals(new File(dir, "SnapClap5.png"), adapter.getImgFile(2));
    }

    @Test
    public void imageThatFitsDoesNotDrag() {
        TouchImageView image = new TouchImageView(RuntimeEnvironment.getApplication(), null);
        // A 100x50 bitmap in a 100x100 view fits at scale 1 with (100 - 50) / 2 = 25 px above and
        // below, so there is nothing to drag toward.
        image.setImageBitmap(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
        image.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        image.layout(0, 0, 100, 100);
        touch(image, MotionEvent.ACTION_DOWN, 50, 50);
        touch(image, MotionEvent.ACTION_MOVE, 90, 90);
        touch(image, MotionEvent.ACTION_UP, 90, 90);
        float[] m = new float[9];
        image.getImageMatrix().getValues(m);
        // fitted and centred, and there it stays
        assertEquals(0f, m[Matrix.MTRANS_X], 0.01f);
        assertEquals(25f, m[Matrix.MTRANS_Y], 0.01f);
    }
}
