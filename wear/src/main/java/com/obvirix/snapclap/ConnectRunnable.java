package com.obvirix.snapclap;

import android.os.Process;

/**
 * Connects the watch's API client off the UI thread.
 */
final class ConnectRunnable implements Runnable {
    final MainWearActivity activity;

    ConnectRunnable(final MainWearActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Lowers the priority of the calling thread, so this must run on its own thread and never
        // on the UI thread.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        activity.apiClient.connect();
    }
}
