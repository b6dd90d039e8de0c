/*
 * An EditTextPreference whose summary is always its current text, coloured with the theme's
 * iconic_blue attribute. It re-applies that summary whenever its edit dialog closes, so the row
 * shows the value just entered.
 */
package net.ia.iawriter.preferences;

import android.content.Context;
import android.preference.EditTextPreference;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import net.ia.iawriter.application.WriterApplication;
import net.ia.iawriter.x.R;

public class WriterEditTextPreference extends EditTextPreference {

    public WriterEditTextPreference(Context context) {
        super(context);
    }

    public WriterEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WriterEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public WriterEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public CharSequence getSummary() {
        SpannableString spannableString = new SpannableString(getText());
        // The span runs from 0 to the string's length, so every character of the text takes the
        // colour.
        spannableString.setSpan(new ForegroundColorSpan(WriterApplication.themeColor(R.attr.iconic_blue)),
                                0, spannableString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return spannableString;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // The superclass stores the entered text only when positiveResult is true, so a cancelled
        // dialog leaves the summary unchanged.
        super.onDialogClosed(positiveResult);
        setSummary(getSummary());
    }

}
