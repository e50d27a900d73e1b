// Stand-in for Google Play services' App Indexing (AppIndex, its API and AppIndexApi): start/end of
// a viewed page are accepted and answered with success; nothing is indexed.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class AppIndex {
    public static final Api<Void> API = new Api<>("AppIndex.API");
    public static final IndexApi AppIndexApi = new IndexApi();

    private AppIndex() {
    }

    public static final class IndexApi {
        private IndexApi() {
        }

        public PendingResult<Status> start(GoogleApiClient client, Action action) {
            return new PendingResult<>(new Status(Status.SUCCESS));
        }

        public PendingResult<Status> end(GoogleApiClient client, Action action) {
            return new PendingResult<>(new Status(Status.SUCCESS));
        }
    }
}
