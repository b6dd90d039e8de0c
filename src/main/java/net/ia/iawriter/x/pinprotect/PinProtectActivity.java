/*
 * Full-screen four-digit PIN pad that either unlocks the app or defines a new PIN. Launching with
 * the definePin extra clears the stored PIN and runs define, then confirm; otherwise entries are
 * compared with the application's current PIN. Digit taps fill mPinList, updateDisplay redraws the
 * prompt and four dots from that list, and verifyPin switches modes or finishes. On success it
 * clears the application's locked flag and records the time in mLastPause; backing out while
 * defining turns PIN protection off.
 */
package net.ia.iawriter.x.pinprotect;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import net.ia.iawriter.x.R;
import net.ia.iawriter.x.application.WriterApplication;
import net.ia.iawriter.x.security.WriterObfuscator;

public class PinProtectActivity extends AppCompatActivity {

    /**
     * Boolean intent extra: true starts in MODE_DEFINE, while absent or false starts in
     * MODE_UNLOCK.
     */
    public static final String KEY_DEFINE_PIN = "definePin";

    static final int MODE_UNLOCK = 1;
    static final int MODE_DEFINE = 2;
    static final int MODE_CONFIRM = 3;

    private WriterApplication mApplication;
    private TextView mInputPrompt;
    /**
     * One dot per entered digit; there are four dots, so the PIN is always four digits long.
     */
    private View[] mPins = new View[4];
    /**
     * Indexed by digit, but the digit text itself comes from each button's tag, not from this
     * index.
     */
    private View[] mNumbers = new View[10];
    private int mMode;

    /**
     * Digits entered so far, taken as strings from the button tags, at most four.
     */
    private ArrayList<String> mPinList = new ArrayList<>();
    /**
     * PIN to compare against: the stored one when unlocking, empty while defining, and the first
     * entry while confirming.
     */
    private String mTargetPin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApplication = (WriterApplication) getApplicationContext();
        // The theme is set before setContentView so that the inflated views use it.
        if (mApplication.isNightMode()) {
            setTheme(mApplication.isNightModeAbyssSelected() ?
                    R.style.WriterAppThemeAbyss : R.style.WriterAppThemeNight);
        } else {
            setTheme(R.style.WriterAppThemeDay);
        }
        setContentView(R.layout.activity_pinprotect);
        // Only in night mode are the backspace and close icon drawables tinted with the night list
        // text colour; day mode keeps them as drawn.
        if (mApplication.isNightMode()) {
            ((ImageView) findViewById(R.id.backspace_image)).getDrawable().setColorFilter(getResources().getColor(R.color.file_list_item_text_night), PorterDuff.Mode.SRC_ATOP);
            ((ImageView) findViewById(R.id.close_image)).getDrawable().setColorFilter(getResources().getColor(R.color.file_list_item_text_night), PorterDuff.Mode.SRC_ATOP);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        mInputPrompt = findViewById(R.id.input_prompt);
        mPins[0] = findViewById(R.id.pin1);
        mPins[1] = findViewById(R.id.pin2);
        mPins[2] = findViewById(R.id.pin3);
        mPins[3] = findViewById(R.id.pin4);
        mNumbers[0] = findViewById(R.id.number0);
        mNumbers[1] = findViewById(R.id.number1);
        mNumbers[2] = findViewById(R.id.number2);
        mNumbers[3] = findViewById(R.id.number3);
        mNumbers[4] = findViewById(R.id.number4);
        mNumbers[5] = findViewById(R.id.number5);
        mNumbers[6] = findViewById(R.id.number6);
        mNumbers[7] = findViewById(R.id.number7);
        mNumbers[8] = findViewById(R.id.number8);
        mNumbers[9] = findViewById(R.id.number9);

        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        for (int i = 0; i < 10; i++) {
            mNumbers[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checking for size 3 or less before adding caps the entry at four digits, so
                    // further taps are ignored.
                    if (mPinList.size() <= 3) {
                        mPinList.add((String) v.getTag());
                        updateDisplay();
                    }
                    // Unlock mode checks the PIN as soon as the fourth digit is entered; define
                    // and confirm wait for the next button.
                    if (mMode == MODE_UNLOCK && mPinList.size() == 4) {
                        verifyPin();
                    }
                }
            });
        }

        findViewById(R.id.backspace).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing when the list is empty, because removing index -1 would throw.
                if (mPinList.size() != 0) {
                    mPinList.remove(mPinList.size() - 1);
                    updateDisplay();
                }
            }
        });

        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs in any mode; with fewer than four digits it only shows a toast asking the
                // user to complete the PIN.
                verifyPin();
            }
        });

        Intent startIntent = getIntent();
        // Defining clears the stored PIN at the start, so backing out leaves no old PIN saved, and
        // onBackPressed also turns protection off.
        if (startIntent.getBooleanExtra(KEY_DEFINE_PIN, false)) {
            SharedPreferences.Editor editor = mApplication.mSharedPref.edit();
            editor.putString("setting.pinProtectPin", "");
            editor.apply();
            mTargetPin = "";
            mMode = MODE_DEFINE;
        } else {
            mTargetPin = mApplication.getPin();
            mMode = MODE_UNLOCK;
        }
        // Draws the first prompt for the chosen mode and four empty dots.
        updateDisplay();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Slides down on resume and up on pause.
        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
    }

    private void updateDisplay() {
        switch (mMode) {
            case MODE_UNLOCK:
                mInputPrompt.setText(R.string.pin_input_pin);
                break;
            case MODE_DEFINE:
                mInputPrompt.setText(R.string.pin_define_pin);
                break;
            case MODE_CONFIRM:
                mInputPrompt.setText(R.string.pin_confirm_pin);
                break;
        }
        for (int i = 0; i < 4; i++) {
            // Dot i is filled when i is below the digit count: with two digits, dots 0 and 1 are
            // filled and dots 2 and 3 stay empty. Night mode uses the light drawables, day mode
            // the dark ones.
            if (mPinList.size() - 1 >= i) {
                mPins[i].setBackgroundResource(mApplication.isNightMode() ? R.drawable.pin_filled_light: R.drawable.pin_filled_dark);
            } else {
                mPins[i].setBackgroundResource(mApplication.isNightMode() ? R.drawable.pin_empty_light : R.drawable.pin_empty_dark);
            }
        }
    }

    private void verifyPin() {
        if (mPinList.size() < 4) {
            mApplication.toast(R.string.pin_complete_pin, 0);
        } else {
            switch (mMode) {
                case MODE_UNLOCK:
                    // A match unlocks the app, stores the current time in mLastPause and closes
                    // the pad.
                    if (currentPin().equals(mTargetPin)) {
                        mApplication.mIsLocked = false;
                        mApplication.mLastPause = System.currentTimeMillis();
                        finish();
                    } else {
                        // A wrong PIN clears the entry and stays in unlock mode for another try.
                        mApplication.toast(R.string.pin_wrong, 0);
                        mMode = MODE_UNLOCK;
                        mPinList = new ArrayList<>();
                        updateDisplay();
                    }
                    break;
                case MODE_DEFINE:
                    // Holds the first entry as the target and clears the pad for confirmation.
                    mTargetPin = currentPin();
                    mMode = MODE_CONFIRM;
                    mPinList = new ArrayList<>();
                    updateDisplay();
                    break;
                case MODE_CONFIRM:
                    if (currentPin().equals(mTargetPin)) {
                        WriterObfuscator obfuscator = new WriterObfuscator();
                        SharedPreferences.Editor editor = mApplication.mSharedPref.edit();
                        editor.putString("setting.pinProtectPin", obfuscator.obfuscate(mTargetPin));
                        editor.apply();
                        mApplication.mIsLocked = false;
                        mApplication.mLastPause = System.currentTimeMillis();
                        finish();
                    } else {
                        // A mismatch discards both entries and starts again from define.
                        mApplication.toast(R.string.pin_no_match, 0);
                        mMode = MODE_DEFINE;
                        mPinList = new ArrayList<>();
                        mTargetPin = "";
                        updateDisplay();
                    }
                    break;
            }
        }
    }

    /**
     * Joins the digit strings in entry order, so taps on 1, 2, 3, 4 give "1234".
     */
    private String currentPin() {
        StringBuilder pin = new StringBuilder("");
        for (String number : mPinList) {
            pin.append(number);
        }
        return pin.toString();
    }

    @Override
    public void onBackPressed() {
        // Leaving before a PIN is confirmed turns the setting off, because the stored PIN was
        // cleared in onCreate and no new one has been written.
        if (mMode == MODE_DEFINE || mMode == MODE_CONFIRM) {
            SharedPreferences.Editor editor = mApplication.mSharedPref.edit();
            editor.putBoolean("setting.pinProtect", false);
            editor.apply();
        }
        super.onBackPressed();
    }

}
