// Stand-in for Firebase Realtime Database's FirebaseDatabase: the entry point to the one
// process-wide in-memory tree (DatabaseTree).
package com.google.firebase.database;

import java.util.Collections;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(Collections.<String>emptyList());
    }

    /**
     * The tree is its own server and lives as long as the process, so there is no separate disk
     * cache to switch on or off.
     */
    public void setPersistenceEnabled(boolean isEnabled) {
    }
}
