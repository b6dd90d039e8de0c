/*
 * Settings entry that shows a blue "buy" summary and, when clicked, opens the in-app purchase
 * screen.
 */
package net.ia.iawriter.x.preferences;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import net.ia.iawriter.x.R;
import net.ia.iawriter.x.application.WriterApplication;
import net.ia.iawriter.x.buyDialog.BuyDialog;

public class PurchaseOptionPreference extends Preference {

    public PurchaseOptionPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CharSequence getSummary() {
        // The summary is recomputed from the resource on every call, overriding any summary set in
        // XML.
        final CharSequence summary = getContext().getString(R.string.buy_the_app);

        SpannableString spannableString = new SpannableString(summary);
        // WriterApplication supplies the colour for the theme attribute, so the text follows the
        // active theme.
        spannableString.setSpan(new ForegroundColorSpan(WriterApplication.getThemeColor(R.attr.iconic_blue)), 0,
                spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannableString;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onClick() {
        // An explicit intent for BuyDialog, so the purchase screen must be declared in the
        // manifest.
        Intent buyDialogIntent = new Intent(getContext(), BuyDialog.class);
        getContext().startActivity(buyDialogIntent);
    }
}
