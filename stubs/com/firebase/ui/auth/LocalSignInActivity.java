// Stand-in for FirebaseUI's sign-in screen: signs in a fixed local test user (an id made once per
// process) through FirebaseAuth and finishes with RESULT_OK, as the screen does after
// a successful sign-in. Started by AuthUI's sign-in intent (action AuthUI.SIGN_IN_ACTION).
package com.firebase.ui.auth;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.UUID;

public class LocalSignInActivity extends Activity {
    static final FirebaseUser TEST_USER =
            new FirebaseUser(UUID.randomUUID().toString());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseAuth.getInstance().updateCurrentUser(TEST_USER);
        setResult(RESULT_OK);
        finish();
    }
}
