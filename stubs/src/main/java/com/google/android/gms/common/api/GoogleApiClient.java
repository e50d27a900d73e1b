// Stand-in for Google Play services' GoogleApiClient, a client of the in-process data layer
// (com.google.android.gms.wearable.WearableHub). connect() connects at once, or fails with the
// ConnectionResult a run set through WearableHub.setConnectionFailure, and posts onConnected or
// onConnectionFailed to the main looper, where Play services calls them.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.wearable.WearableHub;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder(Context context) {
        }

        /**
         * Both addApi overloads ignore their arguments, and build() accepts no API, where Play
         * services throws.
         */
        public Builder addApi(Api<?> api) {
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private volatile boolean connected;

    GoogleApiClient(Builder builder) {
        callbacks = new ArrayList<>(builder.callbacks);
        failedListeners = new ArrayList<>(builder.failedListeners);
    }

    public void connect() {
        if (!connected) {
            attempt();
        }
    }

    /**
     * The timeout is ignored and the main thread is accepted, where Play services refuses a
     * blocking connect there.
     */
    public ConnectionResult blockingConnect(long time, TimeUnit unit) {
        return connected ? new ConnectionResult(ConnectionResult.SUCCESS) : attempt();
    }

    public void disconnect() {
        connected = false;
        WearableHub.forget(this);
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Always false here, since connect() settles at once; Play services reports true until the
     * connection completes.
     */
    public boolean isConnecting() {
        return false;
    }

    private ConnectionResult attempt() {
        final ConnectionResult failure = WearableHub.connectionFailure();
        final ConnectionResult result = failure == null ? new ConnectionResult(ConnectionResult.SUCCESS) : failure;
        connected = result.isSuccess();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!result.isSuccess()) {
                for (OnConnectionFailedListener listener : failedListeners) {
                    listener.onConnectionFailed(result);
                }
            } else if (connected) {
                for (ConnectionCallbacks callback : callbacks) {
                    callback.onConnected(null);
                }
            }
        });
        WearableHub.connectAttempted(this);
        return result;
    }
}
