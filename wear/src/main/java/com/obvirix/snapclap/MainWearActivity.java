/*
 * Main watch activity. Once content is ready, it inflates the layout, keeps the screen on, builds
 * a Google API client for the Wearable API and connects it off the UI thread. Commands go to the
 * phone as plain strings on the "/action" message path through sendToPhone, which drops them with
 * a log line until phoneNode is known. Lifecycle calls drive the phone's preview: onStart sends
 * "start" and "R" once the pager exists, and onStop sends "stop". The controls screen returns
 * result codes that become the "C" and "W" commands.
 */
package com.obvirix.snapclap;

import android.content.Intent;
import android.os.Vibrator;
import android.support.wearable.activity.InsetActivity;
import android.support.wearable.view.GridViewPager;
import android.support.wearable.view.WatchViewStub;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

public class MainWearActivity extends InsetActivity {
    GoogleApiClient apiClient = null;
    Node phoneNode = null;
    MessageApi.MessageListener messageListener;
    GridViewPager pager;
    PreviewController controller;
    /**
     * Static, so it is shared by every instance. onStart sets it and onStop clears it.
     */
    static boolean previewRunning = true;
    /**
     * Starts at -1 so the first sendGalleryCommand asks for "Gallery0". onRestart sets it back to
     * -1.
     */
    int galleryIndex = -1;
    private boolean connectionRequested = false;

    Vibrator vibrator;
    String timerLabel = "2s";
    boolean timerToggled;
    /**
     * Checked together with the client's own isConnecting, so connectApiClient does not start a
     * second connect thread.
     */
    boolean connecting;
    int retryCount;
    /**
     * Set by "Foto": the next image from the phone is a new photo. "Gallery<count>" sets the
     * number of thumbnails that follow.
     */
    boolean photoExpected;
    int thumbnailsExpected;

    public MainWearActivity() {
        messageListener = new MessageReceiver(this);
    }

    static void postUiUpdate(MainWearActivity activity, String message) {
        activity.runOnUiThread(new UiUpdateRunnable(activity, message));
    }

    static void setPreviewTriggerEnabled(MainWearActivity activity, boolean enabled) {
        if (activity.controller != null) {
            activity.controller.cameraPreview.setTriggerEnabled(enabled);
        }
    }

    static void log(String message) {
        Log.v("MainWearActivity", message);
    }

    /**
     * Always returns false, whatever the previous value of timerToggled.
     */
    static boolean clearTimerToggled(MainWearActivity activity) {
        activity.timerToggled = false;
        return false;
    }

    public final void sendGalleryCommand() {
        // The index is incremented before sending: with galleryIndex at 2, the message sent is
        // "Gallery3".
        galleryIndex = galleryIndex + 1;
        sendToPhone(String.format("Gallery%d", galleryIndex));
    }

    @Override
    public final void onReadyForContent() {
        setContentView(R.layout.activity_main);
        Log.v("MainWearActivity", "onCreate");

        final WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);
        stub.setOnLayoutInflatedListener(new WatchInflatedListener(this));

        final Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Vibrator
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        apiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(new ConnectionCallbacks(this))
                .addOnConnectionFailedListener(new ConnectionFailedListener(this))
                .addApi(Wearable.API)
                .build();
        connectApiClient();
    }

    final void connectApiClient()
    {
        if(apiClient.isConnected()) {
            Log.v("MainWearActivity", "Already connected");
        } else if(!apiClient.isConnecting() && !connecting) {
            Log.v("MainWearActivity", "createGoogleApiClient - CONNECT");
            new Thread(new ConnectRunnable(this)).start();
        }
    }

    public final void openControls()
    {
        // The current timer label travels as the intent action, which ControlsActivity displays.
        // Request code 1 is what onActivityResult matches.
        Intent controlsIntent = new Intent(this, ControlsActivity.class).setAction(timerLabel);
        startActivityForResult(controlsIntent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1){
            String resultString = "";
            switch(resultCode)
            {
                case RESULT_CANCELED:
                    resultString = "RESULT CANCELLED";
                    break;
                // Result code 1 swaps the camera and 2 toggles the timer. Any other code,
                // including RESULT_CANCELED, only logs and shows the bottom panel.
                case 1:
                    resultString = "RESULT CAMERA SWAP";
                    sendToPhone("C");
                    break;
                case 2:
                    resultString = "RESULT TOGGLE TIMER";
                    // With a phone known, the toggle is sent and the method returns before the
                    // bottom panel is shown. Without a phone, it falls through and shows the panel
                    // like other results.
                    if(phoneNode != null) {
                        Log.v("MainWearActivity", String.format("onActivityResult %s", resultString));
                        sendToPhone("W");
                        timerToggled = true;
                        return;
                    }
                    break;
                default:
                    break;
            }
            Log.v("MainWearActivity", String.format("onActivityResult %s", resultString));
            controller.cameraPreview.showBottomPanel(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v("MainWearActivity", "onPause");
        if(phoneNode == null) {
            Log.v("MainWearActivity", "onPause - No Phone Node");
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.v("MainWearActivity", "onRestart");
        if(pager != null) {
            Log.v("MainWearActivity", "CHILDREN COUNT = " + pager.getChildCount());
        }
        if(controller != null) {
            // Empties the photos, adds a null entry at index 0 and decodes PreviewController's
            // default bytes before the preview resumes.
            controller.clearPhotos();
            controller.addPhoto(0, null);
            controller.decodeImage(PreviewController.BYTES_DEFAULT, null, null);
        }
        galleryIndex = -1;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.v("MainWearActivity", "onStart");

        // The pager exists only after the layout is inflated. When no phone is known, sendToPhone
        // logs "start" as an error, while "R" is skipped.
        if(pager != null) {
            Log.v("MainWearActivity", "OnStart - PREP FOR PREVIEW FRAMES");
            pager.setCurrentItem(0, 0);
            previewRunning = true;
            sendToPhone("start");
            if(phoneNode != null) {
                sendToPhone("R");
            }
        }

        if(phoneNode == null) {
            Log.v("MainWearActivity", "onStart - No Phone Node");
        }
    }

    @Override
    protected void onResume() {
        Log.v("MainWearActivity", "onResume");
        super.onResume();
        if(phoneNode == null) {
            Log.v("MainWearActivity", "onResume - No Phone Node");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.v("MainWearActivity", "onStop");
        previewRunning = false;
        if(phoneNode != null) {
            sendToPhone("stop");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.v("MainWearActivity", "onDestroy - remove listener");
        if(controller != null) {
            controller.clearPhotos();
        }
        // The listener is removed before the client is disconnected on a background thread.
        Wearable.MessageApi.removeListener(apiClient, messageListener);
        if (apiClient.isConnected() || apiClient.isConnecting()) {
            new Thread(new DisconnectRunnable(this)).start();
        }
    }

    public final void sendToPhone(String msg)
    {
        if(phoneNode != null) {
            Log.v("MainWearActivity", "sendToPhone " + "/action" + " " + (msg == null ? "null" : msg));
            // A null message becomes an empty payload. Otherwise the bytes use the platform
            // default charset.
            Wearable.MessageApi.sendMessage(apiClient, phoneNode.getId(), "/action", (msg == null ? new byte[0] : msg.getBytes()))
                    .setResultCallback(new SendResultCallback(this));
        } else {
            Log.v("MainWearActivity", "ERROR: tried to send message before device was found");
        }
    }

    public final void scrollToPage(int index) {
        if(index == 0) {
            controller.resetCount(index);
        }
        // GridViewPager takes row then column, so the index selects a column on row 0. Index 0
        // also resets the controller's count first.
        pager.setCurrentItem(0, index);
    }
}
