// Stand-in for Firebase Realtime Database's DatabaseError, the reason a read was cancelled. The
// in-memory database has no access rules and no network, so it never cancels a read.
package com.google.firebase.database;

public class DatabaseError {
    private final String mMessage;

    DatabaseError(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + mMessage;
    }
}
