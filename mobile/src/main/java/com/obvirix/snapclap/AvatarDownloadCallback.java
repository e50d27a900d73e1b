/*
 * Receives the result of an avatar download and hands the decoded bitmap to the camera screen.
 * Failed calls are only logged.
 */
package com.obvirix.snapclap;

import android.graphics.BitmapFactory;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

final class AvatarDownloadCallback implements Callback<ResponseBody> {

    final CameraScreenActivity activity;

    AvatarDownloadCallback(final CameraScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onResponse(final Call<ResponseBody> call, final Response<ResponseBody> response) {
        final ResponseBody responseBody =  response.body();
        // Only a successful response with a body is decoded. BitmapFactory.decodeStream returns
        // null for data it cannot decode, so setUserAvatar can still receive null.
        if(responseBody != null && response.isSuccessful()) {
            CameraScreenActivity.setUserAvatar(activity, BitmapFactory.decodeStream(responseBody.byteStream()));
        }
    }

    @Override
    public final void onFailure(final Call<ResponseBody> call, final Throwable t) {
        CameraScreenActivity.logVerbose("download user avatar photo fail", t);
    }
}
