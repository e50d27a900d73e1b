/*
 * Drives ImageDetailActivity over real album files made by GalleryGridActivityTest.takePhoto.
 * open() lets a bare activity call openImageDetail as the grid does, then builds the pager from
 * the intent it started. shown and shows read the bitmap a page displays, finding the page by its
 * position tag, and touch builds multi-pointer MotionEvents for the zoomable view. Each test
 * starts with a cleared ImageCache2 and photos 1 (64x48) and 2 (48x64) in the album and media
 * store; the tests cover paging and cached bitmaps, pinch, drag and tap, delete behind a confirm
 * dialog, and rotation of both file and page.
 */
package com.obvirix.snapclap;

import static com.obvirix.snapclap.GalleryGridActivityTest.await;
import static com.obvirix.snapclap.GalleryGridActivityTest.takePhoto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.obvirix.snapclap.fragment.TouchImageView;
import com.obvirix.snapclap.gallery.PhotoGallery;
import com.obvirix.stubs.media.MediaStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.List;

/**
 * The photo pager, opened at a photo of the album as the grid opens it: paging, delete and rotate.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageDetailActivityTest {
    /**
     * The SnapClap2 file, which must be gone after a confirmed delete of page 0.
     */
    private File newer;

    @Before
    public void album() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // ImageCache2 is used through static calls, so it is cleared to keep an earlier test's
        // bitmaps out of this one.
        ImageCache2.clearAll();
        takePhoto(1, 64, 48);
        newer = takePhoto(2, 48, 64);
    }

    private static ImageDetailActivity open(int position) {
        // The two photos in grid order, newest first, with ids 2 and 1 paired by index.
        return open(position, new String[] {"SnapClap2.jpg", "SnapClap1.jpg"}, new long[] {2, 1});
    }

    private static ImageDetailActivity open(int position, String[] names, long[] ids) {
        // A bare Activity plays the grid; its shadow captures the intent openImageDetail starts,
        // and that intent launches the detail screen.
        Activity grid = Robolectric.buildActivity(Activity.class).setup().get();
        ImageDetailActivity.openImageDetail(grid, names, ids, position, false);
        return Robolectric.buildActivity(ImageDetailActivity.class, shadowOf(grid).getNextStartedActivity()).setup().get();
    }

    /** The bitmap the page at position shows, or null while it loads. */
    private static Bitmap shown(ImageDetailActivity activity, int position) {
        // Pages are tagged with their position as a string; a page not made yet, or already
        // dropped, gives null.
        View page = activity.viewPager.findViewWithTag(String.valueOf(position));
        ImageView image = page == null ? null : page.findViewById(R.id.imgDetail);
        // Null until the image view is shown with a BitmapDrawable, so await can poll for the page
        // to finish loading.
        return image != null && image.isShown() && image.getDrawable() instanceof BitmapDrawable
                ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
    }

    /** Whether the page at position shows a bitmap made from that file. */
    private static boolean shows(ImageDetailActivity activity, int position, String name) {
        // The Robolectric shadow bitmap's description names the file it was decoded from, which
        // ties a page to its photo.
        return shown(activity, position) != null && shadowOf(shown(activity, position)).getDescription().contains(name);
    }

    /**
     * Counts every image row in the stub media store.
     */
    private static int rows() {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    /** A touch event with one pointer per x, y pair. */
    static void touch(View view, int action, float... xy) {
        // Values are read in x, y pairs, so four values make two pointers; integer division
        // ignores a trailing odd value.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Pointer ids run 0 to count - 1, so the second finger keeps id 1 from POINTER_DOWN
        // through MOVE to POINTER_UP.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void opensAtPhotoAndPages() throws Exception {
        takePhoto(3, 64, 48);
        // Position 2 is SnapClap1, the 64x48 photo, so its page must be wider than tall; position
        // 1 below is the 48x64 one.
        ImageDetailActivity activity = open(2, new String[] {"SnapClap3.jpg", "SnapClap2.jpg", "SnapClap1.jpg"}, new long[] {3, 2, 1});
        assertEquals(2, activity.viewPager.getCurrentItem());
        await(() -> shown(activity, 2) != null);
        assertTrue(shown(activity, 2).getWidth() > shown(activity, 2).getHeight());

        activity.viewPager.setCurrentItem(1);
        await(() -> shown(activity, 1) != null);
        assertTrue(shown(activity, 1).getWidth() < shown(activity, 1).getHeight());

        // page 2, left and made again, shows its cached bitmap, still whole
        activity.viewPager.setCurrentItem(0);
        await(() -> shown(activity, 0) != null);
        activity.viewPager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The bitmap reused for page 2 must not have been recycled when the page was dropped.
        assertFalse(shown(activity, 2).isRecycled());
    }

    @Test
    public void pinchZoomsDragStaysInBoundsTapClicks() throws Exception {
        ImageDetailActivity activity = open(1);
        await(() -> shown(activity, 1) != null);
        TouchImageView image = activity.viewPager.findViewWithTag("1").findViewById(R.id.imgDetail);
        boolean[] clicked = {false};
        image.setOnClickListener(v -> clicked[0] = true);

        touch(image, MotionEvent.ACTION_DOWN, 60, 100);
        // The second pointer's index goes into the action bits through the pointer-index shift.
        touch(image, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 100, 260, 100);
        // The fingers spread from 200 px apart to 300 px apart over five moves (10 and 310 at the
        // end), a ratio of 1.5; the check needs a scale above 1.2 and no click.
        for (int step = 1; step <= 5; step++) {
            touch(image, MotionEvent.ACTION_MOVE, 60 - 10 * step, 100, 260 + 10 * step, 100);
        }
        touch(image, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 100, 310, 100);
        touch(image, MotionEvent.ACTION_UP, 10, 100);
        float[] m = new float[9];
        image.getImageMatrix().getValues(m);
        assertTrue(m[Matrix.MSCALE_X] > 1.2f);
        assertFalse(clicked[0]);

        touch(image, MotionEvent.ACTION_DOWN, 100, 100);
        // A drag far to the left must stop where the image's right edge meets the view's:
        // translation x = view width - scale * drawable width, within 1 px.
        touch(image, MotionEvent.ACTION_MOVE, -900, 100);
        touch(image, MotionEvent.ACTION_UP, -900, 100);
        image.getImageMatrix().getValues(m);
        assertEquals(image.getWidth() - m[Matrix.MSCALE_X] * image.getDrawable().getIntrinsicWidth(), m[Matrix.MTRANS_X], 1f);
        assertFalse(clicked[0]);

        touch(image, MotionEvent.ACTION_DOWN, 100, 100);
        // A 2 px by 1 px move still counts as a tap, so the click listener runs.
        touch(image, MotionEvent.ACTION_UP, 102, 101);
        assertTrue(clicked[0]);
    }

    @Test
    public void deleteAsksFirst() throws Exception {
        ImageDetailActivity activity = open(0);
        shadowOf(activity).clickMenuItem(R.id.actionDelete);
        // Cancelling keeps both rows and leaves the screen open.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, rows());
        assertFalse(activity.isFinishing());

        shadowOf(activity).clickMenuItem(R.id.actionDelete);
        // Confirming deletes page 0, photo 2: its row and file go, one photo remains, and the
        // screen finishes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, rows());
        assertEquals(1, PhotoGallery.getPhotoCount(activity));
        assertFalse(newer.exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rotateTurnsFileAndPage() throws Exception {
        // pages 0 and 3 share a view; page 0 comes back from the cache before it is turned
        File upright = takePhoto(4, 48, 64);
        // Four photos, so the pager has positions 0 to 3.
        takePhoto(3, 48, 64);
        ImageDetailActivity activity = open(0, new String[] {"SnapClap4.jpg", "SnapClap3.jpg", "SnapClap2.jpg", "SnapClap1.jpg"}, new long[] {4, 3, 2, 1});
        await(() -> shows(activity, 0, "SnapClap4.jpg"));
        activity.viewPager.setCurrentItem(3);
        await(() -> shows(activity, 3, "SnapClap1.jpg"));
        activity.viewPager.setCurrentItem(0);
        await(() -> shows(activity, 0, "SnapClap4.jpg"));
        shadowOf(activity).clickMenuItem(R.id.actionRotate);
        // Rotating turns the 48x64 page into a wider-than-tall bitmap that is still made from
        // SnapClap4.jpg.
        await(() -> shown(activity, 0) != null && shown(activity, 0).getWidth() > shown(activity, 0).getHeight());
        assertTrue(shows(activity, 0, "SnapClap4.jpg"));

        // Decoding bounds only reads the size from the file; 64 by 48 shows the file on disk was
        // rewritten turned.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(upright.getPath(), bounds);
        assertEquals(64, bounds.outWidth);
        assertEquals(48, bounds.outHeight);
        // The last broadcast must ask the media scanner to scan the rotated file.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent scan = sent.get(sent.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(upright), scan.getData());

        // left and made again, the page shows the turned photo
        activity.viewPager.setCurrentItem(3);
        await(() -> shown(activity, 3) != null);
        activity.viewPager.setCurrentItem(0);
        await(() -> shown(activity, 0) != null);
        assertTrue(shown(activity, 0).getWidth() > shown(activity, 0).getHeight());
        assertFalse(shown(activity, 0).isRecycled());
    }
}
