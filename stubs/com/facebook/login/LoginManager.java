// Stand-in for the Facebook SDK's LoginManager. It signs nobody in: every login request ends in the
// registered callback's onCancel, whether the callback is registered before or after the request.
package com.facebook.login;

import android.support.v4.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {

    private static final LoginManager instance = new LoginManager();
    private FacebookCallback<LoginResult> callback;
    private boolean loginPending;

    public static LoginManager getInstance() {
        return instance;
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        loginPending = true;
        finishLogin();
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
        finishLogin();
    }

    public void logOut() {
        loginPending = false;
    }

    private void finishLogin() {
        if (loginPending && callback != null) {
            loginPending = false;
            callback.onCancel();
        }
    }
}
