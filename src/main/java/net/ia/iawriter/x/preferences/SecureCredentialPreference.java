package net.ia.iawriter.x.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import net.ia.iawriter.x.R;
import net.ia.iawriter.x.application.WriterApplication;
import net.ia.iawriter.x.security.WriterObfuscator;

public class SecureCredentialPreference extends DialogPreference {

    /**
     * Set only in onBindDialogView, so it is valid only once the dialog has been shown.
     */
    private EditText mEditText;
    private String mText;

    /**
     * Takes the summary and dialog title from XML and rewraps them in blue and DialogTitle spans.
     */
    public SecureCredentialPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        SpannableString spannableString = new SpannableString(getSummary());
        spannableString.setSpan(new ForegroundColorSpan(WriterApplication.getThemeColor(R.attr.iconic_blue)), 0,
                spannableString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        setSummary(spannableString);

        setDialogLayoutResource(R.layout.secure_preference);

        Spannable spannableTitle = new SpannableString(getDialogTitle());
        spannableTitle.setSpan(new TextAppearanceSpan(context, R.style.DialogTitle), 0, spannableTitle.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        setDialogTitle(spannableTitle);
    }

    /**
     * Single write path: the dialog, the initial load and state restore all go through here, so
     * each updates both the stored and the in-memory value.
     */
    public void setText(String text) {
        mText = text;

        if (text.length() > 0) {
            persistString(new WriterObfuscator().obfuscate(text));
        } else {
            persistString("");
        }
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        mEditText = view.findViewById(R.id.edit_text);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // Only a positive close saves, and a change listener returning false blocks the write.
        if (positiveResult) {
            String value = mEditText.getText().toString();
            if (callChangeListener(value)) {
                setText(value);
            }
        }
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // Any default value from XML is ignored; outside a restore the text is simply cleared.
        if (restoreValue) {
            String savedValue = this.getPersistedString("");
            if (savedValue.length() > 0) {
                setText(new WriterObfuscator().deobfuscate(savedValue));
            } else {
                setText("");
            }
        } else {
            setText("");
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return "";
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // A persistent preference is restored from storage through onSetInitialValue, so only a
        // non-persistent one needs to carry its text in the saved state.
        if (isPersistent()) {
            return superState;
        }

        final SavedState state = new SavedState(superState);
        state.text = getText();
        return state;
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable state) {
        // An exact class match is required, so any other state type, including a subclass, is
        // passed to the superclass unchanged.
        if (state != null && state.getClass().equals(SavedState.class)) {
            final SavedState savedState = (SavedState) state;
            super.onRestoreInstanceState(savedState.getSuperState());

            setText(savedState.text);
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    public String getText() {
        return mText;
    }

    /**
     * Carries the plain text across recreation when the value is not persisted.
     */
    private static class SavedState extends Preference.BaseSavedState {

        String text;

        SavedState(final Parcelable superState) {
            super(superState);
        }

        SavedState(final Parcel source) {
            super(source);
            // Fields must be read in the same order writeToParcel writes them: superclass state
            // first, then the text.
            text = source.readString();
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(text);
        }

        /**
         * Android requires this static CREATOR field to rebuild SavedState from a Parcel.
         */
        public static final Parcelable.Creator<SecureCredentialPreference.SavedState> CREATOR =
                new Parcelable.Creator<SecureCredentialPreference.SavedState>() {
                    @Override
                    public SecureCredentialPreference.SavedState createFromParcel(
                            final Parcel in) {
                        return new SecureCredentialPreference.SavedState(in);
                    }

                    @Override
                    public SecureCredentialPreference.SavedState[] newArray(final int size) {
                        return new SecureCredentialPreference.SavedState[size];
                    }
                };
    }
}
