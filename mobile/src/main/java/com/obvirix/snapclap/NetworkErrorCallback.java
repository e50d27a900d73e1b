/*
 * Ignores every response. On a failure it shows the sign activity's network error only when the
 * host could not be resolved, and any other failure passes silently.
 */
package com.obvirix.snapclap;

import java.net.UnknownHostException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

final class NetworkErrorCallback implements Callback<ResponseBody> {
    final SignActivity activity;

    NetworkErrorCallback(SignActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

    }

    @Override
    public final void onFailure(Call<ResponseBody> call, Throwable t) {
        if (t instanceof UnknownHostException) {
            activity.showNetworkError();
        }
    }
}
