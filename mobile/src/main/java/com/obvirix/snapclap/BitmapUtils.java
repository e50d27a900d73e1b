package com.obvirix.snapclap;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.ExifInterface;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.jni.bitmap_operations.JniBitmapHolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

public class BitmapUtils {

    static {
        // The native methods at the end of this class need this library, so it is loaded when the
        // class is first used, before any of them can be called.
        System.loadLibrary("bitmap");
    }

    /**
     * Created by the first decodeYuvImage call and reused after that, so the decodeFactor of later
     * calls is never applied.
     */
    private static BitmapFactory.Options sharedDecodeOptions;

    private static final boolean isHoneycombOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

    private static final boolean isPreKitKat = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;

    private static final JniBitmapHolder jniHolder = new JniBitmapHolder();

    /**
     * METHOD: decodes and rotates the picture file natively, if the decoding failed it runs the garbage collector and tries again
     * <p/>
     * parameter 1: image path
     * parameter 2: size - if greater than 0, the picture is subsampled towards this width and height
     * <p/>
     * RETURN: loaded bitmap or null
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static Bitmap loadFileBitmap(String picturePath, int size) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        if (isHoneycombOrLater) {
            // 32 KB of scratch memory for the decoder, set only from Honeycomb on.
            options.inTempStorage = new byte[16 * 1024 * 2];
        }
        // The first pass reads only the dimensions, which computeSampleSize needs before the real
        // decode.
        options.inJustDecodeBounds = true; // just read dimensions
        BitmapFactory.decodeFile(picturePath, options);
        options.inJustDecodeBounds = false;
        options.inPurgeable = true;

        if (size > 0) {
            computeSampleSize(options, size, size);
        }
        Log.v("BitmapUtils", "Picture File size w = " + options.outWidth + ", h = " + options.outHeight);
        Bitmap rotatedBitmap = decodeFileSafely(picturePath, options);
        // A failed decode triggers one garbage collection and exactly one retry with the same
        // options.
        if (rotatedBitmap == null) {
            System.gc();
        }
        return rotatedBitmap == null ? decodeFileSafely(picturePath, options) : rotatedBitmap;
    }

    /**
     * The file is decoded natively with 0 degrees of rotation. Runtime exceptions and
     * OutOfMemoryError are logged and turn into null.
     */
    private static Bitmap decodeFileSafely(String picturePath, BitmapFactory.Options options) {
        Bitmap rotatedBitmap = null;
        try {
            rotatedBitmap = rotateBitmapFileName(picturePath, 0, options, null);
        } catch (RuntimeException e) {
            Log.e("BitmapUtils", "open file bitmap - memory lack", e);
        } catch (OutOfMemoryError e) {
            Log.e("BitmapUtils", "open file bitmap - out of memory", e);
        }
        return rotatedBitmap;
    }

    /**
     * METHOD: prevent bitmap crash if not enough memory for big bitmap allocation
     * parameter 1: image path
     * parameter 2: decode options
     * returns: decoded bitmap or null
     */
    public static Bitmap decodeFileWithOptions(String picturePath, BitmapFactory.Options options) {
        Bitmap scaledBitmap = null;
        try {
            scaledBitmap = BitmapFactory.decodeFile(picturePath, options);
        } catch (RuntimeException e) {
            Log.e("BitmapUtils", "open file bitmap - memory lack", e);
        } catch (OutOfMemoryError e) {
            Log.e("BitmapUtils", "open file bitmap - out of memory", e);
        }
        return scaledBitmap;
    }

    /**
     * METHOD: prevent bitmap crash if not enough memory for big bitmap allocation
     * parameter 1: source bitmap
     * parameter 2: new width
     * parameter 3: new height
     * returns: new scaled bitmap
     */
    public static Bitmap scaleBitmap(Bitmap source, int width, int height) {
        Bitmap scaledBitmap = null;
        try {
            scaledBitmap = Bitmap.createScaledBitmap(source, width, height, true);
        } catch (RuntimeException e) {
            Log.e("BitmapUtils", "get scaled bitmap - memory lack", e);
        } catch (OutOfMemoryError e) {
            Log.e("BitmapUtils", "get scaled bitmap - out of memory", e);
        }
        return scaledBitmap;
    }

    private static void computeSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;

        // Sources that already fit keep an inSampleSize of 1.
        if (options.outHeight > reqHeight || options.outWidth > reqWidth) {

            // Halving first makes the loop stop while both sides still exceed the request. For
            // example, 4000 x 3000 with a request of 480 gives 4, which decodes to 1000 x 750.
            final int halfHeight = options.outHeight >> 1;
            final int halfWidth = options.outWidth >> 1;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        options.inSampleSize = inSampleSize;
    }


    /**
     * METHOD: encode bitmap as JPEG into Base64 without line wraps
     *
     * @return transformed bitmap into base64 string, "emptyImg" if compression failed
     */
    public static String encodeBitmapToBase64(ByteArrayOutputStream byteArrayOutputStream, Bitmap sizedBitmap) {
        String encodedImage = null;
        // A null bitmap returns null, while a failed compression returns the marker "emptyImg".
        if (sizedBitmap == null) {
            return encodedImage;
        }
        if (sizedBitmap.compress(Bitmap.CompressFormat.JPEG, 85,
                byteArrayOutputStream)) {
            encodedImage = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.NO_WRAP);
        } else {
            encodedImage = "emptyImg";
        }
        // The stream is emptied after every use so the next encoding does not append to old bytes.
        byteArrayOutputStream.reset();
        return encodedImage;
    }

    /**
     * METHOD: rotating and cropping bitmap into square aspect ratio and encoding it into Base64,
     * the source bitmap gets recycled
     * <p/>
     * parameter 1: output stream used for encoding
     * parameter 2: source bitmap
     * parameter 3: rotation index, 3 keeps the orientation
     * parameter 4: size of the square
     * parameter 5: isFrontFacing - if true, rotation for index 0 and 2 is reversed
     * <p/>
     */
    public static String encodeTransformedBitmap(ByteArrayOutputStream byteArrayOutputStream, Bitmap picture, int rotationIndex, int maxWidth, boolean isFrontFacing) {

        Bitmap sizedBitmap = rotateAndScaleBitmap(picture, rotationIndex, maxWidth, isFrontFacing, false);

        if (sizedBitmap == null) {
            return null;
        }
        final String base64Img = encodeBitmapToBase64(byteArrayOutputStream, sizedBitmap);
        // When the picture is already square, not rotated and already of the requested size,
        // sizedBitmap is the picture itself. It is then recycled only once, below.
        if (picture.getWidth() != picture.getHeight() || rotationIndex != 3 || picture.getHeight() != maxWidth) {
            sizedBitmap.recycle();
        }
        // The caller's bitmap is always recycled here, so it must not be used after this call.
        picture.recycle();

        return base64Img;
    }

    /**
     * METHOD: rotating and center cropping bitmap into square aspect ratio, optionally scaling it natively
     * <p/>
     * parameter 1: source bitmap
     * parameter 2: rotation index, 3 keeps the orientation
     * parameter 3: size of the square
     * parameter 4: isFrontFacing - if true, rotation for index 0 and 2 is reversed
     * parameter 5: isSquareCrop - if true, the square is scaled to the requested size
     * <p/>
     */
    public static Bitmap rotateAndScaleBitmap(Bitmap picture, int rotationIndex, int maxWidth, boolean isFrontFacing, boolean isSquareCrop) {

        if (picture == null) {
            return null;
        }

        Matrix m = null;
        Bitmap original;

        if (rotationIndex != 3) {
            m = new Matrix();
        }
        if (rotationIndex != 3) {
            // Rotation index 0, 1 and 2 map to 90, 180 and 270 degrees as (rotationIndex + 1) * 90. For a
            // front-facing camera, 0 becomes 270 and 2 becomes 90. Index 3 uses no matrix.
            m.setRotate(isFrontFacing && rotationIndex == 0 ? 270 : isFrontFacing && rotationIndex == 2 ? 90 : (rotationIndex + 1) * 90);
        }

        // Only a square source with index 3 is returned unchanged. Every other source is center
        // cropped into a new bitmap.
        boolean isOriginalSquare = picture.getWidth() == picture.getHeight() && rotationIndex == 3;

        Rect boundingRect = isOriginalSquare ? null : new Rect();

        if (!isOriginalSquare) {
            BitmapUtils.computeCenterCropRect(boundingRect, picture.getWidth(), picture.getHeight());
        }

        if (isOriginalSquare) {
            original = picture;
        } else {
            // Right and bottom hold the square's side length, not edge coordinates, which matches
            // the width and height arguments of createBitmap.
            original = Bitmap.createBitmap(picture,
                    boundingRect.left,
                    boundingRect.top,
                    boundingRect.right,
                    boundingRect.bottom,
                    m,
                    false);
        }
        if (!isOriginalSquare) {
            // pass the crop rectangle to the native holder
            jniHolder.cropLeft = boundingRect.left;
            jniHolder.cropTop = boundingRect.top;
            jniHolder.cropWidth = boundingRect.right;
            jniHolder.cropHeight = boundingRect.bottom;
        }

        //if picture's shorter side differs from the requested size, we scale the square natively
        if (isSquareCrop && Math.min(picture.getHeight(), picture.getWidth()) != maxWidth) {
            if (jniHolder._handler != null) {
                jniHolder.freeBitmap();
            }
            jniHolder._handler = jniHolder.jniStoreBitmapData(original);
            // the square is scaled by bilinear interpolation
            JniBitmapHolder.ScaleMethod scaleMethod = JniBitmapHolder.ScaleMethod.BilinearInterpolation;
            if (jniHolder._handler != null) {
                switch (scaleMethod) {
                    case BilinearInterpolation:
                        jniHolder.jniScaleBIBitmap(jniHolder._handler, maxWidth, maxWidth);
                        break;
                    case NearestNeighbour:
                        jniHolder.jniScaleNNBitmap(jniHolder._handler, maxWidth, maxWidth);
                        break;
                    default:
                        break;
                }
            }
            final Bitmap scaledBitmap = jniHolder._handler == null ? null : jniHolder.jniGetBitmapFromStoredBitmapData(jniHolder._handler);
            jniHolder.freeBitmap();

            return scaledBitmap;
        }

        return original;
    }

    /**
     * METHOD: decode preview YuvImage as JPEG and crop it into a 480 square
     * <p/>
     * parameter 1: YuvImage preview YuvImage
     * parameter 2: scan frame rectangle
     * parameter 3: inSampleSize for decodeByteArray
     * parameter 4: output stream used for compression
     * <p/>
     * RETURN: square bitmap or null
     */
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static Bitmap decodeYuvImage(YuvImage image, Rect scanFrame, int decodeFactor,
                                        ByteArrayOutputStream byteArrayOutputStream) {
        int width = image.getWidth();
        int height = image.getHeight();

        // A scan frame with zero right or bottom counts as unset. It is overwritten in place with
        // the centered square, as edge coordinates for compressToJpeg, so the caller's Rect changes.
        if (scanFrame.right == 0 || scanFrame.bottom == 0) {
            //no scan frame given, use the centered square of the image
            BitmapUtils.computeCenterCropRect(scanFrame, width, height);
            scanFrame.right += scanFrame.left;
            scanFrame.bottom += scanFrame.top;
        }

        Bitmap bitmap = null;
        // A zero-sized image produces a null result without any compression.
        if (!(width == 0 || height == 0)) {
            // The JPEG quality of 45 applies only to this intermediate frame, which is decoded
            // again right away.
            image.compressToJpeg(scanFrame, 45, byteArrayOutputStream);
            byte[] byteScanFrame = byteArrayOutputStream.toByteArray();
            // The stream is reset so the caller can reuse it for the next frame.
            byteArrayOutputStream.reset();
            //decode options are created once and shared by later calls
            if (sharedDecodeOptions == null) {
                sharedDecodeOptions = new BitmapFactory.Options();
                if (isHoneycombOrLater) {
                    sharedDecodeOptions.inTempStorage = new byte[16 * 1024 * 2];
                }
                sharedDecodeOptions.inSampleSize = decodeFactor;
                sharedDecodeOptions.inPurgeable = true;
            }

            // Index 3 keeps the orientation. The square is then scaled to 480 when its shorter
            // side differs from that.
            bitmap = rotateAndScaleBitmap(BitmapFactory.decodeByteArray(byteScanFrame, 0, byteScanFrame.length, sharedDecodeOptions), 3, 480, false, true);
        }

        return bitmap;
    }

    /**
     * Writes a square of side min(width, height), centered on the longer side. For example, 640 x
     * 480 gives left 80, top 0, and a side of 480.
     */
    private static void computeCenterCropRect(Rect inputRect, int width, int height) {
        int cropDiff = width - height;
        int absDiff = Math.abs(cropDiff) / 2;
        // This flag is true when width is at least height, so the horizontal offset is used.
        final boolean isLandscape = cropDiff >= 0;
        inputRect.left = isLandscape ? absDiff : 0;
        inputRect.top = isLandscape ? 0 : absDiff;
        inputRect.right = inputRect.bottom = Math.min(width, height);
    }

    /**
     * Read bytes from the picture files into the ByteArrayOutputStream
     * and encode the image as a base 64 string
     */

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static String[] encodeAllToBase64(ByteArrayOutputStream byteArrayOutputStream, final Object[] pictures) {
        final int length = pictures.length;
        String[] pictureAsString = new String[length];
        for (int i = 0; i < length; i++) {
            // Every element must be a String, otherwise the cast throws ClassCastException.
            final String pictureFileUri = (String) pictures[i];
            // Empty paths become empty strings, so the output stays index-aligned with the input
            // array.
            pictureAsString[i] = TextUtils.isEmpty(pictureFileUri) ? "" : readFileToBase64(byteArrayOutputStream, pictureFileUri);
            byteArrayOutputStream.reset();
        }

        return pictureAsString;
    }

    @SuppressLint("NewApi")
    public static Bitmap loadThumbnail(Context context, int thumbId, int maxWidth, boolean isSquareCrop) {

        Bitmap picture = null;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        if (isHoneycombOrLater) {
            options.inTempStorage = new byte[16 * 1024 * 2];
        }

        // Only positive ids are looked up in the MediaStore thumbnails.
        if (thumbId > 0) {
            picture = getMediaThumbnail(context, thumbId, options);
        } else {
            picture = loadFileBitmap(null, maxWidth);
        }

        if (picture != null) {
            picture = rotateAndScaleBitmap(picture, 3, maxWidth, false, isSquareCrop);
        }

        return picture;
    }

    private static Bitmap getMediaThumbnail(Context context, int thumbId, BitmapFactory.Options options) {
        Bitmap thumb = null;
        try {
            // MINI_KIND thumbnails are requested. Any exception is reported and yields null.
            thumb = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), thumbId, MediaStore.Images.Thumbnails.MINI_KIND, options);

        } catch (Exception e) {
            AcraApplication.logErrorWithCause("BitmapUtils", "THUMB fail", e);
        }
        return thumb;
    }


    private static String readFileToBase64(ByteArrayOutputStream byteArrayOutputStream, String pictureFileUri) {
        InputStream inputStream = null;
        byte[] readBuffer = new byte[8 * 1024];
        try {
            inputStream = new FileInputStream(pictureFileUri);
            // Copies the file in 8 KB chunks. After a read error, the bytes read so far are still
            // encoded below.
            for (int bytesRead; (bytesRead = inputStream.read(readBuffer)) != -1; ) {
                byteArrayOutputStream.write(readBuffer, 0, bytesRead);
            }
        } catch (IOException e) {
            Log.e("BitmapUtils", "Thumb file fail", e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ioExc) {
                    ioExc.printStackTrace();
                }
            }
        }
        // Unlike encodeBitmapToBase64, this uses DEFAULT flags, so the output contains line
        // breaks.
        String encodedString = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
        byteArrayOutputStream.reset();
        return encodedString;
    }


    /**
     * METHOD: decode and rotate the byte data natively
     * parameter 1: encoded image data
     * parameter 2: degrees
     * parameter 3: decode options
     * parameter 4: bitmap to reuse
     * <p/>
     * RETURN: decoded bitmap or null
     */
    public static Bitmap decodeRotatedBytes(byte[] byteData, int deg, BitmapFactory.Options optionsCache, Bitmap bitmapCache) {
        Bitmap bitmap = null;
        // Null data returns null without calling into native code.
        if (byteData != null) {
            try {
                bitmap = rotateBitmapBytes(byteData, byteData.length, deg, optionsCache, bitmapCache);
            } catch (RuntimeException e) {
                Log.e("BitmapUtils", "open file bitmap - memory lack", e);
            } catch (OutOfMemoryError e) {
                Log.e("BitmapUtils", "open file bitmap - out of memory", e);
            }
        }

        return bitmap;
    }

    /**
     * METHOD: rotate bitmap natively by 270 degrees
     * parameter 1: source bitmap
     * parameter 2: isFlipped - passed to the native rotation
     * parameter 3: bitmap to reuse
     * <p/>
     * RETURN: rotated bitmap or null
     */
    public static Bitmap rotateBitmapSafely(Bitmap original, boolean isFlipped, Bitmap reusedBitmap) {
        //Maybe not enough free memory
        Bitmap scaledBitmap = null;

        // A null source returns null. Native rotation failures are logged and also return null.
        if (original != null) {
            try {
                scaledBitmap = rotateBitmap(original, isFlipped, 270, reusedBitmap);
            } catch (RuntimeException e) {
                Log.e("BitmapUtils", "open file bitmap - memory lack", e);
            } catch (OutOfMemoryError e) {
                Log.e("BitmapUtils", "open file bitmap - out of memory", e);
            }
        }

        return scaledBitmap;
    }

    /**
     * METHOD: saving bitmap or byte array into the file
     * parameter 1: bitmap the bitmap to save, file will be saved as JPEG
     * parameter 2: byte array to save, bitmap is ignored if this is not null
     * parameter 3: file to write, file will be closed
     * RETURN: true if the data was written
     */
    public static boolean saveBitmapToFile(Bitmap bitmap, byte[] byteArray, File file) {

        FileOutputStream out = null;
        // Byte data takes priority, and the bitmap is used only when byteArray is null.
        boolean hasArray = (byteArray != null), isFile = true;
        // Save the image to a file

        try {
            out = new FileOutputStream(file);
            if (hasArray) {
                out.write(byteArray);
            } else if (bitmap != null) {
                // Bitmaps are written as JPEG at quality 100.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
            out.flush();

            Log.v("BitmapUtils", "CAMERA SAVED " + file.getName());
        } catch (FileNotFoundException e) {
            isFile = false;
            Log.d("BitmapUtils", "Rotate File not found: ", e);
        } catch (IOException e) {
            isFile = false;
            Log.d("BitmapUtils", "Error accessing file: ", e);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ioException) {
                // A failure to close also counts as a failed write.
                isFile = false;
            }
        }
        // Without any data the file is still created or truncated by the stream, but false is
        // returned.
        if (!(hasArray || bitmap != null)) {
            isFile = false;
        }
        return isFile;
    }

    public static int readExifOrientation(String filePath) {
        int orientation = 0;
        try {
            final ExifInterface exifInterface = new ExifInterface(filePath);
            // A missing tag reads as 1, while an unreadable file returns 0.
            orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            Log.v("BitmapUtils", "Picture EXIF orientation is " + orientation);

        } catch (IOException ioException) {
            AcraApplication.logErrorWithCause("BitmapUtils", ioException.getMessage(), ioException);
        }
        return orientation;
    }

    public static final class BitmapPool
    {
        /**
         * Soft references let the garbage collector reclaim pooled bitmaps under memory pressure.
         * On versions before Honeycomb there is no pool.
         */
        private final Set<SoftReference<Bitmap>> reusePool = isHoneycombOrLater ? Collections.synchronizedSet(new HashSet<SoftReference<Bitmap>>()) : null;

        public final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

        Bitmap masterBitmap;

        public BitmapPool() {
            if (isHoneycombOrLater) {
                decodeOptions.inTempStorage = new byte[16 * 1024 * 2];
            }
            decodeOptions.inPurgeable = true;
        }

        public final boolean hasMasterBitmap() {
            Log.v("BitmapUtils", "hasMasterBitmap " + (masterBitmap == null ? "NONE" : "YES"));
            return masterBitmap != null;
        }

        public final void createMasterBitmap(String previewImagePath) {
            // Pooled bitmaps are recycled and the stored target size is cleared before the new
            // master bitmap is decoded.
            clearReusePool();
            // Reset to 1 because takeReusableBitmap may have written a different value to the
            // shared options.
            decodeOptions.inSampleSize = 1;
            masterBitmap = decodeFileWithOptions(previewImagePath, decodeOptions);
            if (masterBitmap == null) {
                masterBitmap = decodeFileWithOptions(previewImagePath, decodeOptions);
            }
            Log.v("BitmapUtils", "createMasterBitmap " + (masterBitmap == null ? "NULL" : "Bitmap"));
        }

        public final Bitmap transformBitmap(Bitmap original, boolean isFlipped) {
            // Width and height are stored swapped because the rotation by 270 degrees turns the
            // source's width into the result's height. takeReusableBitmap compares pool entries
            // against these values.
            decodeOptions.outHeight = original.getWidth();
            decodeOptions.outWidth = original.getHeight();

            // A pooled bitmap is offered only on the flipped path. Otherwise the native rotation
            // is given null.
            Bitmap memoryBitmap = isFlipped ? takeReusableBitmap() : null;
            Bitmap scaledBitmap = rotateBitmapSafely(original, !isFlipped, memoryBitmap);
            // If the first attempt fails, the garbage collector is run and the rotation is tried
            // once more with the same inputs.
            if (scaledBitmap == null) {
                System.gc();
                scaledBitmap = rotateBitmapSafely(original, !isFlipped, memoryBitmap);
            }

            return scaledBitmap;
        }

        public final void releaseToPool(Bitmap recycledBitmap) {
            // Only live, mutable bitmaps are pooled, and only from Honeycomb on. On older versions
            // reusePool is null and this does nothing.
            if (reusePool != null && recycledBitmap != null && recycledBitmap.isMutable() && !recycledBitmap.isRecycled()) {
                reusePool.add(new SoftReference<>(recycledBitmap));
                Log.v("BitmapUtils", reusePool.size() + " AVAILEBLE FOR REUSE - " + (recycledBitmap.isMutable() ? "MUTABLE" : "UNMUTABLE"));
            }
        }

        public final Bitmap takeReusableBitmap() {
            if (reusePool != null && !reusePool.isEmpty()) {
                // The set is synchronized per call, but iterating it still needs the set's own
                // lock.
                synchronized (reusePool) {
                    Bitmap bigBuffer;
                    // Entries whose soft reference was cleared, or whose bitmap is not mutable,
                    // are dropped while walking the pool.
                    for (Iterator<SoftReference<Bitmap>> iterator = reusePool.iterator(); iterator.hasNext(); ) {
                        bigBuffer = iterator.next().get();
                        if (bigBuffer != null && bigBuffer.isMutable()) {
                            Log.v("BitmapUtils", String.format(Locale.UK, "COULD BE %d x %d : %d ", bigBuffer.getWidth(), bigBuffer.getHeight(), decodeOptions.inSampleSize) +
                                    (bigBuffer.getWidth() == decodeOptions.outWidth && bigBuffer.getHeight() == decodeOptions.outHeight && decodeOptions.inSampleSize <= 1 ? "REUSED" : "IGNORED"));
                            // A zero inSampleSize is treated as 1 so that the division below never
                            // divides by zero.
                            decodeOptions.inSampleSize = decodeOptions.inSampleSize == 0 ? 1 : decodeOptions.inSampleSize;
                            // Before KitKat a bitmap is taken only if its size matches exactly and
                            // inSampleSize is at most 1. From KitKat on it is taken if it is big
                            // enough in bytes. For example, a 480 x 640 ARGB_8888 target needs 480
                            // * 640 * 4 = 1,228,800 bytes.
                            boolean isReusable = (isPreKitKat ? bigBuffer.getWidth() == decodeOptions.outWidth &&
                                    bigBuffer.getHeight() == decodeOptions.outHeight &&
                                    decodeOptions.inSampleSize <= 1 :
                                    (decodeOptions.outWidth / decodeOptions.inSampleSize) *
                                            (decodeOptions.outHeight / decodeOptions.inSampleSize) *
                                            (bigBuffer.getConfig() == Bitmap.Config.RGB_565 ? 2 : 4) <=
                                            (isPreKitKat ? isHoneycombOrLater ? bigBuffer.getRowBytes() *
                                                    bigBuffer.getHeight() :
                                                    bigBuffer.getByteCount() :
                                                    bigBuffer.getAllocationByteCount()));///bitmap fits into available reusable memory
                            if (isReusable) {
                                Log.v("BitmapUtils", String.format(Locale.UK, "CHOSEN BITMAP %d x %d", bigBuffer.getWidth(), bigBuffer.getHeight()));
                                // The chosen bitmap is removed from the pool, so two callers can
                                // never be handed the same buffer.
                                iterator.remove();
                                return bigBuffer;
                            }
                        } else {
                            iterator.remove();
                        }
                    }
                }
            }

            return null;
        }

        public final void clearReusePool() {
            if (reusePool != null && !reusePool.isEmpty()) {
                synchronized (reusePool) {
                    for (Iterator<SoftReference<Bitmap>> iterator = reusePool.iterator(); iterator.hasNext(); ) {
                        Bitmap bigImage = iterator.next().get();
                        if (bigImage != null) {
                            Log.v("BitmapUtils", String.format(Locale.UK, "RECYCLED BITMAP %d x %d", bigImage.getWidth(), bigImage.getHeight()));
                            bigImage.recycle();
                            iterator.remove();
                        }
                    }
                }
            }
            // A cleared size of 0 x 0 makes the exact-size check in takeReusableBitmap fail until
            // transformBitmap sets a new size.
            decodeOptions.outHeight = 0;
            decodeOptions.outWidth = 0;
        }
    }

    static void startSecondBitmapTask() {
        // Every call starts a new task.
        SecondBitmapTask secondBitmapDecoder = new SecondBitmapTask();
        secondBitmapDecoder.execute();
    }

    static void logDebug(String msg) {
        Log.d("BitmapUtils", msg);
    }

    public native static Bitmap rotateBitmap(Bitmap original, boolean isFlipped, int degrees, Bitmap reusedBitmap);

    public native static Bitmap rotateBitmapFileName(String filename, int degrees, BitmapFactory.Options options, Bitmap bitmap);

    public native static Bitmap rotateBitmapBytes(byte[] byteData, int length, int degrees, BitmapFactory.Options options, Bitmap bitmap);

}
