// Stand-in for the Firebase Realtime Database DatabaseError (not served on Maven Central). The
// in-memory tree has no access rules, so no listener is ever cancelled with one.
package com.google.firebase.database;

public class DatabaseError {
    private DatabaseError() {
    }
}
