// Stand-in for Google Play services' Status: a status code, 0 for success.
package com.google.android.gms.common.api;

public final class Status implements Result {
    public static final int SUCCESS = 0;

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    @Override
    public Status getStatus() {
        return this;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + "}";
    }
}
