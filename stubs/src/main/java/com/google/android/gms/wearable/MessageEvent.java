// Stand-in for Google Play services' Wearable MessageEvent: a message on a path, with its bytes.
package com.google.android.gms.wearable;

public final class MessageEvent {
    private final String path;
    private final byte[] data;

    MessageEvent(String path, byte[] data) {
        this.path = path;
        this.data = data == null ? new byte[0] : data.clone();
    }

    public String getPath() {
        return path;
    }

    public byte[] getData() {
        return data;
    }
}
