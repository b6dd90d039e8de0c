// Stand-in for Firebase Realtime Database's Query: a location, optionally limited to the children
// whose keys sort at or after a start key. Children are always in key order here (the stand-in
// keeps no priorities), which is the order orderByKey asks for.
package com.google.firebase.database;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class Query {
    final List<String> mPath;
    private final String mStartAtKey;

    Query(List<String> path, String startAtKey) {
        mPath = path;
        mStartAtKey = startAtKey;
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(mPath);
    }

    public Query orderByKey() {
        return new Query(mPath, mStartAtKey);
    }

    public Query startAt(String key) {
        return new Query(mPath, key);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        DatabaseTree.INSTANCE.listen(this, listener);
    }

    /** What this query sees of the stored value at its location. */
    @SuppressWarnings("unchecked")
    Object select(Object stored) {
        if (mStartAtKey == null) {
            return stored;
        }
        if (!(stored instanceof TreeMap)) {
            return null;
        }
        SortedMap<String, Object> tail = ((TreeMap<String, Object>) stored).tailMap(mStartAtKey);
        return tail.isEmpty() ? null : new TreeMap<>(tail);
    }
}
