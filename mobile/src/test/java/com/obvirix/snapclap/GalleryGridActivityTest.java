/*
 * Checks the gallery grid opened by the SHOW_GALLERY action. takePhoto writes a real JPEG into the
 * album and registers it with the media store as the camera screen does; the grid lists
 * media-store rows newest first and loads thumbnails on threads; a tap starts the detail screen
 * with every name and id and the tapped position. Each test gets a fresh stub media provider from
 * the @Before method.
 */
package com.obvirix.snapclap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ImageView;

import com.obvirix.snapclap.gallery.PhotoGallery;
import com.obvirix.stubs.media.MediaStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/**
 * The gallery grid, opened as the notification opens it, over photos left as the camera screen
 * leaves them (a JPEG in the album and a row in the media store).
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryGridActivityTest {
    @Before
    public void mediaStore() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    static File takePhoto(int number, int width, int height) throws Exception {
        // The file is named from the number; the assertions below expect SnapClapN.jpg.
        File file = ImageFileFilter.getImageFile(Integer.toString(number));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The given size lets later tests tell a landscape 64x48 photo from a portrait 48x64
            // one.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        PhotoGallery.addToGallery(RuntimeEnvironment.getApplication(), file);
        // the media store sorts by the time added, in ms
        Thread.sleep(3);
        return file;
    }

    /** Runs the main looper until done holds (pages and thumbnails load on threads). */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Checks before each wait, gives up after at most 500 waits of about 10 ms, and fails
        // through the final assertTrue.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static ActivityController<GalleryGridActivity> showGallery() {
        // Asserting that the action resolves to GalleryGridActivity first makes the test fail if
        // the manifest stops mapping it there.
        Intent show = new Intent("com.example.snapclap.SHOW_GALLERY");
        assertEquals(GalleryGridActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(show, 0).activityInfo.name);
        return Robolectric.buildActivity(GalleryGridActivity.class, show).setup();
    }

    @Test
    public void photosShowNewestFirstWithThumbnails() throws Exception {
        ActivityController<GalleryGridActivity> controller = showGallery();
        GridView grid = controller.get().findViewById(R.id.galleryGrid);
        assertEquals(0, grid.getCount());

        takePhoto(1, 64, 48);
        takePhoto(2, 48, 64);
        // Pausing and resuming makes the grid load the media store again and pick up photos added
        // after it opened.
        controller.pause().resume();
        assertEquals(2, grid.getCount());
        // Column 1 of each cursor row is the file name; photo 2, added last, comes first.
        assertEquals("SnapClap2.jpg", ((Cursor) grid.getItemAtPosition(0)).getString(1));
        assertEquals("SnapClap1.jpg", ((Cursor) grid.getItemAtPosition(1)).getString(1));
        // Thumbnails load off the main thread, so the children must exist and be shown before
        // their drawables are checked.
        await(() -> grid.getChildCount() == 2 && grid.getChildAt(0).isShown() && grid.getChildAt(1).isShown());
        assertNotNull(((ImageView) grid.getChildAt(0)).getDrawable());
        assertNotNull(((ImageView) grid.getChildAt(1)).getDrawable());
    }

    @Test
    public void tapOpensDetailAtThatPhoto() throws Exception {
        takePhoto(1, 64, 48);
        takePhoto(2, 48, 64);
        GalleryGridActivity activity = showGallery().get();
        GridView grid = activity.findViewById(R.id.galleryGrid);
        await(() -> grid.getChildCount() == 2);

        // Taps position 1, the older photo.
        grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The intent carries every name and id in grid order, not just the tapped photo, so the
        // detail screen can page through them all.
        assertArrayEquals(new String[] {"SnapClap2.jpg", "SnapClap1.jpg"}, detail.getStringArrayExtra(ImageFilesFilter.IMGS_ARRAY));
        assertArrayEquals(new long[] {grid.getItemIdAtPosition(0), grid.getItemIdAtPosition(1)},
                detail.getLongArrayExtra(ImageFilesFilter.IMG_IDS_ARRAY));
        assertEquals(1, detail.getIntExtra(ImageFilesFilter.IMG_SELECTED, -1));
    }
}
