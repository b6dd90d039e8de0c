/*
 * Checks when the rating prompt appears. The test writes times into the RATING shared preferences,
 * then pauses and resumes the launched activity, and asking looks for a shown dialog by its title.
 * Times are seconds since the epoch, as now() gives them. One path is walked: no prompt at launch,
 * a prompt after three minutes that leads to a feedback e-mail, a second prompt after thirty days
 * that leads to a review request, and no prompt once RATED is set.
 */
package net.ia.iawriter.x.rating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import net.ia.iawriter.x.AppLauncher;
import net.ia.iawriter.x.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RatingDialogJobTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences rating = app.getSharedPreferences("RATING", Context.MODE_PRIVATE);

    /** The shown dialog that asks the question, or null. */
    private Dialog asking(int title) {
        // Idles first so a dialog shown during resume is in place. getShownDialogs also lists
        // dialogs already dismissed, so isShowing filters those out before the title text is
        // matched.
        AppLauncher.idle();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && AppLauncher.texts(dialog.getWindow().getDecorView()).contains(app.getString(title))) {
                return dialog;
            }
        }
        return null;
    }

    private void click(Dialog dialog, int text) {
        AppLauncher.clickText(dialog.getWindow().getDecorView(), app.getString(text));
    }

    private long now() {
        // Seconds, the unit of every time this test writes to RATING.
        return System.currentTimeMillis() / 1000;
    }

    @Test
    public void ratingDialogAsksForFeedbackThenForARating() {
        ActivityController<Activity> library = AppLauncher.launch();
        assertEquals(null, asking(R.string.rating_dialog_title_1));

        // Three minutes after the install it asks; "Feedback" leads to the e-mail.
        rating.edit().putLong("INSTALL", now() - 200).commit();
        // INSTALL is 200 seconds back, past three minutes; the pause and resume make the activity
        // check again.
        library.pause().resume();
        Dialog first = asking(R.string.rating_dialog_title_1);
        // The first dialog's button closes it and brings up the second dialog, whose button starts
        // the e-mail.
        click(first, R.string.rating_dialog_bt_1);
        assertFalse(first.isShowing());
        click(asking(R.string.rating_dialog_title_2), R.string.rating_dialog_bt_4);
        Intent mail = shadowOf(library.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals(app.getString(R.string.rating_feedback_title), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(1, mail.getStringArrayExtra(Intent.EXTRA_EMAIL).length);

        // Thirty days after the install it asks once more; rating asks the Play Store to review.
        rating.edit().putLong("INSTALL", now() - TimeUnit.DAYS.toSeconds(31)).putLong("FIRST_SHOW", now() - 1).commit();
        // INSTALL 31 days back passes thirty days, and FIRST_SHOW is set one second back.
        library.pause().resume();
        click(asking(R.string.rating_dialog_title_1), R.string.rating_dialog_bt_2);
        AppLauncher.idle();
        assertEquals(null, asking(R.string.rating_dialog_title_1));
        // The served review package asked for the Play Store, which is not here.
        assertTrue(ShadowLog.getLogsForTag("PlayCore").stream()
                .anyMatch(log -> log.msg.contains("requestInAppReview") || log.msg.contains("Play Store")));

        // Once rated, it asks no more.
        rating.edit().putLong("RATED", now() - 1).commit();
        library.pause().resume();
        assertEquals(null, asking(R.string.rating_dialog_title_1));
    }
}
