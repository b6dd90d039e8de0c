// Stand-in for Firebase Realtime Database's DatabaseError, the reason a read was cancelled. The
// in-memory database has no access rules and no network, so it never cancels a read and never
// makes one.
package com.google.firebase.database;

public class DatabaseError {
    private DatabaseError() {
    }
}
