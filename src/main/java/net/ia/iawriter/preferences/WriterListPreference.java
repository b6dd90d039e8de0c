/*
 * A ListPreference with a restyled dialog title and a summary that is the static summary text
 * followed by the label of the stored choice, all coloured with the theme's iconic_blue. The
 * stored value is read straight from the application's shared preferences under this preference's
 * key.
 */
package net.ia.iawriter.preferences;

import android.content.Context;
import android.os.Build;
import android.preference.ListPreference;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;

import net.ia.iawriter.application.WriterApplication;
import net.ia.iawriter.x.R;

public class WriterListPreference extends ListPreference {

    /**
     * Cached in the constructor because getSummary needs the application's preferences on every
     * call.
     */
    private WriterApplication application;

    public WriterListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        application = (WriterApplication) context.getApplicationContext();

        SpannableString title = new SpannableString(getDialogTitle());
        // TextAppearanceSpan styling applies only on API 16 and later; older devices get the same
        // title text without the style.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            title.setSpan(new TextAppearanceSpan(application, R.style.DialogTitle),
                          0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setDialogTitle(title);
    }

    @Override
    public CharSequence getSummary() {
        SpannableString spannableString;
        // A missing key falls back to "0"; if no entry value matches, findIndexOfValue returns -1
        // and the first branch shows the summary alone.
        int selectedIndex = findIndexOfValue(application.preferences.getString(getKey(), "0"));
        if (selectedIndex < 0 || selectedIndex >= getEntries().length) {
            spannableString = new SpannableString(super.getSummary().toString());
        } else {
            // The label is appended directly, so a summary "Font: " with the entry "Mono" yields
            // "Font: Mono".
            spannableString = new SpannableString(super.getSummary() + getEntries()[selectedIndex].toString());
        }
        spannableString.setSpan(new ForegroundColorSpan(WriterApplication.themeColor(R.attr.iconic_blue)),
                                0, spannableString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return spannableString;
    }

}
