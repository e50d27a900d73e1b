/*
 * Shows the app's photos from the media store in a grid, newest first, and decodes each cell's
 * thumbnail on one background thread. onResume queries the store and hands the cursor to the
 * adapter. Binding a cell hides it and queues a ThumbnailTask, using the row's first column as the
 * image id. That task posts the bitmap back to the UI thread through SetImageRunnable. onDestroy
 * stops the thread and drops the cursor.
 */
package com.obvirix.snapclap;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.obvirix.snapclap.gallery.PhotoGallery;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The grid of the app's photos in the media store, newest first.
 */
public class GalleryGridActivity extends AppCompatActivity {
    CursorAdapter adapter;
    private ExecutorService thumbnailExecutor;
    private int thumbSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_grid);
        thumbSize = getResources().getDimensionPixelSize(R.dimen.thumbSize);
        // A single thread, so thumbnails load one at a time in the order cells are bound.
        thumbnailExecutor = Executors.newSingleThreadExecutor();
        // Built with no cursor, since onResume supplies one; flags 0 leave out the adapter's own
        // requery on content changes.
        adapter = new CursorAdapter(this, null, 0) {
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                return getLayoutInflater().inflate(R.layout.gallery_item, parent, false);
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                // Hidden before its load is queued, so a recycled cell does not show its previous
                // photo while it waits.
                view.setVisibility(View.INVISIBLE);
                thumbnailExecutor.execute(new ThumbnailTask((ImageView) view, cursor.getInt(0)));
            }
        };
        final GridView grid = (GridView) findViewById(R.id.galleryGrid);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new GalleryItemClickListener(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read again on every return, so photos taken or deleted meanwhile show as they are.
        adapter.changeCursor(getContentResolver().query(PhotoGallery.imagesUri, PhotoGallery.imageProjection,
                MediaStore.Images.Media.DATA + " like ? ", PhotoGallery.pathPattern,
                MediaStore.Images.Media.DATE_ADDED + " desc"));
    }

    @Override
    protected void onDestroy() {
        // shutdownNow drops thumbnail loads still queued, and changeCursor(null) then closes the
        // last cursor.
        thumbnailExecutor.shutdownNow();
        adapter.changeCursor(null);
        super.onDestroy();
    }

    /**
     * Loads one thumbnail off the UI thread and posts it to its grid cell.
     */
    final class ThumbnailTask implements Runnable {
        private final ImageView imageView;
        private final int imageId;

        ThumbnailTask(ImageView imageView, int imageId) {
            this.imageView = imageView;
            this.imageId = imageId;
        }

        @Override
        public void run() {
            final Bitmap thumbnail = BitmapUtils.loadThumbnail(GalleryGridActivity.this, imageId, thumbSize, false);
            runOnUiThread(new SetImageRunnable(this, imageView, thumbnail));
        }
    }
}
