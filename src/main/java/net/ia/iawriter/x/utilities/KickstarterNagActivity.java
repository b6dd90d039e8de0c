/*
 * Full-screen prompt that links to a campaign page, with a close button and a button that opens
 * the page in a browser. Screen entry is reported to analytics, and slide animations are used on
 * resume and pause. kickstarterNagDisplayed() decides whether the prompt should count as already
 * seen, and setKickstarterNagDisplayed() records that it was shown.
 */
package net.ia.iawriter.x.utilities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import net.ia.iawriter.x.Analytics.Analytics;
import net.ia.iawriter.x.Analytics.Screen;
import net.ia.iawriter.x.R;
import net.ia.iawriter.x.application.WriterApplication;

public class KickstarterNagActivity extends WriterActivity {

    private static final String KICKSTARTER_URL =
            "https://campaign.example/projects/writer-team/a-focused-writing-app-for-windows";

    /**
     * Seconds: 172,800, a two-day grace period after install.
     */
    private static final long INSTALL_SECURITY_MARGIN_SECONDS = 2*86400;
    /**
     * Seconds: 86,400, so the prompt stops one day before the end time.
     */
    private static final long KICKSTARTER_SECURITY_MARGIN_SECONDS = 86400;
    /**
     * Unix time in seconds, compared with the current time divided by 1000.
     */
    private static final long KICKSTARTER_END_EPOCH = 1518190740L;
    private static final String KEY_KICKSTARTER_NAG_DISPLAYED = "setting.kickstarterNagDisplayed";

    private Analytics mTracker;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WriterApplication mApplication = (WriterApplication) getApplication();

        mTracker = mApplication.getDefaultTracker();

        // Night mode picks Abyss or Night depending on the Abyss setting; otherwise Day is used.
        // It is set before setContentView so the layout inflates with that theme.
        setTheme(mApplication.isNightMode() ? mApplication.isNightModeAbyssSelected() ? R.style.WriterAppThemeAbyss : R.style.WriterAppThemeNight : R.style.WriterAppThemeDay);

        setContentView(R.layout.activity_kickstarter_nag);

        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                finish();
            }
        });

        findViewById(R.id.kickstart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(KICKSTARTER_URL));
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning from the browser also slides the screen in.
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);

        mTracker.screenEntered(Screen.KICKSTARTER);
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
    }

    /**
     * Returns true in any of three cases: the end time is within a day, the install is under two
     * days old, or the stored flag is set. Example: installed one day ago, currentEpochTime -
     * install is 86,400, which is below 172,800, so the result is true.
     */
    public static boolean kickstarterNagDisplayed() {
        long currentEpochTime = System.currentTimeMillis()/1000;

        // Treat the nag as displayed once the Kickstarter is (nearly) over
        if(currentEpochTime > KICKSTARTER_END_EPOCH - KICKSTARTER_SECURITY_MARGIN_SECONDS)
            return true;

        // Any failure in the package lookup is swallowed and the stored flag decides.
        try {
            // Treat the nag as displayed shortly after installation
            PackageInfo packageInfo = WriterApplication.getContext().getPackageManager().getPackageInfo("net.ia.iawriter", 0);

            long firstInstallTime = packageInfo.firstInstallTime;

            // firstInstallTime is in milliseconds, so it is divided by 1000 to match
            // currentEpochTime.
            if(currentEpochTime - firstInstallTime/1000 < INSTALL_SECURITY_MARGIN_SECONDS)
                return true;

        } catch (Exception ignored) {}

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(WriterApplication.getContext());
        return sharedPrefs.getBoolean(KEY_KICKSTARTER_NAG_DISPLAYED, false);
    }

    /**
     * Only sets the flag to true; no method here clears it.
     */
    public static void setKickstarterNagDisplayed() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(WriterApplication.getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(KEY_KICKSTARTER_NAG_DISPLAYED, true);
        editor.apply();
    }
}
