// Stand-in for Google Play services' Wearable PutDataMapRequest: a data map to put at a path.
package com.google.android.gms.wearable;

public final class PutDataMapRequest {
    private final String path;
    private final DataMap dataMap = new DataMap();

    private PutDataMapRequest(String path) {
        this.path = path;
    }

    public static PutDataMapRequest create(String path) {
        return new PutDataMapRequest(path);
    }

    public DataMap getDataMap() {
        return dataMap;
    }

    /** The request holds a copy of the map as it is now. */
    public PutDataRequest asPutDataRequest() {
        return new PutDataRequest(path, new DataMap(dataMap));
    }
}
