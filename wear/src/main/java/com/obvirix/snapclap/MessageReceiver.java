package com.obvirix.snapclap;

import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;

/**
 * Hands the text of each "/action" message from the phone to the activity's UI thread.
 */
final class MessageReceiver implements MessageApi.MessageListener {
    final MainWearActivity activity;

    MessageReceiver(MainWearActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onMessageReceived(MessageEvent messageEvent) {
        // The payload bytes are read with the platform default charset.
        final String text = new String(messageEvent.getData());
        // Images are logged by their length only.
        MainWearActivity.log("onMessageReceived " + messageEvent.getPath() + " "
                + (text.length() < 120 ? text : Integer.toString(text.length())));
        // Messages on other paths are only logged. Only "/action" text is passed on to the UI
        // thread.
        if ("/action".equals(messageEvent.getPath())) {
            MainWearActivity.postUiUpdate(activity, text);
        }
    }
}
