// Stand-in for Google Play services' PendingResult: the stand-in APIs answer at once, so await()
// returns the result; a ResultCallback is posted to the main looper, where Play services calls it
// (so it runs after the code that set it, when the main looper is next run).
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await() {
        return result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
    }
}
