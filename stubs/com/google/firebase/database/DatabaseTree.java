// Stand-in for the Firebase Realtime Database server and client cache: one process-wide tree held
// in memory. Not part of the Firebase API.
//
// A stored value is a String, Long, Double, Boolean or a TreeMap in key order, and is never changed
// once stored: a write copies the maps along its path, so snapshots can share what they read.
// Listeners are called on the main looper, as Firebase does (in place on a JVM without one).
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

final class DatabaseTree {
    static final DatabaseTree INSTANCE = new DatabaseTree();

    /** Keys that read as 32-bit integers come first, by value; the others follow by string. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer ia = intKey(a);
            Integer ib = intKey(b);
            if (ia != null && ib != null) {
                return ia.compareTo(ib);
            }
            if (ia != null || ib != null) {
                return ia != null ? -1 : 1;
            }
            return a.compareTo(b);
        }
    };

    // Ordered by character code, so push keys sort as strings in the order they were made
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    private Object mRoot;
    private final Random mRandom = new Random();
    private long mLastPushTime;
    private final int[] mLastPushRandom = new int[12];

    static Integer intKey(String key) {
        if (key.length() > 11 || !key.matches("-?(0|[1-9][0-9]*)") || key.equals("-0")) {
            return null;
        }
        try {
            return Integer.valueOf(key);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    synchronized Object get(List<String> path) {
        Object node = mRoot;
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    /** Stores a value made by ValueMapper.toStored (null removes). */
    synchronized void set(List<String> path, Object stored) {
        mRoot = with(mRoot, path, 0, stored);
    }

    // The node with the value at path replaced; a map left empty goes too, as Firebase drops it.
    @SuppressWarnings("unchecked")
    private static Object with(Object node, List<String> path, int depth, Object stored) {
        if (depth == path.size()) {
            return stored;
        }
        TreeMap<String, Object> map = new TreeMap<>(KEY_ORDER);
        if (node instanceof Map) {
            map.putAll((Map<String, Object>) node);
        }
        String key = path.get(depth);
        Object child = with(map.get(key), path, depth + 1, stored);
        if (child == null) {
            map.remove(key);
        } else {
            map.put(key, child);
        }
        return map.isEmpty() ? null : map;
    }

    /** Tells the listener, once, what the query sees now. */
    synchronized void listen(final Query query, final ValueEventListener listener) {
        final Object value = query.select(get(query.mPath));
        post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(new DataSnapshot(query.getRef(), value));
            }
        });
    }

    /**
     * Runs the handler once on the current value, atomically. Firebase may first run it on a
     * cached value and then again; here the tree is the server, so the first value is the real one.
     */
    void transact(final DatabaseReference ref, final Transaction.Handler handler) {
        final Object value;
        synchronized (this) {
            set(ref.mPath, handler.doTransaction(new MutableData(get(ref.mPath))).mData.stored());
            value = get(ref.mPath);
        }
        post(new Runnable() {
            @Override
            public void run() {
                handler.onComplete(null, true, new DataSnapshot(ref, value));
            }
        });
    }

    /** 8 characters of time in milliseconds, then 12 random ones, counted up within a millisecond. */
    synchronized String pushKey() {
        long now = System.currentTimeMillis();
        if (now <= mLastPushTime) {
            now = mLastPushTime;
            int i = mLastPushRandom.length - 1;
            while (i >= 0 && mLastPushRandom[i] == PUSH_CHARS.length() - 1) {
                mLastPushRandom[i--] = 0;
            }
            if (i >= 0) {
                mLastPushRandom[i]++;
            }
        } else {
            for (int i = 0; i < mLastPushRandom.length; i++) {
                mLastPushRandom[i] = mRandom.nextInt(PUSH_CHARS.length());
            }
        }
        mLastPushTime = now;
        char[] key = new char[8 + mLastPushRandom.length];
        for (int i = 7; i >= 0; i--) {
            key[i] = PUSH_CHARS.charAt((int) (now % PUSH_CHARS.length()));
            now /= PUSH_CHARS.length();
        }
        for (int i = 0; i < mLastPushRandom.length; i++) {
            key[8 + i] = PUSH_CHARS.charAt(mLastPushRandom[i]);
        }
        return new String(key);
    }

    private static void post(Runnable runnable) {
        Looper main = Looper.getMainLooper();
        if (main == null) {
            runnable.run();
        } else {
            new Handler(main).post(runnable);
        }
    }
}
