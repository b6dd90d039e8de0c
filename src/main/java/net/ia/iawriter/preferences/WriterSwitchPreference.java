/*
 * A SwitchPreference that colours both its on and off summaries with the theme's iconic_blue once,
 * when it is constructed. Whichever state is displayed then shows the coloured text without any
 * override of getSummary.
 */
package net.ia.iawriter.preferences;

import android.content.Context;
import android.preference.SwitchPreference;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import net.ia.iawriter.application.WriterApplication;
import net.ia.iawriter.x.R;

public class WriterSwitchPreference extends SwitchPreference {

    public WriterSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The summaries read here come from the XML attributes; the setters replace them with
        // coloured copies that span the full text.
        SpannableString on = new SpannableString(getSummaryOn());
        on.setSpan(new ForegroundColorSpan(WriterApplication.themeColor(R.attr.iconic_blue)),
                   0, on.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        setSummaryOn(on);

        SpannableString off = new SpannableString(getSummaryOff());
        off.setSpan(new ForegroundColorSpan(WriterApplication.themeColor(R.attr.iconic_blue)),
                    0, off.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        setSummaryOff(off);
    }

}
