// Stand-in for Google Play services' Wearable: the Wearable API and its node, message and data
// APIs, all served by the in-process hub (WearableHub).
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

public final class Wearable {
    public static final Api<Void> API = new Api<>("Wearable.API");
    public static final NodeApi NodeApi = new NodeApi();
    public static final MessageApi MessageApi = new MessageApi();
    public static final DataApi DataApi = new DataApi();

    private Wearable() {
    }
}
