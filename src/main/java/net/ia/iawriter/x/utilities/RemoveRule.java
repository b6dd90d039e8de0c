/*
 * Holds one pruning rule for backups: backups no older than latestTimePeriod relative to the
 * newest must be more than previousTimePeriod apart to be kept. The static fields give the
 * durations in milliseconds.
 */
package net.ia.iawriter.x.utilities;

public class RemoveRule {

    public static long FIFTEEN_MINUTES = 15*60*1000;
    public static long TEN_MINUTES = 10*60*1000;
    public static long TWO_MINUTES = 2*60*1000;
    public static long ONE_HOURS = 60*60*1000;
    /**
     * 7,200,000 ms. These fields are public and not final, so assigning one changes only rules
     * built after the assignment.
     */
    public static long TWO_HOURS = ONE_HOURS*2;
    public static long TWELVE_HOURS = ONE_HOURS*12;
    public static long ONE_DAY = ONE_HOURS*24;
    public static long ONE_WEEK = ONE_DAY*7;

    /**
     * Age window in milliseconds, measured from the newest backup.
     */
    private long latestTimePeriod;
    /**
     * Minimum gap in milliseconds between two kept backups inside this window.
     */
    private long previousTimePeriod;

    public RemoveRule(long latestTimePeriod, long previousTimePeriod) {
        this.latestTimePeriod = latestTimePeriod;
        this.previousTimePeriod = previousTimePeriod;
    }

    public long getLatestTimePeriod() {
        return latestTimePeriod;
    }

    public long getPreviousTimePeriod() {
        return previousTimePeriod;
    }

    public void setLatestTimePeriod(long latestTimePeriod) {
        this.latestTimePeriod = latestTimePeriod;
    }

    public void setPreviousTimePeriod(long previousTimePeriod) {
        this.previousTimePeriod = previousTimePeriod;
    }
}
