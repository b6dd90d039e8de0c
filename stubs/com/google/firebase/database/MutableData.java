// Stand-in for Firebase Realtime Database's MutableData: the value a transaction reads and replaces.
package com.google.firebase.database;

public class MutableData {
    private Object mValue;

    MutableData(Object stored) {
        mValue = stored;
    }

    Object stored() {
        return mValue;
    }

    public <T> T getValue(Class<T> valueType) {
        return ValueMapper.toObject(mValue, valueType);
    }

    public void setValue(Object value) {
        mValue = ValueMapper.toStored(value);
    }
}
