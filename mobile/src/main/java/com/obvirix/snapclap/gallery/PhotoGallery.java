/*
 * Wraps the media store for the app's photos. loadThumbnails finds images whose path contains
 * Pictures/snapclap, newest first, and maps each to its thumbnail path. loadBurst cuts such an
 * array into pages of ten, and addToGallery inserts a JPEG record and asks the media scanner to
 * scan the file. Static fields remember the latest image name and ids, and a photo count is kept
 * in default shared preferences.
 */
package com.obvirix.snapclap.gallery;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.obvirix.snapclap.R;
import com.obvirix.snapclap.ImageFileFilter;

import java.io.File;
import java.util.Arrays;

public final class PhotoGallery {

	public static final Uri imagesUri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

	public static final String[] imageProjection = { MediaStore.Images.Media._ID,
			MediaStore.Images.Media.TITLE };

	/**
	 * SQL LIKE pattern matched against the DATA path, so any path containing Pictures/snapclap
	 * matches.
	 */
	public static final String[] pathPattern = { "%Pictures/snapclap%" };

	private static final String[] thumbnailProjection = {
		MediaStore.Images.Thumbnails.IMAGE_ID,
		MediaStore.Images.Thumbnails.DATA };

	private static int lastSavedId;
	/**
	 * loadThumbnails sets both this id and the name below from the newest row. addToGallery sets
	 * the name and resets the id to 0.
	 */
	private static int lastImageId;
	private static String lastImageName;
	
	public static String getLastImagePath(){
		// Returns null until loadThumbnails or addToGallery has recorded a name.
		if (TextUtils.isEmpty(lastImageName)) {
			return null;
		}
		return ImageFileFilter.getImageFile(lastImageName).getAbsolutePath();
	}

	public static String getLastImageName(){
		return lastImageName;
	}
	public static int getLastImageId(){
		return lastImageId;
	}

	public static void setLastImageId(int i){
		lastImageId = i;
	}
	
	/**
	 * Get the thumbnail paths of the app's pictures, newest first
	 * 
	 * @param ctx context used to query the media store
	 * @return thumbnail paths, or null if the query failed
	 */
	public static String[] loadThumbnails(Context ctx) {
		String[] thumbnails = null;
		try {
			// Sorting by DATE_ADDED descending puts the newest image at index 0, which is why row
			// 0 fills lastImageId and lastImageName.
			Cursor imageCursor = ctx
					.getContentResolver()
					.query(imagesUri, imageProjection,
							MediaStore.Images.Media.DATA + " like ? ", pathPattern,
							MediaStore.Images.Media.DATE_ADDED + " desc");
			
			if (imageCursor != null) {
				int imgCount = imageCursor.getCount();
				// The stored photo count is overwritten with this query's row count.
				setPhotoCount(ctx, imgCount);

				Cursor thumbnailsCursor = ctx
						.getContentResolver()
						.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
								thumbnailProjection, null, null, null);

				// Thumbnails of all external images go into a map keyed by image id, so each app
				// image can be looked up by its _ID.
				SparseArray<String> thumbnailMap = new SparseArray<String>();
				if (thumbnailsCursor != null) {
					// On an empty cursor isAfterLast is already true, so the loop does not run.
					thumbnailsCursor.moveToFirst();
					while (!thumbnailsCursor.isAfterLast()) {
						// Get the IMAGE_ID
						int image_id = thumbnailsCursor.getInt(0);
						// Get the thumbnail path
						String data = thumbnailsCursor.getString(1);
						thumbnailMap.put(image_id, data);
						thumbnailsCursor.moveToNext();
					}
					thumbnailsCursor.close();
				}

				thumbnails = new String[imgCount];

				// Without a thumbnail query result the map stays empty and every slot null.
				if (thumbnailMap.size() > 0) {
					int i = 0;
					// Images without a thumbnail leave a null slot.
					while (i < imgCount) {
						// Column 0 is _ID and column 1 is TITLE, following imageProjection.
						imageCursor.moveToPosition(i);
						thumbnails[i] = thumbnailMap.get(imageCursor
								.getInt(0));
						if (i == 0) {
							lastImageId	 = imageCursor.getInt(0);
							lastImageName = imageCursor.getString(1);
						}
						i++;
					}
				}
				imageCursor.close();
				thumbnailMap.clear();
			}
		} catch (Exception e) {
			// Any exception is logged, and the method then returns whatever thumbnails holds:
			// null, or an array filled up to the failing row.
			Log.e("ThumbnailsProvider", e.getMessage(), e);
		}
		return thumbnails;
	}

	
	/**
	 * Get a burst series
	 */
	public static String[] loadBurst(String request, final String[] imagesArray) {
		// The text after the seventh character, times ten, is the start index. For example, a page
		// of 2 with 25 images starts at 20 and returns items 20 to 24.
		int lastImageIndex = imagesArray == null ? 0 : imagesArray.length;
		// Drops the first seven characters of request; shorter strings throw
		// StringIndexOutOfBoundsException.
		final String requestedPage = request.substring(7, request.length());

		Log.v("ThumbnailsProvider", "Burst requested "
				+ requestedPage + " of " + Integer.toString(lastImageIndex));

		final int page;
		if (!TextUtils.isEmpty(requestedPage) && TextUtils.isDigitsOnly(requestedPage)) {
			page = Integer.parseInt(requestedPage, 10) * 10;
		} else {
			page = -1;
		}
		final int IMG_CALLS_LIMIT = 10;

		final String[] rows;
		// Out-of-range, missing or non-numeric pages give an empty array, never null.
		if (lastImageIndex > 0
				&& page >= 0 && page < lastImageIndex) {
			// Arrays.copyOfRange is not in the oldest API levels, so those devices copy by hand.
			// Both paths return min(10, count − page) items.
			if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.FROYO) {
				rows = Arrays.copyOfRange(imagesArray, page,
						Math.min(page + IMG_CALLS_LIMIT, lastImageIndex));
			} else {
				final int len = Math.min(IMG_CALLS_LIMIT, lastImageIndex
						- page);
				rows = new String[len];
				int j = page;
				while (j < page + len) {
					rows[j - page] = imagesArray[j];
					j++;
				}
			}

		} else {
			rows = new String[0];
		}
		return rows;
	}

	/**
	 * Returns the row id parsed from the inserted URI's last segment. It returns −1 when context
	 * is null, when the insert returns null (the segment is then "x"), or when the segment is not
	 * all digits.
	 */
	public static int addToGallery(Context context, File file) {
		int newId = -1;
		if (context != null) {
			ContentValues image = new ContentValues(7);
			final String imgName = file.getName();
			final java.util.Date now = new java.util.Date();
			final long timeStamp = now.getTime();
			image.put(MediaStore.Images.Media.TITLE, imgName);
			// The file name must contain a dot, or indexOf returns −1 and substring throws.
			image.put(MediaStore.Images.Media.DISPLAY_NAME,
					imgName.substring(0, imgName.indexOf('.')));
			image.put(MediaStore.Images.Media.DATE_TAKEN, timeStamp);
			image.put(MediaStore.Images.Media.DATE_ADDED, timeStamp);
			image.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			image.put(MediaStore.Images.Media.DESCRIPTION,
					context.getString(R.string.foto_description));
			image.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
			Uri contentUri = context
					.getContentResolver()
					.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
			context.sendBroadcast(new Intent(
					Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).setData(Uri.fromFile(file)));
			final String sContentId = contentUri == null ? "x" : contentUri
					.getLastPathSegment();
			Log.v("ThumbnailsProvider", "sendImgToGallery " + sContentId);
			if (contentUri != null) {
				// The count grows only when the insert produced a URI.
				setPhotoCount(context, getPhotoCount(context) + 1);
			}

			newId = TextUtils.isDigitsOnly(sContentId) ? Integer
					.parseInt(sContentId) : -1;
			lastSavedId = newId;
			lastImageName = imgName;
			// The id is reset to 0 while the name points at the newly saved file.
			lastImageId	 = 0;
		}
		return newId;
	}



	public static int getPhotoCount(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(
				"photos_count", 0);
	}

	public static void setPhotoCount(Context context, int i) {
		// commit writes the preference synchronously before returning.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(
				"photos_count", i).commit();
	}
}
