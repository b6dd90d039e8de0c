package net.ia.iawriter.x.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import net.ia.iawriter.x.R;
import net.ia.iawriter.x.application.WriterApplication;

/**
 * This preference allows the user to enter a numerical value only.  This value
 * can be either an integer or a float, and any value greater than 0
 * may be entered.
 */
public class WriterEditTextPreference extends EditTextPreference {

    /**
     * Constructor that allows for API changes
     *
     * @param context  {@inheritDoc}
     * @param attrs    {@inheritDoc}
     * @param defStyle {@inheritDoc}
     */
    public WriterEditTextPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        // Every constructor installs the filter and watcher, so the instance behaves the same
        // whichever inflation path created it.
        onChangeValueListener();
    }

    public WriterEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        onChangeValueListener();
    }

    public WriterEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        onChangeValueListener();
    }

    public WriterEditTextPreference(Context context) {
        super(context);
        onChangeValueListener();
    }

    /**
     * Limits the input length and enables the OK button only for values greater than 0.
     */
    private void onChangeValueListener() {


        // Caps the field at 10 characters; it does not restrict which characters are typed, so the
        // watcher below does the numeric check.
        getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
        getEditText().addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Do nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                // protect against crashes that are a result of the dialog no longer existing
                // when this is encountered, there is nothing that we can do about it,
                // because the dialog no longer exists
                if (getDialog() != null) {
                    // make sure that the ok button is grayed out
                    // if there is no valid positive value present
                    try {
                        ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(Float.parseFloat(s.toString()) > 0);
                    } catch (Exception e) {
                        ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    }
                }
            }
        });
    }

    /**
     * Normalizes a non-integer value and refreshes the summary.
     *
     * @param positiveResult whether the user wants to save the value
     */
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            // Non-numeric, empty or unset text is left as it is. The watcher keeps OK disabled
            // for such text once the field has been edited.
            try {
                float f = Float.parseFloat(getText());
                // Whole values keep the text as typed, so "3.0" stays "3.0". Other values are
                // rewritten in Float form, so "2.50" becomes "2.5" and ".5" becomes "0.5".
                if (f != Math.round(f))
                    setText(String.valueOf(Float.parseFloat(getText())));
            } catch (NumberFormatException | NullPointerException e) {
                // Nothing to normalize
            }
        }

        // Reapplies the colored summary from getSummary so the new text shows at once.
        setSummary(getSummary()); // makes the summary have the new settings
    }

    /**
     * @return the current value, colored
     */
    @Override
    public CharSequence getSummary() {
        // The summary is the stored text itself, colored in full.
        SpannableString ss = new SpannableString(getText());

        ss.setSpan(new ForegroundColorSpan(WriterApplication.getThemeColor(R.attr.iconic_blue)), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        return ss;
    }
}
