// Stand-in for Google Play services' Auth entry point (Google Sign-In). It signs nobody in: the
// sign-in result read back from any intent is unsuccessful, and signing out always succeeds.
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

public final class Auth {

    public static final Api GOOGLE_SIGN_IN_API = new Api();
    public static final SignInApi GoogleSignInApi = new SignInApi();

    public static final class Api {
    }

    public static final class SignInApi {

        public Intent getSignInIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
        }

        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            return new GoogleSignInResult(null, new Status(Status.SIGN_IN_FAILED));
        }

        public PendingResult signOut(GoogleApiClient client) {
            return new PendingResult(new Status(Status.SUCCESS));
        }
    }

    public static final class PendingResult {

        private final Status status;

        PendingResult(Status status) {
            this.status = status;
        }

        public void setResultCallback(ResultCallback<? super Status> callback) {
            callback.onResult(status);
        }
    }
}
