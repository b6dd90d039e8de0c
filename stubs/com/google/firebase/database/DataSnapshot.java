// Stand-in for Firebase Realtime Database's DataSnapshot: an unchanging copy of the data at a
// location (or what a query sees of it).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference mRef;
    private final Object mValue;

    DataSnapshot(DatabaseReference ref, Object stored) {
        mRef = ref;
        mValue = stored;
    }

    public String getKey() {
        return mRef.getKey();
    }

    public boolean exists() {
        return mValue != null;
    }

    /** The children in key order. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (mValue instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) mValue).entrySet()) {
                children.add(new DataSnapshot(mRef.child((String) entry.getKey()), entry.getValue()));
            }
        }
        return children;
    }

    public <T> T getValue(Class<T> valueType) {
        return ValueMapper.toObject(mValue, valueType);
    }
}
