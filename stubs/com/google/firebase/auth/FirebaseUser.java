// Stand-in for Firebase Auth's FirebaseUser: the signed-in account, known by its id.
package com.google.firebase.auth;

public class FirebaseUser {
    private final String mUid;

    public FirebaseUser(String uid) {
        mUid = uid;
    }

    public String getUid() {
        return mUid;
    }
}
