/*
 * Logs the status of a data-item write. The result is cast to DataApi.DataItemResult, so this
 * callback must only be set on a putDataItem request.
 */
package com.obvirix.snapclap;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;

final class DataItemResultCallback implements ResultCallback {
    final AcraApplication app;

    DataItemResultCallback(AcraApplication app) {
        this.app = app;
    }

    @Override
    public final void onResult(Result result) {
        AcraApplication.logVerbose("putDataItem status: "
                + ((DataApi.DataItemResult) result).getStatus().toString());
    }
}
