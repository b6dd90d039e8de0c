/*
 * Settings entry whose summary is shown in the theme's blue and which, when clicked, opens the
 * subscription management page on Google Play for this app's package.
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

public class ManageSubscriptionPreference extends Preference {

    public ManageSubscriptionPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CharSequence getSummary() {
        // The summary is always built from a string resource, so any summary set in XML or code is
        // ignored.
        final CharSequence summary = getContext().getString(R.string.preference_title_manage_subscription);

        SpannableString spannableString = new SpannableString(summary);
        // The colour is applied across the whole text; the exclusive flags only matter if text is
        // later inserted at the edges.
        spannableString.setSpan(new ForegroundColorSpan(WriterApplication.getThemeColor(R.attr.iconic_blue)), 0,
                spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannableString;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onClick() {
        // 构造Google Play订阅管理URL
        String url = "https://play.google.com/store/account/subscriptions?package=" + getContext().getPackageName();
        // Without a browser or Play Store app to handle ACTION_VIEW, startActivity throws
        // ActivityNotFoundException.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        getContext().startActivity(i);
    }
}
