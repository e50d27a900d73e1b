// Stand-in for Google Play services' Wearable DataApi: data items kept by the in-process hub
// (WearableHub), which tells the created WearableListenerServices of each change.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class DataApi {
    public interface DataListener {
        void onDataChanged(DataEventBuffer dataEvents);
    }

    public static final class DataItemResult implements Result {
        @Override
        public Status getStatus() {
            return new Status(Status.SUCCESS);
        }
    }

    DataApi() {
    }

    public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
        WearableHub.putData(WearableHub.LOCAL_ID, request.path, request.dataMap);
        return new PendingResult<>(new DataItemResult());
    }
}
