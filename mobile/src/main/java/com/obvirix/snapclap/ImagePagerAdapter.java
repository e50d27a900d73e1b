package com.obvirix.snapclap;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obvirix.snapclap.fragment.TouchImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;

/**
 * Pages reuse a fixed ring of three holders chosen by position modulo three, so at most three
 * decoded pages are kept alive at once.
 */
public class ImagePagerAdapter extends PagerAdapter {

	private static final String LOG_TAG = "ImageDetailPager";
	private static final int INSAMPLE_LVL = 2;
	public static final boolean IS_HONEYCOMB = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	public static final int HOLDERS_COUNT = 3;
	/**
	 * Static and reassigned by every constructor, so all instances share the directory from the
	 * latest construction.
	 */
	private static File snapClapFotoDir;
	private final ViewHolder mImgBitmapHolder[] = new ViewHolder[HOLDERS_COUNT];
	final ArrayList<String> items;
	final ArrayList<Long> ids;
	private final ImageDetailActivity mActivity;
	private final ExecutorService mTaskExecutor;
	private int mParentWidth;
	private int mParentHeight;
	/**
	 * Unused; decoding relies on the fixed sample size that each holder sets.
	 */
	private int mSampleSize;
	/**
	 * Position whose file is rotated on disk by the next updateBitmap for it; -1 means none. It is
	 * reset after the rotation job is queued.
	 */
	public int mImgRotateIndex = -1;

	public ImagePagerAdapter(ImageDetailActivity imageDetailActivity, String[] imageNames,
			long[] imageIds, ExecutorService taskExecutor) {
		mTaskExecutor = taskExecutor;
		mActivity = imageDetailActivity;
		int imgCount = imageNames.length;
		items = new ArrayList<String>(imgCount);
		Collections.addAll(items, imageNames);
		ids = new ArrayList<Long>(imgCount);
		// Assumes imageIds has at least as many entries as imageNames; a shorter array throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < imgCount; i++) {
			ids.add(i, imageIds[i]);
		}
		snapClapFotoDir = ImageFilesFilter.getSnapClapFotoDir();
	}

	public void setImageToRotate(int imgToRotate){
		logMsg(imgToRotate, "IMG TO ROTATE SET");
		mImgRotateIndex = imgToRotate;
		// A null container makes instantiateItem skip adding a view, so this only reloads the
		// holder for that position and starts the rotation job.
		instantiateItem(null, imgToRotate);
	}


	public String[] getImgsArray() {
		return items.toArray(new String[items.size()]);
	}

	public long[] getImgIdsArray() {
		int imgCount = ids.size();
		long[] imgsIdsArray = new long[imgCount];
		for (int i = 0; i < imgCount; i++) {
			imgsIdsArray[i] = ids.get(i);
		}
		return imgsIdsArray;
	}

	public File getImgFile(int actualItem) {
		// With an empty list the placeholder name usually has no matching file, so callers receive
		// a file that does not exist rather than an exception. A non-empty list with an index out
		// of range still throws.
		String imgName = items.size() > 0 ? items.get(actualItem)
				: "non";
		File img = TextUtils.isEmpty(imgName) ? null : new File(
				snapClapFotoDir, imgName);
		// Stored names may lack an extension, so .jpg, .jpeg and .png are tried in that order. If
		// none exists, the .png path is returned anyway.
		if (img != null && !img.exists()) {
			img = new File(snapClapFotoDir, "" + imgName + ".jpg");
			if (!img.exists()) {
				img = new File(snapClapFotoDir, "" + imgName + ".jpeg");
				if (!img.exists()) {
					img = new File(snapClapFotoDir, "" + imgName + ".png");
				}
			}
		}

		return img;
	}

	public long getImgId(int actualItem) {
		return actualItem < ids.size() ? ids.get(actualItem) : -1;
	}

	public void deleteImg(int actualItem) {
		// Names and ids are removed separately because the two lists may differ in length. The
		// bitmap cache is keyed by position, so it is emptied before later positions move up.
		if (actualItem < getCount()) {
			ImageCache2.clearAll();
			items.remove(actualItem);
			notifyDataSetChanged();
		}
		if (actualItem < ids.size()) {
			ids.remove(actualItem);
		}
	}

	public int getCount() {
		return items.size();
	}

	/**
	 * Finds the largest power of two that keeps both halved dimensions above the target. For a
	 * 4000x3000 image and a 1000x750 target it gives 2, because 2000/2 is not greater than 1000.
	 */
	private static void calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		int sampleSize = 1;
		final int height = options.outHeight;
		final int width = options.outWidth;

		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height >> 1;
			final int halfWidth = width >> 1;
			while ((halfHeight / sampleSize) > reqHeight
					&& (halfWidth / sampleSize) > reqWidth) {
				sampleSize *= 2;
			}
		}
		options.inSampleSize = sampleSize;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		String viewTag = (String) view.getTag();
		View imageLayout = getRootView(object);

		// The tag check is needed as well as identity because a holder's view is shared by every
		// position with the same remainder modulo three. Only the position that last loaded it
		// matches.
		return (view == imageLayout
				&& !TextUtils.isEmpty(viewTag) && viewTag.equals(imageLayout.getTag()));
	}

	@Override
	public Object instantiateItem(ViewGroup view, int position) {

		// Positions 0, 3, 6 and so on share holder 0, so each call reloads the holder for the new
		// position.
		int holderIndex = getHolderIndex(position);
		if (mImgBitmapHolder[holderIndex] == null) {

			mImgBitmapHolder[holderIndex] = new ViewHolder();
			if (view != null) {
				// The parent size is read from the first real container and kept. If it is 0
				// because no layout has happened yet, it is read again on the next call.
				if (mParentWidth == 0){
					logMsg(position, "REASIGN WINDOW SIZES");
					// setting parent width and height
					mParentHeight = view.getMeasuredHeight();
					mParentWidth = view.getMeasuredWidth();
				}
				// The view is added only when the holder is created. Later positions that reuse
				// the holder keep the same child, which is why destroyItem removes nothing.
				view.addView(mImgBitmapHolder[holderIndex].getRootView());
			}
		}

		mImgBitmapHolder[holderIndex].updateBitmap(position);
		return mImgBitmapHolder[holderIndex];
	}

	private static int getHolderIndex(int position) {
		return position % HOLDERS_COUNT;
	}

	@Override
	public void destroyItem(ViewGroup view, int position, Object object) {
		// The view is deliberately left in the container because the holder is reused for position
		// plus or minus three.
		logMsg(position, "Destroy - Holder = " + getHolderIndex(position));
	}

	/**
	 * Every other holder gets a placeholder image and its pending job cancelled, freeing memory
	 * while the full-size rotation runs.
	 */
	public void hideImgBitmaps(int exceptRank){
		int exceptIndex = getHolderIndex(exceptRank);
		int holderArrayLength = mImgBitmapHolder == null ? 0:mImgBitmapHolder.length;
		for (int ind = 0; ind < holderArrayLength ; ind++) {
			if (exceptIndex != ind){
				logMsg(exceptRank, Integer.toString(ind).concat(". Clear BITMAP"));
				// clear the other holders' bitmaps to free memory for the rotation
				if (mImgBitmapHolder[ind] != null){
					mImgBitmapHolder[ind].clearImgBitmap();
				}
			}
		}
	}

	public void restoreImgBitmaps(int rank){
		int bitmapIndex = getHolderIndex(rank);
		logMsg(rank, Integer.toString(bitmapIndex).concat(". Restore BITMAP"));
		// Throws NullPointerException if that holder was never created.
		mImgBitmapHolder[bitmapIndex].updateBitmap(rank);
	}

	private static View getRootView(Object object) {
		return ((ViewHolder) object).getRootView();
	}

	public void release() {
		for (int i = 0; i < mImgBitmapHolder.length; i++) {
			if (mImgBitmapHolder[i] != null) {
				mImgBitmapHolder[i].release();
			}
		}
		// Clears the cache shared by all instances, not only this pager's entries.
		ImageCache2.clearAll();
	}

	private static void logMsg(int rank, String msg){
		Log.v(LOG_TAG,
				Integer.toString(getHolderIndex(rank))
				.concat("[")
				.concat(Integer.toString(rank))
				.concat("]. ")
				.concat(msg));
	}

	class ViewHolder {

		/**
		 *the {@link TouchImageView} used to display the image associated with
		 * this holder
		 */
		final TouchImageView imageView;
		/**
		 * the {@link FrameLayout.LayoutParams} applied to the {@link #imageView}
		 */
		final FrameLayout.LayoutParams params;
		/**
		 * the {@link BitmapFactory} options used for the conversion of the file
		 * to bitmap in a {@link BitmapWorkerTask}
		 */
		private final BitmapFactory.Options mBitmapOptions = new BitmapFactory.Options();
		/**
		 * the background {@link BitmapWorkerTask} used to create bitmaps off the
		 * UI thread
		 */
		private BitmapWorkerTask mBitmapTask;
		/**
		 * the root {@link View} for the layout associated with this holder
		 */
		private final View mRootView;

		private boolean mIsStopped;

		/**
		 * Constructor - inflates the layout and prepares the decoding options
		 */
		@SuppressLint("NewApi")
		public ViewHolder() {
			// create layout and get reference to ImageView
			LayoutInflater inflater = (LayoutInflater) mActivity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mRootView = inflater.inflate(R.layout.image_detail, null, false);
			if (IS_HONEYCOMB) {
				// A reused 32 kB decode buffer limits garbage created by repeated decodes on newer
				// platforms.
				mBitmapOptions.inTempStorage = new byte[32 * 1024];
			}
			mBitmapOptions.inPurgeable = true;
			// Older platforms decode at one extra sample level, 3 instead of 2, to save memory.
			mBitmapOptions.inSampleSize = IS_HONEYCOMB ? INSAMPLE_LVL : INSAMPLE_LVL + 1;
			imageView = (TouchImageView) mRootView.findViewById(R.id.imgDetail);
			params = (FrameLayout.LayoutParams) imageView.getLayoutParams();

			// use a task to create the bitmap in the background
			mBitmapTask = new BitmapWorkerTask();
		}

		/**
		 * clear the image to make available more memory
		 */
		public void clearImgBitmap() {
			// Only a task that is not cancelled is touched. The placeholder is shown through the
			// task so that the holder's weak reference decides whether it is still attached.
			if ((mBitmapTask != null) && !mBitmapTask.mIsCancelled) {
				mBitmapTask.taskCancel();
				mBitmapTask.updateImg(BitmapFactory.decodeResource(
						imageView.getContext().getResources(),
						R.drawable.ic_snapclap, mBitmapOptions));
			}
		}

		/**
		 * use {@link #mBitmapTask} to create a bitmap in a background thread
		 * and then display the created asynchronously
		 *
		 * @param position
		 *            the position of the image in the pager
		 */
		private void updateBitmap(int position) {

			// Once release has run, no new jobs are queued.
			if (mIsStopped) {
				return;
			}

			// is this the image to rotate?
			final boolean isImageTorotate = mImgRotateIndex == position;

			// reset position
			mRootView.setTag(String.valueOf(position));

			// check bitmap
			Bitmap bitmap =  isImageTorotate ? null: ImageCache2.getImage(position);
			if (bitmap == null){
				logMsg(position, "UpdateBitmap new JOB");
				// check task and start
				if (mBitmapTask.isBusy()) {
					mBitmapTask.taskCancel();
					mBitmapTask = new BitmapWorkerTask();
				}
				mBitmapTask.setJob(this, position, isImageTorotate);
				if (isImageTorotate){
					// Cleared right after queuing so the file is rotated only once. The view stays
					// hidden until the rotated bitmap arrives.
					mImgRotateIndex = -1;
					imageView.setVisibility(View.INVISIBLE);
				}
			}
			else{
				logMsg(position, "UpdateBitmap from CACHE");
				updateImgBitmap(bitmap, false);
			}
		}

		/**
		 * update the {@link TouchImageView} and make it visible
		 *
		 * Bitmap image has already been scaled to parent width and height
		 * so aspect ratio is already accounted for and there is no need to
		 * account for it when changing the layout parameters
		 *
		 * @param scaledBitmap
		 *            the {@link Bitmap} with which to update the image view
		 */
		private void updateImgBitmap(final Bitmap scaledBitmap, final boolean toReUse) {

			if (scaledBitmap == null) {
				return;
			}
			// A rotation turns the bitmap shown, also when it came from the cache.
			mBitmapTask.mScaledBitmap = scaledBitmap;
			((Activity) imageView.getContext()).runOnUiThread(new ImageSetter(this, scaledBitmap, toReUse));
		}

		/**
		 * make sure threads, queues, bitmaps, etc are cleaned up
		 */

		void release() {
			mIsStopped = true;
			logMsg(-1, "RELEASE HOLDER");
			if (mBitmapOptions != null) {
				// Stops any decode in progress that uses these shared options.
				mBitmapOptions.requestCancelDecode();
			}
			if (imageView != null) {
				// Assumes the drawable is a BitmapDrawable; any other drawable type throws
				// ClassCastException.
				final BitmapDrawable drawable = (BitmapDrawable) imageView
						.getDrawable();
				if (drawable != null) {
					final Bitmap bitmap = drawable.getBitmap();
					if (bitmap != null) {
						bitmap.recycle();
					}
				}
			}
		}

		/**
		 * Getter for {@link #mRootView}
		 *
		 * @return the root {@link View}
		 */
		public View getRootView() {
			return mRootView;
		}
	}

	/**
	 * This class allows the creation of bitmaps to be done in the background in
	 * a thread rather than on the UI thread
	 */
	private class BitmapWorkerTask implements Runnable {

		/**
		 * reference to the view used to display a bitmap
		 */
		private WeakReference<ViewHolder> mImgViewReference;
		/**
		 * options used to create the bitmap
		 */
		private BitmapFactory.Options mBitmapOptions;
		/**
		 * the path of the file with the bitmap
		 */
		private String mImgPath;
		/**
		 * destination bitmap scaled width
		 */
		private int mImgWidth;
		/**
		 * destination bitmap scaled height
		 */
		private int mImgHeight;
		/**
		 * Has the task started? **false** until {@link #run()}
		 * called
		 */
		private boolean mIsStarted;
		/**
		 * Has the task been cancelled?
		 */
		private boolean mIsCancelled;
		/**
		 * Has the task finished its work? **false** until
		 * {@link #run()} has completed
		 */
		private boolean mIsFinished;
		/**
		 * Is this task about image rotation?
		 */
		private boolean mToRotate;
		/**
		 * keep track of current image index - rotate index
		 */
		private int mPosition = -1;

		private Bitmap mScaledBitmap;

		/**
		 * Resets all state flags because a task object may be reused for a new position. It is
		 * queued only while the executor still accepts work.
		 */
		protected void setJob(ViewHolder holder, int currentImgPos, boolean isImageTorotate) {
			mPosition = currentImgPos;
			// initialize
			mIsStarted = false;
			mIsCancelled = false;
			mIsFinished = false;
			mToRotate = isImageTorotate;

			// save the view in a weak reference not to lock the view in memory
			// if it exists but a new task is created
			mImgViewReference = new WeakReference<ImagePagerAdapter.ViewHolder>(
					holder);
			// save the options which contain reused arrays
			mBitmapOptions = holder.mBitmapOptions;
			// submit this to the executor
			if (!mTaskExecutor.isShutdown()
					&& !mTaskExecutor.isTerminated()) {
				mTaskExecutor.submit(this);
			}
		}

		/**
		 * calculate the scaled width and height for this bitmap
		 */
		private void calculateScaledSize() {
			// decode stream boundaries
			mBitmapOptions.inJustDecodeBounds = true;

			// The first pass reads only the dimensions. inJustDecodeBounds must be reset
			// afterwards, or the real decode returns no pixels.
			BitmapFactory.decodeFile(mImgPath, mBitmapOptions);

			// reset option
			mBitmapOptions.inJustDecodeBounds = false;

			// calculate scale size to fit in given size
			final float widthRatio = mParentWidth
					/ (float) mBitmapOptions.outWidth;
			final float heightRatio = mParentHeight
					/ (float) mBitmapOptions.outHeight;
			// Uses the smaller ratio so the whole image fits inside the parent. For a 1080x1920
			// parent and a 4000x3000 image the ratio is 0.27, giving 1080x810.
			final float ratioToUse = Math.min(widthRatio, heightRatio);
			mImgWidth = (int) (ratioToUse * mBitmapOptions.outWidth);
			mImgHeight = (int) (ratioToUse * mBitmapOptions.outHeight);

			logMsg(mPosition, "" + mImgWidth + " W CALCULATED SIZE H " + Float.toString(mImgHeight));
		}

		protected void taskCancel() {
			logTask("CANCEL");
			// A task that has not started is not marked cancelled, so it still runs when the
			// executor reaches it.
			if (mIsStarted) {
				if (!mIsCancelled && !mIsFinished) {
					mIsCancelled = true;
					logMsg(mPosition, "TASK CANCELLED");
				}
				mImgViewReference.clear();
			}
		}

		@Override
		public void run() {
			// don't run if it's been cancelled
			if (!mIsCancelled) {
				// set the priority lower than UI thread
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

				mIsStarted = true;

				// check bitmap cache and reuse
				final Bitmap cacheBitmap = mToRotate ? null: ImageCache2.getImage(mPosition);
				if (cacheBitmap != null){
					logMsg(mPosition, "LOADED FROM CACHE");
					mIsFinished = true;
					updateImg(cacheBitmap);
				}
				else{
					// create the scaled bitmap
					final File imgFile = getImgFile(mPosition);
					// The File is built before anything checks cancellation. An empty name would
					// give a null File here and throw.
					mImgPath = imgFile.exists() ? imgFile.getAbsolutePath() : null;
					if (!mIsCancelled && (mImgPath != null)) {
						logMsg(mPosition, "PREPARE LARGE IMG ".concat(mImgPath));
						if (!mToRotate){
							calculateScaledSize();
						}
						// Rotation skips the normal decode; it works on the master bitmap and the
						// last scaled bitmap instead.
						Bitmap largeBitmap = mToRotate ? null: BitmapUtils.decodeFileWithOptions(mImgPath, mBitmapOptions);
						// retry decoding once
						if (!mToRotate && (largeBitmap == null)){
							largeBitmap =  BitmapUtils.decodeFileWithOptions(mImgPath, mBitmapOptions);
						}
						// don't scale and update if cancelled
						if (mIsCancelled || (!mToRotate && (largeBitmap == null))) {
							logMsg(mPosition,
								   "TASK EXEC - CANCEL AFTER LARGE BITMAP ".concat(largeBitmap == null ?
																					   "NULL":"THERE"));
						} else {

							if (mToRotate){
								// rotate img file
								hideImgBitmaps(mPosition);
								// master rotated bitmap for reuse in rotation - if not set
								if (!ImageDetailActivity.bitmapPool.hasMasterBitmap()){
									ImageDetailActivity.bitmapPool.createMasterBitmap(mImgPath);
								}
								if (!mIsCancelled &&
										ImageDetailActivity.bitmapPool.hasMasterBitmap()) {
									logMsg(mPosition, "ROTATE IMG ".concat(mImgPath));
									// The file is rewritten rotated by 270 degrees, then the media
									// scanner is told so galleries pick up the change.
									BitmapUtils.saveBitmapToFile(ImageDetailActivity.bitmapPool.transformBitmap(ImageDetailActivity.bitmapPool.masterBitmap, true),
																	null, imgFile);
									mActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).setData(Uri.fromFile(imgFile)));
									// Rotates the previously shown scaled bitmap instead of
									// decoding the file again. Bounds are recalculated because the
									// width and height are now swapped.
									Bitmap rotatedBitmap = ImageDetailActivity.bitmapPool.transformBitmap(
											mScaledBitmap, true);
									calculateScaledSize();
									// The result is rescaled only when it is narrower than the fit
									// size; the intermediate bitmap is then recycled.
									boolean checkSize = rotatedBitmap != null
																	&& (rotatedBitmap.getWidth() < mImgWidth);
									mScaledBitmap = checkSize
																	? getScaledBitmap(rotatedBitmap)
																	: rotatedBitmap;
									if (checkSize){
										rotatedBitmap.recycle();
									}
								}
								// release after img rotated
								if (mPosition > 0) {
									restoreImgBitmaps(mPosition - 1);
								}
								if (mPosition < getCount() - 1) {
									restoreImgBitmaps(mPosition + 1);
								}


							}
							else if (!mIsCancelled) {
									mScaledBitmap = getScaledBitmap(largeBitmap);
							}
							// update UI with the scaled bitmap
							if (!mIsCancelled) {
								updateImg(mScaledBitmap);
								// Cached after display. setImage does not replace an existing
								// entry, so a rotation first drops the unrotated one.
								if (mToRotate) {
									ImageCache2.removeImage(mPosition);
								}
								ImageCache2.setImage(mPosition, mScaledBitmap);
							}
							if (largeBitmap != null){
								largeBitmap.recycle();
							}
						}
					} else {
						logMsg(mPosition, "TASK EXEC - CANCEL BEFORE LARGE BITMAP ");
					}
				}
			}
		}

		private Bitmap getScaledBitmap(Bitmap largeBitmap) {
			Bitmap fittedBitmap = BitmapUtils.scaleBitmap(largeBitmap, mImgWidth,
											  mImgHeight);
			// A null result is retried once with the same arguments.
			return fittedBitmap != null ? fittedBitmap:
				BitmapUtils.scaleBitmap(largeBitmap, mImgWidth,
											mImgHeight);
		}

		private void updateImg(Bitmap bitmap) {
			// check if view exists
			final ViewHolder holder = mImgViewReference.get();
			if (holder != null) {
				holder.updateImgBitmap(bitmap, mToRotate);
				mIsFinished = true;
			} else {
				mIsCancelled = true;
			}
		}

		/**
		 * Busy means started but neither cancelled nor finished; a queued task that has not
		 * started counts as idle.
		 */
		private boolean isBusy() {
			return mIsStarted && !mIsCancelled && !mIsFinished;
		}

		private void logTask(String msg) {
			logMsg(mPosition,
					msg.concat(" TASK [")
					.concat(mIsStarted ? "":"NOT ")
					.concat("STARTED, ")
					.concat(mIsCancelled ? "":"NOT ")
					.concat("CANCELLED, ")
					.concat(mIsFinished ? "":"NOT ")
					.concat("FINISHED]"));
		}
	}
}
