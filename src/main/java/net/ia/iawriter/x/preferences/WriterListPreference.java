package net.ia.iawriter.x.preferences;

import android.content.Context;
import android.preference.ListPreference;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;

import net.ia.iawriter.x.R;
import net.ia.iawriter.x.application.WriterApplication;

/**
 * The ListPreference is used to present the user with several options
 * from which the user may choose only one at a time.
 */
public class WriterListPreference extends ListPreference {

    private WriterApplication mApplication;

    /**
     * Constructor
     *
     * @param context used to retrieve the string resources
     * @param attrs   parsed attributes
     */
    public WriterListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This cast requires the application class to be WriterApplication; any other application
        // class throws here.
        mApplication = (WriterApplication) context.getApplicationContext();

        // Wraps the title set from attributes, so the DialogTitle style covers exactly that text.
        Spannable spn = new SpannableString(getDialogTitle());
        spn.setSpan(new TextAppearanceSpan(mApplication, R.style.DialogTitle), 0, spn.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        setDialogTitle(spn);
    }

    /**
     * @return summary + currently selected value
     */
    @Override
    public CharSequence getSummary() {
        SpannableString ss;
        // Reads the stored value directly from shared preferences, falling back to "0".
        // findIndexOfValue returns -1 when nothing matches, which leads to the plain-summary
        // branch.
        int index = findIndexOfValue(mApplication.mSharedPref.getString(getKey(), "0"));
        if ((index >= 0) && (index < getEntries().length)) {
            // The entry label is appended with no separator, so any spacing must already be in the
            // summary text.
            ss = new SpannableString(super.getSummary() + getEntries()[index].toString());
        } else {
            ss = new SpannableString(super.getSummary().toString());
        }
        ss.setSpan(new ForegroundColorSpan((WriterApplication.getThemeColor(R.attr.iconic_blue))), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        return ss;
    }
}
