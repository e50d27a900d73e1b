package com.obvirix.snapclap.camera;

import com.obvirix.snapclap.CameraScreenActivity;
import com.obvirix.snapclap.vision.VisionResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shows keywords from a Cloud Vision reply on the camera screen.
 */
final class VisionResponseCallback implements Callback<VisionResponse> {

    final CameraPreview.CloudVisionTask owner;

    VisionResponseCallback(CameraPreview.CloudVisionTask owner) {
        this.owner = owner;
    }

    @Override
    public final void onResponse(Call<VisionResponse> call, Response<VisionResponse> response) {
        CameraPreview.logVerbose("onResponse request features " + response);
        if (response.isSuccessful()) {
            CameraPreview.logVerbose("Vision " + CameraPreview.formatLabels(response.body()));
            // Assumes the preview lives inside a CameraScreenActivity; another context fails the
            // cast.
            CameraScreenActivity context = (CameraScreenActivity) owner.preview.getContext();
            context.showVisionKeywords(CameraPreview.formatLabels(response.body()));
            // Capture resumes only after a successful reply; an error status or a failure leaves
            // it paused.
            context.onResumeCapture();
        }
    }

    @Override
    public final void onFailure(Call<VisionResponse> call, Throwable t) {
        // Failures are only logged.
        CameraPreview.logVerbose("onFailure request features " + t.getMessage());
    }
}
