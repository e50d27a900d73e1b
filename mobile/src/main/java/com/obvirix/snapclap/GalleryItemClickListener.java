package com.obvirix.snapclap;

import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;

/**
 * Opens the image detail screen for a tapped gallery cell. It passes every row of the adapter's
 * cursor so the detail pager can move through the whole gallery.
 */
final class GalleryItemClickListener implements AdapterView.OnItemClickListener {

    final GalleryGridActivity activity;

    GalleryItemClickListener(final GalleryGridActivity activity) {
        this.activity = activity;
    }

    @Override
        public final void onItemClick(final AdapterView<?> parent,
                final View v, final int position, final long id) {

            final int count = activity.adapter.getCount();
            final String[] files = new String[count];
            int i = 0;
            while (i < count) {
                // Column 1 of each row fills the name array and column 0 the id array, in adapter
                // order, so the tapped position indexes both.
                files[i] = ((Cursor) activity.adapter.getItem(i)).getString(1);
                i++;
            }
            final int idcount = activity.adapter.getCount();
            final long[] fileIds = new long[idcount];
            int ii = 0;
            while (ii < idcount) {
                fileIds[ii] = ((Cursor) activity.adapter.getItem(ii)).getLong(0);
                ii++;
            }
            ImageDetailActivity.openImageDetail(activity, files, fileIds, position,
                    false);
        }
}
