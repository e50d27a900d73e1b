// Stand-in for Google Play services' Wearable PutDataRequest: a path and the data map to put there.
package com.google.android.gms.wearable;

public final class PutDataRequest {
    final String path;
    final DataMap dataMap;

    PutDataRequest(String path, DataMap dataMap) {
        this.path = path;
        this.dataMap = dataMap;
    }
}
