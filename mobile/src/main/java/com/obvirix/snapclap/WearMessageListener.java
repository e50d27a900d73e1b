/*
 * Receives messages from the watch. "/disconnect" clears the application's ready flag, "/action"
 * shows the message text, and any other path is only logged.
 */
package com.obvirix.snapclap;

import android.text.TextUtils;

import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;

final class WearMessageListener implements MessageApi.MessageListener {
    final AcraApplication app;

    WearMessageListener(AcraApplication app) {
        this.app = app;
    }

    @Override
    public final void onMessageReceived(MessageEvent messageEvent) {
        String path = messageEvent.getPath();
        // The bytes are decoded with the platform's default charset.
        String text = new String(messageEvent.getData());
        // Only the log line is shortened. A text of 120 characters or more is logged as its
        // length, so a 150-character text shows as "150".
        String payload = !TextUtils.isEmpty(text) && text.length() >= 120 ?
                Integer.toString(text.length()) : text;
        AcraApplication.logVerbose(String.format("onMessageReceived %s %s", path, payload));
        if ("/disconnect".equals(path)) {
            app.ready = false;
        } else if ("/action".equals(path))
            app.showMessage(text);
    }
}
