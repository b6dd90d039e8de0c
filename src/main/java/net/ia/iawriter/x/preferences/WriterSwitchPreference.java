/*
 * Colors the switch's on and off summaries with the theme's iconic_blue color, once, in the
 * constructor used for XML inflation; each summary is wrapped in a SpannableString, given a color
 * span and stored back.
 */
package net.ia.iawriter.x.preferences;

import android.content.Context;
import android.preference.SwitchPreference;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import net.ia.iawriter.x.R;
import net.ia.iawriter.x.application.WriterApplication;

/**
 * Switch preference whose on and off summaries are shown in the theme's accent color.
 */
public class WriterSwitchPreference extends SwitchPreference {

    public WriterSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        SpannableString ss = new SpannableString(getSummaryOn());

        // SPAN_EXCLUSIVE_INCLUSIVE also stretches the color over text later appended at the end of
        // the summary.
        ss.setSpan(new ForegroundColorSpan(WriterApplication.getThemeColor(R.attr.iconic_blue)), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        setSummaryOn(ss);
        // The off summary is stored separately from the on summary, so it needs its own
        // SpannableString and span.
        ss = new SpannableString(getSummaryOff());

        ss.setSpan(new ForegroundColorSpan(WriterApplication.getThemeColor(R.attr.iconic_blue)), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        setSummaryOff(ss);
    }
}
