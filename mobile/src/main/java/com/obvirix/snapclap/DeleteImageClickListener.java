package com.obvirix.snapclap;

import android.content.DialogInterface;
import android.provider.MediaStore;

import com.obvirix.snapclap.gallery.PhotoGallery;

/**
 * Deletes one image from the external media store when confirmed, adjusts the stored photo count,
 * and closes the detail screen. It then removes the current page from the pager adapter.
 */
final class DeleteImageClickListener implements DialogInterface.OnClickListener {

    final ImageDetailActivity activity;
    final long imageId;

    DeleteImageClickListener(final ImageDetailActivity activity,
            final long imageId) {
        this.activity = activity;
        this.imageId = imageId;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        final int deleted = activity.getContentResolver().delete(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                "_id=?", new String[] { Long.toString(imageId) });
        // The count drops by the number of rows actually deleted, so a delete that matches nothing
        // leaves it unchanged.
        PhotoGallery.setPhotoCount(activity, PhotoGallery.getPhotoCount(activity) - deleted);
        activity.finish();

        final ImagePagerAdapter adapter = activity.pagerAdapter;
        final int pos = activity.viewPager.getCurrentItem();
        // Items and ids are removed at the same pager position, each only if that position exists,
        // which keeps the two lists aligned.
        if (pos < adapter.getCount()) {
            adapter.items.remove(pos);
            adapter.notifyDataSetChanged();
        }
        if (pos < adapter.ids.size()) {
            adapter.ids.remove(pos);
        }
    }
}
