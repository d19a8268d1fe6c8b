// Stand-in for Google Sign-In (play-services-auth), a sign-in service that is not rebuilt here:
// the sign-in screen it opens returns no account, unless a test has set one with setAccount.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
    /** Status code of a sign-in that ended without an account. */
    private static final int SIGN_IN_CANCELLED = 12501;
    private static GoogleSignInAccount account;

    /** The account the sign-in screen hands back; null (the default) for none. */
    public static void setAccount(GoogleSignInAccount signedIn) {
        account = signedIn;
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (account == null) return new Task<>(null, new ApiException(SIGN_IN_CANCELLED));
        return new Task<>(account, null);
    }
}
