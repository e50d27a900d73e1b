/*
 * Connects the application's API client on the thread that runs it, after lowering that thread to
 * background priority.
 */
package com.obvirix.snapclap;

import android.os.Process;

final class ConnectRunnable implements Runnable {

    final AcraApplication app;

    ConnectRunnable(final AcraApplication app) {
        this.app = app;
    }

    @Override
    public final void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        app.apiClient.connect();
    }
}
