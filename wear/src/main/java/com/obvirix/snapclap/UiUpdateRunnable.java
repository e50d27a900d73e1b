package com.obvirix.snapclap;

import android.text.TextUtils;
import android.view.View;

/**
 * Applies one message from the phone on the UI thread. "Foto" announces that the next image is a
 * new photo and "Gallery<count>" that the next count images are gallery thumbnails; other images
 * are preview frames. Short digit texts are the countdown, "<n>s" the timer label.
 */
final class UiUpdateRunnable implements Runnable {
    final MainWearActivity activity;
    final String message;

    UiUpdateRunnable(MainWearActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final void run() {
        final PreviewController controller = activity.controller;
        // A message that arrives before the layout is inflated is dropped, and only its length is
        // logged.
        if (controller == null) {
            MainWearActivity.log("No pages yet, dropped " + message.length());
            return;
        }
        final CameraPreview preview = controller.cameraPreview;
        if ("Foto".equals(message)) {
            activity.photoExpected = true;
        } else if (message.startsWith("Gallery")) {
            // The text after the seven letters of "Gallery" must be a decimal count, e.g.
            // "Gallery5" gives 5. Otherwise parseInt throws NumberFormatException.
            activity.thumbnailsExpected = Integer.parseInt(message.substring(7));
        } else if (message.isEmpty()) {
            // A gallery row without a thumbnail still counts as one of the expected thumbnails.
            activity.thumbnailsExpected--;
        } else if ("Ready".equals(message) || "Block".equals(message)) {
            MainWearActivity.setPreviewTriggerEnabled(activity, "Ready".equals(message));
        } else if ("start".equals(message)) {
            MainWearActivity.previewRunning = true;
        } else if ("stop".equals(message)) {
            MainWearActivity.previewRunning = false;
            // When the preview stops, the default image replaces the last frame.
            controller.decodeImage(PreviewController.BYTES_DEFAULT, null, null);
        } else if ("I".equals(message)) {
            // The phone cancelled the countdown.
            preview.overlayLayout.setVisibility(View.GONE);
            preview.setTriggerEnabled(true);
        } else if (message.length() < 4 && TextUtils.isDigitsOnly(message)) {
            // "0" ends the countdown.
            preview.statusText.setText(message);
            preview.overlayLayout.setVisibility("0".equals(message) ? View.GONE : View.VISIBLE);
        } else if (message.matches("\\d+s")) {
            // e.g. "5s". Bare numbers never get here, because the digits-only branch comes first.
            activity.timerLabel = message;
            // After a timer toggle the controls open again and show the new label.
            if (activity.timerToggled) {
                MainWearActivity.clearTimerToggled(activity);
                activity.openControls();
            }
        } else if (message.length() < 120) {
            MainWearActivity.log("Ignored " + message);
        } else if (activity.photoExpected) {
            activity.photoExpected = false;
            // Index 1 puts the new photo directly after the preview column.
            controller.addPhoto(1, message.getBytes());
            controller.notifyDataSetChanged();
        } else if (activity.thumbnailsExpected > 0) {
            activity.thumbnailsExpected--;
            controller.appendPhotoBitmap(message.getBytes());
            controller.notifyDataSetChanged();
        } else if (MainWearActivity.previewRunning) {
            controller.decodeImage(PreviewController.BYTES_PREVIEW, message.getBytes(), null);
        }
    }
}
