// Stand-in for Firebase Realtime Database's Transaction: the handler a transaction runs and the
// result it gives back (success with the new data).
package com.google.firebase.database;

public class Transaction {

    public interface Handler {
        Result doTransaction(MutableData currentData);

        void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData);
    }

    public static class Result {
        final MutableData mData;

        private Result(MutableData data) {
            mData = data;
        }
    }

    public static Result success(MutableData resultData) {
        return new Result(resultData);
    }
}
