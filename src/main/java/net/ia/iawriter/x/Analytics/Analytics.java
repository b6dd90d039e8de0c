package net.ia.iawriter.x.Analytics;

import timber.log.Timber;

/**
 * Usage tracker handed out by WriterApplication.getDefaultTracker(). No analytics service is
 * connected, so screens and actions are only written to the log.
 */
public class Analytics {

    private Screen mScreen = null;

    public void screenEntered(Screen screen) {
        mScreen = screen;
        Timber.d("screen entered: %s", screen);
    }

    /**
     * The action is logged together with the screen entered last.
     */
    public void sendAction(Action action) {
        Timber.d("action: %s (screen %s)", action, mScreen);
    }
}
