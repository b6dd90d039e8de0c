// Stand-in for Firebase Auth's FirebaseAuth: who is signed in, for the whole process. There is no
// auth server here; the sign-in screen's stand-in (com.firebase.ui.auth.LocalSignInActivity) sets the
// user through updateCurrentUser. Listeners are told on the main looper, once when added and again
// on each sign-in or sign-out.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private volatile FirebaseUser mCurrentUser;
    private final List<AuthStateListener> mListeners = new CopyOnWriteArrayList<>();

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth firebaseAuth);
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** Null until someone signs in. */
    public FirebaseUser getCurrentUser() {
        return mCurrentUser;
    }

    public Task<Void> updateCurrentUser(FirebaseUser user) {
        mCurrentUser = user;
        notifyListeners();
        return Tasks.forResult(null);
    }

    public void signOut() {
        mCurrentUser = null;
        notifyListeners();
    }

    public void addAuthStateListener(AuthStateListener listener) {
        mListeners.add(listener);
        tell(listener);
    }

    private void notifyListeners() {
        for (AuthStateListener listener : mListeners) {
            tell(listener);
        }
    }

    private void tell(final AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAuthStateChanged(FirebaseAuth.this);
            }
        });
    }
}
