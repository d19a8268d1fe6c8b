// Stand-in for the Facebook SDK's LoginManager (facebook-login), a sign-in service not rebuilt
// here: it opens the login screen for a result, and that screen returns no account unless a test
// has set one with setAccount.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    private static final int REQUEST_CODE = 0xFB01;
    private static final LoginManager instance = new LoginManager();
    private static AccessToken account;

    private CallbackManager callbackManager;
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return instance;
    }

    /** The account the login screen hands back; null (the default) for none. */
    public static void setAccount(AccessToken signedIn) {
        account = signedIn;
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        fragment.startActivityForResult(loginIntent(permissions), REQUEST_CODE);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(loginIntent(permissions), REQUEST_CODE);
    }

    private static Intent loginIntent(Collection<String> permissions) {
        return new Intent("com.facebook.LOGIN").putStringArrayListExtra("permissions", new ArrayList<>(permissions));
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callbackManager = callbackManager;
        this.callback = callback;
    }

    /** The login screen's result, handed on by the CallbackManager it was registered with. */
    public boolean onActivityResult(CallbackManager manager, int requestCode, int resultCode) {
        if (requestCode != REQUEST_CODE || manager != callbackManager || callback == null) return false;
        if (resultCode != Activity.RESULT_OK) {
            callback.onCancel();
        } else if (account == null) {
            callback.onError(new FacebookException("No account signed in"));
        } else {
            callback.onSuccess(new LoginResult(account));
        }
        return true;
    }
}
