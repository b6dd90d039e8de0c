/*
 * Decides when the rating prompt is due, using Unix-second timestamps kept in the private "RATING"
 * preferences. setFirstInstall fixes the install time. showIfNeeded then returns true once after
 * 180 seconds, storing FIRST_SHOW, and once after 2592000 seconds (30 days), storing RATED. Once
 * RATED holds an earlier second, it returns false.
 */
package net.ia.iawriter.x.rating;

import android.content.Context;
import android.content.SharedPreferences;

public class RatingManager {
    private Context context;
    private SharedPreferences sharedPreferences;

    private final long DELAY = 180;
    private final long DELAY_2 = 2592000;

    public RatingManager(Context context) {
        this.context = context;
        sharedPreferences = context.getSharedPreferences("RATING", Context.MODE_PRIVATE);
    }

    public boolean showIfNeeded() {
        long now = System.currentTimeMillis() / 1000;
        // A missing RATED key defaults to now, and now < now is false, so this check passes until
        // a rating time from an earlier second is stored.
        if (sharedPreferences.getLong("RATED", now) < now) return false;

        // Example: with INSTALL at 1000, at second 1200 this fires because 1200 > 1180 and
        // FIRST_SHOW is unset; it stores 1200, and at any later second 1200 >= now fails.
        if (
                now > sharedPreferences.getLong("INSTALL", now) + DELAY &&
                        sharedPreferences.getLong("FIRST_SHOW", now) >= now) {
            setFirstShow();
            return true;
        }
        if (now > sharedPreferences.getLong("INSTALL", now) + DELAY_2) {
            setRated();
            return true;
        }
        return false;
    }

    public void setRated() {
        sharedPreferences.edit().putLong("RATED", System.currentTimeMillis() / 1000).apply();
    }

    public void setFirstShow() {
        sharedPreferences.edit().putLong("FIRST_SHOW", System.currentTimeMillis() / 1000).apply();
    }

    public void setFirstInstall() {
        long now = System.currentTimeMillis() / 1000;
        // A missing INSTALL key defaults to now and equals it, so only the first call writes; an
        // earlier stored time is left alone.
        if (sharedPreferences.getLong("INSTALL", now) == now)
            sharedPreferences.edit().putLong("INSTALL", now).apply();
    }

}
