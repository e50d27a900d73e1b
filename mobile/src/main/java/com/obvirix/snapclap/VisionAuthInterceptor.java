package com.obvirix.snapclap;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the headers of a Cloud Vision request: a JSON body and a JSON answer.
 */
final class VisionAuthInterceptor implements Interceptor {
    @Override
    public final Response intercept(Chain chain) throws IOException {
        // header() replaces any value the caller set, so every Vision request ends up with exactly
        // these two.
        final Request request = chain.request().newBuilder()
                .header("Content-Type", "application/json; charset=UTF-8")
                .header("Accept", "application/json")
                .build();
        return chain.proceed(request);
    }
}
