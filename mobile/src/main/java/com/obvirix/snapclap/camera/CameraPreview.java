/*
 * Shows the camera preview on a SurfaceView, opens and configures the hardware camera, and feeds
 * preview frames and captured photos to the CameraViewCallbacks consumer taken from the
 * application context. When the surface is created, camera setup starts on a new thread.
 * requestPreviewFrame registers a one-shot callback whose frame PreviewFrameTask decodes;
 * SavePictureTask then encodes and sends it, and the same task, given a file, saves captured
 * photos. Either path can also post a JPEG to Cloud Vision through CloudVisionTask. Static Rects
 * act as small int records (preview size and scale, display rotation and facing, frame delay)
 * shared by these tasks, which run one at a time on AsyncTask's serial executor from Honeycomb on.
 */
package com.obvirix.snapclap.camera;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.obvirix.snapclap.AcraApplication;
import com.obvirix.snapclap.BitmapUtils;
import com.obvirix.snapclap.CameraScreenActivity;
import com.obvirix.snapclap.CameraViewCallbacks;
import com.obvirix.snapclap.ImageFileFilter;
import com.obvirix.snapclap.PrefsWriter;
import com.obvirix.snapclap.R;
import com.obvirix.snapclap.gallery.PhotoGallery;
import com.obvirix.snapclap.vision.EntityAnnotation;
import com.obvirix.snapclap.vision.VisionRequest;
import com.obvirix.snapclap.vision.VisionResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * executeOnExecutor exists only from Honeycomb; where it does, every task here is queued on
     * SERIAL_EXECUTOR so frames are handled in order.
     */
    static final boolean       hasExecutorApi           = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    private final static String TAG_LOGMSG              = "CameraPreview";
    private final static boolean hasMeteringAreas       = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    private final static boolean hasCameraIdSelection   = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;

    /**
     * Crop region passed to decodeYuvImage for every preview frame; it is public and static, so it
     * is set from outside this view.
     */
    public final static Rect cropRect = new Rect();
    /**
     * Used as a record: left is the display rotation index (Surface.ROTATION_*, times 90 gives
     * degrees), top is the camera facing stored by updateDisplayRotation, and bottom selects the
     * rotation formula in SavePictureTask.
     */
    public final static Rect cameraInfo = new Rect( 0, 0, 0, 0 );
    /**
     * Used as a record: left and top hold the raw preview width and height, bottom the base decode
     * sample value, and right the target size for sampled previews; all four are filled by
     * applyParameters.
     */
    private final static Rect previewSize = new Rect();
    /**
     * Only bottom is read here: the minimum time in ms that sending one full-size preview to the
     * consumer must take before the next one.
     */
    private final static Rect minFrameDelay = new Rect( 145, 190, 0, 65 );

    /**
     * Output stream reused to encode previews sent to the consumer; previewBuffer is reused by YUV
     * decoding. All three are static, shared by every instance, and closed by closeStreams.
     */
    private final static ByteArrayOutputStream previewStream = new ByteArrayOutputStream( 2048 );
    final static ByteArrayOutputStream previewBuffer = new ByteArrayOutputStream( 2048 );
    final static ByteArrayOutputStream pictureBuffer = new ByteArrayOutputStream( 2048 );
    /**
     * Single timing record shared by all preview frames, so the adaptive sample size reflects the
     * rate across tasks.
     */
    final static FrameTiming   frameTiming              = new FrameTiming();
    public final static BitmapUtils.BitmapPool decodeCache = new BitmapUtils.BitmapPool();

    private final Camera.PreviewCallback previewCallback;
    private final Camera.PictureCallback pictureCallback;
    private final Camera.AutoFocusCallback autoFocusCallback;
    Camera camera;
    /**
     * True while waiting for focus before a capture, false once a picture is being taken; the
     * focus listener receives this view and can read it.
     */
    boolean focusRequested;
    int cameraId;
    public boolean torchAvailable;
    Camera.Parameters parameters;
    /**
     * Null in the layout editor, which is why every call on it is guarded.
     */
    CameraViewCallbacks wear;                           //consumer for camera data & recording events
    public static int exifRotation;
    boolean finishAfterCapture;
    /**
     * Set when the surface is destroyed and cleared by startCamera; it stops the retry loop in
     * openCamera.
     */
    private static boolean released;
    /**
     * Static so the count survives the recursive calls in openCamera; it is reset to zero when
     * each call returns.
     */
    private static int openRetries;

    public boolean cloudVisionEnabled = false;
    /** true from startPreview until stopCamera */
    public boolean previewReady;
    ModeSelector modeSelector;
    final int galleryBtnSize;

    @SuppressLint("NewApi")
    public CameraPreview( Context context, AttributeSet attrs ) {
        super( context, attrs );
        Log.v( TAG_LOGMSG, "CONSTRUCTOR" );
        final SurfaceHolder holder = getHolder();
        holder.addCallback( this );
        // deprecated setting
        holder.setType( SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS );
        // Read once here; the field is final and is not used elsewhere in this class.
        galleryBtnSize = getResources().getDimensionPixelSize( R.dimen.galleryBtnSize );
        //let the app be editable from designer
        if( !isInEditMode() ) wear = (CameraViewCallbacks)context.getApplicationContext();
        previewCallback = new PreviewFrameCallback( this );
        pictureCallback = new PictureSaveCallback( this );
        autoFocusCallback = new FocusCompleteListener( this );
    }

    public CameraPreview( Context context ) {
        this( context, null );
    }

    /** formats the labels of the first response as "label percent" pairs */
    static String formatLabels( final VisionResponse response ) {
        // Only the first response is read, so responses must hold at least one entry; null labels
        // give an empty string.
        final List labels = response.responses.get( 0 ).labelAnnotations;
        String text = "";
        final int count = labels == null ? 0 : labels.size();
        for( int i = 0; i < count; i++ ) {
            final EntityAnnotation label = (EntityAnnotation) labels.get( i );
            // Scores are fractions; for example, a label "cat" with score 0.874 rounds to 87 and
            // adds "cat 87  " to the text.
            final int percent = (int) Math.round( label.score * 100.0 );
            text = text + label.description.concat( " " ).concat( Integer.toString( percent, 10 ) ).concat( "  " );
        }
        return text;
    }

    static void logVerbose( final String msg ) {
        Log.v( TAG_LOGMSG, msg );
    }

    final void startPreview( final SurfaceHolder holder ) {
        if( camera == null ) {
            Log.v( TAG_LOGMSG, "START PREVIEW - CAMERA NULL" );
        } else {
            Log.v( TAG_LOGMSG, "START PREVIEW" );
            try {
                // A null holder keeps whatever display the camera already has.
                if( holder != null ) camera.setPreviewDisplay( holder );
                camera.startPreview();
                // The preview is marked ready only after camera.startPreview returns; if it
                // throws, the catch blocks below log the error and previewReady is left unchanged.
                setCameraReady( true );
                // Passing false requests the first preview frame and starts autofocus with the
                // flash off.
                prepareCapture( false );
                if( wear != null && wear.isBusy() ) wear.showMessage( "P" );
                else Log.v( TAG_LOGMSG, "Preview blocked, bc wear not connected" );
            } catch( IOException e ) {
                AcraApplication.logErrorWithCause( TAG_LOGMSG, "Error setting camera preview: ", e );
            } catch( RuntimeException e ) {
                AcraApplication.logErrorWithCause( TAG_LOGMSG, "Error setting camera preview: ", e );
            }
        }
    }

    /**
     * Clears focusRequested and asks the camera for a JPEG through pictureCallback; with
     * allowRetry a RuntimeException causes exactly one more attempt, and a second failure is only
     * logged.
     */
    final void takePicture( boolean allowRetry ) {
        while( true ) {
            focusRequested = false;                 //tag as taking foto
            try {
                camera.takePicture( null, null, pictureCallback );
            } catch( RuntimeException e ) {
                AcraApplication.logErrorWithCause( TAG_LOGMSG, e.getMessage(), e );
                if( allowRetry ) {
                    allowRetry = false;                         //retry only once
                    continue;
                }
            }
            break;
        }
    }

    public final void requestPreviewFrame() {
        if( camera != null )
            camera.setOneShotPreviewCallback( previewCallback );
    }

    @TargetApi( Build.VERSION_CODES.GINGERBREAD )
    static Camera openCamera( final int cameraId ) {
        Log.v( TAG_LOGMSG, cameraId + ". Camera instance OPEN" );
        Camera camera = null;
        try {
            if( hasCameraIdSelection ) camera = Camera.open( cameraId ); else camera = Camera.open();
        } catch( Exception e ) {
            AcraApplication.logErrorWithCause( TAG_LOGMSG, "CAM OPEN ERROR", e );
            //keep retrying to open the camera unless the surface was released
            if( !released && ++openRetries < 101 ) {            //exit recursive loop if count reached 100 tries
                try {
                    Thread.sleep( openRetries < 10 ? 10 : 200 );
                } catch( InterruptedException ie ) {
                    //do nothing
                }
                camera = openCamera( cameraId );
            }
        }
        openRetries = 0;
        if( camera != null ) {
            // The Nexus 5x sensor is mounted upside down compared with most devices, hence 270
            // instead of 90.
            final int rotation = isNexus5x() ? 270 : 90;
            try {
                camera.setDisplayOrientation( rotation );
            } catch( RuntimeException e ) {
                //retry once on failure
                camera.setDisplayOrientation( rotation );
            }
        }
        return camera;
    }

    /**
     * Records the camera id and mode callback for later setup and clears the released flag so
     * openCamera may retry again; making the view visible lets its surface be created.
     */
    public final void startCamera( final int cameraId, final ModeSelector modeCallback ) {
        Log.v( TAG_LOGMSG, cameraId + ". CAMERA START" );
        this.cameraId = cameraId;
        modeSelector = modeCallback;
        released = false;
        setVisibility( VISIBLE );
    }

    public final void stopCamera() {
        // Marking the preview not ready first also tells the consumer that recording stopped,
        // before capture is blocked.
        setCameraReady( false );
        prepareCapture( true );
        setVisibility( INVISIBLE );
    }

    public static void clearDecodeCache() {
        decodeCache.clearReusePool();
    }

    /**
     * Sets the minimum send time for full-size previews to 65 ms.
     */
    public static void enableFastPreview() {
        minFrameDelay.bottom = 65;
        Log.v( TAG_LOGMSG, "turnFastPreview = " + minFrameDelay.bottom );
    }

    /**
     * With block false this requests one preview frame, starts autofocus with the flash turned
     * off, and reports "Ready"; with block true no frame is requested and autofocus runs with
     * focusRequested set. The consumer receives a status and then a one-letter message.
     */
    public final void prepareCapture( final boolean block ) {
        if( wear != null ) wear.showStatus( 1, block ? "Block" : "Ready" );
        if( !block ) requestPreviewFrame();
        Log.v( TAG_LOGMSG, "takeCameraFotoReady " + block );
        autoFocus( block );
        if( wear != null ) wear.showMessage( block ? "R" : "B" );
    }

    public final void autoFocus( final boolean ready ) {
        // Set before the camera call so the focus listener sees the right value even if focusing
        // completes at once.
        focusRequested = ready;                     //tag as waiting for focus done
        if( camera != null ) {
            if( !ready ) setFlashMode( Camera.Parameters.FLASH_MODE_OFF );
            try {
                camera.autoFocus( autoFocusCallback );
            } catch( RuntimeException e ) {
                AcraApplication.logErrorWithCause( TAG_LOGMSG, e.getMessage(), e );
                // When focusing fails for a pending capture, the picture is taken without focus,
                // allowing one retry.
                if( ready ) takePicture( true );
            }
        }
    }

    final void setCameraReady( final boolean ready ) {
        previewReady = ready;
        if( wear != null ) wear.setRecording( ready );
    }

    /** applies flash mode, preview & picture sizes and the metering area to the camera */
    public final void applyParameters( final String flashMode ) {
        // Both the camera and its parameters must exist; surfaceDestroyed nulls parameters, which
        // turns this method into a log-only call.
        if( camera != null && parameters != null ) {
            try {
                final List<String> flashModes = parameters.getSupportedFlashModes();

                Log.v( TAG_LOGMSG, "FLASH MODE = " + flashMode );

                // Falls back to OFF when the requested mode is unsupported or the device reports
                // no flash modes at all.
                final String validatedMode = flashModes != null && flashModes.contains( flashMode ) ? flashMode : Camera.Parameters.FLASH_MODE_OFF;
                torchAvailable = listContains( flashModes, Camera.Parameters.FLASH_MODE_TORCH );
                Log.v( TAG_LOGMSG, cameraId + ". ACT FOCUS MODE = ".concat( parameters.getFocusMode() ) );

                parameters.setPictureFormat( ImageFormat.JPEG );
                // Flash mode is set only on cameras that list OFF, which devices without a flash
                // do not.
                if( listContains( flashModes, Camera.Parameters.FLASH_MODE_OFF ) )
                    parameters.setFlashMode( validatedMode );

                // largest supported preview frame size
                final Camera.Size previewSize = chooseLargestSize( parameters.getSupportedPreviewSizes() );
                parameters.setPreviewSize( previewSize.width, previewSize.height );
                CameraPreview.previewSize.left = previewSize.width;
                CameraPreview.previewSize.top = previewSize.height;                 //save raw frame original size

                final int minLength = Math.min( previewSize.width, previewSize.height );
                // Example: a 1920x1080 preview gives minLength 1080, bottom = 1080/320 = 3 and
                // right = 1080/3/2 = 180; a 640x480 preview gives bottom 1 and right 240. The
                // Math.max keeps bottom at least 1 for frames shorter than 320, which also keeps
                // the next division from hitting zero.
                final int scaleMax = Math.max( 1, minLength / 320 );
                CameraPreview.previewSize.bottom = scaleMax;                    //max scale factor for 320x320 size
                final int scaleFactor = minLength / CameraPreview.previewSize.bottom / 2;
                CameraPreview.previewSize.right = scaleFactor;
                Log.v( TAG_LOGMSG, "SET PREVIEW SAMPLE SIZE = " + CameraPreview.previewSize.bottom );

                //******************************* set picture size  **************************************
                final Camera.Size pictureSize = chooseLargestSize( parameters.getSupportedPictureSizes() );
                parameters.setPictureSize( pictureSize.width, pictureSize.height );

                if( hasMeteringAreas && parameters.getMaxNumMeteringAreas() > 0 ) {
                    final int size = 100;
                    final List< Camera.Area > meteringAreas = new ArrayList< Camera.Area >( 1 );
                    // Camera.Area coordinates run from -1000 to 1000 across the frame, so this is
                    // a small region around the centre, extending further left than right, with
                    // weight 600 out of the maximum 1000.
                    meteringAreas.add( new Camera.Area( new Rect(-size * 2,-size, size,size), 600 ) );
                    parameters.setMeteringAreas( meteringAreas );
                }
                camera.setParameters( parameters );
            } catch( RuntimeException e ) {
                try {
                    //retry once
                    camera.setParameters( parameters );
                } catch( RuntimeException e2 ) {
                    AcraApplication.logErrorWithCause( TAG_LOGMSG, "Error setting camera params 2nd ", e2 );
                }
            }
        } else {
            Log.v( TAG_LOGMSG, "UPDATE PARAMS - CAMERA NULL" );
        }
    }

    /**
     * Returns support flags in the order auto, on, off, and all false when no parameters or flash
     * modes are known. The supported-mode list is cleared once it has been read.
     */
    final boolean[] getActiveFlashModes() {
        final List< String > flashModes = parameters == null ? null : parameters.getSupportedFlashModes();
        boolean[] enabledModes;
        if( flashModes != null ) {
            enabledModes = new boolean[ ] { listContains( flashModes, Camera.Parameters.FLASH_MODE_AUTO ),
                                            listContains( flashModes, Camera.Parameters.FLASH_MODE_ON ),
                                            listContains( flashModes, Camera.Parameters.FLASH_MODE_OFF ) };
            flashModes.clear();
        } else {
            enabledModes = new boolean[ ] { false,false,false };
        }
        return enabledModes;
    }

    private static boolean listContains( final List< String > list, final String item ) {
        return list != null && list.contains( item );
    }

    /** chooses the biggest size from a list.  Before using it, the list must be checked that is not null     */
    private static Camera.Size chooseLargestSize( final List< Camera.Size > sizes ) {
        Camera.Size result = null;
        for( final Camera.Size size : sizes ) {
            Log.v( TAG_LOGMSG, size.width + " : " + size.height );
            if( result != null ) {
                if( size.width < result.width || size.height < result.height ) continue;
                Log.v( TAG_LOGMSG, "SIZE GREATER" );
            }
            result = size;
        }
        if( result != null ) Log.v( TAG_LOGMSG, "SELECTED SIZE [" + result.width + ", " + result.height + "]" );
        return result;
    }

    public void setFlashMode( final String value ) {
        if( camera != null ) {
            try {
                final Camera.Parameters params = parameters;
                // setParameters is called only when the mode actually changes; a null value or
                // null parameters throws inside the try and is only logged.
                if( !value.equals( params.getFlashMode() ) ) {
                    params.setFlashMode( value );
                    camera.setParameters( params );
                }
            } catch( RuntimeException e ) {
                AcraApplication.logErrorWithCause( TAG_LOGMSG, "Flash mode set fail", e );
            }
        }
    }

    @Override public void surfaceCreated( final SurfaceHolder holder ) {
        Log.v( TAG_LOGMSG, "SURFACE CREATED - make Start Preview" );
        // Camera setup runs on a new thread so the repeated open attempts and their sleeps stay
        // off the UI thread.
        new Thread( new CameraSetupTask( this, holder ) ).start();
    }

    @Override
    public void surfaceDestroyed( final SurfaceHolder holder ) {
        // Set first so an openCamera retry loop still running stops trying to reopen the camera.
        released = true;
        Log.v( TAG_LOGMSG, "SURFACE DESTROYED" );
        if( camera != null ) {
            Log.v( TAG_LOGMSG, "Camera Release" );
            try {
                camera.stopPreview();
            } catch( RuntimeException e ) {
                AcraApplication.logErrorWithCause( TAG_LOGMSG, "Camera stop fail", e );
            }
        }
        if( camera != null ) {
            camera.release();
            camera = null;
        }
        // Clearing parameters makes applyParameters and getActiveFlashModes act as if no camera is
        // present until the next setup.
        parameters = null;
    }

    @Override
    public void surfaceChanged( final SurfaceHolder holder, int format, int width, int height ) {
        if( holder.getSurface() == null ) Log.v( TAG_LOGMSG, "SURFACE CHANGED - NULL SURFACE" );
    }

    /**
     * Sets the picture rotation from the display rotation and the camera facing.
     */
    @TargetApi( Build.VERSION_CODES.GINGERBREAD )
    public final void updateDisplayRotation() {
        if( camera != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO ) {
            final Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo( cameraId, info );
            // The facing is also saved in cameraInfo.top for later mirroring of front-camera
            // previews; the id check logs when camera id and facing constant differ.
            final int rotation = cameraInfo.left * 90, facing = cameraInfo.top = info.facing;
            if( cameraId != facing ) AcraApplication.logError( TAG_LOGMSG, cameraId + ". WRONG FACING " + facing );
            switch( facing ) {
            case Camera.CameraInfo.CAMERA_FACING_FRONT:
                Log.v( TAG_LOGMSG, "CAMERA new FRONT [\u00b0] = " + Integer.toString( rotation ) );
                // Example: display ROTATION_90 gives rotation 90, so a front camera picture is
                // rotated 270 - 90 = 180 degrees.
                setFotoCameraRotation( 270 - rotation );
                break;
            case Camera.CameraInfo.CAMERA_FACING_BACK:
                Log.v( TAG_LOGMSG, "CAMERA new BACK [\u00b0] = " + Integer.toString( rotation ) );
                final boolean nexus5x = isNexus5x();

                // Example: display ROTATION_0 gives 90 (270 on the Nexus 5x); ROTATION_270 gives 0
                // (180 on the Nexus 5x).
                final int adjust = cameraInfo.left == Surface.ROTATION_270 ?
                        (nexus5x ? 180 : 0) :
                        ((nexus5x ? 270 : 90) + rotation);
                setFotoCameraRotation( adjust );
                break;
            default: break;
            }
        }
    }

    private static boolean isNexus5x() { return Build.MODEL.equalsIgnoreCase( "Nexus 5x" ); }

    private int rotationRetries;

    /**
     * Tries to store the JPEG rotation up to four times in total. The counter is a field reset
     * only on success, so after four failures it stays at 3 and later calls get a single attempt
     * until one succeeds.
     */
    private void setFotoCameraRotation( int camera_rotation )
    {
        while( true )
        {
            Log.v( TAG_LOGMSG, "CAMERA ROTATION = " + camera_rotation );
            try{ parameters.setRotation( camera_rotation );  camera.setParameters( parameters ); rotationRetries = 0; }
            catch( RuntimeException ex )
            {   Log.v( TAG_LOGMSG, "ROTATION SET FAIL " + ex );
                if( rotationRetries < 3 ) { rotationRetries++; continue; }
            }
            break;
        }
    }

    public static void closeStreams() {
        try { if( previewStream != null ) previewStream.close(); } catch( IOException e ) {Log.e( TAG_LOGMSG,"preview byte array stream close", e );}
        try { if( previewBuffer != null ) previewBuffer.close(); } catch( IOException e ) {Log.e( TAG_LOGMSG,"preview byte array stream close", e );}
        try { if( pictureBuffer != null ) pictureBuffer.close();} catch( IOException e ) {Log.e( TAG_LOGMSG,"picture byte array stream close", e );}
    }

    public static int checkCameraFeature( final Context context ) {        //check camera features
        // Returns 1 or 0 rather than a boolean.
        return context.getPackageManager().hasSystemFeature( PackageManager.FEATURE_CAMERA ) ? 1 : 0;
    }

    @TargetApi( Build.VERSION_CODES.GINGERBREAD )
    public static int getNumberOfCameras() { return Camera.getNumberOfCameras(); }
    public static void setExifRotation( final int value ) { exifRotation = value; }
    public void setOneShotIntent( final boolean value ) { finishAfterCapture = value; }

    /**
     * saves a taken picture and forwards previews to the wear device off the UI thread
     */
    final class SavePictureTask extends AsyncTask<Object,Object,Bitmap> {
        private final transient File file;
        private final transient Context context;

        @Override
        protected final Bitmap doInBackground( final Object... jpegRotationAndFrameType ) {
            final boolean userCapture = file != null;
            if( jpegRotationAndFrameType[ 0 ] != null || userCapture ) {       // both camera preview & user touch trigger task
                if( !userCapture )
                    wear.showMessage( "P" );
                else {
                    final byte[] jpegData = (byte[]) jpegRotationAndFrameType[ 0 ];
                    // Example: cameraInfo.left 0 with bottom 0 gives (0+1) × 90 = 90; left 1 with
                    // bottom above 0 gives (3-1) × 90 = 180; ROTATION_270 always gives 0.
                    final int rotation = cameraInfo.left == Surface.ROTATION_270 ? 0 : ((cameraInfo.bottom > 0 ? 3-cameraInfo.left : cameraInfo.left+1) * 90);
                    Log.v( TAG_LOGMSG, exifRotation + ". Camera TO BE ROTATED by " + rotation );
                    // The JPEG is decoded and rotated only when EXIF rotation is enabled and a
                    // rotation is needed; otherwise the original bytes are saved unchanged.
                    final boolean decoded = exifRotation > 0 && rotation > 0;
                    Bitmap bitmap = null;
                    if( decoded ) {         //decode & rotate the jpeg
                        // outHeight 0 means bounds were never read, so the first capture fills the
                        // shared options with the JPEG's size and later captures reuse them.
                        if( decodeCache.decodeOptions.outHeight == 0 ) {                    //do this only the first time
                            decodeCache.decodeOptions.inJustDecodeBounds = true;
                            BitmapFactory.decodeByteArray( jpegData, 0, jpegData.length, decodeCache.decodeOptions );
                            decodeCache.decodeOptions.inJustDecodeBounds = false;       //now also decode the content
                        }
                        // Swapping width and height in the shared options makes them describe the
                        // image after a quarter turn.
                        if( rotation == 90 || rotation == 270 ) {
                            final int height = decodeCache.decodeOptions.outHeight;
                            decodeCache.decodeOptions.outHeight = decodeCache.decodeOptions.outWidth;       //swap height & width
                            decodeCache.decodeOptions.outWidth = height;
                        }
                        final Bitmap reusableBitmap = decodeCache.takeReusableBitmap();     //retrieve a previously built bitmap to save perf.
                        bitmap = BitmapUtils.decodeRotatedBytes( jpegData, rotation, decodeCache.decodeOptions, reusableBitmap );
                        if( bitmap == null ) {  //something went wrong during decoding, try to recover if possible
                            System.gc();    //suggest it by throwing out trash before trying again
                            bitmap = BitmapUtils.decodeRotatedBytes( jpegData, rotation, decodeCache.decodeOptions, reusableBitmap );
                        }
                    }
                    // Value 1 makes the UI thread schedule message 4 one second later; -1 or -2
                    // report whether the file was saved.
                    publishProgress( 1 );
                    // If decoding failed twice, the raw JPEG bytes are written instead of a
                    // bitmap.
                    final boolean saved = BitmapUtils.saveBitmapToFile( bitmap, bitmap != null ? null : jpegData, file );
                    publishProgress( saved ? -1 : -2 );
                    if( bitmap != null ) decodeCache.releaseToPool( bitmap );
                    // When EXIF rotation was never chosen and the saved file already carries an
                    // orientation tag, EXIF rotation is turned on and stored as a preference for
                    // later captures.
                    if( exifRotation == ExifInterface.ORIENTATION_UNDEFINED && BitmapUtils.readExifOrientation( file.getAbsolutePath() ) > 0 ) {
                        exifRotation = ExifInterface.ORIENTATION_ROTATE_90;
                        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );
                        prefs.edit().putBoolean( CameraScreenActivity.prefKeys[ 11 ], true ).apply();           //set autoexif preference
                    }
                }
                if( wear != null ) {
                    final Bitmap thumbnail = userCapture ? BitmapUtils.loadThumbnail( context, PhotoGallery.addToGallery( context, file ), 320, false ) : null;
                    final int previewSampleMode = userCapture ? 0 : (Integer) jpegRotationAndFrameType[ 2 ];
                    final String base64preview = userCapture ?
                            BitmapUtils.encodeBitmapToBase64( (ByteArrayOutputStream) jpegRotationAndFrameType[ 1 ], thumbnail ) :
                            BitmapUtils.encodeTransformedBitmap( (ByteArrayOutputStream) jpegRotationAndFrameType[ 1 ], (Bitmap) jpegRotationAndFrameType[ 0 ], cameraInfo.left,
                                    previewSampleMode == 0 ? 320 :
                                (previewSampleMode == 1 ? previewSize.right : previewSize.right / 2),
                            cameraInfo.top == Camera.CameraInfo.CAMERA_FACING_FRONT );
                    if( userCapture ) {
                        publishProgress( thumbnail );
                        wear.showStatus( 2, "Foto" );
                    }
                    final long timestamp = System.currentTimeMillis();
                    wear.showStatus( 2, base64preview );
                    final long timePassed = System.currentTimeMillis() - timestamp;
                    // Only full-size frames are throttled: if sending took 20 ms and the delay is
                    // 65 ms, the task sleeps 45 ms. On the serial executor this also holds back
                    // the next queued task.
                    if( previewSampleMode == 0 && minFrameDelay.bottom > 0 && timePassed < minFrameDelay.bottom )
                        try { Thread.sleep( minFrameDelay.bottom - timePassed ); } catch( InterruptedException e ){}
                } else
                    Log.v( TAG_LOGMSG, "Taken Img File NO GEAR UPLOAD");
            }
            return null;
        }

        @Override
        protected final void onPostExecute( final Bitmap result ) {
            super.onPostExecute( result );
            // Preview frames (no file) were already sent to Cloud Vision by PreviewFrameTask.
            if( cloudVisionEnabled && file != null ) {
                final CloudVisionTask task = new CloudVisionTask( file, null );
                if( hasExecutorApi ) task.executeOnExecutor( AsyncTask.SERIAL_EXECUTOR );
                else task.execute();
            }
        }

        @Override
        protected final void onProgressUpdate( final Object... status ) {
            super.onProgressUpdate( status );
            final Object param = status[0];
            if( param instanceof Integer ) {
                final CameraScreenActivity host = (CameraScreenActivity) context;
                final int value = (Integer)param;
                if( value == -1 ) {
                    final String saveName = file.getName();
                    if( !host.ratingOpen ) {
                        // The number parsed from the file name counts saved photos; it is stored,
                        // and the rating dialog appears after the 2nd and 5th photo unless a
                        // dialog is already open or the activity is finishing.
                        final int ratingCount = ImageFileFilter.parseNumber( saveName );
                        PrefsWriter.putInt( PreferenceManager.getDefaultSharedPreferences( host ), "RatingPhotoIndex", ratingCount );
                        if( !host.isFinishing() && (ratingCount == 2 || ratingCount == 5) ) {
                            host.ratingDialog = host.createRatingDialog( ratingCount );
                            host.ratingDialog.show();
                        }
                    }
                    // In one-shot mode the activity closes after the first successful save.
                    if( finishAfterCapture ) host.finish();
                } else if( value == 1 ) {
                    host.uiHandler.sendMessageDelayed( host.uiHandler.obtainMessage( 4 ), 1000L );
                }
            } else if( param instanceof Bitmap && wear != null )
                wear.setPreviewBitmap( (Bitmap)param );
        }

        SavePictureTask( final File imageFile ) {
            file = imageFile;
            this.context = getContext();
        }

    }

    public interface ModeSelector {
        String select( boolean[] fotoModes );
    }

    /**
     * task to decode raw camera preview frames
     */
    final class PreviewFrameTask extends AsyncTask<Object,Void,Object[]> {
        @Override
        protected final Object[] doInBackground( final Object[] data ) {
            final FrameTiming sample = (FrameTiming) data[ 2 ];
            final long startTime = sample.lastFrameTime;
            sample.lastFrameTime = System.currentTimeMillis();
            // The first frame has no previous time, so its interval is 0 and it is not counted.
            final int frameInterval = (int) (startTime != 0 ? sample.lastFrameTime - startTime : 0);     //get time between frames being analyzed
            if( frameInterval > 0 ) {            //skip the first frame
                sample.frameCount++;
                sample.totalElapsed += frameInterval;
            }
            // Thresholds are recomputed at counts 1, 11, 21 and so on; the count is at least 1
            // there, so the division is safe. Example: a first interval of 100 ms gives a total of
            // 250 over 1 frame, so fast is 240 and slow is 317.
            if( (sample.frameCount % 10) == 1 ) {              //recalculate Thresholds every 10 frames
                final int avgDuration = sample.totalElapsed / sample.frameCount;
                sample.fastThreshold = (int) (avgDuration * .96);     //if lower than average
                sample.slowThreshold = (int) (avgDuration * 1.27);    //if much higher than average
            }
            // Frames arriving faster than usual decode at full detail (0); slower ones add 1 or 2
            // to the base sample value, giving smaller images.
            final int sampleSize = frameInterval < sample.fastThreshold ? 0 : (frameInterval < sample.slowThreshold ? 1: 2);           //build images with different sizes
            final Bitmap bitmap = BitmapUtils.decodeYuvImage( new YuvImage( (byte[]) data[ 0 ], ImageFormat.NV21, previewSize.left, previewSize.top, null ), cropRect,
                                                              previewSize.bottom+sampleSize, (ByteArrayOutputStream) data[ 1 ] );
            return new Object[] { cloudVisionEnabled ? BitmapUtils.rotateAndScaleBitmap( bitmap, 3, 480, false, true ) : bitmap, bitmap, sampleSize };
        }

        @TargetApi( Build.VERSION_CODES.HONEYCOMB )
        @Override
        protected final void onPostExecute( final Object[] new_bitmap ) {
            super.onPostExecute( new_bitmap );
            if( new_bitmap[0] instanceof Bitmap && cloudVisionEnabled ) {
                final CloudVisionTask task = new CloudVisionTask( null, (Bitmap) new_bitmap[0] );
                if( hasExecutorApi) task.executeOnExecutor( AsyncTask.SERIAL_EXECUTOR );         //synchronized exec.
                else task.execute();
            }
            // Frames go to the consumer only while it is busy, using the shared previewStream for
            // encoding.
            if( new_bitmap[1] instanceof Bitmap && wear != null && wear.isBusy() ) {
                final SavePictureTask frame = new SavePictureTask( null );
                if( hasExecutorApi ) frame.executeOnExecutor( AsyncTask.SERIAL_EXECUTOR, new_bitmap[1], previewStream, new_bitmap[2] );
                else frame.execute( new_bitmap[1], previewStream, new_bitmap[2] );
            }
        }
    }

    /** compresses a picture and posts it to Cloud Vision label detection */
    final class CloudVisionTask extends AsyncTask<Object,Object,byte[]> {
        final CameraPreview preview = CameraPreview.this;
        private final transient File file;
        private final transient Bitmap bitmap;

        @Override
        protected final byte[] doInBackground( final Object... params ) {
            // A saved file is reloaded at 640, while a preview bitmap is used directly; either
            // source is recycled after compression at JPEG quality 70.
            final Bitmap compressSource = bitmap == null ? BitmapUtils.loadFileBitmap( file.getAbsolutePath(), 640 ) : bitmap;
            final ByteArrayOutputStream out = new ByteArrayOutputStream();              // convert to byte[]
            compressSource.compress( Bitmap.CompressFormat.JPEG, 70, out );
            Log.v( TAG_LOGMSG, "created Cloud Vision request object, sending request" );
            compressSource.recycle();
            return out.toByteArray();
        }

        @Override
        protected final void onPostExecute( final byte[] jpegBytes ) {
            // add the api key to the vision object
            final VisionRequest request = new VisionRequest( "LABEL_DETECTION", Base64.encodeToString( jpegBytes, Base64.NO_WRAP ) );
            // The call is queued asynchronously, and its result is handled by
            // VisionResponseCallback.
            AcraApplication.getVisionApi().analyzeLabels( "YOUR_CLOUD_VISION_API_KEY", request ).enqueue( new VisionResponseCallback( this ) );
        }

        CloudVisionTask( final File file, final Bitmap image ) {
            this.file = file;
            bitmap = image;
        }
    }

    /** structure to hold frame times */
    static final class FrameTiming {
        long lastFrameTime;
        int frameCount;
        int totalElapsed = 150;       //initial accumulated frame time
        int fastThreshold = totalElapsed;
        int slowThreshold = 185;

        private FrameTiming() {}
    }

}
