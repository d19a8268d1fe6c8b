// Stand-in for Google Sign-In's account (play-services-auth), a sign-in service not rebuilt here.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String email;
    private final String givenName;
    private final String familyName;

    /**
     * Play services gives no public constructor; this stub does.
     */
    public GoogleSignInAccount(String email, String givenName, String familyName) {
        this.email = email;
        this.givenName = givenName;
        this.familyName = familyName;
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
}
