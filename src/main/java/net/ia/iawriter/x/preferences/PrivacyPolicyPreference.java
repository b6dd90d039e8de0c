/*
 * Settings entry that shows a blue summary and, when clicked, opens the privacy policy URL stored
 * in the string resources with ACTION_VIEW.
 */
package net.ia.iawriter.x.preferences;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import net.ia.iawriter.x.R;
import net.ia.iawriter.x.application.WriterApplication;

public class PrivacyPolicyPreference extends Preference {

    public PrivacyPolicyPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public CharSequence getSummary() {
        // The summary comes from a resource each time it is read, so a summary set elsewhere has
        // no effect.
        final CharSequence summary = getContext().getString(R.string.preference_summary_privacy_policy);

        SpannableString spannableString = new SpannableString(summary);
        spannableString.setSpan(new ForegroundColorSpan(WriterApplication.getThemeColor(R.attr.iconic_blue)), 0,
                spannableString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        return spannableString;
    }

    @Override
    protected void onClick() {
        // The URL comes from resources, so changing the link needs no code change here.
        final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getContext().getString(R.string.privacy_policy_url)));
        getContext().startActivity(i);
    }

}
