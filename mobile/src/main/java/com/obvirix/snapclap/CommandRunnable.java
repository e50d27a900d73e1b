/*
 * Runs one command from the watch, given as a letter plus a payload, against the application's
 * shared state and its camera screen. 'P' is checked first and does not log. 'T' and 'G' run even
 * when there is no camera activity. Every other letter is dropped while the application has no
 * camera activity. The wearConnected and ready flags live on the application, so these commands
 * change what later commands and other callbacks see.
 */
package com.obvirix.snapclap;

import android.content.Intent;
import android.widget.CompoundButton;

final class CommandRunnable implements Runnable {
    final AcraApplication app;
    final char command;
    final String payload;

    CommandRunnable(AcraApplication app, char command, String payload) {
        this.app = app;
        this.command = command;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // 'P' resumes capture only after an 'R' has set wearConnected. A 'C' clears that flag, so
        // after it 'P' does nothing.
        if (command == 'P') {
            if (app.wearConnected) {
                app.cameraActivity.onResumeCapture();
            }
            return;
        }
        AcraApplication.logVerbose("PROCESSING MSG: " + payload);
        // 'T' and 'G' run before the null check on cameraActivity. 'T' does nothing without the
        // camera activity.
        if (command == 'T') {
            if (app.cameraActivity != null) {
                app.cameraActivity.sendShutter();
            }
            return;
        } else if (command == 'G') {
            app.handleGalleryRequest(payload);
            return;
        } else if (app.cameraActivity == null) {
            return;
        }
        if (command == 'R') {
            // The flag is set before the screen is told, so a 'P' that follows is allowed to
            // resume capture.
            app.wearConnected = true;
            app.cameraActivity.setWatchConnected(true);
            app.cameraActivity.onResumeCapture();
        } else if (command == 'C') {
            // Clearing the flag here, along with flipping the camera, stops later 'P' commands
            // from resuming capture until the next 'R'.
            app.wearConnected = false;
            app.cameraActivity.flipCamera();
        } else if (command == 'A') {
            // The saved delay is read back, so this shows whatever 'W' last saved.
            app.cameraActivity.updateTimerLabel(app.cameraActivity.loadTimerDelay());
        } else if (command == 'N') {
            AcraApplication.showNotification(app);
        } else if (command == 'F') {
            app.refreshPhotoCount();
        } else if (command == 'I') {
            app.cameraActivity.cancelAndRetry();
        } else {
            if (app.cameraActivity == null) {
                return;
            }
            if (command == 'W') {
                CameraScreenActivity activity = app.cameraActivity;
                CompoundButton[] buttons = activity.toggleButtons;
                // the next timer choice: 6 s selects button 5 (2 s), 2 s button 6 (4 s), any other
                // button 7 (6 s); checking it applies it, and saving lets 'A' read it back
                int index = 6;
                if (activity.timerDelay == 6) {
                    index = 5;
                } else if (activity.timerDelay != 2) {
                    index = 7;
                }
                buttons[index].setChecked(true);
                activity.savePreferences();
            } else if (command == 'F') {
                app.wearConnected = false;
            } else if (command == 'D' || command == 'B') {
                app.wearConnected = false;

            } else if (command == 's') {
                // "start" needs both the exact payload and isAppInForeground to be true. It then
                // sets ready. NEW_TASK is required because the start comes from the application
                // context, not from an activity. Any payload other than "start" or "stop" does
                // nothing.
                if ("start".equals(payload) && CameraScreenActivity.isAppInForeground(app.getBaseContext())) {
                    app.startActivity(new Intent(app, CameraScreenActivity.class).addFlags(Intent.
                            FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK));
                    app.ready = true;
                } else if ("stop".equals(payload)) {
                    // "stop" does not check the foreground. It clears ready and marks the watch
                    // disconnected on the screen.
                    app.ready = false;
                    app.cameraActivity.setWatchConnected(false);
                }
            }
        }
    }
}
