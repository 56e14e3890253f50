// Stand-in for Google Sign-In's GoogleSignInAccount: the signed-in user's details.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public class GoogleSignInAccount {

    private final String id, displayName, email, givenName, familyName;
    private final Uri photoUrl;

    /**
     * Public here, unlike the real class; it also carries no ID token or scopes.
     */
    public GoogleSignInAccount(String id, String displayName, String email, String givenName,
                               String familyName, Uri photoUrl) {
        this.id = id;
        this.displayName = displayName;
        this.email = email;
        this.givenName = givenName;
        this.familyName = familyName;
        this.photoUrl = photoUrl;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getFamilyName() {
        return familyName;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }
}
