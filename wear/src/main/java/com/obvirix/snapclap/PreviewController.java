package com.obvirix.snapclap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.support.wearable.view.GridPagerAdapter;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Adapter for GridViewPager with main snap clap layouts
 */
public class PreviewController extends GridPagerAdapter {

    /**
     * Tag for every log line written by this adapter.
     */
    private static final String LOG_TAG = "ImgPagerAdapter";

    /**
     * Type codes passed as the first task parameter. FOTO and GALLERY results go to the given
     * image view, PREVIEW and DEFAULT go to the camera preview, and DEFAULT_FOTO decodes the
     * built-in drawable but is not shown by onPostExecute.
     */
    static final int BYTES_FOTO = 0, BYTES_PREVIEW = 1, BYTES_DEFAULT = 2, BYTES_GALLERY = 3, BYTES_DEFAULT_FOTO = 4;
    /**
     * Index 0 is reserved for the preview page (null), so photo bytes start at index 1 and match
     * the pager column.
     */
    private final ArrayList<byte[]> mImgBytesList;

    /**
     * Column that getCurrentColumnForRow restores for row 0. It is set from page selection.
     */
    private int mActColumn;

    /**
     * These three pages are created once per adapter and returned again every time their page is
     * instantiated.
     */
    public final ExitPageLayout mExitPage;
    public final MenuLayout mMenuPage;
    public final CameraPreview cameraPreview;

    /**
     * The round flag and the bottom inset are kept for photo pages inflated later.
     */
    private final boolean mIsRound;
    private final int mBottomInset;

    /**
     * Sequence number sent with each decode. Only decodeImage and resetCount change it.
     */
    private int mCounter;

    /**
     * Shared by every adapter instance and every decode task; the constructor mutates it, so a
     * second adapter resets the temp buffer used by tasks still running.
     */
    static final BitmapFactory.Options BITMAP_OPTIONS = new BitmapFactory.Options();

    /**
     * The context must be a MainWearActivity, because the click listener casts it. insetRect must
     * not be null.
     */
    public PreviewController(final Context ctx, boolean isRound, Rect insetRect) {
        mImgBytesList = new ArrayList<>(30);
        mIsRound = isRound;

        mBottomInset = insetRect.bottom;

        // Keeps column 0 free for the live preview so getColumnCount and getPhotoPage can use the
        // column as the list index.
        mImgBytesList.add(null); // first index for preview
        BITMAP_OPTIONS.inPurgeable = true;
        // A 32768 byte (16384 * 2) scratch buffer shared by all decode tasks.
        BITMAP_OPTIONS.inTempStorage = new byte[16384 * 2];

        // Save references to the pages
        cameraPreview = (CameraPreview) inflatePage(ctx, R.layout.page_preview);
        mMenuPage = (MenuLayout) inflatePage(ctx, isRound ? R.layout.page_menu_circled_round : R.layout.page_menu_circled);
        mExitPage = (ExitPageLayout) inflatePage(ctx, isRound ? R.layout.page_exit_round : R.layout.page_exit);

        logMsg("IS Layout " + (isRound ? "ROUND" : "SQUARED"));

        // Stays null when the preview has no bottomMenuSelector. The inset is then only logged as
        // missing.
        FrameLayout.LayoutParams bottomMenuParams = null;
        View bottomMenuButton = cameraPreview.findViewById(R.id.bottomMenuSelector);

        if (bottomMenuButton != null) {
            bottomMenuParams = (FrameLayout.LayoutParams) bottomMenuButton.getLayoutParams();
        }

        if (bottomMenuParams == null) {
            logMsg("PREVIEW LAYOUT PARAMS NULL!");
        } else if (insetRect.bottom > 0) {
            logMsg("PREVIEW LAYOUT BOTTOM MARGIN = " + Integer.toString(bottomMenuParams.bottomMargin));

            // Shifts the bottom menu button up by the bottom inset, e.g. a 10 px margin plus a 30
            // px inset gives 40 px. It is applied only once here, so calling it again would push
            // the button further up.
            bottomMenuParams.bottomMargin += insetRect.bottom;
            bottomMenuButton.setLayoutParams(bottomMenuParams);
        }

        // Define listeners
        final View.OnClickListener wearButtonListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int id = v.getId();
                // This cast relies on the constructor context being the activity.
                MainWearActivity wearActivity = (MainWearActivity) ctx;

                switch (id) {
                    case R.id.closePreview:
                        wearActivity.finish();
                        break;

                    case R.id.backToPreview:
                        wearActivity.scrollToPage(0);
                        break;

                    case R.id.snapClapTrigger:
                        logMsg("Trigger Picture");
                        wearActivity.sendToPhone("T");
                        break;

                    case R.id.countdownRoundFrame:
                    case R.id.countdownTxt:
                        logMsg("Interrupt Countdown");
                        wearActivity.sendToPhone("I");
                        // The trigger is enabled again locally, without waiting for the phone.
                        cameraPreview.setTriggerEnabled(true);
                        break;

                    case R.id.menuBottom:
                    case R.id.bottomMenuSelector:
                        // The panel is hidden while the controls are open. setActColumn shows it
                        // again.
                        cameraPreview.showBottomPanel(false);
                        wearActivity.openControls();
                        break;

                    default:
                        break;
                }
            }
        };

        // Set onClick Listeners
        cameraPreview.saveOnClickListener(wearButtonListener);
        mMenuPage.saveOnClickListener(wearButtonListener);
        mExitPage.saveOnClickListener(wearButtonListener);
    }

    @Override
    public int getColumnCount(int row) {
        // Row 0 has one column for the preview plus one per photo, and never fewer than 1. Other
        // rows have a single page.
        return (row == 0) ? Math.max(1, mImgBytesList.size()) : 1;
    }

    @Override
    public int getRowCount() {
        // 3 rows = preview, menu, exit
        return 3;
    }

    @Override
    public int getCurrentColumnForRow(int row, int currentColumn) {
        // keep active image index only for photo page row !
        return (row == 0) ? mActColumn : super.getCurrentColumnForRow(row, currentColumn);
    }

    /**
     * The returned view is also the page key, which isViewFromObject compares by identity.
     */
    @Override
    protected Object instantiateItem(ViewGroup container, int row, int col) {
        // Logging is limited to the first three columns to keep long photo rows from flooding the
        // log.
        if (col < 3) {
            logMsg(String.format("PAGER instantiateItem START [%d, %d] ", row, col));
        }

        FrameLayout v;

        // The row is checked before the column, so rows 1 and 2 always reuse the single menu or
        // exit view whatever column is asked.
        if (row == 1) {
            v = getMenuPage();
        } else if (row == 2) {
            v = getExitPage();
        } else if (col == 0) {
            // Preview Page
            v = getPreviewPage();
        } else {
            // Get photo page
            v = getPhotoPage(container, col);
        }

        if (col < 3) {
            logMsg(String.format("PAGER instantiateItem END [%d, %d] ", row, col) + v.getClass().getSimpleName());
        }

        container.addView(v);
        return v;
    }

    private CameraPreview getPreviewPage() {
        // The shared listener is attached again every time the page is instantiated.
        cameraPreview.prepareReferences();
        return cameraPreview;
    }

    private FrameLayout getMenuPage() {
        mMenuPage.prepareReferences();
        return mMenuPage;
    }

    private FrameLayout getExitPage() {
        mExitPage.prepareReferences();
        return mExitPage;
    }

    /**
     * Returns null when parent is null.
     */
    private FrameLayout getPhotoPage(ViewGroup parent, int col) {
        // Photo pages are inflated fresh per column, unlike the preview, menu and exit views,
        // which are created once in the constructor.
        PageLayout v = (parent == null) ? null : (PageLayout) inflatePage(parent.getContext(), mIsRound ? R.layout.page_photo_round : R.layout.page_photo);

        if (v != null) {

            // Shows the column number, which is also the photo's index in the list.
            v.setPhotoIndex(col);

            // Update all rounded layout insets..
            if (mIsRound && (mBottomInset > 0)) {
                v.updateRoundInset(mBottomInset);
            }

            // A column past the list end or the null preview slot falls back to the default photo
            // image.
            byte[] imgAsBytes = col < mImgBytesList.size() ? mImgBytesList.get(col) : null;
            decodeImage((imgAsBytes == null) ? BYTES_DEFAULT_FOTO : BYTES_FOTO, imgAsBytes, v.getPhotoImage());
        }

        return v;
    }

    private static FrameLayout inflatePage(Context ctx, int layoutId) {
        // Inflated without a parent. The pager adds the view in instantiateItem.
        return (FrameLayout) LayoutInflater.from(ctx).inflate(layoutId, null, false);
    }

    @Override
    protected void destroyItem(final ViewGroup parent, int row, int col, final Object pageObj) {
        // col % 3 only labels the log line.
        logMsg(String.format("%d. Destroy item [%d, %d]", col % 3, row, col));

        final View v = (View) pageObj;
        // Photo images are cleared before removal to drop bitmap references. The shared pages are
        // not PageLayout instances unless their own classes extend it.
        if (PageLayout.class.isInstance(v)) {
            ((PageLayout) v).clearPhotoImage();
        }

        // The parent's context must be the MainWearActivity, or this cast throws.
        final MainWearActivity ctx = (MainWearActivity) parent.getContext();

        // The removal is posted to the UI thread, so the view can stay in the parent briefly after
        // this returns.
        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                parent.removeView(v);
            }
        });
    }

    @Override
    public Point getItemPosition(Object object) {
        // A new photo moves the others one column on, so photo pages are built again on a change.
        return (object instanceof PageLayout) ? POSITION_NONE : POSITION_UNCHANGED;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity match, because instantiateItem returns the view itself as the page object.
        return object == view;
    }

    /**
     * Select active item column
     *
     * @param column selected column
     */
    public void setActColumn(int column) {
        // Kept for row 0, so returning from another row goes back to this column.
        mActColumn = column;

        // Show enabled menu button
        cameraPreview.showBottomPanel(true);
    }

    /**
     * Add photo if array with none photo is get
     *
     * @param index preferred index to save photo
     * @param img   image as byte array
     */
    public void addPhoto(int index, byte[] img) {
        logMsg("ADD PHOTO " + index);

        if (img == null) {
            logMsg("ADD PHOTO - BYTES NULL");
        } else {
            int count = mImgBytesList.size();
            // With index 1 or lower this is true for any count, so any index up to size is
            // accepted. Index equal to size appends, but an index of 0 would insert before the
            // preview slot.
            if (1 >= index || index <= count) {
                // With only the preview slot present, the index is ignored and the photo lands at
                // column 1.
                if (count == 1) {
                    // only first is preview empty, so append
                    mImgBytesList.add(img);
                } else {
                    // add on index
                    mImgBytesList.add(index, img);
                }
            } else {
                logMsg("ADD PHOTO - OUT OF COUNT");
            }
        }
    }

    public void appendPhotoBitmap(byte[] img) {
        if (img == null) {
            logMsg("APPEND PHOTO - BYTES NULL");
        } else {
            // Appends after the existing photos without any index check, so it takes the next
            // column.
            mImgBytesList.add(img);
        }
    }

    /**
     * Clears the photos and puts the preview placeholder back at index 0, so photos added
     * afterwards start at column 1 again.
     */
    public void clearPhotos() {
        int count = mImgBytesList.size();
        // The list always holds at least the preview slot, so this branch always runs.
        if (count > 0) {
            mImgBytesList.clear();
            mImgBytesList.add(null); // first index for preview
        }
    }

    /**
     * Sets the frame counter; the preview's last shown counter follows it, so that the frames
     * counted after the reset are shown.
     */
    public void resetCount(int count) {
        mCounter = count;
        cameraPreview.frameCounter = count;
    }

    /**
     * Start new task to convert byte array to bitmap
     *
     * @param type    kind of image bytes
     * @param toCrop  image as raw byte array
     * @param imgView image view to show bitmap
     */
    public void decodeImage(int type, byte[] toCrop, ImageView imgView) {
        // The counter rises on every call and reaches showPreviewFrame, so the receiver can order
        // frames that finish out of sequence on the thread pool.
        new DecodeFrameTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, type, toCrop, imgView, ++mCounter);
    }

    /**
     * Crop Bitmap to a centered square
     *
     * @param imgData byte[] of original Bitmap
     * @param options BitmapFactory options
     *
     * @return cropped Bitmap
     */
    private static Bitmap cropBitmap(byte[] imgData, BitmapFactory.Options options) {
        // decodeByteArray returns null for undecodable data, and so does this method then.
        Bitmap rawBitmap = BitmapFactory.decodeByteArray(imgData, 0, imgData.length, options);
        // Undecodable data yields null here, and the caller passes that null on to the view.
        if (rawBitmap == null) {
            return null;
        }
        Bitmap croppedBitmap;

        int width = rawBitmap.getWidth();
        int height = rawBitmap.getHeight();

        // Crop to center
        boolean isResizeNeeded = (height != width);
        // Side of the square, which is the shorter edge.
        int center = Math.min(width, height);
        // Takes a centred square from the longer side. For example, 640x480 gives diff 160, so it
        // crops x from 80, y from 0, 480x480. For 480x640 it crops x from 0, y from 80.
        int diff = isResizeNeeded ? (width - height) : 0;
        // Integer halving. With an odd difference, e.g. 641x480, diff is 161 and diffAbs is 80, so
        // 81 columns are cut on the right.
        int diffAbs = isResizeNeeded ? (Math.abs(diff) / 2) : 0;
        boolean isLandscape = (diff >= 0);

        croppedBitmap = isResizeNeeded
                ? Bitmap.createBitmap(rawBitmap, isLandscape ? diffAbs : 0, isLandscape ? 0 : diffAbs, center, center)
                : rawBitmap;

        // The source is recycled only when a new bitmap was created; for a square image the source
        // itself is returned.
        if (isResizeNeeded) {
            rawBitmap.recycle();
        }

        return croppedBitmap;
    }

    private static void logMsg(String msg) {
        Log.v(LOG_TAG, msg);
    }

    // ======================= ## INNER CLASSES ##

    /**
     * Async task that processes frame data in a worker thread.
     */
    private class DecodeFrameTask extends AsyncTask<Object, Void, Object[]> {

        /**
         * Decode the frame data (or the default image) into a bitmap.
         * Params: type, Base64 encoded bytes, image view and counter
         */
        @Override
        protected Object[] doInBackground(Object... params) {
            // Parameters arrive in the order used by decodeImage: type, bytes, view, counter.
            int type = (int) params[0];
            boolean isDefaultImg = (type == BYTES_DEFAULT) || (type == BYTES_DEFAULT_FOTO);
            // For default types the bytes are ignored and may be null.
            byte[] imgData = isDefaultImg ? null : (byte[]) params[1];

            // Photo bytes arrive Base64 text-encoded and are decoded before cropping. The shared
            // options and their scratch buffer serve one decode at a time.
            Bitmap bmp2show;
            synchronized (PreviewController.BITMAP_OPTIONS) {
                bmp2show = isDefaultImg ? BitmapFactory.decodeResource(cameraPreview.getResources(), R.drawable.demo4, PreviewController.BITMAP_OPTIONS) : cropBitmap(Base64.decode(imgData, 0, imgData.length, Base64.NO_WRAP), PreviewController.BITMAP_OPTIONS);
            }

            // Result layout is type, bitmap, view, counter, matching the order read in
            // onPostExecute.
            return new Object[]{type, bmp2show, params[2], params[3]};
        }

        /**
         * Show the decoded bitmap in the image view or on the preview
         */
        @Override
        protected void onPostExecute(Object[] params) {
            // Runs on the UI thread, so views can be changed here.
            super.onPostExecute(params);

            int type = (int) params[0];
            final Bitmap rescaledBitmap = (Bitmap) params[1];
            // Type codes outside the five constants are ignored.
            switch (type) {
                case BYTES_FOTO:
                case BYTES_DEFAULT_FOTO:
                case BYTES_GALLERY:
                    ImageView cardImg = (ImageView) params[2];

                    // With no image view, for example preview requests, the bitmap is dropped
                    // here.
                    if (cardImg != null) {
                        cardImg.setImageBitmap(rescaledBitmap);
                    }
                    break;
                case BYTES_PREVIEW:
                case BYTES_DEFAULT:

                    if (cameraPreview != null) {
                        // params[3] is the counter taken from decodeImage.
                        cameraPreview.showPreviewFrame(rescaledBitmap, (int) params[3]);
                    } else {
                        logMsg("PREVIEW NULL");
                    }
                    break;
            }
        }
    }
}
