/*
 * Retrofit callback for a CloudVisionTask's label request. A successful reply has its labels
 * formatted and shown as keywords on the CameraScreenActivity. Capture is resumed after every
 * reply and every failure.
 */
package com.obvirix.snapclap.camera;

import com.obvirix.snapclap.CameraScreenActivity;
import com.obvirix.snapclap.vision.VisionResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

final class VisionResponseCallback implements Callback<VisionResponse> {

    final CameraPreview.CloudVisionTask owner;

    VisionResponseCallback(CameraPreview.CloudVisionTask owner) {
        this.owner = owner;
    }

    @Override
    public final void onResponse(Call<VisionResponse> call, Response<VisionResponse> response) {
        CameraPreview.logVerbose("onResponse request features " + response);
        // The preview's context is cast to CameraScreenActivity, which throws ClassCastException
        // if it is hosted elsewhere.
        CameraScreenActivity context = (CameraScreenActivity) owner.preview.getContext();
        // isSuccessful is true only for 2xx codes, so error replies show no keywords.
        if (response.isSuccessful()) {
            CameraPreview.logVerbose("Vision " + CameraPreview.formatLabels(response.body()));
            context.showVisionKeywords(CameraPreview.formatLabels(response.body()));
        }
        // Capture resumes after any reply, as it does after a failure.
        context.onResumeCapture();
    }

    @Override
    public final void onFailure(Call<VisionResponse> call, Throwable t) {
        // Failures are only logged, and capture resumes.
        CameraPreview.logVerbose("onFailure request features " + t.getMessage());
        ((CameraScreenActivity) owner.preview.getContext()).onResumeCapture();
    }
}
