package com.obvirix.snapclap;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the device's headers to every account server request: its name, and its Android id once
 * SignActivity has read it.
 */
final class SnapClapAuthInterceptor implements Interceptor {
    /**
     * Shared static value: while it is null, requests carry only X-Device-Name. header() replaces
     * any earlier value.
     */
    static String deviceId;

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder builder = chain.request().newBuilder().header("X-Device-Name", AcraApplication.getDeviceName());
        if (deviceId != null) {
            builder.header("X-Device-Id", deviceId);
        }
        return chain.proceed(builder.build());
    }
}
