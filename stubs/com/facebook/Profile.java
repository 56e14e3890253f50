// Stand-in for the Facebook SDK's Profile: nobody is signed in, so there is no current profile.
package com.facebook;

import android.net.Uri;

public final class Profile {

    private final String id;

    public Profile(String id) {
        this.id = id;
    }

    public static Profile getCurrentProfile() {
        return null;
    }

    public Uri getProfilePictureUri(int width, int height) {
        return Uri.parse("https://graph.facebook.com/" + id + "/picture?width=" + width + "&height=" + height);
    }
}
