/*
 * Drives a four-digit PIN keypad through three steps held in step: 1 checks an existing PIN, 2
 * takes a new PIN and 3 confirms it. The digit, backspace and next buttons edit enteredDigits or
 * call submitPin, and updateUi redraws the prompt and the four dots after each change. A new PIN
 * is written encrypted once the confirmation matches. A successful check or confirmation sets
 * app.n to false, records the time in app.m and finishes. Leaving with back during steps 2 or 3
 * switches PIN protection off.
 */
package net.ia.iawriter.pinprotect;

import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import net.ia.iawriter.application.WriterApplication;
import net.ia.iawriter.x.R;

import unnamed.AuthHost;
import unnamed.SecretCipher;

/**
 * Let the user enter and confirm a PIN, and store
 * this PIN with a SecretCipher in shared preferences.
 */
public class PinProtectActivity extends AuthHost {

    /**
     * Dot i is filled when i is below the digit count, so two entered digits fill dots 0 and 1;
     * the light or dark drawable follows app.e().
     */
    private void updateUi() {
        switch (step) {
            case 1:
                promptView.setText(R.string.pin_input_pin);
                break;
            case 2:
                promptView.setText(R.string.pin_define_pin);
                break;
            case 3:
                promptView.setText(R.string.pin_confirm_pin);
                break;
        }
        for (int i = 0; i < 4; i++)
            pinViews[i].setBackgroundResource(
                    enteredDigits.size() - 1 >= i ?
                            (app.e() ?
                                    R.drawable.pin_filled_light : R.drawable.pin_filled_dark) :
                            (app.e() ?
                                    R.drawable.pin_empty_light : R.drawable.pin_empty_dark)
            );
    }

    /**
     * 1 means check the stored PIN, 2 means define a PIN and 3 means confirm it; other values make
     * submitPin do nothing.
     */
    private int step;
    /**
     * In step 1 this is the string from app.h(); in step 3 it is the PIN typed in step 2, which
     * the confirmation must equal.
     */
    private String firstPin;

    private TextView promptView;
    private View[] pinViews = new View[4];
    private View[] numberButtons = new View[10];
    /**
     * Digit tags in entry order, at most four.
     */
    private ArrayList<String> enteredDigits = new ArrayList<String>();

    private String getEnteredPin() {
        StringBuilder digitString = new StringBuilder("");
        for (String digit : enteredDigits)
            digitString.append(digit);
        return digitString.toString();
    }

    private void submitPin() {
        // Fewer than four digits only shows a toast, leaving step and digits unchanged.
        if (enteredDigits.size() < 4) {
            app.a(R.string.pin_complete_pin, Toast.LENGTH_SHORT);
            return;
        }
        switch (step) {
            case 1:
                // A wrong PIN clears the digits and stays in step 1 for another try.
                if (!getEnteredPin().equals(firstPin)) {
                    app.a(R.string.pin_wrong, Toast.LENGTH_SHORT);
                    step = 1;
                    enteredDigits = new ArrayList<String>();
                    updateUi();
                    return;
                }
                break;
            case 2:
                // The first entry is held only in memory until step 3 confirms it.
                firstPin = getEnteredPin();
                enteredDigits = new ArrayList<String>();
                step = 3;
                updateUi();
                return;
            case 3:
                // A mismatch drops the first entry and returns to step 2, so both entries must be
                // typed again.
                if (!getEnteredPin().equals(firstPin)) {
                    app.a(R.string.pin_no_match, Toast.LENGTH_SHORT);
                    step = 2;
                    enteredDigits = new ArrayList<String>();
                    firstPin = "";
                    updateUi();
                    return;
                }
                // The confirmed PIN is stored encrypted with SecretCipher.
                SharedPreferences.Editor editor = app.d.edit();
                editor.putString(
                        "setting.pinProtectPin",
                        new SecretCipher().encrypt(firstPin));
                editor.apply();
                break;
            default:
                return;
        }

        // Reached only after a correct check in step 1 or a matching confirmation in step 3.
        app.n = false;

        // Remember the time of the successful PIN entry
        app.m = System.currentTimeMillis();
        finish();
    }

    private WriterApplication app;


    @Override
    public void onBackPressed() {
        // In step 1, back closes the activity without changing the setting or app.n.
        if (step == 2 || step == 3) {
            // Disable PIN lock, because the user didn't eventually define
            // a PIN.
            SharedPreferences.Editor editor = app.d.edit();
            editor.putBoolean("setting.pinProtect", false);
            editor.apply();
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (WriterApplication) getApplicationContext();
        // The theme is set before setContentView so the inflated views use it.
        setTheme(
                app.e() ?
                        app.f() ?
                                R.style.WriterAppThemeAbyss :
                                R.style.WriterAppThemeNight :
                        R.style.WriterAppThemeDay);

        setContentView(R.layout.activity_pinprotect);

        // When app.e() is true, the backspace and close icons are tinted with the night text
        // color.
        if (app.e()) {
            ImageView backspace = (ImageView) findViewById(R.id.backspace_image);
            backspace.getDrawable().setColorFilter(
                    getResources().getColor(R.color.file_list_item_text_night),
                    PorterDuff.Mode.SRC_ATOP);
            ImageView close = (ImageView) findViewById(R.id.close_image);
            close.getDrawable().setColorFilter(
                    getResources().getColor(R.color.file_list_item_text_night),
                    PorterDuff.Mode.SRC_ATOP);
        }

        if (getCustomActionBar() != null) {
            getCustomActionBar().hide();
        }

        promptView = (TextView) findViewById(R.id.input_prompt);
        pinViews[0] = findViewById(R.id.pin1);
        pinViews[1] = findViewById(R.id.pin2);
        pinViews[2] = findViewById(R.id.pin3);
        pinViews[3] = findViewById(R.id.pin4);
        numberButtons[0] = findViewById(R.id.number0);
        numberButtons[1] = findViewById(R.id.number1);
        numberButtons[2] = findViewById(R.id.number2);
        numberButtons[3] = findViewById(R.id.number3);
        numberButtons[4] = findViewById(R.id.number4);
        numberButtons[5] = findViewById(R.id.number5);
        numberButtons[6] = findViewById(R.id.number6);
        numberButtons[7] = findViewById(R.id.number7);
        numberButtons[8] = findViewById(R.id.number8);
        numberButtons[9] = findViewById(R.id.number9);

        // Close goes through onBackPressed, so it follows the same rule of disabling protection
        // during steps 2 and 3.
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
                return;
            }
        });

        for (int i = 0; i < 10; i++) {
            numberButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps beyond four digits are ignored; each digit comes from the button's tag,
                    // which must be a String.
                    if (enteredDigits.size() <= 3) {
                        enteredDigits.add((String) view.getTag());
                        updateUi();
                    }

                    // Auto-submit on 4th digit when entering an existing PIN
                    if (step == 1 && enteredDigits.size() == 4) {
                        submitPin();
                    }
                }
            });
        }

        findViewById(R.id.backspace).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Backspace does nothing when no digits are entered.
                if (enteredDigits.size() == 0)
                    return;
                enteredDigits.remove(enteredDigits.size() - 1);
                updateUi();
            }
        });

        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitPin();
            }
        });

        // Defining a PIN first clears the stored one and starts at step 2; otherwise the PIN from
        // app.h() is checked in step 1.
        if (getIntent().getBooleanExtra("definePin", false)) {
            SharedPreferences.Editor editor = app.d.edit();
            editor.putString("setting.pinProtectPin", "");
            editor.apply();

            firstPin = "";
            step = 2;
        } else {
            firstPin = app.h();
            step = 1;
        }

        updateUi();
    }

    @Override
    public void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
    }

    @Override
    public void onResume() {
        super.onResume();
        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
    }
}
