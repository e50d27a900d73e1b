// Stand-in for Play services' GoogleSignInOptions: what a Google sign-in asks for.
package com.google.android.gms.auth.api.signin;

/**
 * Only the email flag is kept; Play services options also hold scopes.
 */
public final class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false);
    final boolean email;

    GoogleSignInOptions(boolean email) {
        this.email = email;
    }

    public static final class Builder {
        private boolean email;

        public Builder(GoogleSignInOptions options) {
            email = options.email;
        }

        public Builder requestEmail() {
            email = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(email);
        }
    }
}
