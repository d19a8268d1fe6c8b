// Stand-in for the Facebook SDK's AccessToken (facebook-core), a sign-in service not rebuilt here:
// the token of a signed-in user, with the profile the Graph stand-in answers for it.
package com.facebook;

public class AccessToken {
    final String userId;
    final String firstName;
    final String lastName;
    final String email;

    public AccessToken(String userId, String firstName, String lastName, String email) {
        this.userId = userId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
    }
}
