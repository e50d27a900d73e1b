package com.obvirix.snapclap;

import android.os.Handler;
import android.os.Message;
import android.view.View;

/**
 * Runs the camera screen's shutter flow on the UI thread as numbered messages. A clap (3) starts
 * the countdown, and ticks (0) pass through torch-off (8). The save (9) prepares the capture, and
 * the saved message (4) cancels the countdown and re-arms the shutter (10). The no-shutter message
 * (11) skips the clap and goes straight to a delayed save.
 */
final class CameraMessageHandler implements Handler.Callback {
    
    final CameraScreenActivity activity;
    
    CameraMessageHandler(final CameraScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean handleMessage(final Message message) {
        final int what = message.what;
        // arg1 carries the countdown step for messages 0 and 8.
        final int arg = message.arg1;
        switch ( what) {
            
            case 0: // MSG_UPDATE_TIMER
                // After the last second (0) the countdown goes on with steps -1 and -2, each
                // blinking the torch; step -2 ends in MSG_SAVE_FOTO.
                CameraScreenActivity.countdownStep(activity, arg - 1);
                break;
                
            case 2: // MSG_TO_UNBLOCK
                CameraScreenActivity.logState("MSG_TO_UNBLOCK");
                activity.unblockShutter();
                if (null != activity.soundMonitor) {
                    activity.soundMonitor.reset();
                }
                break;
                
            case 3: // MSG_CLAPPING
                CameraScreenActivity.logState("MSG_CLAPPING - START COUNTDOWN");
                CameraScreenActivity.startCountdown(activity);
                break;
                
            case 4: // MSG_FOTO_SAVED:
                CameraScreenActivity.logState("MSG_FOTO_SAVED");
                // Clearing the message and cancelling the countdown, then falling into case 10,
                // returns the screen to waiting for a clap.
                CameraScreenActivity.displayMessage(activity, "");
                activity.cancelCountdown();
                // falls through

            case 10: // MSG_UNLOCK_SHUTTER
                CameraScreenActivity.setState(CameraScreenActivity.AWAITING_CLAP);
                CameraScreenActivity.scheduleShutter(activity);
                break;
                
            case 5: // MSG_LOCK_SHUTTER
                if (CameraScreenActivity.isState(CameraScreenActivity.AWAITING_CLAP)) {

                }
                break;
                
            case 6: // MSG_REFRESH_MODES
                CameraScreenActivity.hideFlashModes(activity);
                // The picker closing itself ends the menu state, as its own button does.
                if (CameraScreenActivity.isState(CameraScreenActivity.IN_MENU)) {
                    CameraScreenActivity.setState(CameraScreenActivity.AWAITING_CLAP);
                }
                break;
                
            case 7: // MSG_CLEAR_SAVING
                activity.msgTextView.setVisibility(View.GONE);
                break;
                
            case 8: // MSG_TORCH_OFF
                CameraScreenActivity.logState("MSG_TORCH_OFF");
                // Set Flash Mode
                if (null != activity.cameraPreview) {
                    activity.cameraPreview.setFlashMode(CameraScreenActivity.flashModeName(activity.flashMode));
                }
                // An arg of -2 comes from the no-shutter path or the countdown's last step and
                // schedules a photo save 200 ms later instead of a timer tick.
                if (arg == -2) {// Hack => do foto after delay
                    activity.uiHandler.sendMessageDelayed(
                            activity.uiHandler.obtainMessage(9), 200);
                } else if (arg <= 0) {
                    activity.uiHandler.sendMessageDelayed(
                            activity.uiHandler.obtainMessage(0, arg, 0), 100);
                }
                break;

            case 9: // MSG_SAVE_FOTO
                CameraScreenActivity.setState(CameraScreenActivity.IN_FOTO);
                CameraScreenActivity.logState("MSG_SAVE_FOTO");
                CameraScreenActivity.displayMessage(activity, activity.getString(R.string.foto_saving));
                if (null != activity.cameraPreview) {
                    activity.cameraPreview.prepareCapture(true);
                }
                break;

            case 11: // MSG_NO_SHUTTER
                // The automatic shot starts only while waiting for a clap, so it cannot interrupt
                // a countdown, menu or save. Torch-off with -2 one second later then leads to the
                // save.
                if (CameraScreenActivity.isState(CameraScreenActivity.AWAITING_CLAP)) {
                    CameraScreenActivity.setState(CameraScreenActivity.IS_AUTO_SHOOT);
                    activity.uiHandler.sendMessageDelayed(activity.uiHandler.obtainMessage(
                            8, -2, 0), 1000);
                }
                break;

            default:
                break;
        }
        // Returning false lets the Handler's own handleMessage also see the message.
        return false;
    }
}
