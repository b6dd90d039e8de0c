/*
 * Drives the trial dialog through AppLauncher. It sets the install time, launches an activity,
 * reads and dismisses the dialog, then checks whether a resume shows a new one. The TRIAL_SHOWED
 * time in the "TRIAL" preferences limits how often it appears, so the test moves that time back
 * instead of waiting.
 */
package net.ia.iawriter.x.trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;

import net.ia.iawriter.x.AppLauncher;
import net.ia.iawriter.x.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrialDialogJobTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences trial = app.getSharedPreferences("TRIAL", Context.MODE_PRIVATE);

    /** Moves the time the dialog was last shown back by two minutes. */
    private void twoMinutesPass() {
        // commit() writes at once, so the next resume reads the shifted time. A missing key starts
        // from 0 and becomes negative.
        trial.edit().putLong("TRIAL_SHOWED", trial.getLong("TRIAL_SHOWED", 0) - TimeUnit.MINUTES.toMillis(2)).commit();
    }

    @Test
    public void trialDialogTellsTheDaysLeftAtMostEveryTwoMinutes() {
        // Installed a day and a half ago: the second day of thirty.
        long installed = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(36);
        AppLauncher.installed(installed, installed);
        ActivityController<Activity> library = AppLauncher.launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // 36 hours in is the second day, so the title is formatted with 29 days left.
        assertEquals(Arrays.asList(app.getString(R.string.trial_dialog_title, 29), app.getString(R.string.button_ok)),
                AppLauncher.texts(dialog.getWindow().getDecorView()));
        AppLauncher.clickText(dialog.getWindow().getDecorView(), app.getString(R.string.button_ok));
        assertFalse(dialog.isShowing());

        library.pause().resume();
        // The same latest dialog means the resume within two minutes showed none.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        twoMinutesPass();
        library.pause().resume();
        assertNotSame(dialog, ShadowDialog.getLatestDialog());

        // Once the thirty days are over, it shows no more.
        dialog = ShadowDialog.getLatestDialog();
        // Moves the install 30 more days back, to 31.5 days ago, past the trial's end.
        installed -= TimeUnit.DAYS.toMillis(30);
        AppLauncher.installed(installed, installed);
        twoMinutesPass();
        library.pause().resume();
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }
}
