/*
 * A base activity that reports the foreground activity to the application and enforces the PIN
 * lock when the app returns. onPause deregisters the activity and records the pause time. onResume
 * registers it again and opens PinProtectActivity when PIN protection is on and more than 10
 * seconds have passed since the last pause, or when the app is already locked. A single optional
 * listener can handle activity results before the default handling.
 */
package net.ia.iawriter.x.utilities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import net.ia.iawriter.x.application.WriterApplication;
import net.ia.iawriter.x.pinprotect.PinProtectActivity;

abstract public class WriterActivity extends AppCompatActivity {

     static {
        // Enables AppCompat vector drawables from resources for the whole process, once, when the
        // class loads.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private ActivityResultListener mResultListener = null;
    private WriterApplication mApplication = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApplication = (WriterApplication) getApplication();
        // Registering in onCreate as well lets getActiveActivity return this activity before its
        // first onResume.
        mApplication.registerActiveActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        mApplication.registerActiveActivity(this);

        // With the ticket set and a pause under 30 seconds ago, the pause time is reset to now, so
        // the 10-second check below does not lock. For example, returning after 20 seconds gives
        // an elapsed time near 0. The ticket is cleared on every resume, so it covers only one
        // return.
        if (mApplication.mOutOfJailTicket) {
            if (System.currentTimeMillis() - mApplication.mLastPause < 30000) {
                // Returning within 30 seconds counts as continuous use
                mApplication.mLastPause = System.currentTimeMillis();
            }
        }

        mApplication.mOutOfJailTicket = false;

        // Once mIsLocked is true, every resume starts the PIN screen whatever the timing;
        // definePin is passed as false.
        if ((System.currentTimeMillis() - mApplication.mLastPause > 10000 && mApplication.isPinProtected()) || mApplication.mIsLocked) {
            mApplication.mIsLocked = true;

            Intent intent = new Intent(this, PinProtectActivity.class);
            intent.putExtra("definePin", false);
            startActivity(intent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mApplication.deregisterActiveActivity(this);

        mApplication.mLastPause = System.currentTimeMillis();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A listener that returns true consumes the result. Otherwise, or when no listener is set,
        // the superclass handles it.
        if (mResultListener == null || !mResultListener.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Only one listener is held: registering replaces the previous one, and passing null removes
     * it.
     */
    public void registerActivityResultListener(ActivityResultListener listener) {
        mResultListener = listener;
    }

    public interface ActivityResultListener {
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }
}
