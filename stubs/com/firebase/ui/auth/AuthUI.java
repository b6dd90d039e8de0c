// Stand-in for FirebaseUI's AuthUI: builds the intent for the sign-in screen, whose stand-in is
// LocalSignInActivity (reached by the action SIGN_IN_ACTION), and signs out of FirebaseAuth.
package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.List;

public class AuthUI {
    public static final String SIGN_IN_ACTION = "com.firebase.ui.auth.action.SIGN_IN";
    public static final String EXTRA_PROVIDERS = "com.firebase.ui.auth.extra.PROVIDERS";
    public static final String EXTRA_LOGO = "com.firebase.ui.auth.extra.LOGO";
    public static final String EXTRA_THEME = "com.firebase.ui.auth.extra.THEME";

    private static final AuthUI INSTANCE = new AuthUI();

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public Task<Void> signOut(Context context) {
        // Only FirebaseAuth is signed out, and the task is already complete. FirebaseUI's signOut
        // also signs out of identity providers such as Google and completes later.
        FirebaseAuth.getInstance().signOut();
        return Tasks.forResult(null);
    }

    /** A way to sign in that the screen offers, named by its provider id. */
    public static class IdpConfig {
        private final String mProviderId;

        IdpConfig(String providerId) {
            mProviderId = providerId;
        }

        public String getProviderId() {
            return mProviderId;
        }

        public static class EmailBuilder {
            public IdpConfig build() {
                return new IdpConfig("password");
            }
        }

        public static class GoogleBuilder {
            public IdpConfig build() {
                return new IdpConfig("google.com");
            }
        }

        public static class TwitterBuilder {
            public IdpConfig build() {
                return new IdpConfig("twitter.com");
            }
        }
    }

    public class SignInIntentBuilder {
        private final ArrayList<String> mProviders = new ArrayList<>();
        private int mLogo;
        private int mTheme;

        public SignInIntentBuilder setLogo(int logo) {
            mLogo = logo;
            return this;
        }

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> idpConfigs) {
            mProviders.clear();
            for (IdpConfig config : idpConfigs) {
                mProviders.add(config.getProviderId());
            }
            return this;
        }

        public SignInIntentBuilder setTheme(int theme) {
            mTheme = theme;
            return this;
        }

        public Intent build() {
            // An implicit intent with plain extras. FirebaseUI instead returns an explicit intent
            // for its own activity.
            return new Intent(SIGN_IN_ACTION)
                    .putStringArrayListExtra(EXTRA_PROVIDERS, mProviders)
                    .putExtra(EXTRA_LOGO, mLogo)
                    .putExtra(EXTRA_THEME, mTheme);
        }
    }
}
