// Stand-in for Google Play services' AppInviteInvitation: builds the invitation intent (its parts
// as extras) and reads the sent invitation ids from a result (the EXTRA_INVITATION_IDS string array).
package com.google.android.gms.appinvite;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class AppInviteInvitation {
    public static final String ACTION_INVITE = "com.google.android.gms.appinvite.INVITE";
    public static final String EXTRA_INVITATION_IDS = "invitation_ids";

    private AppInviteInvitation() {
    }

    public static String[] getInvitationIds(int resultCode, Intent data) {
        final String[] ids = resultCode == Activity.RESULT_OK && data != null ? data.getStringArrayExtra(EXTRA_INVITATION_IDS) : null;
        return ids == null ? new String[0] : ids;
    }

    public static final class IntentBuilder {
        private final Intent intent = new Intent(ACTION_INVITE);

        public IntentBuilder(CharSequence title) {
            intent.putExtra("title", title);
        }

        public IntentBuilder setMessage(CharSequence message) {
            intent.putExtra("message", message);
            return this;
        }

        public IntentBuilder setDeepLink(Uri deepLink) {
            intent.putExtra("deep_link", deepLink);
            return this;
        }

        /**
         * Text of any length is kept; the Play services builder rejects call-to-action text
         * outside 2 to 20 characters.
         */
        public IntentBuilder setCallToActionText(CharSequence text) {
            intent.putExtra("call_to_action", text);
            return this;
        }

        public Intent build() {
            return new Intent(intent);
        }
    }
}
