/*
 * Turns fling gestures into four directional callbacks on a GestureActivity. A fling counts as
 * horizontal when it drifts at most 250 px vertically, travels more than 120 px, and has a
 * horizontal speed above 200 px/s; vertical flings are tested the same way, after the horizontal
 * test. The callback's return value is passed back as the handled flag, and any other fling
 * returns false.
 */
package net.ia.iawriter.x.utilities;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class WriterGestureDetector extends GestureDetector.SimpleOnGestureListener {
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    private final GestureActivity mActivity;

    public WriterGestureDetector(GestureActivity act) {
        mActivity = act;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        try {
            // The horizontal test comes first, so a fling 200 px left and 200 px up counts as a
            // left swipe. If its distance or speed is too small, the vertical test still runs.
            if (Math.abs(e1.getY() - e2.getY()) <= SWIPE_MAX_OFF_PATH) {
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    return mActivity.onLeftSwipe();
                } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    return mActivity.onRightSwipe();
                }
            }

            if (Math.abs(e1.getX() - e2.getX()) <= SWIPE_MAX_OFF_PATH) {
                if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                    return mActivity.onUpSwipe();
                } else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                    return mActivity.onDownSwipe();
                }
            }
        } catch (Exception e) {
            // nothing
        }

        // Exceptions from the checks or from the callbacks are swallowed, so the fling is reported
        // as not handled.
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Delegates to SimpleOnGestureListener's default, which returns false.
        return super.onDown(e);
    }

    public interface GestureActivity {
        boolean onUpSwipe();

        boolean onDownSwipe();

        boolean onLeftSwipe();

        boolean onRightSwipe();

    }
}
