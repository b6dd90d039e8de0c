/*
 * Shows the custom pattern help dialog layout in a theme chosen from the application's night-mode
 * settings: the abyss or night theme at night, otherwise the day theme.
 */
package net.ia.iawriter.x.stylecheck.view;

import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import net.ia.iawriter.x.R;
import net.ia.iawriter.x.application.WriterApplication;
import net.ia.iawriter.x.utilities.WriterActivity;

public class StyleCheckCustomPatternHelpActivity extends WriterActivity {

    private WriterApplication mApplication;
    private int mThemeResId;

    @SuppressWarnings("unused")
    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mApplication = (WriterApplication) getApplication();

        if (mApplication.isNightMode()) {
            mThemeResId = mApplication.isNightModeAbyssSelected() ? R.style.WriterAppThemeAbyss : R.style.WriterAppThemeNight;
        } else {
            mThemeResId = R.style.WriterAppThemeDay;
        }

        // Theme mechanism
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The no-title feature is requested and the theme is set before setContentView, because
        // window features and the theme must be in place before the layout is inflated.
        this.setTheme(mThemeResId);

        setContentView(R.layout.dialog_custom_pattern);
    }
}
