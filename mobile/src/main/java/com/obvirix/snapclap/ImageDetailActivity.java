/*
 * Shows the photos passed in the intent in a pager, one page each, starting at the chosen
 * position. The menu deletes the shown photo after a confirmation dialog, or rotates it. Rotation
 * goes through ImagePagerAdapter, which decodes on this activity's single-thread executor and
 * keeps the master bitmap in the static bitmapPool. onDestroy stops that executor and releases the
 * adapter's bitmaps.
 */
package com.obvirix.snapclap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Pages through the given photos; delete (after asking) and rotate act on the one shown.
 */
public class ImageDetailActivity extends AppCompatActivity {
    /**
     * Static, so it outlives any one activity; the pager's worker tasks read and fill it.
     */
    static final BitmapUtils.BitmapPool bitmapPool = new BitmapUtils.BitmapPool();

    ViewPager viewPager;
    ImagePagerAdapter pagerAdapter;
    private ExecutorService taskExecutor;

    /**
     * names and ids are parallel arrays indexed by pager position, and position picks the first
     * page shown.
     */
    public static void openImageDetail(Activity activity, String[] names, long[] ids, int position, boolean fromCamera) {
        activity.startActivity(new Intent(activity, ImageDetailActivity.class)
                .putExtra(ImageFilesFilter.IMGS_ARRAY, names)
                .putExtra(ImageFilesFilter.IMG_IDS_ARRAY, ids)
                .putExtra(ImageFilesFilter.IMG_SELECTED, position));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_detail);
        final Intent intent = getIntent();
        taskExecutor = Executors.newSingleThreadExecutor();
        pagerAdapter = new ImagePagerAdapter(this, intent.getStringArrayExtra(ImageFilesFilter.IMGS_ARRAY),
                intent.getLongArrayExtra(ImageFilesFilter.IMG_IDS_ARRAY), taskExecutor);
        viewPager = (ViewPager) findViewById(R.id.detailPager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(intent.getIntExtra(ImageFilesFilter.IMG_SELECTED, 0));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.image_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Read once, so either action works on the page that was shown when the menu item was
        // chosen.
        final int position = viewPager.getCurrentItem();
        switch (item.getItemId()) {
            case R.id.actionDelete:
                new AlertDialog.Builder(this)
                        .setMessage(R.string.deleteQuestion)
                        .setPositiveButton(R.string.deletePhoto, new DeleteImageClickListener(this, pagerAdapter.getImgId(position)))
                        .setNegativeButton(android.R.string.cancel, new CancelClickListener(this))
                        .show();
                return true;
            case R.id.actionRotate:
                // The master bitmap is decoded again from the file as it is now on disk.
                bitmapPool.masterBitmap = null;
                // Marks the page and binds it again, so its next load rotates and saves the file
                // instead of reading the cache.
                pagerAdapter.setImageToRotate(position);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        // Queued decodes are dropped before the holders free their bitmaps.
        taskExecutor.shutdownNow();
        pagerAdapter.release();
        super.onDestroy();
    }
}
