// Stand-in for Firebase Auth's FirebaseUser: the signed-in account's id, name and e-mail address.
package com.google.firebase.auth;

public class FirebaseUser {
    private final String mUid;
    private final String mDisplayName;
    private final String mEmail;

    public FirebaseUser(String uid, String displayName, String email) {
        mUid = uid;
        mDisplayName = displayName;
        mEmail = email;
    }

    public String getUid() {
        return mUid;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getEmail() {
        return mEmail;
    }
}
