/*
 * Runs the full-screen camera screen, which takes a photo after a double clap and a timed
 * countdown, and ties together the camera preview, a microphone reader thread, the accelerometer
 * and a set of toggle menus. One static state value (awaiting clap, menu, countdown, blocked by
 * shake, stopping and others) decides how every input is handled: clap and shake callbacks from
 * SoundLevelMonitor, clicks, toggle changes and countdown ticks. Delayed or follow-up work is
 * posted to uiHandler as numbered messages. onCreate checks login and permissions and reads
 * settings, onPostCreate binds the views, onResume starts the camera, the audio and the sensor,
 * and onPause releases them and saves the settings.
 */
package com.obvirix.snapclap;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obvirix.snapclap.audio.AudioReaderTask;
import com.obvirix.snapclap.audio.Recorder;
import com.obvirix.snapclap.camera.CameraPreview;
import com.obvirix.snapclap.clap.ClapDetector;
import com.obvirix.snapclap.clap.SoundLevelMonitor;
import com.obvirix.snapclap.fragment.CircleDrawable;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Fullscreen camera activity.
 */
public class CameraScreenActivity extends AppCompatActivity implements SoundPool.OnLoadCompleteListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener, SoundLevelMonitor.ClapListener, CameraPreview.ModeSelector {

	/**
	 * Static, so every instance shares it and it outlives recreation of the activity; it holds one
	 * of the state constants declared further down and starts at 0 (AWAITING_CLAP).
	 */
	private static int currentState;

	/**
	 * Keys for preferences.
	 */
    public final static String[] prefKeys = {null, "COBRA", "GRID", "SENSITIVITY_DEF", "SENSITIVITY_MAN", "CAMERA_INDEX", "FAST_SHARE", "FAST_PREVIEW", "FLASH_MODE", "TIME_TO_WAIT", "MARKET_OPEN", "IMG_TO_ROTATE", "USER_LOGGED_IN", "TUTORIAL_DONE", "LANG"};

    /**
     * Read from prefKeys[1] in onCreate and written back in savePreferences.
     */
    private boolean cobraEnabled;
    private boolean userLoggedIn;
    /**
     * onCreate forces this to true together with CameraPreview.enableFastPreview, and
     * savePreferences stores it under prefKeys[7].
     */
    private boolean fastPreviewEnabled = true;
    boolean fastShareEnabled = true;
    /**
     * Clap sensitivity from the seek bar, default 60, saved under prefKeys[4]; it changes only
     * when a drag on the bar ends.
     */
    private int sensitivity;

	/**
	 * startCountdown replaces this with a new timer each time it begins one; a cancelled timer
	 * stays here with its cancelled flag set.
	 */
	ShutterCountdown shutterCountdown;
    /**
     * Follows the watch toggle; set in onCheckedChanged and read by onResumeCapture and
     * setWatchConnected.
     */
    private boolean watchConnected;
    boolean userPanelOpen;
	
	/**
	 * cameraIndex is the camera passed to startCamera and is saved under prefKeys[5]; cameraCount
	 * is filled in onPostCreate and bounds flipCamera.
	 */
	private int cameraIndex, cameraCount;

	/**
	 * Stays null when onCreate set no layout, which is the case while permissions are being
	 * requested; the null checks across the class depend on this.
	 */
	CameraPreview cameraPreview;
    
    /**
     * soundPool plays the countdown beep; soundLoaded turns true once loading ends, and ticks
     * before that play no sound.
     */
    private SoundPool soundPool;
    private int beepSoundId;
    private boolean soundLoaded;
    
    /**
     * Beep volume as a fraction from 0 to 1 of the music stream's volume, computed on the first
     * tick that finds it at 0.
     */
    private float volumeLevel;

    /**
     * Created by the first onResume and dropped in onDestroy; onPause uses it without a null check
     * because onResume always runs before it.
     */
    SoundLevelMonitor soundMonitor;
    
    /**
     * Flag for the "How it works" tutorial mode.
     */
    boolean tutorialMode;
    /**
     * Loaded from prefKeys[13]; once true, the Tutorial intent action no longer opens the
     * walkthrough.
     */
    private boolean tutorialDone;

    /**
     * Latest seek bar value during a drag, committed to sensitivity by onStopTrackingTouch.
     */
    private int pendingSensitivity;
	/**
	 * Countdown length in seconds: 2, 4 or 6 from the buttons, default 4, saved under prefKeys[9].
	 */
	int timerDelay;
    
	/**
	 * Order matters: fullscreenViews holds these views at the same indices, and the code uses
	 * index 7 (abFlipCamera), index 14 (abButtonGallery) and indices 13 onward (the controls that
	 * rotate) directly.
	 */
	static final int [] mainViewIds = {R.id.controlsPanel,
		R.id.fullscreenContent, R.id.flashModeAuto, R.id.flashModeOn, R.id.flashModeOff, R.id.logoFrame,
		R.id.actionDone, R.id.abFlipCamera, R.id.sensitivityBtnFrame, R.id.watchBtnFrame, R.id.userBtnFrame,
        R.id.marketBtnFrame, R.id.marketBtn, R.id.countdownText, R.id.abButtonGallery, R.id.abButtonFlipCamera, R.id.abButtonFlashMode,
        R.id.flashModeTextAuto, R.id.flashModeTextOn, R.id.flashModeTextOff};

	/**
	 * Index map used throughout the class: 0 settings, 1 timer, 2 sensitivity, 3 user, 4 watch,
	 * and 5 to 7 the 2 s, 4 s and 6 s timer choices.
	 */
	private final static int [] toggleButtonIds = {R.id.abButtonSettings, R.id.timerBtn, R.id.sensitivityBtn,
        R.id.userBtn, R.id.watchBtn, R.id.timerButton2s, R.id.timerButton4s, R.id.timerButton6s};
	
	/**
	 * Bound lazily the first time the user toggle changes.
	 */
	private final static int [] userMgmtButtonIds = {R.id.howItWorks, R.id.shareTheApp, R.id.logout};

	/**
	 * Bound lazily on the first setTutorialMode call; index 0 is the Done action, which is exempt
	 * from the tablet padding reset.
	 */
	private final static int [] tutorialViewIds = {R.id.actionDone, R.id.tutorialSwipe, R.id.tutorialSetup, R.id.tutorialRemote, R.id.tutorialLogoTap};

	/**
	 * Index 0 is the centre logo; parts 1 and 2 show in orientations 0 and 1, parts 3 and 4 in
	 * orientations 2 and 3.
	 */
	private final static int [] logoViewIds = {R.id.logoCenter, R.id.logoSnap1, R.id.logoClap1, R.id.logoSnap2, R.id.logoClap2};
	
	/**
	 * Indexed by flashMode (0 auto, 1 on, 2 off), the same order used by flashModeName and
	 * flashModeLabels.
	 */
	private final static int [] flashIconIds = {R.drawable.ic_flash_auto, R.drawable.ic_flash_active, R.drawable.ic_flash};

	/**
	 * Parallel to the id arrays above and filled in onPostCreate; entries stay null until then.
	 */
	final View[] fullscreenViews = new View[mainViewIds.length];
	final CompoundButton[] toggleButtons = new CompoundButton[toggleButtonIds.length];
    private final View[] userMgmtViews = new View[userMgmtButtonIds.length];
	private final TextView[] tutorialTextViews = new TextView[tutorialViewIds.length];
	final View[] logoViews = new View[logoViewIds.length];

	private View sensitivityFrame, timeToWaitButtons, settingsButtons, userMgmtButtons, howItWorksFrame, emptyButtonsFrame;
    private View flashModesContainer;
    /**
     * Cached in onPostCreate so that applyDeviceOrientation can change its margins in place and
     * apply it again.
     */
    LinearLayout.LayoutParams logoLayoutParams;
    /**
     * Kept from onCreate only when a soft navigation bar exists; setTutorialMode hands it to the
     * tutorial spacer and then clears it.
     */
    private ViewGroup.LayoutParams navBarLayoutParams;
    View flashModeButton;
    private ImageView flashModeIcon;
    TextView msgTextView;
    private TextView visionKeywordsView;
    private TextView countdownText;
    private View countdownBg;
    ImageView userAvatarImage;
    private Bitmap avatarBitmap;
    private Typeface typeface;
    private String[] flashModeLabels;
    /**
     * Visibility the flash mode button returns to when tutorial mode ends.
     */
    int flashModeVisibility;
    
    private GestureDetector gestureDetector;
    private OrientationEventListener orientationListener;

    /**
     * Read from the hasRatingOpen preference; when true, onCreate does not offer the rating
     * dialog.
     */
    public boolean ratingOpen;
	public AlertDialog ratingDialog;

	/**
	 * Pixel sizes from dimension resources: galleryBtnSize for the round image on the gallery
	 * button, avatarSize for the user avatar.
	 */
	private int galleryBtnSize;
	int avatarSize;
	/**
	 * Set when the gallery or share was launched; while either is set, the gallery button does
	 * nothing, and onResume clears both.
	 */
	boolean galleryOpened, shareOpened;
    /**
     * flashMode is 0 auto, 1 on or 2 off; logoPadding is the margin applied to the logo on its
     * lower or upper side.
     */
    int flashMode, logoPadding;
    /**
     * Last angle from applyDeviceOrientation, applied to the countdown again when a countdown
     * starts.
     */
    float rotationAngle;

    /**
     * A flash mode that was saved but not supported by the current camera, or -1; select()
     * switches back to it whenever a camera supports it.
     */
    private int lastFlashModeIndex = -1;
	private FirebaseAnalytics analytics;
	/**
	 * Used for app indexing: built in onCreate, connected in onStart and disconnected in onStop.
	 */
	private GoogleApiClient googleApiClient;

	/**
	 * Message handler of the camera screen.
	 */
	public final Handler uiHandler = new Handler(new CameraMessageHandler(this));

    public static void startCameraScreen(Context context){
        // A null context does nothing; FLAG_ACTIVITY_NEW_TASK lets a context that is not an
        // activity, such as the application, start this screen.
        if(context != null){
            context.startActivity(new Intent(context, CameraScreenActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * Returns true when the top task's top activity belongs to the package of ctx. The
     * list from getRunningTasks(1) is indexed without an emptiness check.
     */
    public static boolean isAppInForeground(Context ctx){
        if(ctx != null){
            ActivityManager am = (ActivityManager) ctx.getSystemService(ACTIVITY_SERVICE);
            // getRunningTasks(1) asks only for the topmost task.
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
            return ctx.getPackageName().equals(tasks.get(0).topActivity.getPackageName());
        }
        return false;
    }

	/**
	 * Lights the torch during the countdown if available and schedules the next countdown step.
	 */
	static void countdownStep(CameraScreenActivity activity, int secondsRemaining){
		// Torch mode keeps the light on during each countdown step; a camera without a torch keeps
		// its current flash setting.
		if(activity.cameraPreview != null){
			final CameraPreview preview = activity.cameraPreview;
			if(preview.torchAvailable){
				preview.setFlashMode("torch");
			}
		}
		// Message 8 carries the remaining seconds in arg1 and is posted after 100 ms for the last
		// step (0 or less) and after 200 ms otherwise.
		activity.uiHandler.sendMessageDelayed(activity.uiHandler.obtainMessage(8, secondsRemaining, 0), secondsRemaining <= 0 ? 100L : 200L);
	}

	/**
	 * Rotates the controls and the logo to the device orientation and passes the orientation to the camera preview.
	 */
	static void applyDeviceOrientation(CameraScreenActivity activity, int orientation, int displayRotation){
		logState("ANIM TO = " + orientation);
		// View.setRotation needs API 11, so older devices get only the preview update below.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			// Worked example: displayRotation 1 with orientation 0 gives (1 - 0) * 90 = 90
			// degrees; displayRotation 0 with orientation 3 gives -270, because the float
			// remainder keeps the sign. An odd display rotation adds a quarter turn.
			final float angle = ((displayRotation % 2 == 1 ? 1 : 0) - orientation) * 90.0F % 360.0F;
			// Indices 1 to 4 are the timer, sensitivity, user and watch toggles; the settings
			// toggle at 0 is not rotated.
			for(int i = 1; i < 5; i++){
				if(activity.toggleButtons[i] != null){
					activity.toggleButtons[i].setRotation(angle);
				}
			}
			// In portrait (0) the logo gets bottom padding, and upside down (2) it gets top
			// padding, so it stays clear of the edge. The shared logoLayoutParams must be
			// reapplied for the change to take effect.
			activity.logoLayoutParams.bottomMargin = orientation == 0 ? activity.logoPadding : 0;
			activity.logoLayoutParams.topMargin = orientation == 2 ? activity.logoPadding : 0;
			activity.logoViews[0].setLayoutParams(activity.logoLayoutParams);
			activity.logoViews[0].setRotation(angle);
			// Orientations 2 and 3 swap which pair of logo parts is visible, and only the visible
			// pair is rotated below.
			final boolean flipped = orientation >= 2;
			activity.logoViews[1].setVisibility(flipped ? View.GONE : View.VISIBLE);
			activity.logoViews[2].setVisibility(flipped ? View.GONE : View.VISIBLE);
			activity.logoViews[3].setVisibility(flipped ? View.VISIBLE : View.GONE);
			activity.logoViews[4].setVisibility(flipped ? View.VISIBLE : View.GONE);
			activity.logoViews[flipped ? 3 : 1].setRotation(angle);
			activity.logoViews[flipped ? 4 : 2].setRotation(angle);
			// From index 13 onward, mainViewIds lists the countdown, gallery, flip camera and
			// flash mode controls, which turn with the device.
			for(int i = 13; i < mainViewIds.length; i++){
				activity.fullscreenViews[i].setRotation(angle);
			}
			activity.rotationAngle = angle;
			// The countdown text takes this angle only while a countdown runs; otherwise
			// applyRotation sets it back to 0.
			activity.applyRotation(angle);
		}
		if(activity.cameraPreview != null){
			final CameraPreview preview = activity.cameraPreview;
			// The orientation is handed over through static rectangles on CameraPreview. Zeroing
			// cropRect's right and bottom happens before the preview is invalidated.
			CameraPreview.cameraInfo.left = orientation;
			CameraPreview.cameraInfo.right = displayRotation;
			CameraPreview.cropRect.right = 0;
			CameraPreview.cropRect.bottom = 0;
			preview.invalidate();
			// The preview is reoriented immediately only when exifRotation is 0.
			if(CameraPreview.exifRotation == ExifInterface.ORIENTATION_UNDEFINED){
				preview.updateDisplayRotation();
			}
		}
	}

	static void setFullscreenViewVisible(CameraScreenActivity activity, int index, boolean visible){
		// GONE rather than INVISIBLE, so a hidden view also gives up its layout space; index
		// follows mainViewIds.
		activity.fullscreenViews[index].setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	static void setUserAvatar(CameraScreenActivity activity, Bitmap bitmap){
		// The avatar is drawn round at avatarSize pixels.
		activity.userAvatarImage.setImageDrawable(new CircleDrawable(activity.getResources(), bitmap, activity.avatarSize));
	}

	static void displayMessage(CameraScreenActivity activity, String text){
		activity.showMessage(text);
	}

	static void logVerbose(String message, Throwable e){
		Log.v("CameraScreenActivity", message, e);
	}

	static void logMessage(String message){
		logState(message);
	}

	static void hideFlashModes(CameraScreenActivity activity){
		activity.showFlashModes(false);
	}

	/**
	 * Starts the shutter countdown unless one is already running.
	 */
	static void startCountdown(CameraScreenActivity activity){
		// Ignored while stopping or in the tutorial; the flash picker and settings close even when
		// a countdown is already running.
		if(!isState(IS_STOPPING) && !activity.tutorialMode){
			activity.showFlashModes(false);
			activity.uncheckToggle(0);
			logState("COUNTDOWN - START = ".concat(isState(IN_COUNTDOWN) ? "ALREADY IN RUN" : "NOT IN RUN"));
			if(!isState(IN_COUNTDOWN)){
				setState(IN_COUNTDOWN);
				activity.cancelShutterMessage();
				// The extra 60 ms keeps each tick just above a whole second. With timerDelay 4 the
				// timer runs 4060 ms; ticks with about 4060, 3060, 2060 and 1060 ms left show 4,
				// 3, 2 and 1, and onFinish shows 0.
				activity.shutterCountdown = activity.new ShutterCountdown(activity.timerDelay * 1000L + 60L);
				activity.shutterCountdown.start();
				// With the state now IN_COUNTDOWN, the countdown text takes the current device
				// angle.
				activity.applyRotation(activity.rotationAngle);
			}
		}
	}

	static void scheduleShutter(CameraScreenActivity activity){
		// Does nothing while blocked by a shake. Otherwise any queued message 2 is dropped, the
		// shutter is blocked if it was awaiting a clap or auto-shooting, and a single message 2
		// follows one second later.
		if(!isState(BLOCKED_BY_SHAKE)){
			activity.cancelShutterMessage();
			blockShutter();
			activity.uiHandler.sendMessageDelayed(activity.uiHandler.obtainMessage(2), 1000L);
		}
	}

	static boolean closeSettings(CameraScreenActivity activity){
		// True only if the settings toggle was checked and has now been unchecked.
		return activity.uncheckToggle(0);
	}

	static boolean markShareOpened(CameraScreenActivity activity){
		// Always returns true; while shareOpened is set, the gallery button does not open the
		// gallery.
		activity.shareOpened = true;
		return true;
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// onClap acts only in AWAITING_CLAP, so claps are ignored from here until onResume reaches
		// its last step.
		setState(IN_MENU);
		logState("ON CREATE - READing SHARED PREFS");
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		final Resources resources = getResources();
		Configuration config = resources.getConfiguration();
		// With fontScale pinned to 1, text is sized as if the system font size were the default.
		config.fontScale = 1.f;
		resources.updateConfiguration(config, resources.getDisplayMetrics());

		// Read through readBoolPref, so a saved state that holds the key wins over shared
		// preferences.
		userLoggedIn = readBoolPref(prefs, savedInstanceState, 12);

		// Staying on this screen needs both the stored login flag and a non-empty authMethod;
		// otherwise the else branch clears the flag and opens TabbedActivity.
		if(userLoggedIn && !TextUtils.isEmpty(prefs.getString("authMethod", null))){
			if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED){
				// A permission is not granted. Request it.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, 1);
			}else{
				// Permissions are already granted. Go.
				setContentView(R.layout.activity_camera_screen);
				// Below Marshmallow the application loaded the gallery at startup.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ((AcraApplication) getApplication()).loadGallery(null);
				// Defaults when nothing is stored: camera 0, sensitivity 60, flash mode 0 (auto),
				// and a timer of 4 seconds, read below.
				cameraIndex = readIntPref(prefs, savedInstanceState, 5, 0);
				cobraEnabled = readBoolPref(prefs, savedInstanceState, 1);
				sensitivity = readIntPref(prefs, savedInstanceState, 4, 60);
				flashMode = readIntPref(prefs, savedInstanceState, 8, 0);
				fastPreviewEnabled = true;
				CameraPreview.enableFastPreview();
				tutorialDone = readBoolPref(prefs, savedInstanceState, 13);
                ratingOpen = prefs.getBoolean("hasRatingOpen", false);
                final int successShareCount = prefs.getInt("RatingPhotoIndex", 0);
                int restartsCount = prefs.getInt("RatingRejectRestart", 0);
                // Worked example: once there are more than 5 successful shares, the dialog is
                // offered with the restart counter at 0 and then at 1, writing 1 and 2; at 2 it
                // stops, so it appears on at most two launches while hasRatingOpen stays false.
                if(!ratingOpen && successShareCount > 5 && restartsCount < 2){
                    PrefsWriter.putInt(prefs, "RatingRejectRestart", ++restartsCount);
                    // Any dialog still held is dismissed before a new one replaces it; because the
                    // count is above 5 here, createRatingDialog picks the request-to-rate text.
                    if(ratingDialog != null) ratingDialog.dismiss();
                    ratingDialog = createRatingDialog(successShareCount);
                    ratingDialog.show();
                }
				timerDelay = readIntPref(prefs, savedInstanceState, 9, 4);
				// The IMG_TO_ROTATE preference chooses a 90-degree EXIF rotation or none
				// (ORIENTATION_UNDEFINED, which is 0).
				CameraPreview.setExifRotation(readBoolPref(prefs, savedInstanceState, 11) ? ExifInterface.ORIENTATION_ROTATE_90 : ExifInterface.ORIENTATION_UNDEFINED);
				logoPadding = resources.getDimensionPixelSize(R.dimen.paddingLogo);

				// On devices without a hardware home key, size the spacer to the soft navigation bar.
				final View navBarSpacer = findViewById(R.id.bottomNavSpacer);
				// Below KitKat, or on a device with a hardware home key, the spacer is removed
				// entirely.
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME)){
					navBarSpacer.setVisibility(View.GONE);
				}else{
					navBarLayoutParams = navBarSpacer.getLayoutParams();
					// navigation_bar_height is a platform dimension looked up by name; if it is
					// missing, the id is 0 and the spacer gets height 0.
					final int navBarId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
					navBarLayoutParams.height = navBarId > 0 ? resources.getDimensionPixelSize(navBarId) : 0;
					navBarSpacer.setLayoutParams(navBarLayoutParams);
				}

				// Built here but connected only in onStart.
				googleApiClient = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();

				analytics = FirebaseAnalytics.getInstance(this);

				// Start the preview animation after 2 seconds.
				final TextView gifImg = (TextView) findViewById(R.id.gifImgPreview);
				gifImg.postDelayed(new ClapAnimationRunner(this, gifImg), 2000);

				final Intent intent = getIntent();
				intent.getAction();
				intent.getData();
			}
		}else{
			// User is not logged in. Go login screen.
			if(userLoggedIn){
				PrefsWriter.putBoolean(this, prefKeys[12], false);
			}
			// finish removes this activity, so pressing Back on the next screen does not return
			// here.
			startActivity(new Intent(this, TabbedActivity.class));
			finish();
		}
	}

	@Override
	@SuppressLint("NewApi")
	protected void onPostCreate(Bundle savedInstanceState){
		super.onPostCreate(savedInstanceState);

		// findViewById finds nothing when onCreate set no layout, which leaves cameraPreview null
		// for the whole life of this instance.
		cameraPreview = (CameraPreview) findViewById(R.id.fullscreen_surface);

		final int rotation = getWindowManager().getDefaultDisplay().getRotation();
		orientationListener = new OrientationListener(this, this, rotation);
		// Orientation events are enabled only if the sensor can report them.
		if(orientationListener.canDetectOrientation()){
			orientationListener.enable();
		}

		// Below Gingerbread (API 9) the camera count comes from checkCameraFeature.
		cameraCount = Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD ? CameraPreview.checkCameraFeature(this) : CameraPreview.getNumberOfCameras();

		flashModesContainer = findViewById(R.id.flashModesContainer);
		flashModeButton = findViewById(R.id.abFlashMode);
		flashModeIcon = (ImageView) findViewById(R.id.abFlashModeIcon);

		// From Marshmallow on, view binding continues only when the flash icon view was found.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M || flashModeIcon != null){
			final String flashModePrefix = getString(R.string.flash);
			// Labels follow the flashMode order; for flashMode 2 the message is the flash string,
			// a space, then the off string.
			flashModeLabels = new String[]{
					flashModePrefix.concat(" ").concat(getString(R.string.flashMode_auto)),
					flashModePrefix.concat(" ").concat(getString(R.string.flashMode_on)),
					flashModePrefix.concat(" ").concat(getString(R.string.flashMode_off))};
			updateFlashIcon();

			// Every listed view and toggle must exist in the layout; each gets this activity as
			// its listener, so onClick and onCheckedChanged dispatch on the view id.
			for(int i = 0; i < mainViewIds.length; i++){
				final View v = findViewById(mainViewIds[i]);
				fullscreenViews[i] = v;
				v.setOnClickListener(this);
			}

			for(int i = 0; i < toggleButtonIds.length; i++){
				final CompoundButton btn = (CompoundButton) findViewById(toggleButtonIds[i]);
				toggleButtons[i] = btn;
				btn.setOnCheckedChangeListener(this);
			}

			for(int i = 0; i < logoViewIds.length; i++){
				logoViews[i] = findViewById(logoViewIds[i]);
			}

			msgTextView = (TextView) findViewById(R.id.msgTxtView);
			visionKeywordsView = (TextView) findViewById(R.id.visionKeywords);
			timeToWaitButtons = findViewById(R.id.timeToWaitButtons);

			// Runs after the toggles are bound, because setTimerDelay checks one of the timer
			// buttons and labels the timer toggle.
			setTimerDelay(timerDelay);

			// Must come after logoViews is filled; applyDeviceOrientation changes these params in
			// place.
			logoLayoutParams = (LinearLayout.LayoutParams) logoViews[0].getLayoutParams();

			// Restores the user button from userPanelOpen, which is set in the userBtn branch
			// of onCheckedChanged.
			toggleButtons[3].setChecked(userPanelOpen);

			// dispatchTouchEvent gives every touch to this detector first.
			gestureDetector = new GestureDetector(this, new FlingGestureListener(this));
			settingsButtons = findViewById(R.id.settingsButtons);
			userMgmtButtons = findViewById(R.id.userMgmtButtons);
			howItWorksFrame = findViewById(R.id.howItWorksFrame);
			emptyButtonsFrame = findViewById(R.id.emptyButtonsFrame);
			userAvatarImage = (ImageView) userMgmtButtons.findViewById(R.id.userAvatarImage);
			countdownText = (TextView) findViewById(R.id.countdownText);
			countdownBg = findViewById(R.id.countdownBg);
			sensitivityFrame = findViewById(R.id.sensitivitySeekBarFrame);

			final SeekBar sensitivityBar = (SeekBar) findViewById(R.id.sensitivitySeekBar);
			// The bar starts at the stored sensitivity; its changes reach the detector only when a
			// drag ends.
			sensitivityBar.setProgress(sensitivity);
			sensitivityBar.setOnSeekBarChangeListener(this);

			// The hardware volume keys control the music stream on this screen, the same stream
			// whose level sets the beep volume.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
            //noinspection deprecation
            soundPool = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? new SoundPool(2, AudioManager.STREAM_ALARM, 0) :
                   new SoundPool.Builder().setMaxStreams(2)
                            .setAudioAttributes(new AudioAttributes.Builder()
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                    .setUsage(AudioAttributes.USAGE_ALARM).build())
                            .build();
			// Loading is asynchronous; soundLoaded turns true in onLoadComplete.
			soundPool.setOnLoadCompleteListener(this);
			beepSoundId = soundPool.load(this, R.raw.beep_19, 1);

			galleryBtnSize = getResources().getDimensionPixelSize(R.dimen.galleryBtnSize);
			avatarSize = getResources().getDimensionPixelSize(R.dimen.userAvatarSize);
			setAvatarBitmap(null);

			final Intent intent = getIntent();
			if(intent != null && !Intent.ACTION_VIEW.equals(intent.getAction())){
			}
		}
	}

	@Override
	public void onLoadComplete(SoundPool soundPool, int sampleId, int status){
		// Any finished load sets the flag; neither status nor sampleId is checked, and the beep is
		// the only sound loaded.
		soundLoaded = true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev){
		// The gesture detector sees each touch first, and an event it consumes never reaches the
		// views. && binds tighter than ||, so a null detector falls through to normal dispatch.
		return gestureDetector != null && gestureDetector.onTouchEvent(ev) || super.dispatchTouchEvent(ev);
	}

	@Override
    public void onStopTrackingTouch(SeekBar seekBar){
        // A drag commits its final value once: the static SoundLevelMonitor setting takes effect
        // at once, and the field is saved in onPause.
        sensitivity = pendingSensitivity;
        SoundLevelMonitor.setSensitivity(pendingSensitivity);
    }

	@Override
	public final String select(boolean[] supportedFlashModes){
		// The preview calls this with support flags indexed like flashMode. Worked example: a
		// saved flashMode 1 (on) that is unsupported, with auto supported, gives
		// lastFlashModeIndex 1, flashMode 0 and the result auto; a later camera that supports on
		// brings flashMode back to 1.
		if(lastFlashModeIndex >= 0 && supportedFlashModes[lastFlashModeIndex]){
			flashMode = lastFlashModeIndex;
		}else if(!supportedFlashModes[flashMode]){
			// If the saved flash mode is not supported, then try AUTO. If it also is not supported, go OFF.
			lastFlashModeIndex = flashMode;
			flashMode = supportedFlashModes[0] ? 0 : 2;
		}
		// View updates go through runOnUiThread, so this method may be called from any thread.
		runOnUiThread(new UiStateRunnable(this, supportedFlashModes));
		return flashModeName(flashMode);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar){
		// A touch that moves nothing keeps the current value.
		pendingSensitivity = seekBar.getProgress();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		if(requestCode == 1){
			//noinspection ConstantConditions
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED){
				logState("PERMISSIONS GRANTED - restart");
				// Relaunching through the launcher intent runs onCreate again with the permissions
				// in place, so the layout gets set.
				finish();
				// Relaunch the app in a new, cleared task.
				startActivity(getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName()).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK).addCategory(Intent.CATEGORY_LAUNCHER));
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}else{
				// A refusal closes the screen.
				finish();
			}
		}else{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
        pendingSensitivity = progress;
    }

	/**
	 * Rotates the countdown, or resets its rotation when no countdown is running.
	 */
	private void applyRotation(float newAngle){
		rotateCountdown(!isState(IN_COUNTDOWN) ? 0.f : newAngle);
	}

	final void updateFlashIcon(){
		// Null when the icon is not in the layout.
		if(flashModeIcon != null){
			flashModeIcon.setImageResource(flashIconIds[flashMode]);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState){
		logState("onSaveInstanceState");
		// Nothing from prefKeys is put into outState here, so the saved-state branches of
		// readBoolPref and readIntPref find none of these keys from this method.
		super.onSaveInstanceState(outState);
	}

	/**
     * Save view setup to SharedPreferences.
     */
    final void savePreferences(){
    	// apply() updates the in-memory preferences at once and writes to disk in the background.
    	// Keys by index: 1 COBRA, 12 USER_LOGGED_IN, 6 FAST_SHARE, 7 FAST_PREVIEW, 4
    	// SENSITIVITY_MAN, 9 TIME_TO_WAIT, 5 CAMERA_INDEX, 8 FLASH_MODE.
    	PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(prefKeys[1], cobraEnabled)
                .putBoolean(prefKeys[12], userLoggedIn)
    			.putBoolean(prefKeys[6], fastShareEnabled)
                .putBoolean(prefKeys[7], fastPreviewEnabled)
    			.putInt(prefKeys[4], sensitivity)
    			.putInt(prefKeys[9], timerDelay)
				.putInt(prefKeys[5], cameraIndex)
				.putInt(prefKeys[8], flashMode)
				.apply();
    }

    /**
     * Values of currentState. A double clap fires the shutter only in AWAITING_CLAP; IS_STOPPING
     * makes clicks, toggles and new countdowns do nothing; logState prints the names.
     */
    final static int AWAITING_CLAP = 0, IN_MENU = 1, IN_COUNTDOWN = 2, IN_FOTO = 3, BLOCKED_BY_SHAKE = 4, IS_STOPPING = 5, IS_AUTO_SHOOT = 6;
    
    static boolean isState(int value){
        return currentState == value;
    }
    
    static void setState(int value){
        if(currentState != value){
            currentState = value;
        }
    }
	
	@Override
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onConfigurationChanged(Configuration newConfig){
	    super.onConfigurationChanged(newConfig);
	    logState("LANG = " + newConfig.locale.getDisplayName());
	}

	@Override
	protected void onStop(){
		logState("onStop");
		// The decode cache is cleared only when a preview exists, and the avatar bitmap is
		// recycled.
		if(cameraPreview != null) CameraPreview.clearDecodeCache();
		replaceAvatarBitmap(null);
		// setTutorialMode builds the typeface again only while its text views are still unbound.
		typeface = null;
		super.onStop();
		if(googleApiClient != null){
			// Ends the app indexing view started in onStart with an equal action, then
			// disconnects.
			AppIndex.AppIndexApi.end(googleApiClient, appIndexAction());
			googleApiClient.disconnect();
		}
	}

	@Override
	protected void onStart(){
		super.onStart();
		logState("onStart");

		if(googleApiClient != null){
			googleApiClient.connect();
			AppIndex.AppIndexApi.start(googleApiClient, appIndexAction());
		}

		AcraApplication.showNotification(this);

		// Only the screen with its layout (all permissions granted) takes the watch's commands.
		final Application application = getApplication();
		if(application instanceof AcraApplication && cameraPreview != null){
			final AcraApplication acraApplication = (AcraApplication) application;
			acraApplication.cameraActivity = this;
            acraApplication.loadThumbnails();
            acraApplication.refreshPhotoCount();
		}
	}

	@Override
    protected void onResume(){
    	logState("onRESUME");
        super.onResume();
		// The state is IN_MENU while the camera, audio and sensor start, so claps are ignored
		// until AWAITING_CLAP is set at the end.
		setState(IN_MENU);

		final Application application = getApplication();
		if(application instanceof AcraApplication){
			final AcraApplication acraApplication = (AcraApplication) application;
			if(cameraPreview != null) acraApplication.cameraActivity = this;
			// The Wearable client lives on the application object, so it is built once and reused
			// by later instances; connectGoogleApi runs on every resume.
			if(acraApplication.apiClient == null){
				AcraApplication.logVerbose("createGoogleApiClient - NEW CREATE");
				acraApplication.apiClient = new GoogleApiClient.Builder(acraApplication)
						// Request access only to the Wearable API
		                .addConnectionCallbacks(new GoogleConnectionCallbacks(acraApplication))
		                .addOnConnectionFailedListener(new ConnectionFailedListener(acraApplication))
		                .addApi(Wearable.API)
		                .build();
			}
			acraApplication.connectGoogleApi();
		}

		// The first resume creates the monitor with the saved sensitivity; later resumes reset the
		// existing one.
		if(soundMonitor == null){
			soundMonitor = new SoundLevelMonitor(this);
			SoundLevelMonitor.setSensitivity(sensitivity);
		}else{
			soundMonitor.reset();
		}

		if(cameraPreview != null){
            final Intent intent = getIntent();
            if(intent != null && intent.getAction() != null){
                final String intentAction = intent.getAction();
                logState(intentAction);
                // The Tutorial action opens the walkthrough only if it was never completed; any
                // other action turns on one-shot mode only when it is ACTION_IMAGE_CAPTURE.
                if("Tutorial".equals(intentAction)){
                    // Start in walkthrough mode (once).
                    if(!tutorialDone) setTutorialMode(true);
                }else{
                    cameraPreview.setOneShotIntent(MediaStore.ACTION_IMAGE_CAPTURE.equals(intentAction));
                }
            }
            // Passing this as the mode selector makes the preview call select() with the camera's
            // supported flash modes.
            cameraPreview.startCamera(cameraIndex, this);
		}

		if(soundMonitor != null){
			final SoundLevelMonitor monitor = soundMonitor;
			// The recorder survives pauses; onDestroy drops it together with the monitor.
			if(monitor.recorder == null){
				monitor.recorder = new Recorder();
			}
			final Recorder recorder = monitor.recorder;
			final ClapDetector detector = new ClapDetector(monitor);
			Log.i("AudioReader", "Reader: Start Thread");
			// When no input configuration opens, the innermost catch uses break to skip the reader
			// setup.
			startReader: {
				synchronized(recorder){
					// Try the input configurations one after another until one can be opened.
					try{
						// Order tried: default channel with 16-bit, default with 8-bit, mono with
						// 16-bit, then mono with 8-bit. Each failure is logged before the next
						// attempt.
						recorder.audioRecord = Recorder.createAudioRecord(AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT);
					}catch(IllegalArgumentException e){
						AcraApplication.logErrorWithCause("AudioReader", "Audio Record fail Def channelIn 16BitPCM", e);
						try{
							recorder.audioRecord = Recorder.createAudioRecord(AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_8BIT);
						}catch(IllegalArgumentException e1){
							AcraApplication.logErrorWithCause("AudioReader", "Audio Record fail Def channelIn 8BitPCM", e1);
							try{
								recorder.audioRecord = Recorder.createAudioRecord(AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
							}catch(IllegalArgumentException e2){
								AcraApplication.logErrorWithCause("AudioReader", "Audio Record fail Mono 16BitPCM", e2);
								try{
									recorder.audioRecord = Recorder.createAudioRecord(AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_8BIT);
								}catch(IllegalArgumentException e3){
									AcraApplication.logErrorWithCause("AudioReader", "Audio Record fail Mono 8BitPCM", e3);
									break startReader;
								}
							}
						}
					}
					// Two buffers of blockSize shorts are allocated, and the counters start at 0,
					// so the new thread begins with empty buffers and feeds the ClapDetector
					// through listener.
					recorder.blockSize = 512;
					recorder.readInterval = 64L;
					recorder.buffers = new short[2][recorder.blockSize];
					recorder.bufferIndex = 0;
					recorder.bufferCount = 0;
					recorder.listener = detector;
					// running is set under the recorder's lock before the thread starts; onPause
					// clears it under the same lock.
					recorder.running = true;
					recorder.readerThread = new Thread(new AudioReaderTask(recorder), "Audio Reader");
					recorder.readerThread.start();
				}
			}
			// The accelerometer is registered even when audio failed, so the monitor still gets
			// sensor data; SENSOR_DELAY_GAME asks for frequent updates.
			if(monitor.accelerometer == null){
				if(monitor.sensorManager == null){
					monitor.sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
				}
				monitor.accelerometer = monitor.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
				if(monitor.accelerometer != null){
					monitor.sensorManager.registerListener(monitor, monitor.accelerometer, SensorManager.SENSOR_DELAY_GAME);
				}
			}
		}

		// Coming back to this screen enables the gallery button again.
		galleryOpened = shareOpened = false;

		if(msgTextView != null) showMessage(null);

		// Closes a settings drawer left open before the pause.
		uncheckToggle(0);

		loadTimerDelay();

        // From here, a double clap fires the shutter.
        setState(AWAITING_CLAP);
    }

	final void setAvatarBitmap(Bitmap bmp){
		((ImageView) fullscreenViews[14]).setImageDrawable(new CircleDrawable(getResources(), bmp, galleryBtnSize));
		replaceAvatarBitmap(bmp);
	}

	private void replaceAvatarBitmap(Bitmap bmp){
		// The old bitmap is recycled before the swap, so nothing may draw it afterwards.
		if(avatarBitmap != null){
			avatarBitmap.recycle();
		}
		avatarBitmap = bmp;
	}

	/**
	 * Convert the flash mode index to the camera flash mode value.
	 */
	static String flashModeName(int value){
        // Returns the flash mode strings of the camera API; any index other than 0 or 1 gives off.
        return value == 0 ? "auto" : value == 1 ? "on" : "off";
    }

	@Override
	protected void onRestart(){
		logState("onRESTART");
		super.onRestart();
	}

	@Override
    protected void onPause(){
    	logState("onPAUSE");
        // Set first, so clicks, toggles and countdown starts arriving during teardown are ignored.
        setState(IS_STOPPING);

		final Application application = getApplication();
		if(application instanceof AcraApplication){
			final AcraApplication acraApplication = (AcraApplication) application;
			// Unregisters this screen from the application and reports the stop status.
			acraApplication.wearConnected = false;
			acraApplication.showStatus(1, "stop");
			acraApplication.cameraActivity = null;
		}

		if(cameraPreview != null) cameraPreview.stopCamera();
		// soundMonitor was created in onResume, which always runs before onPause.
		soundMonitor.reset();
		final SoundLevelMonitor monitor = soundMonitor;
		SoundLevelMonitor.log("STOP");
		// The sensor manager and accelerometer are cleared so the next onResume registers them
		// again.
		if(monitor.accelerometer != null){
			monitor.sensorManager.unregisterListener(monitor, monitor.accelerometer);
			monitor.sensorManager = null;
			monitor.accelerometer = null;
		}
		final Recorder recorder = monitor.recorder;
		Log.i("AudioReader", "Reader: Signal Stop");
		// Stop sequence: clear running under the lock, wait in join for the reader thread, then
		// release the AudioRecord under the lock.
		synchronized(recorder){
			recorder.running = false;
		}
		try{
			if(recorder.readerThread != null){
				recorder.readerThread.join();
			}
		}catch(InterruptedException ignored){}
		recorder.readerThread = null;
		synchronized(recorder){
			if(recorder.audioRecord != null){
				recorder.audioRecord.release();
				recorder.audioRecord = null;
			}
		}
		Log.i("AudioReader", "Reader: Thread Stopped");
        super.onPause();
        // The countdown is cancelled and the preferences saved after super.onPause; a screen that
        // only asked for the permissions read no settings and saves none.
        cancelCountdown();
        if(ratingDialog != null) ratingDialog.dismiss();
        if(cameraPreview != null) savePreferences();
    }

	@Override
    protected void onDestroy(){
    	logState("onDESTROY");

		// Dropping the monitor and its recorder makes a later onResume build new ones.
		if(soundMonitor != null){
			SoundLevelMonitor.log("RELEASE");
			soundMonitor.recorder = null;
			soundMonitor = null;
		}

		if(getApplication() instanceof AcraApplication){
			final AcraApplication acraApplication = (AcraApplication) getApplication();
			// Only a connected client is taken down: its message listener is removed, it is
			// disconnected, and the application's buffer is closed.
			if(acraApplication.apiClient != null && acraApplication.apiClient.isConnected()){
				acraApplication.showStatus(1, "Disconnect");
				Wearable.MessageApi.removeListener(acraApplication.apiClient, acraApplication.messageListener);
				acraApplication.apiClient.disconnect();
				try{
					acraApplication.buffer.close();
				}catch(IOException ignored){}
			}
		}

		// Releases the preview streams, the orientation listener and the sound pool, each only if
		// it was created.
		if(cameraPreview != null) CameraPreview.closeStreams();

		if(orientationListener != null) orientationListener.disable();

		if(soundPool != null) soundPool.release();

		shutterCountdown = null;
		cameraPreview = null;
		super.onDestroy();
    }

	@Override
	public void onLowMemory(){
		super.onLowMemory();
		logState("onLowMemory");
	}

	@Override
	public final void onClap(boolean doubleClap){
		// The shutter fires only for a double clap while waiting for a clap.
		if(doubleClap && isState(AWAITING_CLAP)) sendShutter();
	}

	@Override
	public final void onShake(){
		// A shake during the countdown cancels it and returns to waiting for a clap; otherwise it
		// tries to block the shutter.
		if(isState(IN_COUNTDOWN)){
			setState(AWAITING_CLAP);
			cancelCountdown();
		}else{
			blockShutter();
			// Runs whenever the state is now BLOCKED_BY_SHAKE, whether newly or already. It shows
			// the message, reapplies flashModeName(flashMode), which replaces a torch set by
			// countdownStep, and posts message 11 after one second.
			if(isState(BLOCKED_BY_SHAKE) && cameraPreview != null){
				showMessage(getString(R.string.descr_camera));
				cameraPreview.setFlashMode(flashModeName(flashMode));
				uiHandler.sendMessageDelayed(uiHandler.obtainMessage(11), 1000);
			}
		}
	}

	@Override
	public final void onSteady(){
		unblockShutter();
	}

    static void blockShutter(){
        // From any other state, such as IN_MENU or IN_COUNTDOWN, this does nothing.
        if(isState(AWAITING_CLAP) || isState(IS_AUTO_SHOOT)){
            setState(BLOCKED_BY_SHAKE);
            logState("SET SHUTTER TO BLOCKED");
        }
    }
    
    final void cancelShutterMessage(){
    	// Drops any message 2 queued by scheduleShutter.
    	uiHandler.removeMessages(2);
    }

    /**
	 * Unblock the shutter, returning to menu or awaiting state.
	 */
	final void unblockShutter(){
        if(isState(BLOCKED_BY_SHAKE)){
        	cancelShutterMessage();
            // An open settings drawer sends the state to IN_MENU instead of AWAITING_CLAP.
            setState(settingsButtons.getVisibility() == View.VISIBLE ? IN_MENU : AWAITING_CLAP);
        }
	}

    /**
	 * User cancelled a running countdown. Hide text and reset view.
	 */
	final void cancelCountdown(){
		// Leaves the state unchanged; callers such as onShake set it. The cancelled flag makes
		// ticks the timer already queued ignore themselves, and showSeconds(0) clears the text and
		// the background.
		if(shutterCountdown != null){
			ShutterCountdown countdown = shutterCountdown;
			logState("COUNTDOWN - CANCEL");
			countdown.cancel();
			countdown.cancelled = true;
            countdown.showSeconds(0);
		}
	}
    
    private void showMessage(String text){
    	// At most one message 7 is pending: the old one is removed, and for non-empty text a new
    	// one is posted 3 seconds later. Null or empty text hides the view.
    	uiHandler.removeMessages(7);
        final boolean remove = TextUtils.isEmpty(text);
        final int visibility = remove ? View.GONE: View.VISIBLE;
        // Visibility is set only when it differs.
        if(msgTextView.getVisibility() != visibility) msgTextView.setVisibility(visibility);
        msgTextView.setText(text != null ? text : "");
        if(!remove) uiHandler.sendMessageDelayed(uiHandler.obtainMessage(7), 3000);
    }

    /**
     * Rotate countdown so that the image to be captured has always an upright layout.
     * Call this method only from UI thread.
     */
    @SuppressLint("NewApi")
    private void rotateCountdown(float rotation){
    	logState("ROTATING COUNTDOWN TO ".concat(Float.toString(rotation)));
		// setRotation needs API 11, and the countdown text may not be bound yet.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && countdownText != null){
			countdownText.setRotation(rotation);
		}
    }

	/**
	 * The countdown timer that shows the remaining seconds and beeps on each tick.
	 */
	private final class ShutterCountdown extends CountDownTimer {

        boolean cancelled = false;

        private ShutterCountdown(long millisInFuture){
			// Ticks every 1000 ms.
			super(millisInFuture, 1000);
		}

		@Override
		public final void onTick(long millisUntilFinished){
			if(!cancelled){
				logMessage("COUNTDOWN - TICK = ".concat(Long.toString(millisUntilFinished)));
				// A tick with less than a second left (the 60 ms tail) is left to onFinish, so
				// the last step and its photo come once.
				if(isState(IN_COUNTDOWN) && millisUntilFinished >= 1000){
					// Integer division gives whole seconds, so 3060 ms left shows 3.
					playTickAndUpdate(Math.round(millisUntilFinished / 1000));
				}
			}
		}

		@Override
		public final void onFinish(){
            if(!cancelled){
                // The last step runs only if a preview exists and no state change ended the
                // countdown.
                if(cameraPreview != null && isState(IN_COUNTDOWN)){
                    playTickAndUpdate(0);
                    logMessage("SHUTTER PRE RELEASE - COUNTDOWN FINISHED !!!");
                }
            }
		}

        /** Play countdown tick sound and update graphics texts. */
        private void playTickAndUpdate(int secondRemaining){
            showSeconds(secondRemaining);
            // Computed as current over maximum music volume; for example, 7 of 15 gives about
            // 0.47. A muted stream gives 0, so the value is computed again on every tick.
            if((int) volumeLevel == 0){
                final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                volumeLevel = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            }
            // The final step plays with loop 3, which gives four beeps in a row; earlier steps
            // beep once.
            if(soundLoaded) soundPool.play(beepSoundId, volumeLevel, volumeLevel, 1, secondRemaining == 0 ? 3 : 0, 1.f);

            // Every step, including 0, goes on to countdownStep, which lights the torch and posts
            // message 8.
            countdownStep(CameraScreenActivity.this, secondRemaining);
        }

        final void showSeconds(int secondRemaining){
            final String sText = Integer.toString(secondRemaining);
            // At 0 the text is emptied and the background hidden; cancelCountdown uses this same
            // cleared look.
            countdownText.setText(secondRemaining == 0 ? "" : sText);
            countdownBg.setVisibility(secondRemaining == 0 ? View.GONE : View.VISIBLE);
            ((AcraApplication) getApplication()).showStatus(0, sText);
        }
	}
	
	/**
	 * Show the cancel message, stop the countdown and schedule the retry message.
	 */
	final void cancelAndRetry(){
		// Any earlier message 10 is removed, so only one is pending, and a new one follows after
		// 200 ms.
		showMessage(getString(R.string.actionCancel));
        cancelCountdown();
		uiHandler.removeMessages(10);
		uiHandler.sendMessageDelayed(uiHandler.obtainMessage(10), 200);
	}

	static Intent tutorialIntent(Context ctx){
		// CLEAR_TOP removes activities above an existing instance of this screen; onResume looks
		// for the Tutorial action.
		return new Intent(ctx, CameraScreenActivity.class).setAction("Tutorial").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}

	private static Action appIndexAction(){
		// Describes this screen as a completed view action for app indexing; onStart and onStop
		// each pass an equal action.
		final Thing thing = new Thing.Builder()
				.setName("CameraScreen Page")
				.setUrl(Uri.parse("http://www.camera-app.example"))
				.build();
		return new Action.Builder(Action.TYPE_VIEW).setObject(thing).setActionStatus(Action.STATUS_TYPE_COMPLETED).build();
	}

	public final void showVisionKeywords(String keywords){
		// Empty or null keywords hide the view.
		visionKeywordsView.setVisibility(TextUtils.isEmpty(keywords) ? View.GONE : View.VISIBLE);
		visionKeywordsView.setText(keywords);
	}

	public final AlertDialog createRatingDialog(int successShareCount){
		// Two shares or fewer picks the thanks text; more than two picks the request to rate.
		return new AlertDialog.Builder(this)
				.setMessage(getString(successShareCount <= 2 ? R.string.msg5StarThanks : R.string.msgToGiveRating))
				.setPositiveButton(getString(R.string.answerRateIt), new RateClickListener(this))
				.setNegativeButton(getString(R.string.answerNoThanks), new DismissClickListener(this)).create();
	}

	/**
	 * Show or hide the flash mode picker. Showing it also clears the current message.
	 */
	private void showFlashModes(boolean show){
		// true shows the flash-mode picker and clears the message, false hides the picker. Either
		// way the pending auto-close (message 6) is removed.
		uiHandler.removeMessages(6);
		if(show) showMessage(null);
		flashModesContainer.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/** Handle back navigation with the following priority :
	 * <ol>
	 *     <li>Cancel countdown, tutorial or Flash mode picker.</li>
	 *     <li>Close settings and timer menus.</li>
     *     <li>If there is nothing else to do, close the app.</li>
	 * </ol>
	 */
	@Override
	public void onBackPressed(){
		if(isState(IN_COUNTDOWN)){
            cancelCountdownAndNotify();
        }else{
			if(tutorialMode){
				finishTutorial();
			}else{
				boolean closeApp = true;
				// The picker counts as open only if both the flash button and its container are
				// visible.
				if(flashModeButton != null && flashModeButton.getVisibility() == View.VISIBLE && flashModesContainer != null && flashModesContainer.getVisibility() == View.VISIBLE){
					showFlashModes(false);
					closeApp = false;
				}else if(uncheckToggle(2) || uncheckToggle(1) || uncheckToggle(3) || uncheckToggle(0)){
					closeApp = false;
				}
				if(closeApp) super.onBackPressed();
			}
		}
	}

	final int loadTimerDelay(){
		// Reads the stored timer setting with default 4 and never consults a saved state.
		return readIntPref(PreferenceManager.getDefaultSharedPreferences(this), null, 9, 4);
	}

	private void setFlashModeAndUpdate(String mode){
		// Callers set flashMode first, so the label and icon below match the mode applied to the
		// camera.
		cameraPreview.applyParameters(mode);
		showMessage(flashModeLabels[flashMode]);
		updateFlashIcon();
		showFlashModes(false);
		// Choosing a mode leaves the menu state, so claps work again.
		if(isState(IN_MENU)) setState(AWAITING_CLAP);
	}

	private void setTimerDelay(int seconds){
        // 2 maps to button index 5, 4 to 6, and any other value to the 6 s button at 7.
        timerDelay = seconds;;
		// setChecked on an unchecked button fires onCheckedChanged, which calls this method again
		// with that button's value and shows its message; the second call finds the button already
		// checked and stops.
		toggleButtons[seconds == 2 ? 5 : seconds == 4 ? 6 : 7].setChecked(true);
		updateTimerLabel(seconds);
    }

    final void updateTimerLabel(int seconds){
    	final String labelText = Integer.toString(seconds).concat("s");
        // For example, 4 puts 4s on the timer toggle and in status slot 1.
        toggleButtons[1].setText(labelText);
        ((AcraApplication) getApplication()).showStatus(1, labelText);
    }
    
    /**
	 * Switch to the next camera and restart the preview.
	 */
	final void flipCamera(){
		// With one camera nothing happens; with two, the index goes 0, 1, 0. The current camera is
		// stopped before the next one starts.
		if (cameraCount > 1){
			logState("LastCamera index = " + cameraIndex);
			cameraIndex = (cameraIndex + 1) % cameraCount;
			logState("New Camera index = " + cameraIndex);
			final CameraPreview cPreview = cameraPreview;
			cPreview.stopCamera();
			cPreview.startCamera(cameraIndex, this);
		}
	}
	
	@Override
	public void onClick(View v){
		// Clicks are ignored while stopping, and in tutorial mode only the Done action is handled.
		if(v != null && !isState(IS_STOPPING)){
			final int viewId = v.getId();
			if(!tutorialMode || viewId == R.id.actionDone){
				switch(viewId){
					case R.id.fullscreenContent:
											// If the settings menu is open, close it.
											if(uncheckToggle(0)){
												if(isState(IN_MENU)) setState(AWAITING_CLAP);
		                                     }else if(flashModesContainer.getVisibility() == View.VISIBLE){
		                                         showFlashModes(false);
		                                     }else{
		                                    	 // With nothing left to close, a tap on the preview
		                                    	 // starts autofocus.
		                                    	 if(cameraPreview != null) cameraPreview.autoFocus(false);
		                                     }
		                                     break;
                    case R.id.countdownText:
                                            cancelCountdownAndNotify();
                                            break;
					case R.id.abButtonGallery:
											showMessage(getString(R.string.gallery));
											// Opens the gallery once; the flags stay set until
											// onResume, so repeated taps do not stack activities.
											if(!shareOpened && !galleryOpened){
												startActivity(new Intent(this, GalleryGridActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
												galleryOpened = true;
											}
											break;
					case R.id.actionDone:	finishTutorial();
											break;
                    case R.id.logoFrame:	// Only reacts in idle or menu state.
											if(isState(AWAITING_CLAP) || isState(IN_MENU)){
												showMessage(getString(R.string.descr_camera));
												// Message 9 is sent at once, but only from the idle
												// or menu state.
												uiHandler.obtainMessage(9).sendToTarget();
											}
											break;
                    // Each frame passes the tap to its toggle, whose onCheckedChanged does the
                    // work.
                    case R.id.userBtnFrame:	toggleButtons[3].toggle();
                                            break;
					case R.id.marketBtnFrame:
					case R.id.marketBtn:	showFlashModes(false);
											// Either way the drawer ends up hidden: unchecking
											// settings hides it through onCheckedChanged, and
											// otherwise showSettingsButtons does.
											if(!uncheckToggle(0)) showSettingsButtons(false);
											showMessage(getString(R.string.specialFeatures));
											final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://merch.example/store/camera-app"));
											// The link opens only if some app can handle it;
											// without that check startActivity would throw
											// ActivityNotFoundException.
											if(intent.resolveActivity(getPackageManager()) != null){
												startActivity(intent);
											}
					                        break;
                    case R.id.sensitivityBtnFrame:
                                                   toggleButtons[2].toggle();
                                                   break;
                    case R.id.watchBtnFrame: toggleButtons[4].toggle();
                                                   break;
					case R.id.abFlipCamera:
					case R.id.abButtonFlipCamera:
											showMessage(getString(R.string.descr_camera));
											showFlashModes(false);
											flipCamera();
		                                    break;
                    case R.id.flashModeOn:
                    case R.id.flashModeTextOn: flashMode = 1;
											   setFlashModeAndUpdate("on");
		                                	   break;
                    case R.id.flashModeOff:
                    case R.id.flashModeTextOff: flashMode = 2;
												setFlashModeAndUpdate("off");
			                                	break;
                    case R.id.flashModeAuto:
                    case R.id.flashModeTextAuto:   flashMode = 0;
												   setFlashModeAndUpdate("auto");
				                                   break;
					case R.id.abButtonFlashMode:
											// If already visible, close it.
											final boolean show = flashModesContainer.getVisibility() != View.VISIBLE;
											showFlashModes(show);
                                        	if(show){
                                        	    // Close menu after some time.
                                        	    uiHandler.sendMessageDelayed(uiHandler.obtainMessage(6), 5000);
												// Clear menu screen and countdown.
												setState(IN_MENU);
												cancelCountdown();
												rotateCountdown(0);
												cancelShutterMessage();
                                        	}else{
												// Closing the picker with its own button returns to
												// waiting for a clap.
												setState(AWAITING_CLAP);
                                        	}
                                        	break;
                    // The tutorial opens with settings, its drawer and the flash picker all
                    // closed.
                    case R.id.howItWorks:	uncheckToggle(0);
	                                         showSettingsButtons(false);
	                                         showFlashModes(false);
	                                         setTutorialMode(true);
	                                         break;
                    case R.id.shareTheApp:   showMessage(getString(R.string.shareTheApp));
											// Request code 44 is matched in onActivityResult.
											startActivityForResult(new AppInviteInvitation.IntentBuilder(getString(R.string.invitation_title))
													.setMessage(getString(R.string.invitation_message))
													.setDeepLink(Uri.parse(getString(R.string.invitation_deep_link)))
													.setCallToActionText(getString(R.string.invitation_cta))
													.build(), 44);
	                                         break;
                    case R.id.logout:    	showMessage(getString(R.string.logout));
					                    	// Clears both the login and tutorial flags before
					                    	// handing over to the sign-in screen; onPause then
					                    	// saves the cleared login.
					                    	userLoggedIn = false;
					                    	PrefsWriter.putBoolean(this, prefKeys[12], false);
 											PrefsWriter.putBoolean(this, prefKeys[13], false);
					                        startActivity(new Intent(this, SignActivity.class).setAction("com.example.snapclap.LOGOUT"));
					                        finish();
				                            break;
				}
			}
		}
	}

    /** Close tutorial screen and set done flag. */
	private void finishTutorial(){
		// The done flag is written only the first time the tutorial closes.
		setTutorialMode(false);
		uncheckToggle(0);
		if(!tutorialDone){
			tutorialDone = true;
			PrefsWriter.putBoolean(this, prefKeys[13], true);
		}
	}

    /** Stop countdown and notify the user. */
    private void cancelCountdownAndNotify(){
        cancelAndRetry();
        ((AcraApplication) getApplication()).showStatus(1, "I");
    }

	@Override
	public void onCheckedChanged(CompoundButton v, boolean isChecked){
    	// Ignored while stopping or in tutorial mode; a stringId of 0 means no message is shown.
    	if(v != null && !isState(IS_STOPPING)){
			final int viewId = v.getId();
			if(!tutorialMode){
                int stringId = 0;
				switch (viewId){
					// Opens/closes the drawer of secondary function buttons.
	                case R.id.abButtonSettings:
	                                            // Opening settings enters IN_MENU. Closing it moves
	                                            // from IN_MENU to AWAITING_CLAP but keeps any other
	                                            // state, such as a countdown or a shake block.
	                                            if(isChecked){
	                                                stringId = R.string.settings;
	                                        	    showFlashModes(false);
	                                                setState(IN_MENU);
	                                            }else{
	                                            	if(isState(IN_MENU)){
														setState(AWAITING_CLAP);
		                                            }
	                                            }
	                                        	// showSettingsButtons also closes the timer,
	                                        	// sensitivity and user panels.
	                                        	showSettingsButtons(isChecked);
												break;
					case R.id.watchBtn:
											// Close all the menu buttons and the label.
											uncheckToggle(1);
	                                        uncheckToggle(2);
	                                        uncheckToggle(3);
											showFlashModes(false);
											stringId = isChecked ? R.string.connected : R.string.disconnected;
											// watchConnected follows the toggle, so
											// setWatchConnected compares against the new value.
											watchConnected = isChecked;
											final AcraApplication acraApplication = (AcraApplication) getApplication();
											acraApplication.showStatus(1, isChecked ? "start" : "stop");
											if(isChecked){
												acraApplication.showMessage("R");
											}
											break;
					case R.id.timerBtn:
											// Close all the menu buttons and the label.
											if(isChecked){
                                                uncheckToggle(2);
	                                            uncheckToggle(3);
	                                            showFlashModes(false);
                                                stringId = R.string.timeToWait;
                                            }
                                            timeToWaitButtons.setVisibility(isChecked ? View.VISIBLE : View.GONE);
											break;
					// Manage user options and login/logout.
					case R.id.userBtn:
			                                if(isChecked){
                                                 uncheckToggle(1);
                                                 uncheckToggle(2);
                                                 showFlashModes(false);
                                                 stringId = R.string.user;
                                            }
                                            // userPanelOpen follows the user button, and
                                            // onPostCreate restores the user toggle from it.
                                            userPanelOpen = isChecked;
											// The user panel is bound on its first change; a
											// non-null userMgmtViews[0] marks that this was done.
											if(userMgmtViews[0] == null){
												for(int i = 0; i < userMgmtButtonIds.length; i++){
													userMgmtViews[i] = userMgmtButtons.findViewById(userMgmtButtonIds[i]);
													userMgmtViews[i].setOnClickListener(this);
												}
												final TextView initialsText = (TextView) userMgmtButtons.findViewById(R.id.userAvatarText);
												final TextView userName = (TextView) userMgmtButtons.findViewById(R.id.userName);
												final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
												final String photoUrl = prefs.getString("photoUrl", null);
												userName.setText(prefs.getString("name", ""));
												// The initials default to SC when none are stored.
												initialsText.setText(prefs.getString("initials", "SC"));
												if(!TextUtils.isEmpty(photoUrl)){
													// The avatar photo is fetched asynchronously, and
													// AvatarDownloadCallback handles the result.
													AcraApplication.getSnapClapApi().fetchAvatarPhoto(photoUrl).enqueue(new AvatarDownloadCallback(this));
												}else{
													initialsText.setTextColor(Color.BLACK);
												}
											}
	                                        userMgmtButtons.setVisibility(isChecked ? View.VISIBLE : View.GONE);
											break;
					case R.id.sensitivityBtn:
                                            // Close all the menu buttons and the label.
                                            if(isChecked){
                                                uncheckToggle(1);
                                                uncheckToggle(3);
                                                showFlashModes(false);
                                                stringId = R.string.sensitivity;
                                            }
                                            sensitivityFrame.setVisibility(isChecked ? View.VISIBLE : View.GONE);
											break;
					// Only the newly checked button acts, because the previous choice also reports
					// being unchecked.
					case R.id.timerButton2s:		if(isChecked){
														setTimerDelay(2);
								                        stringId = R.string.timeToWait_2sec;
                                                    }
                                                    break;
					case R.id.timerButton4s:		if(isChecked){
														setTimerDelay(4);
								                        stringId = R.string.timeToWait_4sec;
                                                    }
                                                    break;
					case R.id.timerButton6s:		if(isChecked){
														setTimerDelay(6);
								                        stringId = R.string.timeToWait_6sec;
                                                    }
                                                    break;
				}
                if(stringId > 0) showMessage(getString(stringId));
			}
    	}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		logState("onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode);

		if (requestCode == 44) {
			// Ids of sent invitations are logged only when the invite screen returns RESULT_OK.
			if (resultCode == RESULT_OK) {
				// Log the ids of the sent invitations.
				String[] ids = AppInviteInvitation.getInvitationIds(resultCode, data);
				for (String id : ids) {
					logState("onActivityResult: sent invitation " + id);
				}
			}
		}
	}

	final boolean uncheckToggle(int buttonIndex){
        // Returns whether the toggle was checked before the call, and toggle() then fires
        // onCheckedChanged with false. A null entry, before onPostCreate, counts as unchecked.
        final boolean isChecked = toggleButtons[buttonIndex] != null && toggleButtons[buttonIndex].isChecked();
        if(isChecked){
            toggleButtons[buttonIndex].toggle();
        }
        return isChecked;
    }

	final void sendShutter(){
		// Message 3 is queued on the handler at once.
		uiHandler.obtainMessage(3).sendToTarget();
	}

	private void showSettingsButtons(boolean show){
		// The sub-panels close before the drawer changes visibility.
		uncheckToggle(2);
        uncheckToggle(1);
        uncheckToggle(3);
        settingsButtons.setVisibility(show ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Switch screen into tutorial mode or normal viewfinder mode.
	 * Called from button or back navigation.
	 */
	private void setTutorialMode(boolean enabled){
		tutorialMode = enabled;
    	
    	// Lazy initialization of page texts.
		if(tutorialTextViews[0] == null){
			if(typeface == null){
				final String language = Locale.getDefault().getLanguage();
				// One font asset is used for en, it, ja, ko, ru and zh, and the other for every
				// remaining language.
				typeface = Typeface.createFromAsset(getAssets(), getString(!"en".equals(language) && !"it".equals(language) && !"ja".equals(language) && !"ko".equals(language) && !"ru".equals(language) && !"zh".equals(language) ? R.string.fontDropsOfJupiterName : R.string.fontJennaSueName));
			}
			final String language = Locale.getDefault().getLanguage();
			// The size rule checks only en and it: other languages get an explicit pixel size,
			// while en and it keep the layout size and, on tablets, lose padding on every view
			// except Done.
			final int fontResId = !"en".equals(language) && !"it".equals(language) ? R.dimen.fontSizeDropsOfJupiter : 0;
			final float fontSize = fontResId > 0 ? getResources().getDimensionPixelSize(fontResId) : 0;
			final boolean isTablet = fontResId <= 0 && getResources().getBoolean(R.bool.isTablet);
			for(int i = 0; i < tutorialViewIds.length; i++){
				tutorialTextViews[i] = (TextView) howItWorksFrame.findViewById(tutorialViewIds[i]);
				tutorialTextViews[i].setTypeface(typeface);
				if(fontResId > 0){
					tutorialTextViews[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
				}else if(i > 0 && isTablet){
					tutorialTextViews[i].setPadding(0,0,0,0);
				}
			}
			howItWorksFrame.findViewById(R.id.logoFrame).setOnClickListener(this);
			final View hwNavSpacer = howItWorksFrame.findViewById(R.id.bottomNavSpacer);
			if(navBarLayoutParams == null){
				hwNavSpacer.setVisibility(View.GONE);
			}else{
				hwNavSpacer.setLayoutParams(navBarLayoutParams);
			}
			// The params now belong to the tutorial spacer, so the field is cleared after handing
			// them over.
			navBarLayoutParams = null;
		}
		
		final int backgroundVisibility = enabled ? View.GONE : View.VISIBLE;
		// Entering the tutorial hides the flash button; leaving restores flashModeVisibility
		// rather than plain VISIBLE.
		flashModeButton.setVisibility(enabled ? backgroundVisibility : flashModeVisibility);
		// Index 7 is the flip camera button, and the settings toggle is disabled while the
		// tutorial shows.
		fullscreenViews[7].setVisibility(backgroundVisibility);
		toggleButtons[0].setEnabled(!enabled);
		emptyButtonsFrame.setVisibility(enabled ? View.VISIBLE : View.GONE);
		howItWorksFrame.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	/**
	 * Read a boolean preference, from the saved state if there is one, else from shared prefs.
	 * @return Boolean preference value (default = false).
	 */
	@SuppressWarnings("SameParameterValue")
	private static boolean readBoolPref(SharedPreferences prefs, Bundle savedState, int keyIndex){
		// keyIndex must be between 1 and 14, since prefKeys[0] is null.
		final String key = prefKeys[keyIndex];
		// A saved state, when present and holding the key, replaces shared preferences.
		return savedState == null || !savedState.containsKey(key) ? prefs.getBoolean(key, false) : savedState.getBoolean(key, false);
	}
	
	private static int readIntPref(SharedPreferences prefs, Bundle savedState, int keyIndex, int defaultValue){
		final String key = prefKeys[keyIndex];
		// Example: readIntPref(prefs, null, 9, 4) reads TIME_TO_WAIT from shared preferences with
		// default 4.
		return savedState == null || !savedState.containsKey(key) ? prefs.getInt(key, defaultValue) : savedState.getInt(key, defaultValue);
	}

	final void setWatchConnected(boolean connected){
		if(watchConnected == false && connected == true || connected == false && watchConnected == true){
			logState("setWatchConnected ".concat(Boolean.toString(connected)));
			// The toggle moves only on a change; onCheckedChanged then updates watchConnected and
			// the status.
			if(toggleButtons[4] != null) toggleButtons[4].setChecked(connected);
		}
	}

	public final void onResumeCapture(){
		// A preview frame is requested only when a watch is connected or cloud vision is on.
		if(cameraPreview != null && (watchConnected || cameraPreview.cloudVisionEnabled)){
			cameraPreview.requestPreviewFrame();
		}
	}

	static void logState(String message){
		final String state;
		switch(currentState){
			case IN_MENU:			state = "IN_MENU";
									break;
			case IN_COUNTDOWN:		state = "IN_COUNTDOWN";
									break;
			case IN_FOTO:			state = "IN_FOTO";
									break;
			case BLOCKED_BY_SHAKE:	state = "BLOCKED_BY_SHAKE";
									break;
			case IS_STOPPING:		state = "IS_STOPPING";
									break;
			case IS_AUTO_SHOOT:		state = "IS_AUTO_SHOOT";
									break;
			// AWAITING_CLAP is 0, and any unknown value is also printed as AWAITING_CLAP.
			default:				state = "AWAITING_CLAP";
									break;
		}
		Log.v("CameraScreenActivity", state.concat(": ").concat(message));
	}
}
