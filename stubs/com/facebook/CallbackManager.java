// Stand-in for the Facebook SDK's CallbackManager (facebook-core), a sign-in service not rebuilt
// here: hands the login screen's result on to the login callback.
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginManager;

public class CallbackManager {

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    private CallbackManager() {
    }

    /** True when the result was the Facebook login's. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return LoginManager.getInstance().onActivityResult(this, requestCode, resultCode);
    }
}
