/*
 * Queries the MediaStore for images whose file path contains Pictures/snapclap, newest first, and
 * hands out their ids or thumbnail paths in pages of ten chosen by a "Gallery<page>" command.
 * Static fields hold the newest picture's name and thumbnail id. getAllThumbNames sets them from
 * the first query row, and sendImgToGallery sets them after inserting a new photo, so
 * getLastPicturePath reflects whichever of the two ran last. A separate photo count is stored in
 * the default shared preferences.
 */
package com.obvirix.snapclap.thumbnails;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.obvirix.snapclap.ImageFilesFilter;
import com.obvirix.snapclap.R;

import java.io.File;
import java.util.Arrays;

public class ThumbnailsProvider {
	private static final String LOG_TAG = "ThumbnailsProvider";
	private static final String PHOTOS_COUNT = "photos_count";
	/**
	 * Row id parsed from the insert Uri by sendImgToGallery, or -1 when the Uri gives no numeric
	 * last segment.
	 */
	private static int mLastTakenPictId;
	/**
	 * Image id of the newest picture as set by getAllThumbNames; sendImgToGallery resets it to 0.
	 */
	private static int mLastThumbId;
	/**
	 * Title of the newest picture; getLastPicturePath resolves it to a file through
	 * ImageFilesFilter.
	 */
	public static String mLastPictureName;


	public static final Uri CONTENT_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	/**
	 * The single placeholder takes SELECTION_ARGS, so only rows whose file path contains
	 * Pictures/snapclap match.
	 */
	public static final String SELECTION = MediaStore.Images.Media.DATA
			+ " like ? ";
	public static final String[] PROJECTION = { MediaStore.Images.Media._ID, MediaStore.Images.Media.TITLE };
	public static final String[] SELECTION_ARGS = { "%Pictures/snapclap%" };
	/**
	 * Newest additions come first, so position 0 is the most recent picture and page 0 holds the
	 * latest ten.
	 */
	public static final String SORT_ORDER = MediaStore.Images.Media.DATE_ADDED
			+ " desc";
	public static final String[] THUMB_PROJECTION = { MediaStore.Images.Thumbnails.IMAGE_ID,
			MediaStore.Images.Thumbnails.DATA };

	public static final String CMD_GALLERY = "Gallery";
	/**
	 * Page size: page n starts at index n * 10.
	 */
	public static final int THUMBS_BURST_COUNT = 10;

	
	/**
	 * Returns array containing all current thumbnails ids in Snapclap Pictures
	 * dir
	 */
	public static int[] getAllThumbIds(final Context context) {
		// Returns null when the resolver gives no cursor; otherwise one id per row, in SORT_ORDER.
		Cursor cursor = context.getContentResolver().query(CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID }, SELECTION, SELECTION_ARGS,
				SORT_ORDER);		
		
		int thumbCount;
		int thumbArray[] = null;
		if (cursor != null) {
			thumbCount = cursor.getCount();
			long startTime = System.currentTimeMillis();

			thumbArray = new int[thumbCount];
			for (int j = 0; j < thumbCount; j++) {
				cursor.moveToPosition(j);
				thumbArray[j] = cursor.getInt(0);
			}

			logMsg("Thumbs LOAD PREPPING " + Integer.toString(thumbCount)
					+ " in [ms] "
					+ Long.toString(System.currentTimeMillis() - startTime));
			cursor.close();
		} 
		
		return thumbArray;
	}

	/**
	 * Return path to last taken picture (most recent one)
	 * 
	 * @return path to last taken picture (most recent one)
	 */
	public static String getLastPicturePath() {
		
		String picPath = null;
		// A null or empty name gives a null path.
		if (!TextUtils.isEmpty(mLastPictureName)) {
			File file = ImageFilesFilter.getImageFile(mLastPictureName);
			picPath = file.getAbsolutePath();
		}
		
		return picPath;
	}
	
	
	/**
	 * Return name of last taken picture (most recent one)
	 * 
	 * @return name of last taken picture (most recent one)
	 */
	public static String getLastPictureName() {
		return mLastPictureName;
	}	
	
	
	public static int getLastThumbId() {
		return mLastThumbId;
	}
	
	
	public static void setLastThumbId(int lastThumbId) {
		mLastThumbId = lastThumbId;
	}

	/**
	 * Returns array containing the thumbnail file paths of all current pictures
	 * and remembers the most recent picture's id and name
	 */
	public static String[] getAllThumbNames(final Context context) {
		String[] thumbArray = null;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(CONTENT_URI, PROJECTION,
					SELECTION, SELECTION_ARGS, SORT_ORDER);
			if (cursor != null) {
				int thumbCount = cursor.getCount();
				// Thumbnail paths keyed by image id, matched against column 0 of each image row.
				SparseArray<String> thumbPaths = ThumbnailsProvider.getAllThumbFilePaths(context);
				thumbArray = new String[thumbCount];
				// With no thumbnails at all the array keeps its row count, but every entry stays
				// null and the last-picture fields are left unchanged.
				if (thumbPaths.size() > 0) {
					for (int j = 0; j < thumbCount; j++) {
						cursor.moveToPosition(j);
						// SparseArray.get returns null for an image that has no thumbnail row, so
						// individual entries can be null.
						thumbArray[j] = (thumbPaths.get( cursor.getInt(0) ));
						
						// Because of SORT_ORDER, row 0 is the newest picture.
						if (j == 0) {
							mLastThumbId = cursor.getInt(0);
							mLastPictureName = cursor.getString(1);
						}
					}
				}
				cursor.close();
				thumbPaths.clear();
			}
		}catch(Exception sqlex) {
			// Any failure is logged, and the method returns whatever array was built so far,
			// possibly null.
			Log.e(LOG_TAG, sqlex.getMessage(), sqlex);
		}		
		return thumbArray;
	}
	
	
	/**
	 * Returns all current thumbnails file paths, keyed by image id
	 */
	public static SparseArray<String> getAllThumbFilePaths(final Context context) {
		// Empty, never null, when the query gives no cursor.
		SparseArray<String> thumbsPathsArray = new SparseArray<String>();
		@SuppressWarnings("deprecation")
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
				THUMB_PROJECTION, null, null, null);
		
		if (cursor != null) {
			// On an empty cursor moveToFirst leaves it after the last row, so the loop runs zero
			// times.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				// A repeated image id overwrites the earlier path.
				thumbsPathsArray.put( cursor.getInt(0), cursor.getString(1));				
				cursor.moveToNext();
			}
			cursor.close();
		}	
		return thumbsPathsArray;
	}	
	

	/**
	 * Loads Thumbnails bursts for streaming
	 * @param cmd 						Decoded Thumbnails request,  String looks like "Gallery3"
	 */
	public static int[] getThumbnailsBurst(String cmd, int[] thumbArray) {
		int thumbCount = 0;
		if(thumbArray != null) {
			thumbCount = thumbArray.length;
		} 
			
		int[] response;
		// Example: "Gallery3" with 45 ids gives start 30 and returns ids 30 to 39. "Gallery4"
		// gives 40 to 44, five entries. "Gallery5" gives start 50, which is out of range, so the
		// result is an empty array.
		int tIdStart = getStart(cmd, thumbCount);
		
		if((thumbCount > 0) && (tIdStart >= 0) && (tIdStart < thumbCount)) {
			// Both branches produce the same slice of at most THUMBS_BURST_COUNT entries.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
				response = Arrays.copyOfRange(thumbArray, tIdStart, Math.min(tIdStart+THUMBS_BURST_COUNT,thumbCount));
			}
			else {
				// Arrays.copyOfRange is not available on old devices, copy manually
				int res_number = Math.min(THUMBS_BURST_COUNT, (thumbCount-tIdStart));
				response = new int[res_number];
				for (int i = tIdStart; i < tIdStart + res_number; i++) {
					response[i - tIdStart] = thumbArray[i];
				}
			}		
		} else {
			response = new int[0];
		}
		return response;
	}
	
	
	/**
	 * Loads Thumbnails bursts for streaming
	 * @param cmd 						Decoded Thumbnails request,  String looks like "Gallery3"
	 */
	public static String[] getThumbnailsBurst(String cmd, String[] thumbArray) {
		int thumbCount = 0;
		if(thumbArray != null) {
			thumbCount = thumbArray.length;
		}
			
		String[] response;
		// Same paging as the int overload, so both return matching slices for the same command and
		// count.
		int tIdStart = getStart(cmd, thumbCount);
		
		if((thumbCount > 0) && (tIdStart >= 0) && (tIdStart < thumbCount)) {
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
				response = Arrays.copyOfRange(thumbArray, tIdStart, Math.min(tIdStart+THUMBS_BURST_COUNT,thumbCount));
			}
			else {
				// Arrays.copyOfRange is not available on old devices, copy manually
				int res_number = Math.min(THUMBS_BURST_COUNT, (thumbCount-tIdStart));
				response = new String[res_number];
				for (int i = tIdStart; i < tIdStart + res_number; i++) {
					response[i - tIdStart] = thumbArray[i];
				}
			}		
		} else {
			response = new String[0];
		}
		
		return response;
	}
	

	private static int getStart(String cmd, int thumbCount) {
		// Takes everything after the first CMD_GALLERY.length() characters; the prefix itself is
		// not compared.
		String pageStr = cmd.substring(CMD_GALLERY.length(), cmd.length());
		logMsg("Burst requested " + pageStr + " of "
				+ Integer.toString(thumbCount));
		
		int response;
		if(!TextUtils.isEmpty(pageStr) && TextUtils.isDigitsOnly(pageStr)) {
			// A digit string beyond the int range makes parseInt throw NumberFormatException.
			int page = Integer.parseInt(pageStr, 10);
			response = page * THUMBS_BURST_COUNT;
		} else {
			// isDigitsOnly rejects '-', so -1 comes only from a missing or non-digit suffix.
			response = -1;
		}
		
		return response;
	}
	
	
	public static int sendImgToGallery(Context context, File snapClapFotoFile) {
		int pictId = -1;
		if (context != null) {
			// The capacity of seven matches the seven columns put below.
			ContentValues values = new ContentValues(7);
			
			String fileName = snapClapFotoFile.getName();
			long dateTaken = System.currentTimeMillis();

			values.put(MediaStore.Images.ImageColumns.TITLE, fileName);
			values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, fileName
					.substring(0, fileName.indexOf('.')));
			values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, dateTaken);
			values.put(MediaStore.Images.ImageColumns.DATE_ADDED, dateTaken);
			values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
			values.put(MediaStore.Images.ImageColumns.DESCRIPTION, context.getString(R.string.foto_description));
			values.put(MediaStore.Images.ImageColumns.DATA,
					snapClapFotoFile.getAbsolutePath());

			Uri uri = context.getContentResolver().insert(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			
			// Besides inserting the row directly, this asks the media scanner to scan the same
			// file.
			context.sendBroadcast(new Intent(
					Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).setData(Uri.fromFile(snapClapFotoFile)));
			
			// A null insert result becomes "x", which fails isDigitsOnly and so yields -1.
			String lastPathSegment = (uri == null) ? "x" : uri.getLastPathSegment();
			logMsg("sendImgToGallery "+lastPathSegment);
			
			pictId = (TextUtils.isDigitsOnly(lastPathSegment)) ? Integer.parseInt(lastPathSegment) : -1;
			mLastTakenPictId = pictId;
			mLastPictureName = fileName;
			// Zero marks the thumbnail id as unknown until getAllThumbNames runs again.
			mLastThumbId = 0;
		}
		
		return pictId;
	}

	
	public static int getSavedPhotosCount(Context context) {
		// Defaults to 0 when no count has been saved.
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(
				PHOTOS_COUNT, 0);
	}	
	
	
	public static void savePhotosCount(Context context, int cnt) {
		// commit writes synchronously; its success flag is ignored here.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putInt(PHOTOS_COUNT, cnt).commit();
	}	
	
	private static void logMsg(String msg) {
		Log.v(LOG_TAG, msg);
	}

}
