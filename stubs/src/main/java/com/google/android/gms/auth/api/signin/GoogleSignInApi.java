// Stand-in for Play services' GoogleSignInApi (Auth.GoogleSignInApi). The sign-in "activity" is an
// intent whose result the run delivers; a delivered result signs in with the account the run handed
// to setAccount, and with none (or no result data) the sign-in is cancelled.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class GoogleSignInApi {
    private static GoogleSignInAccount account;

    public static void setAccount(GoogleSignInAccount account) {
        GoogleSignInApi.account = account;
    }

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        // Only data's nullness counts; the real API reads data's extras.
        return new GoogleSignInResult(data == null ? null : account);
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        return new PendingResult<>(new Status(Status.SUCCESS));
    }
}
