/*
 * Shows a preference row that signs the user in or out with Firebase. Its summary is rebuilt on
 * every call from whether FirebaseAuth has a current user, and the whole text is tinted with the
 * theme's iconic_blue colour. A click signs out through AuthUI when a user exists, then refreshes
 * the summary and shows a toast. With no user, it starts sign-in through CollaborationHelper. The
 * context is cast to FragmentActivity or AppCompatActivity, so the row must be shown inside such
 * an activity.
 */
package net.ia.iawriter.x.preferences;

import android.content.Context;
import android.preference.Preference;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.firebase.ui.auth.AuthUI;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;

import net.ia.iawriter.x.R;
import net.ia.iawriter.x.application.WriterApplication;
import net.ia.iawriter.x.firebase.CollaborationHelper;

public class SignInPreference extends Preference {
    public SignInPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public CharSequence getSummary() {
        SpannableString summary;
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            summary = new SpannableString(getContext().getString(R.string.preference_summary_sign_out));
        } else {
            summary = new SpannableString(getContext().getString(R.string.preference_summary_sign_in));
        }
        // SPAN_INCLUSIVE_INCLUSIVE over the full length keeps the colour on the whole summary.
        summary.setSpan(
                new ForegroundColorSpan(WriterApplication.getThemeColor(R.attr.iconic_blue)),
                0,
                summary.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        return summary;
    }

    @Override
    protected void onClick() {
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            AuthUI.getInstance()
                    .signOut((FragmentActivity)getContext())
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            // Because getSummary is computed from the auth state, passing its
                            // fresh value to setSummary after sign-out completes switches the
                            // row's text to the sign-in wording.
                            setSummary(getSummary());
                            ((WriterApplication)getContext().getApplicationContext()).toast(getContext().getResources().getString(R.string.signed_out), Toast.LENGTH_SHORT);
                        }
                    });
        } else {
            // The application context must be a WriterApplication for this cast to succeed.
            CollaborationHelper.startSignIn((WriterApplication)getContext().getApplicationContext(), (AppCompatActivity) getContext());
        }
    }
}
