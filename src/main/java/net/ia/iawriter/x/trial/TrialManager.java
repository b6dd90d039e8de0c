/*
 * Throttles the trial notice by storing the time it was last shown in the "TRIAL" preferences and
 * refusing another showing within two minutes of it.
 */
package net.ia.iawriter.x.trial;

import android.content.Context;
import android.content.SharedPreferences;

public class TrialManager {

    private Context context;

    private SharedPreferences sharedPreferences;

    /**
     * 120,000 ms, the minimum gap between two showings.
     */
    private final long DELAY = 1000 * 60 *2;



    /**
     * Constructor
     */
    public TrialManager(Context context) {

        this.context = context;

        sharedPreferences = context.getSharedPreferences("TRIAL",0);
    }




    /**
     * Returns whether the dialog should be shown and records the time if so.
     */
    public boolean showIfNeeded() {
        long current = System.currentTimeMillis();


        // A missing key reads as 0, so the first call always passes; if the clock moves backwards,
        // the difference is below DELAY and calls return false until time catches up.
        if(current - sharedPreferences.getLong("TRIAL_SHOWED",0) < DELAY)
            return false;


        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the next call already sees the new time.
        sharedPreferences.edit().putLong("TRIAL_SHOWED",current).apply();

        return true;
    }
}
